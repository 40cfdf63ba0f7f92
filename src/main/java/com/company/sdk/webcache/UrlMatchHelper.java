/*
 * Classifies resource URLs for the web cache by the extension of the path's last segment.
 * isMatchSuffix checks that extension against a configured list and getMimeType maps it to a
 * content type; both rely on getSuffix, which first strips the fragment, query, scheme and host.
 * isMatchHost only forwards to the rule object.
 */
package com.company.sdk.webcache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 判断url是否符合缓存规则，并给出资源的MIME类型
 */
public class UrlMatchHelper {

    private static final String DEFAULT_MIME_TYPE = "text/html";

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
    }

    /**
     * url路径的后缀是否在后缀列表中。列表以";"分隔（也接受","和"|"），项可带或不带"."，不区分大小写；
     * 列表为null或空时返回false。
     */
    public static boolean isMatchSuffix(String suffixList, String url) {
        if (suffixList == null || suffixList.length() == 0) {
            return false;
        }
        String suffix = getSuffix(url);
        if (suffix.length() == 0) {
            return false;
        }
        // Example: the list ".js; CSS|png" with ".../a.css" gives the items ".js", " CSS" and
        // "png"; after trimming and dot removal, "CSS" equals "css" ignoring case, so the result
        // is true.
        for (String item : suffixList.split("[;,|]")) {
            item = item.trim();
            if (item.startsWith(".")) {
                item = item.substring(1);
            }
            // Empty items, which come from ";;" or a lone ".", are skipped so they never match.
            if (item.length() > 0 && item.equalsIgnoreCase(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 由缓存规则判断当前页面host下的url是否缓存
     */
    public static boolean isMatchHost(String referHost, String url, WebCacheRule rule) {
        return rule != null && rule.shouldCache(referHost, url);
    }

    /**
     * 按后缀给出MIME类型；没有后缀或后缀未知时当作"text/html"
     */
    public static String getMimeType(String url) {
        String mimeType = MIME_TYPES.get(getSuffix(url));
        return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
    }

    /**
     * url路径最后一段的后缀，小写、不带"."，忽略查询串和锚点；没有时为""
     */
    private static String getSuffix(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        // The fragment is cut before the query, so a "?" inside a fragment is dropped along with
        // it.
        int index = path.indexOf('#');
        if (index != -1) {
            path = path.substring(0, index);
        }
        index = path.indexOf('?');
        if (index != -1) {
            path = path.substring(0, index);
        }
        index = path.indexOf("://");
        if (index != -1) {
            // 去掉 scheme 和 host，只看路径
            int pathStart = path.indexOf('/', index + 3);
            path = pathStart != -1 ? path.substring(pathStart) : "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        index = name.lastIndexOf('.');
        if (index == -1) {
            return "";
        }
        return name.substring(index + 1).toLowerCase(Locale.US);
    }
}
