/*
 * Stand-in for the app's back end (a server that cannot be had). A small HTTP server on the JDK's
 * com.sun.net.httpserver that routes by path only and ignores the host, so every hostname the app
 * names reaches it once the app points its requests here. Origin-form and absolute-form request
 * targets (from a JVM http.proxyHost proxy) both work. It keeps its state in CourierState, loaded
 * from seed.json on the classpath, and computes every answer from that state.
 *
 * JSON replies are HTTP 200 with the envelope {status, message, responseCode, entry}: "000000" and
 * "正常" on success; "26" frozen courier, "9" courier offline, "8" courier bound to no shop; other
 * failures 1001 bad parameters, 1002 not found, 1003 wrong order state, 1004 wrong delivery code,
 * 1005 wrong login, 1006 wrong SMS code or mobile already registered.
 *
 * Start: java courier.server.CourierServer [port] (default 8080); it prints its url.
 */
package courier.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import courier.server.CourierState.Courier;
import courier.server.CourierState.Event;
import courier.server.CourierState.Goods;
import courier.server.CourierState.Landmark;
import courier.server.CourierState.Order;
import courier.server.CourierState.Record;
import courier.server.CourierState.Shop;

/**
 * Every request runs through handle: read parses it into a Req, route dispatches on the exact path
 * while holding the state's lock, and the handler either returns a Reply or throws Fail, which
 * handle turns into the failure envelope.
 */
public class CourierServer {

