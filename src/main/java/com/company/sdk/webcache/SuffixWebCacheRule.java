/*
 * Decides whether to cache a resource: the referring page must contain a whitelisted fragment and
 * the resource URL must contain no blacklisted fragment. Both checks use substring containment
 * anywhere, not prefix matching. A null url, referUrl or whitelist always rejects.
 */
package com.company.sdk.webcache;

public class SuffixWebCacheRule extends WebCacheRule {

    public String[] blackList;

    public String[] prefixList;

    public static SuffixWebCacheRule createPrefixWebCacheRule(String[] blackList, String[] whiteList) {
        final SuffixWebCacheRule suffixWebCacheRule = new SuffixWebCacheRule();
        suffixWebCacheRule.blackList = blackList;
        suffixWebCacheRule.prefixList = whiteList;
        return suffixWebCacheRule;
    }

    @Override
    public boolean shouldCache(String referUrl, String url) {
        if (url == null || prefixList == null || referUrl == null) {
            return false;
        } else {

            if (blackList != null) {
                String checkUrl = url;
                // The blacklist is checked only against the part of url that starts where referUrl
                // first appears, or against all of url when it does not appear; for example,
                // referUrl "p" and url "xp/a.js" check "p/a.js".
                int indexOfRef = url.indexOf(referUrl);
                if (indexOfRef != -1) {
                    checkUrl = url.substring(indexOfRef);
                }
                for (String blackPrefix : blackList) {
                    if (checkUrl.contains(blackPrefix)) {
                        return false;
                    }
                }
            }


            // The whitelist is tested against referUrl, not against the resource URL.
            for (String prefix : prefixList) {
                if (referUrl.contains(prefix)) {
                    return true;
                }

            }

            return false;
        }
    }
}
