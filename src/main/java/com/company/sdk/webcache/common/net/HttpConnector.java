/*
 * Runs blocking GET and POST requests over HttpURLConnection and repackages each result as an
 * Apache BasicHttpResponse with a ByteArrayEntity. Both public entry points funnel into perform.
 * perform sets timeouts and headers, writes any POST body, reads the whole response (from the
 * error stream for status 400 and above) and copies every response header. A failure after the
 * connection is opened disconnects it.
 */
package com.company.sdk.webcache.common.net;

import com.company.sdk.webcache.common.util.StreamUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 网页资源的同步请求，结果以 Apache 的 HttpResponse 交给调用方。请求本身用 HttpURLConnection 发：
 * Android（以及 Robolectric 的 android-all）自带旧版的 org.apache.http.conn.* 类，与 httpclient 4.5
 * 的客户端冲突（建客户端时 NoSuchFieldError，连接超时时 NoSuchMethodError）。
 * 跟随重定向，遵守 http.proxyHost 等 JVM 设置；响应体已整个读入内存，getEntity() 从不为 null；
 * 出错时只抛 IOException。
 */
public class HttpConnector {

    /**
     * 15000 ms to connect and 30000 ms between reads.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final String DEFAULT_POST_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * GET 请求，headers 可为 null
     */
    public static HttpResponse performRequest(String url, Map<String, String> headers) throws IOException {
        return perform("GET", url, null, headers);
    }

    /**
     * POST 表单串 body（null 当作空串），headers 中没有 Content-Type 时用 application/x-www-form-urlencoded
     */
    public static HttpResponse performPost(String url, String body, Map<String, String> headers) throws IOException {
        // A non-null body is what switches perform into output mode, so null becomes "" to keep
        // the request a POST with a body.
        return perform("POST", url, body != null ? body : "", headers);
    }

    /**
     * 响应头转成不区分大小写的 Map，同名头以最后一个为准
     */
    public static Map<String, String> convertHeaders(Header[] headers) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            for (Header header : headers) {
                // Later headers overwrite earlier ones: with two Set-Cookie headers, only the
                // second is kept.
                result.put(header.getName(), header.getValue());
            }
        }
        return result;
    }

    private static HttpResponse perform(String method, String url, String body, Map<String, String> headers)
            throws IOException {
        HttpURLConnection conn;
        try {
            // new URL throws MalformedURLException, which is an IOException and propagates
            // directly; a scheme whose connection is not an HttpURLConnection fails the cast and
            // is wrapped here.
            conn = (HttpURLConnection) new URL(url).openConnection();
        } catch (RuntimeException e) {
            // 不是 http/https 的地址
            throw new IOException("unsupported url: " + url, e);
        }
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            // Turns off the connection-level cache so the response comes from the network.
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (body != null) {
                // A Content-Type from the caller's headers is kept; the default is set only when
                // none was supplied.
                if (conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", DEFAULT_POST_CONTENT_TYPE);
                }
                byte[] bytes = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                // The length is that of the UTF-8 bytes, not of the string: "a=中" is 3 chars but 5
                // bytes.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(bytes);
                } finally {
                    os.close();
                }
            }

            int code = conn.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP.
            if (code < 0) {
                throw new IOException("invalid http response: " + url);
            }
            // getErrorStream can return null, for example when the error carries no body, and then
            // an empty body is used.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = is != null ? StreamUtil.streamToByteArray(is) : new byte[0];

            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code,
                    conn.getResponseMessage());
            // Each value of a repeated header becomes a separate header here, unlike
            // convertHeaders, which keeps only one.
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                // key 为 null 的是状态行
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        response.addHeader(field.getKey(), value);
                    }
                }
            }
            ByteArrayEntity entity = new ByteArrayEntity(data);
            entity.setContentType(conn.getContentType());
            response.setEntity(entity);
            return response;
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        } catch (RuntimeException e) {
            conn.disconnect();
            throw new IOException("request fail: " + url, e);
        }
    }
}