	private static final String JSON = "application/json; charset=utf-8";
	/**
	 * Eleven digits beginning with 1, checked with matches() against the whole trimmed parameter,
	 * so "12345678901" passes and "+8612345678901" does not.
	 */
	private static final Pattern MOBILE = Pattern.compile("1[0-9]{10}");
	/**
	 * The value runs to the next ';' or whitespace, so the header "a=b; SESSION=abc; x=y" yields
	 * "abc".
	 */
	private static final Pattern SESSION = Pattern.compile("SESSION=([^;\\s]+)");
	/**
	 * Takes the boundary with or without quotes and drops the quotes.
	 */
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^;\\s\"]+)");

	/** All the data; lock it for changes made while requests may arrive. */
	public final CourierState state;
	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Used only for the six-digit SMS codes.
	 */
	private final SecureRandom mRandom = new SecureRandom();

	private CourierServer(CourierState state, HttpServer server) {
		this.state = state;
		mServer = server;
		// Daemon threads do not keep the JVM alive. main keeps the process running by joining its
		// own thread.
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "courier-server");
			t.setDaemon(true);
			return t;
		});
		// A single context catches every path, and route picks the handler from the path alone.
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
	}

	/** Loads seed.json and starts on 127.0.0.1; port 0 takes a free port. */
	public static CourierServer start(int port) throws IOException {
		// The seed is read before the socket is bound. A missing resource fails without taking a
		// port.
		InputStream in = CourierServer.class.getResourceAsStream("/seed.json");
		if (in == null) {
			throw new IOException("seed.json is not on the classpath");
		}
		CourierState st;
		try {
			st = CourierState.load(in, System.currentTimeMillis());
		} finally {
			in.close();
		}
		// Binds to the loopback address only. A backlog of 0 leaves the queue length to the system
		// default.
		HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		CourierServer server = new CourierServer(st, hs);
		hs.start();
		return server;
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		// stop(0) does not wait for open exchanges, and shutdownNow interrupts the workers that
		// are still running.
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		CourierServer server = start(port);
		System.out.println(server.url());
		System.out.flush();
		// Joining the current thread never returns. This keeps main alive while the daemon worker
		// threads serve requests.
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- transport

	/** One request: path, query, body and the parameters of query, form body and JSON body. */
	static class Req {
		String method, path, query;
		Headers headers;
		byte[] body;
		JsonObject json;
		/**
		 * Filled in first-come order, so a key in the query string wins over the same key in the
		 * body.
		 */
		final Map<String, String> params = new HashMap<>();

		/**
		 * Both a missing key and a present one give "", so callers that must tell them apart use
		 * has().
		 */
		String param(String key) {
			String v = params.get(key);
			return v == null ? "" : v.trim();
		}

		/**
		 * Gives -1 for a missing, empty or non-numeric value. For example, a missing courierId
		 * makes guard look up courier -1.
		 */
		long num(String key) {
			try {
				return Long.parseLong(param(key));
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		/**
		 * True for a key that is present but empty. updateProfile relies on this to clear card and
		 * card_end_time.
		 */
		boolean has(String key) {
			return params.containsKey(key);
		}
	}

	static class Reply {
		int code = 200;
		String type = JSON;
		byte[] body;
		/**
		 * Set only by newSession. handle copies it into a Set-Cookie header.
		 */
		String setCookie;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** A business failure, answered as {status:false, responseCode:code, message, entry}. */
	static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;
		/**
		 * Sent as the failure envelope's entry. checkCode uses it to say whether another try is
		 * allowed.
		 */
		final Object entry;

		Fail(String code, String message) {
			this(code, message, null);
		}

		Fail(String code, String message, Object entry) {
			super(message);
			this.code = code;
			this.entry = entry;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = read(ex);
			state.requestLog.add(r.method + " " + r.path + (r.query == null ? "" : "?" + r.query));
			Reply reply;
			// All routes run one at a time under the state's monitor, so a handler's
			// read-check-change steps, such as grab taking an order, cannot interleave with
			// another request.
			synchronized (state) {
				try {
					reply = route(r);
				} catch (Fail f) {
					reply = envelope(false, f.code, f.getMessage(), f.entry);
				} catch (RuntimeException e) {
					// A malformed parameter, e.g. a non-numeric id.
					e.printStackTrace();
					reply = envelope(false, "1001", "参数错误", null);
				}
			}
			Headers h = ex.getResponseHeaders();
			h.set("Content-Type", reply.type);
			h.set("Cache-Control", "no-cache, no-store");
			if (reply.setCookie != null) {
				h.set("Set-Cookie", reply.setCookie);
			}
			int len = reply.body == null ? 0 : reply.body.length;
			// A length of -1 tells HttpServer there is no body. This covers the 404 and 400
			// replies built with a null body.
			ex.sendResponseHeaders(reply.code, len == 0 ? -1 : len);
			if (len > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(reply.body);
				out.flush();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		// getRequestURI() is absolute for an absolute-form target; path and query work either way.
		r.path = ex.getRequestURI().getPath();
		r.query = ex.getRequestURI().getRawQuery();
		r.headers = ex.getRequestHeaders();
		// The whole body is read before any parsing, because the JSON, form and upload handlers
		// all need it in full.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1; ) {
			bytes.write(buf, 0, n);
		}
		r.body = bytes.toByteArray();
		// The query is parsed first so that its keys take precedence.
		putForm(r.params, r.query);
		String type = r.headers.getFirst("Content-Type");
		String text = new String(r.body, StandardCharsets.UTF_8).trim();
		// Only primitive members of a JSON object become parameters, as strings: 12 becomes "12"
		// and true becomes "true". Arrays such as orders stay reachable only through r.json. A
		// body that starts with '{' but does not parse leaves json null and adds no parameters.
		if (text.startsWith("{")) {
			try {
				r.json = JsonParser.parseString(text).getAsJsonObject();
				for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
					if (e.getValue().isJsonPrimitive() && !r.params.containsKey(e.getKey())) {
						r.params.put(e.getKey(), e.getValue().getAsString());
					}
				}
			} catch (RuntimeException e) {
				r.json = null;
			}
		} else if (type != null && type.contains("form-urlencoded") && !r.path.endsWith("imageUploadPort.php")) {
			putForm(r.params, text);
		}
		return r;
	}

	private static void putForm(Map<String, String> params, String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		// "a&b=2" gives a="" and b="2". URLDecoder turns '+' into a space. A pair whose escape
		// does not decode, such as "%zz", is skipped.
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				key = URLDecoder.decode(key, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
			} catch (IOException | IllegalArgumentException e) {
				continue;
			}
			// For a repeated key, the first occurrence wins.
			if (!params.containsKey(key)) {
				params.put(key, value);
			}
		}
	}

	private Reply envelope(boolean status, String code, String message, Object entry) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", status);
		m.put("message", message);
		m.put("responseCode", code);
		// A null entry leaves the key out entirely, so ok(null) answers only status, message and
		// responseCode, in that order.
		if (entry != null) {
			m.put("entry", entry);
		}
		return json(m);
	}

	private Reply ok(Object entry) {
		return envelope(true, "000000", "正常", entry);
	}

	private Reply json(Object o) {
		return new Reply(200, JSON, mGson.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply notFound() {
		return new Reply(404, "text/plain; charset=utf-8", null);
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- routes

	private Reply route(Req r) throws Fail {
		String p = r.path;
		// The two prefix routes and the seeded pages are checked before the switch, so they shadow
		// any equal path in it.
		if (p.startsWith("/img/")) {
			return image(p.substring("/img/".length()));
		}
		if (p.startsWith("/umeng/download/")) {
			// Only the current build's exact path is served. Any other download path is a 404.
			if (state.build == null || !p.equals(state.build.path())) {
				return notFound();
			}
			return new Reply(200, "application/vnd.android.package-archive", state.build.bytes());
		}
		if (state.pages.containsKey(p)) {
			String type = p.endsWith(".js") ? "application/javascript" : p.endsWith(".css") ? "text/css" : "text/html";
			return new Reply(200, type + "; charset=utf-8", state.pages.get(p).getBytes(StandardCharsets.UTF_8));
		}
		switch (p) {
		case "/member/login.do":
			// The same path serves login when a password is sent and the profile save when it is
			// not.
			return r.has("password") ? login(r) : updateProfile(r);
		case "/member/register.do":
			return register(r, false);
		case "/member/reset_pwd.do":
			return register(r, true);
		case "/member/sendAuthCode.do":
			return sendAuthCode(r);
		case "/member/logout.do":
			return logout(r);
		case "/logistics/courier/online":
		case "/logistics/courier/offline":
			guard(r).online = p.endsWith("/online");
			return ok(null);
		case "/logistics/courier/statistics":
			return pendingCounts(guard(r));
		case "/logistics/courier/grab/orderList":
			return grabList(grabber(r));
		case "/logistics/courier/grab/orders":
			return grab(r, grabber(r));
		case "/logistics/courier/pickup/orderList":
			return shopSummary(guard(r), 1);
		case "/logistics/courier/pickup/order":
		case "/logistics/courier/confirm/return/shop/orders":
			return shopOrders(r, guard(r), p.contains("pickup") ? 1 : 9);
		case "/logistics/courier/pickup/confirm":
			return move(r, guard(r), 1, 2);
		case "/logistics/courier/giveup/order":
			return move(r, guard(r), 1, 4);
		case "/logistics/courier/delivery/order":
			return landmarkSummary(guard(r));
		case "/logistics/courier/landmark/delivery/order":
			return landmarkOrders(r, guard(r));
		case "/logistics/courier/check/deliveryCode":
			return checkCode(r, guard(r));
		case "/logistics/courier/confirm/order":
			return move(r, guard(r), 2, 3);
		case "/logistics/courier/giveupconfirm/order":
			return refuse(r, guard(r));
		case "/logistics/courier/confirm/return/orders":
			return shopSummary(guard(r), 9);
		case "/logistics/courier/confirm/return":
			return move(r, guard(r), 9, 8);
		case "/logistics/courier/history/order":
		case "/logistics/courier/history/order/phone":
			return history(r, guard(r), p.endsWith("/phone"));
		case "/logistics/shop/order/logistic":
			return trail(r, guard(r));
		case "/logistics/courier/delivery/statistics":
			return statistics(r, guard(r));
		case "/logistics/waiter/courier/shops":
			return boundShops(guard(r));
		case "/settings/imageUploadPort.php":
			return upload(r);
		case "/o2o/app_config/config.php":
			return json(state.splash == null ? new JsonObject() : state.splash);
		case "/umeng/update":
			return ok(updateInfo(r.num("versionCode")));
		case "/msgcenter/appcheck":
		case "/msgcenter/msgack":
			return message(r);
		// Unknown paths answer the 1002 envelope with HTTP 200. Only images and downloads answer
		// 404.
		default:
			throw new Fail("1002", "接口不存在");
		}
	}

	// ---------------------------------------------------------------- members

	private Reply login(Req r) throws Fail {
		Courier c = state.courierByMobile(r.param("mobile"));
		// An unknown mobile and a wrong password get the same 1005 answer.
		if (c == null || !c.password.equals(r.param("password"))) {
			throw new Fail("1005", "手机号或密码错误");
		}
		return newSession(c);
	}

	/** Register (reset false) or reset the password (reset true); both need the SMS code. */
	private Reply register(Req r, boolean reset) throws Fail {
		// The checks run in this order: mobile format, SMS code, empty password, then password
		// mismatch. A wrong code is therefore reported before a password problem.
		String mobile = r.param("mobile");
		String pwd = r.param("pwd");
		if (!MOBILE.matcher(mobile).matches()) {
			throw new Fail("1001", "手机号格式不对");
		}
		String code = state.authCodes.get(mobile);
		if (code == null || !code.equals(r.param("code"))) {
			throw new Fail("1006", "验证码错误");
		}
		if (pwd.isEmpty()) {
			throw new Fail("1001", "密码不能为空");
		}
		if (!pwd.equals(r.param("repwd"))) {
			throw new Fail("1001", "两次密码不一致");
		}
		Courier c = state.courierByMobile(mobile);
		if (reset) {
			if (c == null) {
				throw new Fail("1002", "该手机号未注册");
			}
			c.password = pwd;
		} else if (c == null) {
			c = new Courier();
			// The next id is taken, then the counter is incremented. Text fields start as ""
			// rather than null, so loginRes and updateProfile never see null. registerTime starts
			// the statistics "all" period.
			c.userId = state.nextCourierId++;
			c.mobile = mobile;
			c.password = pwd;
			c.realName = c.userNick = c.avatar = c.card = c.cardEndTime = c.city = "";
			c.registerTime = now();
			state.couriers.add(c);
		} else if (!c.password.equals(pwd)) {
			// The same registration sent twice logs in; another one is refused.
			throw new Fail("1006", "该手机号已注册");
		}
		return newSession(c);
	}

	private Reply newSession(Courier c) throws Fail {
		// A frozen courier gets no session, so a frozen account can neither log in nor register
		// again.
		if (c.frozen) {
			throw new Fail("26", "您的账号已被冻结");
		}
		// A new random session replaces the previous one on each login.
		c.session = UUID.randomUUID().toString().replace("-", "");
		// the app starts offline after every login
		c.online = false;
		Reply reply = loginRes(c);
		reply.setCookie = "SESSION=" + c.session + "; Path=/";
		return reply;
	}

	private Reply loginRes(Courier c) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("userId", c.userId);
		info.put("userNick", c.userNick);
		info.put("avatar", c.avatar);
		info.put("mobile", c.mobile);
		info.put("realName", c.realName);
		info.put("card", c.card);
		info.put("cardEndTime", c.cardEndTime);
		info.put("city", c.city);
		info.put("level", c.level);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", true);
		m.put("message", "正常");
		m.put("responseCode", "000000");
		m.put("entry", Collections.singletonMap("userInfo", info));
		// The session is also given in the body. It appears whenever one exists, including in
		// updateProfile's reply.
		if (c.session != null) {
			m.put("cookies", "SESSION=" + c.session);
		}
		return json(m);
	}

	/** The courier of the request's session cookie, else of courierId, else of mobile. */
	private Courier caller(Req r) {
		// Looks up the session only when the cookie names a known one. An unknown session falls
		// through to courierId and then to mobile.
		List<String> cookies = r.headers.get("Cookie");
		if (cookies != null) {
			for (String cookie : cookies) {
				Matcher m = SESSION.matcher(cookie);
				if (m.find() && state.courierBySession(m.group(1)) != null) {
					return state.courierBySession(m.group(1));
				}
			}
		}
		Courier c = state.courier(r.num("courierId"));
		return c != null ? c : state.courierByMobile(r.param("mobile"));
	}

	/** /member/login.do without a password: the profile page's save. */
	private Reply updateProfile(Req r) throws Fail {
		Courier c = caller(r);
		if (c == null) {
			throw new Fail("1002", "请重新登录");
		}
		if (c.frozen) {
			throw new Fail("26", "您的账号已被冻结");
		}
		if (!r.param("name").isEmpty()) {
			c.realName = r.param("name");
		}
		// A mobile number another courier has is not taken.
		String mobile = r.param("mobile");
		// The courier's own current number counts as taken too, which leaves it unchanged. name
		// and avatar cannot be cleared, because empty values are ignored.
		if (MOBILE.matcher(mobile).matches() && state.courierByMobile(mobile) == null) {
			c.mobile = mobile;
		}
		if (r.has("card")) {
			c.card = r.param("card");
		}
		if (r.has("card_end_time")) {
			c.cardEndTime = r.param("card_end_time");
		}
		if (!r.param("avatar").isEmpty()) {
			c.avatar = r.param("avatar");
		}
		return loginRes(c);
	}

	private Reply sendAuthCode(Req r) throws Fail {
		String mobile = r.param("mobile");
		if (!MOBILE.matcher(mobile).matches()) {
			throw new Fail("1001", "请输入正确的手机号");
		}
		// Zero-padded to six digits: 4271 becomes "004271". A new request replaces the earlier
		// code for that mobile.
		String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
		state.authCodes.put(mobile, code);
		// The code is only printed on the server console.
		System.out.println("[SMS] " + mobile + " 验证码: " + code);
		System.out.flush();
		return ok(null);
	}

	/**
	 * Answers success even when no courier is found.
	 */
	private Reply logout(Req r) {
		Courier c = caller(r);
		if (c != null) {
			c.session = null;
		}
		return ok(null);
	}

	// ---------------------------------------------------------------- guards and views

	private Courier guard(Req r) throws Fail {
		// Identifies the courier by the courierId parameter only, not by the session. The failures
		// are 1001 for a missing id, 1002 for an unknown one and 26 for a frozen account.
		if (!r.has("courierId")) {
			throw new Fail("1001", "缺少参数courierId");
		}
		Courier c = state.courier(r.num("courierId"));
		if (c == null) {
			throw new Fail("1002", "配送员不存在");
		}
		if (c.frozen) {
			throw new Fail("26", "您的账号已被冻结");
		}
		return c;
	}

	/** The grab routes also need a bound shop (else 8) and the courier online (else 9). */
	private Courier grabber(Req r) throws Fail {
		Courier c = guard(r);
		// The shop check comes first, so a courier with no bound shop gets 8 even while offline.
		if (c.shopIds.isEmpty()) {
			throw new Fail("8", "您还没有绑定商家");
		}
		if (!c.online) {
			throw new Fail("9", "您已下线，请先上线");
		}
		return c;
	}

	/** The courier's orders in status (for status 5: the waiting orders of the courier's shops). */
	private List<Order> orders(Courier c, int status) {
		List<Order> list = new ArrayList<>();
		for (Order o : state.orders) {
			// Status 5 selects the waiting orders of every shop the courier is bound to, whatever
			// their courierId. Other statuses select by courierId.
			if (o.status == status && (status == 5 ? c.shopIds.contains(o.shopId) : o.courierId == c.userId)) {
				list.add(o);
			}
		}
		// Ordered by send time, then by id. landmarkSummary relies on this order for minTime.
		list.sort(Comparator.comparingLong((Order o) -> o.orderSendTime).thenComparingLong(o -> o.orderId));
		return list;
	}

	private List<Shop> sortedShops() {
		List<Shop> list = new ArrayList<>(state.shops);
		list.sort(Comparator.comparingLong(s -> s.shopId));
		return list;
	}

	private Order order(Req r) throws Fail {
		Order o = state.order(r.num("orderId"));
		if (o == null) {
			throw new Fail("1002", "订单不存在");
		}
		return o;
	}

	private static Map<String, Object> shopJson(Shop s) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("shopId", s.shopId);
		m.put("shopName", s.shopName);
		m.put("shopAddress", s.shopAddress);
		m.put("shopMobile", s.shopMobile);
		m.put("shopType", s.shopType);
		return m;
	}

	private static List<Object> goodsJson(Order o) {
		List<Object> list = new ArrayList<>();
		for (Goods g : o.goods) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("itemId", g.itemId);
			m.put("itemName", g.itemName);
			m.put("itemPrice", g.itemPrice);
			m.put("buyAmount", g.buyAmount);
			m.put("itemPicUrl", g.itemPicUrl);
			m.put("payType", o.payType);
			m.put("totalPrice", g.itemPrice * g.buyAmount);
			m.put("property", g.property);
			m.put("unit", g.unit);
			list.add(m);
		}
		return list;
	}

	/** One order with every key the grab, pickup, delivery and return parsers read. */
	private Map<String, Object> orderJson(Order o, long now) {
		Landmark l = state.landmark(o.landmarkId);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("orderId", o.orderId);
		m.put("outOrderId", o.outOrderId);
		m.put("shopId", o.shopId);
		m.put("orderPhone", o.orderPhone);
		m.put("orderAddress", o.orderAddress);
		m.put("buyerNick", o.buyerNick);
		// buyerNick is sent under three keys because the client parsers read different ones. code
		// carries returnCode, and nowTime is the same instant for every order in one reply.
		m.put("orderUserName", o.buyerNick);
		m.put("extendAttributes", Collections.singletonMap("orderUserName", o.buyerNick));
		m.put("landmarkId", o.landmarkId);
		m.put("landmarkName", l == null ? "" : l.landmarkName);
		m.put("landmarkAddress", l == null ? "" : l.landmarkAddress);
		m.put("payType", o.payType);
		m.put("orderSource", o.orderSource);
		m.put("deliveryTime", o.deliveryTime);
		m.put("forceDispatch", o.forceDispatch);
		m.put("family", o.family);
		m.put("comment", o.comment);
		m.put("dailySequence", o.dailySequence);
		m.put("grayed", o.grayed);
		m.put("code", o.returnCode);
		m.put("createTime", o.createTime);
		m.put("orderSendTime", o.orderSendTime);
		m.put("updateTime", o.updateTime);
		m.put("nowTime", now);
		m.put("totalPrice", o.totalPrice());
		m.put("orderDetail", goodsJson(o));
		return m;
	}

	// ---------------------------------------------------------------- order routes

	private Reply pendingCounts(Courier c) {
		List<Object> entry = new ArrayList<>();
		// Always three counts, for statuses 1, 2 and 9, in that order, including zeros.
		for (int status : new int[] { 1, 2, 9 }) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("orderStatus", status);
			m.put("nums", orders(c, status).size());
			entry.add(m);
		}
		return ok(entry);
	}

	private Reply grabList(Courier c) {
		long now = now();
		List<Object> entry = new ArrayList<>();
		for (Shop s : sortedShops()) {
			List<Object> shopOrders = new ArrayList<>();
			for (Order o : orders(c, 5)) {
				if (o.shopId == s.shopId) {
					shopOrders.add(orderJson(o, now));
				}
			}
			// Shops without waiting orders are left out. Those listed are sorted by shopId.
			if (!shopOrders.isEmpty()) {
				Map<String, Object> m = shopJson(s);
				m.put("nowTime", now);
				m.put("shopOrder", shopOrders);
				entry.add(m);
			}
		}
		return ok(entry);
	}

	/** Always status true: each id lands in success or failure. */
	private Reply grab(Req r, Courier c) {
		List<Long> ids = new ArrayList<>();
		if (r.json != null && r.json.has("orders") && r.json.get("orders").isJsonArray()) {
			for (JsonElement e : r.json.getAsJsonArray("orders")) {
				ids.add(e.getAsLong());
			}
		} else if (!r.param("orders").isEmpty()) {
			// Accepts "[12, 13]" as well as "12,13". The leading '[' leaves an empty first token,
			// which is skipped. A non-numeric id throws, and handle answers it as 1001.
			for (String id : r.param("orders").split("[,\\[\\]\\s]+")) {
				if (!id.isEmpty()) {
					ids.add(Long.parseLong(id));
				}
			}
		}
		List<Long> success = new ArrayList<>();
		List<Long> failure = new ArrayList<>();
		long now = now();
		for (long id : ids) {
			Order o = state.order(id);
			// Takes the order only if it is still waiting and belongs to one of the courier's
			// shops. Grabbing sets forceDispatch to 1 and moves the order to status 1.
			if (o != null && o.status == 5 && c.shopIds.contains(o.shopId)) {
				o.courierId = c.userId;
				o.forceDispatch = 1;
				o.move(1, now);
				success.add(id);
			} else if (o != null && o.status == 1 && o.courierId == c.userId) {
				success.add(id);
			} else {
				failure.add(id);
			}
		}
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("failure", failure);
		entry.put("success", success);
		return ok(entry);
	}

	/** The courier's orders in status grouped by shop, with their count. */
	private Reply shopSummary(Courier c, int status) {
		List<Object> entry = new ArrayList<>();
		for (Shop s : sortedShops()) {
			int n = 0;
			for (Order o : orders(c, status)) {
				if (o.shopId == s.shopId) {
					n++;
				}
			}
			// Shops with no orders in this status are left out.
			if (n > 0) {
				Map<String, Object> m = shopJson(s);
				m.put("orderNums", n);
				entry.add(m);
			}
		}
		return ok(entry);
	}

	private Reply shopOrders(Req r, Courier c, int status) throws Fail {
		if (!r.has("shopId")) {
			throw new Fail("1001", "缺少参数shopId");
		}
		long now = now();
		List<Object> entry = new ArrayList<>();
		for (Order o : orders(c, status)) {
			// A non-numeric shopId gives -1 here, since num() is read for every order.
			if (o.shopId == r.num("shopId")) {
				entry.add(orderJson(o, now));
			}
		}
		return ok(entry);
	}

	private Reply landmarkSummary(Courier c) {
		long now = now();
		// Groups keep their first-seen order, which is send-time order because orders() sorts.
		Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
		for (Order o : orders(c, 2)) {
			Map<String, Object> m = groups.get(o.landmarkId);
			if (m == null) {
				Landmark l = state.landmark(o.landmarkId);
				m = new LinkedHashMap<>();
				m.put("landmarkId", o.landmarkId);
				m.put("landmarkName", l == null ? "" : l.landmarkName);
				m.put("landmarkAddress", l == null ? "" : l.landmarkAddress);
				m.put("nowTime", now);
				// The orders come sorted by orderSendTime, so the first one gives the earliest.
				m.put("minTime", o.orderSendTime);
				m.put("orderNums", 0);
				groups.put(o.landmarkId, m);
			}
			m.put("orderNums", (Integer) m.get("orderNums") + 1);
		}
		return ok(new ArrayList<>(groups.values()));
	}

	private Reply landmarkOrders(Req r, Courier c) throws Fail {
		if (!r.has("landmarkId")) {
			throw new Fail("1001", "缺少参数landmarkId");
		}
		long now = now();
		List<Object> entry = new ArrayList<>();
		for (Order o : orders(c, 2)) {
			if (o.landmarkId == r.num("landmarkId")) {
				entry.add(orderJson(o, now));
			}
		}
		return ok(entry);
	}

	/**
	 * Moves the courier's order from one status to the next (pickup 1→2, give-up 1→4, delivered
	 * 2→3, returned 9→8). Sent again after it moved, it succeeds without a second step.
	 */
	private Reply move(Req r, Courier c, int from, int to) throws Fail {
		Order o = order(r);
		// The repeat check comes first, so a resent request finds the order already at its target
		// and succeeds. Any other owner or status answers 1003.
		if (o.courierId == c.userId && o.status == to) {
			return ok(null);
		}
		if (o.courierId != c.userId || o.status != from) {
			throw new Fail("1003", "订单状态已变更，请刷新");
		}
		Event e = o.move(to, now());
		// Only give-up records the reason on its event. A non-numeric code is stored as -1.
		if (to == 4) {
			e.code = (int) r.num("code");
			e.codeDesc = r.param("codeDesc");
		}
		return ok(null);
	}

	/** Customer refused (2 → event 6 → returning 9 with code 1031). */
	private Reply refuse(Req r, Courier c) throws Fail {
		Order o = order(r);
		if (o.courierId == c.userId && o.status == 9 && o.returnCode == 1031) {
			return ok(null);
		}
		if (o.courierId != c.userId || o.status != 2) {
			throw new Fail("1003", "订单状态已变更，请刷新");
		}
		long now = now();
		// Two events are recorded with the same time, refusal (6) and then return (9). returnCode
		// 1031 marks the refusal, and the repeat check above reads it.
		Event e = o.move(6, now);
		e.code = (int) r.num("code");
		e.codeDesc = r.param("codeDesc");
		o.move(9, now);
		o.returnCode = 1031;
		return ok(null);
	}

	/** The customer's 4-digit code: right delivers the order, wrong uses up one of the tries. */
	private Reply checkCode(Req r, Courier c) throws Fail {
		Order o = order(r);
		// An order that is already delivered answers true, so a resent correct code does not use
		// up a try.
		if (o.courierId == c.userId && o.status == 3) {
			return ok(true);
		}
		if (o.courierId != c.userId || o.status != 2) {
			throw new Fail("1003", "订单状态已变更，请刷新", false);
		}
		// Once grayed, an order refuses every further code, with entry false.
		if (o.grayed || o.codeTriesLeft <= 0) {
			o.grayed = true;
			throw new Fail("1004", "收货码错误次数已用完", false);
		}
		// An empty stored code never matches, so such an order can only use up its tries.
		if (!o.deliveryCode.isEmpty() && o.deliveryCode.equals(r.param("deliveryCode"))) {
			o.move(3, now());
			return ok(true);
		}
		// With 3 tries left, a wrong code leaves 2 and answers "还可以输入2次" with entry true. The
		// third wrong code reaches 0, grays the order and answers entry false.
		o.codeTriesLeft--;
		o.updateTime = now();
		if (o.codeTriesLeft <= 0) {
			o.grayed = true;
			throw new Fail("1004", "收货码错误次数已用完", false);
		}
		throw new Fail("1004", "收货码错误，还可以输入" + o.codeTriesLeft + "次", true);
	}

	private static final List<Integer> HISTORY = Arrays.asList(3, 4, 6, 7, 8);
	private static final List<Integer> UNUSUAL = Arrays.asList(4, 6, 7, 8);

	private Reply history(Req r, Courier c, boolean byPhone) throws Fail {
		String phone = r.param("phone");
		if (byPhone && phone.isEmpty()) {
			throw new Fail("1001", "缺少参数phone");
		}
		// normal=unusual leaves out the delivered status 3. Any other value lists all five end
		// states.
		List<Integer> states = "unusual".equalsIgnoreCase(r.param("normal")) ? UNUSUAL : HISTORY;
		List<Order> list = new ArrayList<>();
		for (Order o : state.orders) {
			if (o.courierId == c.userId && states.contains(o.status) && (!byPhone || phone.equals(o.orderPhone))) {
				list.add(o);
			}
		}
		// reversed() applies to the whole chain, so the newest endTime comes first and ties put
		// the higher orderId first.
		list.sort(Comparator.comparingLong((Order o) -> o.endTime).thenComparingLong(o -> o.orderId).reversed());
		// A missing or negative page becomes 0. With pageSize 10, page 2 covers items 20 to 29. A
		// page past the end is empty.
		int page = (int) Math.max(0, r.num("page"));
		int from = Math.min(list.size(), page * state.pageSize);
		int to = Math.min(list.size(), from + state.pageSize);
		List<Object> entry = new ArrayList<>();
		for (Order o : list.subList(from, to)) {
			Shop s = state.shop(o.shopId);
			Map<String, Object> m = new LinkedHashMap<>();
			// The id is sent as a string here, unlike in orderJson. orderSendTime carries the
			// order's endTime.
			m.put("orderId", String.valueOf(o.orderId));
			m.put("outOrderId", o.outOrderId);
			m.put("userName", o.buyerNick);
			m.put("orderUserAddress", o.orderAddress);
			m.put("userPhone", o.orderPhone);
			m.put("shopName", s == null ? "" : s.shopName);
			m.put("shopAddress", s == null ? "" : s.shopAddress);
			m.put("sellerPhone", s == null ? "" : s.shopMobile);
			m.put("family", o.family);
			m.put("courierId", o.courierId);
			m.put("userId", o.buyerId);
			m.put("orderCreateTime", o.createTime);
			m.put("orderSendTime", o.endTime);
			m.put("orderStatus", o.status);
			m.put("forceDispatch", o.forceDispatch);
			m.put("dailySequence", o.dailySequence);
			m.put("orderDetail", goodsJson(o));
			entry.add(m);
		}
		return ok(entry);
	}

	private Reply trail(Req r, Courier c) throws Fail {
		Order o = order(r);
		// Another courier's order is answered as if it did not exist.
		if (o.courierId != c.userId) {
			throw new Fail("1002", "订单不存在");
		}
		List<Object> entry = new ArrayList<>();
		for (Event e : o.events) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("orderStatus", e.orderStatus);
			m.put("createTime", e.createTime);
			entry.add(m);
		}
		return ok(entry);
	}

	private Reply statistics(Req r, Courier c) throws Fail {
		// Expects year-month-day, read in the server's default time zone. cal.clear() zeroes the
		// milliseconds, and the month is 1-based in the text and 0-based in Calendar.
		String[] parts = r.param("dayTime").split("-");
		Calendar cal = Calendar.getInstance();
		try {
			if (parts.length != 3) {
				throw new NumberFormatException();
			}
			cal.clear();
			cal.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]), 0, 0, 0);
		} catch (NumberFormatException e) {
			throw new Fail("1001", "日期格式不对");
		}
		long day = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		long dayEnd = cal.getTimeInMillis();
		// The week runs Monday to Sunday.
		cal.setTimeInMillis(day);
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 gives the days back to
		// Monday. Monday 2 gives 0, and Sunday 1 gives 6.
		cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		long week = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 7);
		long weekEnd = cal.getTimeInMillis();
		cal.setTimeInMillis(day);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		long month = cal.getTimeInMillis();
		cal.add(Calendar.MONTH, 1);
		long monthEnd = cal.getTimeInMillis();

		Map<String, Object> dayData = period(c, day, dayEnd);
		long money = 0;
		// offlineMoney sums the totals of the day's delivered orders with payType 3.
		for (Order o : delivered(c, day, dayEnd)) {
			if (o.payType == 3) {
				money += o.totalPrice();
			}
		}
		dayData.put("offlineMoney", String.valueOf(money));
		// The +1 makes the half-open range include orders delivered in the current millisecond.
		Map<String, Object> all = period(c, c.registerTime, now() + 1);
		all.put("registerTime", c.registerTime);
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("day", dayData);
		entry.put("week", period(c, week, weekEnd));
		entry.put("month", period(c, month, monthEnd));
		entry.put("all", all);
		return ok(entry);
	}

	/** The courier's delivered orders with deliverTime in [from, to). */
	private List<Order> delivered(Courier c, long from, long to) {
		List<Order> list = new ArrayList<>();
		for (Order o : state.orders) {
			// Half-open range: an order delivered exactly at `to` belongs to the next period.
			if (o.courierId == c.userId && o.status == 3 && o.deliverTime >= from && o.deliverTime < to) {
				list.add(o);
			}
		}
		return list;
	}

	/** Count, on-time rate in percent (one decimal) and mean minutes from grab to delivery. */
	private Map<String, Object> period(Courier c, long from, long to) {
		List<Order> list = delivered(c, from, to);
		int onTime = 0;
		long minutes = 0;
		for (Order o : list) {
			// Counts as on time when the order was delivered no later than orderSendTime. Minutes
			// are truncated per order, then the mean is rounded.
			if (o.deliverTime <= o.orderSendTime) {
				onTime++;
			}
			minutes += (o.deliverTime - o.grabTime) / 60000;
		}
		String reach = "0";
		String consume = "0";
		if (!list.isEmpty()) {
			// 2 of 3 on time gives "66.7". 1 of 2 gives "50.0", trimmed to "50". An empty period
			// answers "0" for every value.
			reach = String.format(Locale.US, "%.1f", onTime * 100.0 / list.size());
			if (reach.endsWith(".0")) {
				reach = reach.substring(0, reach.length() - 2);
			}
			consume = String.valueOf(Math.round((double) minutes / list.size()));
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("hourReach", reach);
		m.put("deliveryOrders", String.valueOf(list.size()));
		m.put("timeConsume", consume);
		return m;
	}

	private Reply boundShops(Courier c) {
		List<Object> entry = new ArrayList<>();
		// Follows the order of c.shopIds and skips ids that have no shop.
		for (long id : c.shopIds) {
			Shop s = state.shop(id);
			if (s != null) {
				entry.add(shopJson(s));
			}
		}
		return ok(entry);
	}

	// ---------------------------------------------------------------- files, update, messages

	/** Stores the body (raw bytes, or the first part of a multipart body); answers its path as text. */
	private Reply upload(Req r) {
		byte[] data = r.body;
		// Both headers are searched for a boundary. A missing header appears as the text "null",
		// which the pattern does not match.
		String type = r.headers.getFirst("Content-Type") + ";" + r.headers.getFirst("enctype");
		Matcher m = BOUNDARY.matcher(type);
		if (m.find()) {
			byte[] part = multipartFile(data, m.group(1));
			// A body that is not really multipart is stored as sent.
			if (part != null) {
				data = part;
			}
		}
		if (data.length == 0) {
			return new Reply(400, "text/plain; charset=utf-8", null);
		}
		// The four-byte PNG signature gives .png. Anything else is stored as .jpg.
		boolean png = data.length > 4 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		String path = "avatar/" + UUID.randomUUID().toString().replace("-", "") + (png ? ".png" : ".jpg");
		state.images.put(path, data);
		state.uploads.add(path);
		// Answers the plain-text path, which the image route serves under /img/.
		return new Reply(200, "text/plain; charset=utf-8", path.getBytes(StandardCharsets.UTF_8));
	}

	/** The content of the first part when the body really is multipart, else null. */
	private static byte[] multipartFile(byte[] body, String boundary) {
		// ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte offsets for
		// copyOfRange.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String dash = "--" + boundary;
		if (!text.startsWith(dash)) {
			return null;
		}
		// The content starts after the first blank line, which ends the first part's headers, and
		// ends before the next CRLF followed by the delimiter.
		int start = text.indexOf("\r\n\r\n");
		int end = text.indexOf("\r\n" + dash, start);
		if (start < 0 || end < 0) {
			return null;
		}
		return Arrays.copyOfRange(body, start + 4, end);
	}

	private Reply image(String path) {
		int at = path.indexOf('@');
		// Drops everything from '@' on, so "avatar/x.png@100w" serves "avatar/x.png".
		byte[] data = state.images.get(at < 0 ? path : path.substring(0, at));
		if (data == null) {
			return notFound();
		}
		boolean png = data.length > 4 && data[0] == (byte) 0x89 && data[1] == 'P';
		return new Reply(200, png ? "image/png" : "image/jpeg", data);
	}

	/** Whether the newest build is newer than versionCode, and what it is. */
	private Map<String, Object> updateInfo(long versionCode) {
		Map<String, Object> m = new LinkedHashMap<>();
		// Offers an update only when the build's versionCode is strictly greater. An equal code
		// answers update false with no other keys.
		boolean newer = state.build != null && state.build.versionCode > versionCode;
		m.put("update", newer);
		if (newer) {
			m.put("versionCode", state.build.versionCode);
			m.put("versionName", state.build.versionName);
			m.put("updateLog", state.build.updateLog);
			m.put("size", state.build.size);
			m.put("path", state.build.path());
			// path is relative and is served by route's download branch. url is absolute.
			m.put("url", url() + state.build.path());
		}
		return m;
	}

	/** Message centre: records what was sent; appcheck answers as the update check does. */
	private Reply message(Req r) {
		Record rec = new Record();
		rec.path = r.path;
		rec.method = r.method;
		rec.query = r.query == null ? "" : r.query;
		rec.contentType = r.headers.getFirst("Content-Type");
		rec.body = new String(r.body, StandardCharsets.UTF_8);
		rec.time = now();
		// Every message-centre call is recorded. msgack answers the number of records so far,
		// including this one.
		state.messages.add(rec);
		if (r.path.endsWith("/appcheck")) {
			return ok(updateInfo(r.num("versionCode")));
		}
		return ok(Collections.singletonMap("received", state.messages.size()));
	}
}
