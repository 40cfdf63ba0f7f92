/*
 * Stores each cached response as two files named from DigestUtils.md5ToHex(key). One is the raw
 * body; the other holds the etag, then a count, then name/value pairs, all written with
 * DataOutputStream. get opens the body and parses the header file, while contain only checks for
 * the body. init, put, delete and clear share the instance lock; get and contain take no lock. The
 * caller owns the inputStream of the returned entry.
 */
package com.company.sdk.webcache.common.cache;

import com.company.sdk.webcache.common.util.DigestUtils;
import com.company.sdk.webcache.common.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * 基于单一目录的磁盘缓存：数据文件以 md5(key) 命名，响应头存在 md5(key).cacheheader 中。
 * 不在内存中建索引，每次都直接查磁盘，所以 init() 完成之前的调用也是安全的。没有过期。
 */
public class DiskBasedCache implements ICache {

    private static final String TAG = "DiskBasedCache";
    private static final String HEADER_SUFFIX = ".cacheheader";
    /**
     * Leftover ".tmp" files come from a put that never reached its renames; init deletes them.
     */
    private static final String TMP_SUFFIX = ".tmp";

    /**
     * 缓存的根目录
     */
    private final File mRootDirectory;

    public DiskBasedCache(File rootDirectory) {
        mRootDirectory = rootDirectory;
    }

