/*
 * Cache rule that replaces the base WebCacheRule decision with substring lists: a URL is cached
 * when it contains a whitelist entry and its checked part contains no blacklist entry. The
 * blacklist takes precedence over the whitelist.
 */
package com.company.sdk.webcustomconfig.webcache;

import com.company.sdk.webcache.WebCacheRule;

import java.util.List;

public class CustomWebCacheRule extends WebCacheRule {

    /**
     * 缓存的白名单
     */
    private List<String> cacheWhiteList;
    /**
     * 缓存的黑名单
     */
    private List<String> cacheBlackList;

    /**
     * 创建缓存规则类
     *
     * @param cacheWhiteList 白名单
     * @param cacheBlackList 黑名单
     * @return 缓存的规则
     */
    public static CustomWebCacheRule createCustomWebCacheRule(List<String> cacheWhiteList, List<String> cacheBlackList) {
        CustomWebCacheRule webCacheRule = new CustomWebCacheRule();
        webCacheRule.cacheBlackList = cacheBlackList;
        webCacheRule.cacheWhiteList = cacheWhiteList;
        return webCacheRule;
    }

    /**
     * 判断是否需要缓存。
     *
     * @param referUrl 主页面的URL
     * @param url      当前资源的URL
     * @return 是否缓存
     */
    @Override
    public boolean shouldCache(String referUrl, String url) {
        boolean result = false;
        // A null url or referUrl, or a null or empty whitelist, means nothing is cached.
        if (url == null || cacheWhiteList == null
                || cacheWhiteList.size() == 0
                || referUrl == null
                ) {
            return result;
        }
        if(cacheBlackList!=null){
            // Checks only the part of url from where referUrl appears. With referUrl "a.com/p" and
            // url "x.com?r=a.com/p/b.js", checkPath is "a.com/p/b.js". If referUrl does not
            // appear, the whole url is checked.
            int index = url.indexOf(referUrl);
            String checkPath = url;
            if (index!=-1){
                checkPath = url.substring(index);
            }
            for (String cacheStr: cacheBlackList){
                if(checkPath.contains(cacheStr)){
                    return result;
                }
            }
        }

        for (String cacheStr: cacheWhiteList){
            // The whitelist is matched against the full url, and the first entry found inside it
            // is enough.
            if(url.contains(cacheStr)){
                result = true;
                break;
            }
        }
        return result;
    }
}
