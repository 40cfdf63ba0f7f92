/*
 * Checks downloaded bytes against the MD5 digest sent in the x-oss-meta-md5 response header.
 */
package com.company.sdk.webcustomconfig.util;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class IntegrityCheckUtil {
    /**
     * 判断内容是否完整
     */
    public static boolean isIntegrity(byte[] input, String xossmetamd5) {
        String computeMD5 = Md5Util.stringMD5(input);
        // Compares case-insensitively, so upper- and lower-case hex digests are treated as equal.
        // If either digest is null, the check fails.
        if (computeMD5 != null && xossmetamd5 != null && computeMD5.equalsIgnoreCase(xossmetamd5)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasIntegritySignal(Context ctx, HttpResponse response) {
        Header[] headers = response.getHeaders("x-oss-meta-md5");
        if (headers.length > 0) {
            return true;
        }
        return false;
    }

    public static boolean isIntegrity(Context ctx, HttpResponse response, byte[] data) {
        // A non-200 status always fails. A 200 response with no MD5 header passes, and when
        // several such headers exist only the first is used.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            Header[] headers = response.getHeaders("x-oss-meta-md5");
            if (headers.length > 0) {
                String xossmetamd5 = headers[0].getValue();
                return isIntegrity(data, xossmetamd5);
            }
            // 没有md5头时不做校验
            return true;
        }
        return false;
    }
}
