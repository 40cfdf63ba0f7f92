package com.company.sdk.webcache.common.net;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

/**
 * 网页资源的同步请求（Apache HttpClient）。跟随重定向；返回的响应体已整个读入内存、连接已释放，
 * getEntity() 从不为 null。出错时只抛 IOException。
 */
public class HttpConnector {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    private static final String DEFAULT_POST_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static CloseableHttpClient sHttpClient;

    private static synchronized CloseableHttpClient getHttpClient() {
        if (sHttpClient == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();
            // useSystemProperties: 与 HttpURLConnection 一样遵守 http.proxyHost 等 JVM 设置
            sHttpClient = HttpClients.custom()
                    .useSystemProperties()
                    .setDefaultRequestConfig(config)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .disableCookieManagement()
                    .build();
        }
        return sHttpClient;
    }

    /**
     * GET 请求，headers 可为 null
     */
    public static HttpResponse performRequest(String url, Map<String, String> headers) throws IOException {
        HttpGet get;
        try {
            get = new HttpGet(url);
        } catch (RuntimeException e) {
            throw new IOException("bad url: " + url, e);
        }
        return execute(get, headers);
    }

    /**
     * POST 表单串 body（可为 null），默认 Content-Type 为 application/x-www-form-urlencoded
     */
    public static HttpResponse performPost(String url, String body, Map<String, String> headers) throws IOException {
        HttpPost post;
        try {
            post = new HttpPost(url);
        } catch (RuntimeException e) {
            throw new IOException("bad url: " + url, e);
        }
        StringEntity entity = new StringEntity(body != null ? body : "", Charset.forName("UTF-8"));
        entity.setContentType(DEFAULT_POST_CONTENT_TYPE);
        post.setEntity(entity);
        return execute(post, headers);
    }

    /**
     * 响应头转成不区分大小写的 Map，同名头以最后一个为准
     */
    public static Map<String, String> convertHeaders(Header[] headers) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            for (Header header : headers) {
                result.put(header.getName(), header.getValue());
            }
        }
        return result;
    }

    private static HttpResponse execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    // 调用方给的 Content-Type 覆盖默认值
                    request.setHeader(header.getKey(), header.getValue());
                }
            }
        }
        CloseableHttpResponse response;
        try {
            response = getHttpClient().execute(request);
        } catch (RuntimeException e) {
            throw new IOException("request fail: " + request.getURI(), e);
        }
        try {
            HttpEntity entity = response.getEntity();
            response.setEntity(entity != null ? new BufferedHttpEntity(entity) : new ByteArrayEntity(new byte[0]));
        } finally {
            response.close();
        }
        return response;
    }
}