    /**
     * 创建根目录，并删掉上次没写完的临时文件
     */
    @Override
    public synchronized void init() {
        // If the directory cannot be created, the cleanup is skipped; put retries mkdirs on its
        // own.
        if (!mRootDirectory.exists() && !mRootDirectory.mkdirs()) {
            LogUtil.e(TAG, "rootDirectory not exist", new Exception("mkdirs failed."));
            return;
        }
        File[] files = mRootDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(TMP_SUFFIX)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 数据文件存在即为已缓存
     */
    @Override
    public boolean contain(String key) {
        // The header file is not consulted, so a body without headers still counts as cached.
        return getFileForKey(getCanonicalKey(key)).exists();
    }

    /**
     * 返回新的 CacheEntry，inputStream 是数据文件上新开的流（由读取方关闭），data 不读出；
     * 未命中或文件打不开时返回 null
     */
    @Override
    public IEntry get(String key) {
        String canonicalKey = getCanonicalKey(key);
        CacheEntry entry = new CacheEntry();
        try {
            // The body stream is opened first, and a missing body ends the lookup with null even
            // if a header file remains.
            entry.inputStream = new FileInputStream(getFileForKey(canonicalKey));
        } catch (FileNotFoundException e) {
            return null;
        }
        // Case-insensitive, so a lookup for "content-type" finds a header stored as
        // "Content-Type".
        entry.responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        File headerFile = getHeaderFileForKey(canonicalKey);
        if (headerFile.exists()) {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(headerFile)));
                String etag = dis.readUTF();
                // put writes "" for a null etag, so the empty string is mapped back to null here.
                entry.etag = etag.length() > 0 ? etag : null;
                // The field order must mirror put exactly: readUTF for the etag, readInt for the
                // count, then count pairs of readUTF for name and value.
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    String name = dis.readUTF();
                    entry.responseHeaders.put(name, dis.readUTF());
                }
            } catch (IOException e) {
                // 头文件损坏时只返回数据
                LogUtil.e(TAG, "read cache header fail", e);
            } finally {
                closeQuietly(dis);
            }
        }
        return entry;
    }

    /**
     * 先写临时文件再改名，写到一半的文件不会以正式的名字出现；数据为 null 或为空时不缓存
     */
    @Override
    public synchronized void put(String key, IEntry entry) {
        byte[] data = entry.getData();
        // An empty body writes nothing and leaves any existing entry for the key unchanged.
        if (data == null || data.length == 0) {
            return;
        }
        if (!mRootDirectory.exists() && !mRootDirectory.mkdirs()) {
            return;
        }
        String canonicalKey = getCanonicalKey(key);
        File bodyTmp = new File(mRootDirectory, canonicalKey + TMP_SUFFIX);
        File headerTmp = new File(mRootDirectory, canonicalKey + HEADER_SUFFIX + TMP_SUFFIX);
        OutputStream bodyOut = null;
        DataOutputStream headerOut = null;
        try {
            bodyOut = new FileOutputStream(bodyTmp);
            bodyOut.write(data);
            // Closing here, and not only in finally, flushes the body before the header is
            // written; nulling the reference keeps the finally block from closing it twice.
            bodyOut.close();
            bodyOut = null;

            headerOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(headerTmp)));
            String etag = entry.getEtag();
            // writeUTF rejects strings longer than 65535 encoded bytes with an IOException, which
            // lands in the catch below and leaves no entry.
            headerOut.writeUTF(etag != null ? etag : "");
            Map<String, String> headers = entry.getResponseHeaders();
            // Entries with a null name or value are skipped below, so they are counted first; this
            // keeps the written count equal to the number of pairs that follow, which get relies
            // on.
            int count = 0;
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        count++;
                    }
                }
            }
            headerOut.writeInt(count);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        headerOut.writeUTF(header.getKey());
                        headerOut.writeUTF(header.getValue());
                    }
                }
            }
            headerOut.close();
            headerOut = null;

            // 头文件先就位，数据文件改名之后这条缓存才算存在
            if (!headerTmp.renameTo(getHeaderFileForKey(canonicalKey))
                    || !bodyTmp.renameTo(getFileForKey(canonicalKey))) {
                LogUtil.w(TAG, "rename cache file fail, key: " + key);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "write cache fail", e);
        } finally {
            closeQuietly(bodyOut);
            closeQuietly(headerOut);
            // After successful renames the temp files no longer exist and these deletes do
            // nothing; after a failure they remove the partial output.
            bodyTmp.delete();
            headerTmp.delete();
        }
    }

    @Override
    public synchronized void delete(String key) {
        String canonicalKey = getCanonicalKey(key);
        getFileForKey(canonicalKey).delete();
        getHeaderFileForKey(canonicalKey).delete();
    }

    @Override
    public synchronized void clear() {
        // Deletes every file in the root, including header and temp files; File.delete fails on a
        // non-empty subdirectory, which is left in place.
        File[] files = mRootDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private File getFileForKey(String canonicalKey) {
        return new File(mRootDirectory, canonicalKey);
    }

    private File getHeaderFileForKey(String canonicalKey) {
        return new File(mRootDirectory, canonicalKey + HEADER_SUFFIX);
    }

    private String getCanonicalKey(String key) {
        // Every method passes keys through this one function, so they all agree on the file names
        // for an entry.
        return DigestUtils.md5ToHex(key);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * 缓存元素类
     */
    public static class CacheEntry implements IEntry {

        /**
         * 要写入的数据；get() 返回的元素不读出数据，用 inputStream
         */
        public byte[] data;

        /**
         * Etag用于更新
         */
        public String etag;

        /**
         * 响应头
         */
        public Map<String, String> responseHeaders;

        /**
         * get() 时打开的数据文件流
         */
        public InputStream inputStream;

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getEtag() {
            return etag;
        }

        @Override
        public Map<String, String> getResponseHeaders() {
            return responseHeaders;
        }

        /**
         * Content-Type 中的 charset，没有时为 "utf-8"
         */
        public String getCharset() {
            // Example: "text/html; charset=\"GBK\"" splits into "text/html" and "charset=\"GBK\"";
            // the value after the 8-character prefix, with its quotes stripped, is "GBK".
            if (responseHeaders != null) {
                for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
                    if ("Content-Type".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                        for (String param : header.getValue().split(";")) {
                            param = param.trim();
                            // The length check skips a bare "charset=" with no value and lets the
                            // search go on.
                            if (param.regionMatches(true, 0, "charset=", 0, 8) && param.length() > 8) {
                                return param.substring(8).replace("\"", "").trim();
                            }
                        }
                    }
                }
            }
            // Also returned when an entry from get had no header file, since its responseHeaders
            // map is then empty.
            return "utf-8";
        }
    }
}
