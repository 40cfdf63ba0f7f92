/*
 * Drains an input stream into a byte array and closes it in finally, even when a read throws.
 */
package com.company.sdk.webcache.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

    /**
     * 读完整个流并关闭它
     */
    public static byte[] streamToByteArray(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // For example, a 10000-byte stream may arrive in reads of 4096, 4096 and 1808 bytes,
            // until read returns -1.
            while ((count = is.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }
}
