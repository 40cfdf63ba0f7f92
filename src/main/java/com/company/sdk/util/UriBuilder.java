/*
 * Wraps an Android Uri so callers can read its query parameters and append new ones, and encodes a
 * map into an ampersand-joined key=value body.
 */
package com.company.sdk.util;

import android.net.Uri;

import java.util.Map;

public class UriBuilder {

    protected Uri.Builder builder;
    protected Uri uri;

    public UriBuilder(String url) {
        uri = Uri.parse(url);
        builder = uri.buildUpon();
    }

    /**
     * Reads the URI parsed in the constructor, so parameters added through appendQueryParameter
     * are not seen here.
     */
    public String getQueryParameter(String key) {
        return uri.getQueryParameter(key);
    }

    public boolean appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return true;
    }

    public static String wrapBody(Map<String, Object> params) {
        final StringBuilder sb = new StringBuilder();
        boolean hasParam = false;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // The separator goes before every pair except the first, so an empty map gives an
            // empty string.
            if (hasParam) {
                sb.append("&");
            } else {
                hasParam = true;
            }

            // Keys and values are percent-encoded, and each value must be a String or the cast
            // throws; for example, {a="x y"} gives a=x%20y.
            sb.append(Uri.encode(entry.getKey())).append("=")
                    .append(Uri.encode((String) entry.getValue()));
        }
        return sb.toString();
    }

    public String getScheme() { return uri.getScheme(); }

    @Override
    public String toString() {
        return builder == null ? "" : builder.toString();
    }
}
