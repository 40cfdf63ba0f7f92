/*
 * Returns each URL unchanged; InstanceHolder keeps one shared instance in a replaceable public
 * static field.
 */
package com.company.sdk.image;

public class DefaultUrlConvertor implements IImageLoader.UrlConvertor {

    public DefaultUrlConvertor() {
    }

    public String convert(String rawUrl) {
        return rawUrl;
    }

    public static class InstanceHolder {
        public static IImageLoader.UrlConvertor sUrlConvertor = new DefaultUrlConvertor();

        public InstanceHolder() {
        }
    }
}
