/*
 * Web intercept rule that replaces the regex check of WebInterceptRule with a host whitelist. A
 * resource is intercepted unless its host contains one of the whitelist strings.
 */
package com.company.sdk.webcustomconfig.intercept;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class CustomWebInterceptRule extends WebInterceptRule {

    /**
     * 拦截的白名单
     */
    private List<String> interceptWhitelist;

    /**
     * 创建拦截规则类
     *
     * @return 拦截的规则
     */
    public static CustomWebInterceptRule createCustomWebInterceptRule(List<String> interceptWhitelist) {
        CustomWebInterceptRule webCacheRule = new CustomWebInterceptRule();
        webCacheRule.interceptWhitelist = interceptWhitelist;
        return webCacheRule;
    }

    /**
     * 判断是否需要拦截。host在白名单内时不拦截。
     *
     * @param referUrl 主页面的URL
     * @param url      当前资源的URL
     * @return 是否拦截
     */
    @Override
    public boolean shouldIntercept(String referUrl, String url) {
        boolean result = false;
        // A missing url or referUrl, or a null or empty whitelist, means the resource is not
        // intercepted.
        if (url == null || interceptWhitelist == null
                || interceptWhitelist.size() == 0
                || referUrl == null
                ) {
            return result;
        }
        try {
            URL pageURL = new URL(url);
            String mHost = pageURL.getHost();
            for (String whitelistString : interceptWhitelist) {
                // This is a substring test on the host. Entry "example.com" exempts
                // "cdn.example.com" and also any other host that merely contains that text.
                if (mHost.contains(whitelistString)) {
                    return result;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Reached when no entry matched, or when the URL could not be parsed, so both cases are
        // intercepted.
        return true;
    }
}
