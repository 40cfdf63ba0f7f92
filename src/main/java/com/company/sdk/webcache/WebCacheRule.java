/*
 * Base cache rule: it caches a URL only when patternStr matches the whole URL and ignores
 * referUrl. The pattern is recompiled on every call.
 */
package com.company.sdk.webcache;

import java.util.regex.Pattern;

public class WebCacheRule {

    public String patternStr;

    public boolean shouldCache(String referUrl, String url) {
        if (url == null) {
            return false;
        } else {
            final Pattern pattern = Pattern.compile(patternStr);
            return pattern.matcher(url).matches();
        }
    }
}
