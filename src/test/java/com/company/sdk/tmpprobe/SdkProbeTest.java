package com.company.sdk.tmpprobe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.company.sdk.webcache.CacheConfig;
import com.company.sdk.webcache.CacheResInputStream;
import com.company.sdk.webcache.UrlMatchHelper;
import com.company.sdk.webcache.WebResourceCacheManager;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.cache.DiskBasedCache;
import com.company.sdk.webcache.common.net.HttpConnector;
import com.company.sdk.webcache.common.util.StreamUtil;
import com.company.sdk.webview.*;
import com.company.sdk.webview.view.pullrefresh.PullToRefreshWebView;
import com.android.safejsinterface.HostJsScope_17;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SdkProbeTest {

	@Test
	public void probe() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		HybridViewController c = new HybridViewController(a);
		ParamsParcelable p = new ParamsParcelable();
		c.init(p);
		HybridWebView wv = c.getWebview();
		assertTrue(c.getChildAt(0) instanceof RelativeLayout);
		wv.getWvUIModel().hideNaviBar();
		wv.setWebViewClient(new HybridWebViewClient(a));
		wv.setWebChromeClient(new HybridWebChromeClient(a.getApplicationContext()));
		wv.addJavascriptInterface(new HostJsScope_17(), "HostApp");
		a.setContentView(c);
		wv.loadUrl("http://example.com/a.html", new HashMap<String, String>());
		shadowOf(Looper.getMainLooper()).idle();
		wv.onMessage(HybridWebView.NOTIFY_PAGE_START, null);
		wv.onMessage(HybridWebView.NOTIFY_PAGE_ERROR, null);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup parent = (ViewGroup) wv.getParent();
		System.out.println("children " + parent.getChildCount());
		TextView err = null;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			System.out.println(" child " + v + " vis " + v.getVisibility());
			if (v instanceof TextView) err = (TextView) v;
		}
		assertNotNull(err);
		assertEquals(View.VISIBLE, err.getVisibility());
		err.performClick();
		assertTrue(wv.getWvUIModel().isReloaded);
		wv.onMessage(HybridWebView.NOTIFY_PAGE_FINISH, null);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertFalse(wv.getWvUIModel().isReloaded);
		c.destroy();

		HybridViewController c2 = new HybridViewController(a);
		p.setSupportPullRefresh(true);
		c2.init(p);
		assertTrue(c2.getChildAt(0) instanceof PullToRefreshWebView);
		c2.destroy();

		// http
		final AtomicInteger hits = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			String path = ex.getRequestURI().toString();
			byte[] body;
			if (path.startsWith("/redir")) {
				ex.getResponseHeaders().add("Location", "/x/app.js");
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			if (ex.getRequestMethod().equals("POST")) {
				body = ("posted:" + new String(StreamUtil.streamToByteArray(ex.getRequestBody()), "UTF-8") + " ct=" + ex.getRequestHeaders().getFirst("Content-Type") + " tok=" + ex.getRequestHeaders().getFirst("token")).getBytes("UTF-8");
			} else {
				body = ("var a=1; // " + path + " tok=" + ex.getRequestHeaders().getFirst("token")).getBytes("UTF-8");
			}
			ex.getResponseHeaders().add("Content-Type", "application/javascript; charset=GBK");
			ex.getResponseHeaders().add("ETag", "\"e1\"");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Map<String, String> h = new HashMap<>();
		h.put("token", "T1");
		h.put("lat", null);
		HttpResponse r = HttpConnector.performRequest(base + "/redir", h);
		System.out.println(new String(StreamUtil.streamToByteArray(r.getEntity().getContent())));
		r = HttpConnector.performPost(base + "/post", "a=1&b=2", h);
		System.out.println(new String(StreamUtil.streamToByteArray(r.getEntity().getContent())));
		Map<String, String> conv = HttpConnector.convertHeaders(r.getAllHeaders());
		assertEquals("\"e1\"", conv.get("etag"));
		try { HttpConnector.performRequest("not a url {x}", null); fail(); } catch (IOException e) { System.out.println("ok ioe " + e); }
		try { HttpConnector.performRequest("http://127.0.0.1:1/x.js", null); fail(); } catch (IOException e) { System.out.println("ok ioe " + e); }

		// disk cache
		File dir = new File(a.getCacheDir(), "dc");
		DiskBasedCache cache = new DiskBasedCache(dir);
		assertFalse(cache.contain("k"));
		assertNull(cache.get("k"));
		DiskBasedCache.CacheEntry e = new DiskBasedCache.CacheEntry();
		e.data = "hello".getBytes();
		e.responseHeaders = conv;
		e.etag = "E";
		cache.put("k", e);
		cache.init();
		DiskBasedCache.CacheEntry g = (DiskBasedCache.CacheEntry) cache.get("k");
		assertEquals("hello", new String(StreamUtil.streamToByteArray(g.inputStream)));
		assertEquals("GBK", g.getCharset());
		assertEquals("E", g.etag);
		cache.delete("k");
		assertFalse(cache.contain("k"));

		// WRCM
		Globals.init(a.getApplication());
		CacheConfig cfg = CacheConfig.getsInstance();
		assertTrue(cfg.parseConfig("{\"enabled\":true,\"version\":1,\"extensions\":\"js;css\",\"whitelist\":[\"127.0.0.1\"]}"));
		hits.set(0);
		String js = base + "/x/app.js?v=1";
		WebResourceResponse w1 = WebResourceCacheManager.getInstance().getWebResource("127.0.0.1", js, h);
		assertNotNull(w1);
		assertTrue(w1.getData() instanceof CacheResInputStream);
		System.out.println("w1: " + new String(StreamUtil.streamToByteArray(w1.getData())) + " enc " + w1.getEncoding() + " mime " + w1.getMimeType());
		WebResourceResponse w2 = WebResourceCacheManager.getInstance().getWebResource("127.0.0.1", js, h);
		System.out.println("w2: " + new String(StreamUtil.streamToByteArray(w2.getData())) + " enc " + w2.getEncoding());
		assertEquals(1, hits.get());
		assertNull(WebResourceCacheManager.getInstance().getWebResource("127.0.0.1", base + "/x/page.html", h));
		assertEquals("text/css", UrlMatchHelper.getMimeType("http://h/a/b.CSS?x=1#y"));
		assertEquals("text/html", UrlMatchHelper.getMimeType("http://h.com"));
		assertFalse(UrlMatchHelper.isMathSuffix("js;css", "http://h.com"));
		assertTrue(UrlMatchHelper.isMathSuffix(".JS, css", "http://h.com/a.js?b=c.css"));
		assertFalse(UrlMatchHelper.isMathSuffix(null, "http://h.com/a.js"));
		server.stop(0);
	}
}
