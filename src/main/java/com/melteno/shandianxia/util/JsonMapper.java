/*
 * Thin wrappers over fastjson: json2map parses into a raw HashMap, pojo2json serializes any
 * object, and json2pojo binds the text to the given class.
 */
package com.melteno.shandianxia.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.HashMap;
import java.util.Map;

public class JsonMapper {
    public static Map json2map(String json) throws JSONException {
        return JSON.parseObject(json, HashMap.class);
    }

    public static String pojo2json(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T json2pojo(final String json, final Class<T> tClass) {
        return JSON.parseObject(json, tClass);
    }
}
