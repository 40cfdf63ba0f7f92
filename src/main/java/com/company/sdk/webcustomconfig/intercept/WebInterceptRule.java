/*
 * Base intercept rule: a resource is intercepted when its whole URL matches the regular expression
 * in patternStr.
 */
package com.company.sdk.webcustomconfig.intercept;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebInterceptRule {
    /**
     * url的正则表达式，当url匹配此正则表达式时，拦截规则生效。
     */
    public String patternStr;



    /**
     * 判断是否需要拦截。
     *
     * @param referUrl 主页面的URL
     * @param url      当前资源的URL
     * @return 是否拦截
     */
    public boolean shouldIntercept(String referUrl, String url) {
        boolean result = false;
        if (url == null) {
            return result;
        }
        // The pattern is compiled again on every call, and patternStr must be set before use.
        // matches() needs the entire URL to match, not just a part of it.
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(url);
        result = matcher.matches();
        return result;
    }
}
