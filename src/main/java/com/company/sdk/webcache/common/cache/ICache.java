package com.company.sdk.webcache.common.cache;

import java.util.Map;

/**
 * 抽取cache操作
 */
public interface ICache {
    /**
     * 接口查询键值
     */
    interface IEntry {
        /**
         * 数据
         *
         * @return 数据
         */
        byte[] getData();

        /**
         * 取Etag
         *
         * @return Etag
         */
        String getEtag();

        /**
         * 取响应头
         *
         * @return 头数据
         */
        Map<String, String> getResponseHeaders();
    }

    /**
     * 给定的key是否存在
     *
     * @param key
     * @return
     */
    boolean contain(String key);

    /**
     * 初始化
     */
    void init();

    /**
     * 放数据
     *
     * @param key
     * @param entry
     */
    void put(String key, IEntry entry);

    /**
     * 取数据
     *
     * @param key
     * @return
     */
    IEntry get(String key);

    /**
     * 通过key，删除指定的数据
     *
     * @param key
     */
    void delete(String key);

    /**
     * 清除所有的键值
     */
    void clear();
}
