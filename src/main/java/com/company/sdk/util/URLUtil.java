/*
 * Percent-decodes a URL as UTF-8 without throwing: "a%20b" becomes "a b", a "+" also becomes a
 * space, and a bad escape such as a trailing "100%" hands back the input.
 */
package com.company.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URLUtil {

    /**
     * 按 UTF-8 解码 url；null 返回 null，无法解码（例如不完整的 "%" 转义）时原样返回
     */
    public static String decodeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }
}
