/*
 * Static wrappers over fastjson that convert between JSON text, plain HashMaps and typed objects,
 * with no extra handling of null or malformed input.
 */
package com.company.sdk.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.HashMap;
import java.util.Map;

public class JsonMapper {

    public static Map json2map(String json) throws JSONException {
        return JSON.parseObject(json, HashMap.class);
    }

    public static String pojo2json(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T json2pojo(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

}
