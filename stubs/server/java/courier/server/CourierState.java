/*
 * Stand-in for the app's back end (a server that cannot be had): the in-memory state of the
 * stand-in server. Couriers, shops, landmarks, orders with their goods and logistics trail, SMS
 * codes, images, message-centre records and the newest build all live here. They are loaded from
 * seed.json, whose times are minutes before "now" at load, and every answer of CourierServer is
 * computed from them. Tests read and change these fields directly; lock the state object
 * (synchronized (server.state) { ... }) for changes made while the app is running.
 */
package courier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CourierState {

	public static class Courier {
		public int userId;
		public String mobile, password, realName, userNick, avatar, card, cardEndTime, city;
		public int level;
		public long registerTime;
		public boolean online, frozen;
		public List<Long> shopIds = new ArrayList<>();
		/** Session token of the last login ("SESSION=" + session is the cookie), null when logged out. */
		public String session;
	}

	public static class Shop {
		public long shopId;
		public String shopName, shopAddress, shopMobile;
		public int shopType;
	}

	public static class Landmark {
		public long landmarkId;
		public String landmarkName, landmarkAddress;
	}

	public static class Goods {
		public long itemId;
		public String itemName, itemPicUrl, property, unit;
		public long itemPrice;
		public int buyAmount;
	}

	public static class Event {
		public int orderStatus;
		public long createTime;
		/** Reason code and text sent with a give-up or a refusal, else 0 and null. */
		public int code;
		public String codeDesc;
	}

	public static class Order {
		public long orderId;
		public String outOrderId;
		public long shopId, landmarkId;
		/** 0 while no courier holds the order. */
		public int courierId;
		public int status;
		public long buyerId;
		public String buyerNick, orderPhone, orderAddress;
		/** 2 online, 3 cash on delivery. */
		public int payType;
		/** 1 Taobao order. */
		public int orderSource;
		/** 0 same day, 1 next day. */
		public int deliveryTime;
		/** 1 normal, 0 force-dispatched. */
		public int forceDispatch = 1;
		public String family = "", comment = "", deliveryCode = "";
		public int dailySequence;
		public int codeTriesLeft;
		public boolean grayed;
		/** 0, 1031 refused by the customer or 1032 cancelled by customer service. */
		public int returnCode;
		/** orderSendTime is the promised delivery time. 0 means "not yet". */
		public long createTime, orderSendTime, grabTime, pickupTime, deliverTime, endTime, updateTime;
		public List<Goods> goods = new ArrayList<>();
		public List<Event> events = new ArrayList<>();

		public long totalPrice() {
			long sum = 0;
			for (Goods g : goods) {
				sum += g.itemPrice * g.buyAmount;
			}
			return sum;
		}

		public static boolean isTerminal(int status) {
			return status == 3 || status == 4 || status == 6 || status == 7 || status == 8;
		}

		/** Moves the order to status and appends the trail event; terminal states set endTime. */
		public Event move(int status, long now) {
			Event e = new Event();
			e.orderStatus = status;
			e.createTime = now;
			events.add(e);
			this.status = status;
			updateTime = now;
			if (status == 1) {
				grabTime = now;
			} else if (status == 2) {
				pickupTime = now;
			} else if (status == 3) {
				deliverTime = now;
			}
			endTime = isTerminal(status) ? now : 0;
			return e;
		}
	}

	/** The newest build the update check offers. */
	public static class Build {
		public int versionCode;
		public String versionName, updateLog, fileName;
		public int size;

		public String path() {
			return "/umeng/download/" + fileName;
		}

		/** The build's bytes: a generated array of size bytes. */
		public byte[] bytes() {
			byte[] b = new byte[size];
			for (int i = 0; i < size; i++) {
				b[i] = (byte) (i * 31 + versionCode);
			}
			return b;
		}
	}

	/** One request to the message centre (/msgcenter/appcheck, /msgcenter/msgack). */
	public static class Record {
		public String path, method, query, contentType, body;
		public long time;
	}

	public final List<Courier> couriers = new ArrayList<>();
	public final List<Shop> shops = new ArrayList<>();
	public final List<Landmark> landmarks = new ArrayList<>();
	public final List<Order> orders = new ArrayList<>();
	/** mobile → last SMS code sent to it. */
	public final Map<String, String> authCodes = new HashMap<>();
	/** image path (as after /img/) → bytes: seed images and uploads. */
	public final Map<String, byte[]> images = new LinkedHashMap<>();
	/** Paths of the uploaded images, in upload order. */
	public final List<String> uploads = new ArrayList<>();
	public final List<Record> messages = new ArrayList<>();
	/** "METHOD path?query" of every request, in arrival order. */
	public final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
	public Build build;
	/** The raw splash config (SplashActivity); served as it is. */
	public JsonObject splash;
	/** path → html of the plain web pages served. */
	public final Map<String, String> pages = new HashMap<>();
	public int pageSize = 10;
	public int codeTries = 3;
	public int nextCourierId = 1;
	/** When the seed was loaded; seed times are minutes before it. */
	public long loadTime;

	public Courier courier(long id) {
		for (Courier c : couriers) {
			if (c.userId == id) {
				return c;
			}
		}
		return null;
	}

	public Courier courierByMobile(String mobile) {
		for (Courier c : couriers) {
			if (c.mobile != null && c.mobile.equals(mobile)) {
				return c;
			}
		}
		return null;
	}

	public Courier courierBySession(String session) {
		for (Courier c : couriers) {
			if (session != null && session.equals(c.session)) {
				return c;
			}
		}
		return null;
	}

	public Shop shop(long id) {
		for (Shop s : shops) {
			if (s.shopId == id) {
				return s;
			}
		}
		return null;
	}

	public Landmark landmark(long id) {
		for (Landmark l : landmarks) {
			if (l.landmarkId == id) {
				return l;
			}
		}
		return null;
	}

	public Order order(long id) {
		for (Order o : orders) {
			if (o.orderId == id) {
				return o;
			}
		}
		return null;
	}

	public String lastSmsCode(String mobile) {
		return authCodes.get(mobile);
	}

	public static CourierState load(InputStream in, long now) {
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		CourierState st = new CourierState();
		st.loadTime = now;
		JsonObject conf = seed.getAsJsonObject("config");
		st.pageSize = integer(conf, "pageSize", 10);
		st.codeTries = integer(conf, "codeTries", 3);
		for (JsonElement e : seed.getAsJsonArray("couriers")) {
			JsonObject o = e.getAsJsonObject();
			Courier c = new Courier();
			c.userId = integer(o, "userId", 0);
			c.mobile = str(o, "mobile");
			c.password = str(o, "password");
			c.realName = str(o, "realName");
			c.userNick = str(o, "userNick");
			c.avatar = str(o, "avatar");
			c.card = str(o, "card");
			c.cardEndTime = str(o, "cardEndTime");
			c.city = str(o, "city");
			c.level = integer(o, "level", 0);
			c.registerTime = ago(now, 1440L * integer(o, "registerDaysAgo", 0));
			c.online = o.has("online") && o.get("online").getAsBoolean();
			c.frozen = o.has("frozen") && o.get("frozen").getAsBoolean();
			for (JsonElement s : o.getAsJsonArray("shopIds")) {
				c.shopIds.add(s.getAsLong());
			}
			st.couriers.add(c);
			st.nextCourierId = Math.max(st.nextCourierId, c.userId + 1);
		}
		for (JsonElement e : seed.getAsJsonArray("shops")) {
			JsonObject o = e.getAsJsonObject();
			Shop s = new Shop();
			s.shopId = o.get("shopId").getAsLong();
			s.shopName = str(o, "shopName");
			s.shopAddress = str(o, "shopAddress");
			s.shopMobile = str(o, "shopMobile");
			s.shopType = integer(o, "shopType", 0);
			st.shops.add(s);
		}
		for (JsonElement e : seed.getAsJsonArray("landmarks")) {
			JsonObject o = e.getAsJsonObject();
			Landmark l = new Landmark();
			l.landmarkId = o.get("landmarkId").getAsLong();
			l.landmarkName = str(o, "landmarkName");
			l.landmarkAddress = str(o, "landmarkAddress");
			st.landmarks.add(l);
		}
		Map<Long, JsonObject> items = new HashMap<>();
		for (JsonElement e : seed.getAsJsonArray("items")) {
			items.put(e.getAsJsonObject().get("itemId").getAsLong(), e.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("orders")) {
			JsonObject o = e.getAsJsonObject();
			Order r = new Order();
			r.orderId = o.get("orderId").getAsLong();
			r.outOrderId = str(o, "outOrderId");
			r.shopId = o.get("shopId").getAsLong();
			r.landmarkId = o.get("landmarkId").getAsLong();
			r.courierId = integer(o, "courierId", 0);
			r.buyerId = o.has("buyerId") ? o.get("buyerId").getAsLong() : 0;
			r.buyerNick = str(o, "buyerNick");
			r.orderPhone = str(o, "orderPhone");
			r.orderAddress = str(o, "orderAddress");
			r.payType = integer(o, "payType", 2);
			r.orderSource = integer(o, "orderSource", 0);
			r.deliveryTime = integer(o, "deliveryTime", 0);
			r.forceDispatch = integer(o, "forceDispatch", 1);
			r.family = str(o, "family");
			r.comment = str(o, "comment");
			r.deliveryCode = str(o, "deliveryCode");
			r.dailySequence = integer(o, "dailySequence", 0);
			r.returnCode = integer(o, "returnCode", 0);
			r.codeTriesLeft = st.codeTries;
			for (JsonElement g : o.getAsJsonArray("goods")) {
				JsonObject go = g.getAsJsonObject();
				JsonObject it = items.get(go.get("itemId").getAsLong());
				Goods goods = new Goods();
				goods.itemId = it.get("itemId").getAsLong();
				goods.itemName = str(it, "itemName");
				goods.itemPrice = it.get("itemPrice").getAsLong();
				goods.itemPicUrl = str(it, "itemPicUrl");
				goods.property = str(it, "property");
				goods.unit = str(it, "unit");
				goods.buyAmount = integer(go, "buyAmount", 1);
				r.goods.add(goods);
			}
			// The trail: the order was placed "created" minutes ago with a promise of "promise"
			// minutes, then each [status, minutesAgo] step happened in turn.
			long created = ago(now, o.get("created").getAsLong());
			r.createTime = created;
			r.orderSendTime = created + 60000L * integer(o, "promise", 60);
			r.move(5, created);
			if (o.has("trail")) {
				for (JsonElement t : o.getAsJsonArray("trail")) {
					JsonArray step = t.getAsJsonArray();
					r.move(step.get(0).getAsInt(), ago(now, step.get(1).getAsLong()));
				}
			}
			st.orders.add(r);
		}
		JsonObject b = seed.getAsJsonObject("build");
		st.build = new Build();
		st.build.versionCode = integer(b, "versionCode", 0);
		st.build.versionName = str(b, "versionName");
		st.build.updateLog = str(b, "updateLog");
		st.build.fileName = str(b, "fileName");
		st.build.size = integer(b, "size", 0);
		st.splash = seed.getAsJsonObject("splash");
		for (Map.Entry<String, JsonElement> p : seed.getAsJsonObject("pages").entrySet()) {
			st.pages.put(p.getKey(), p.getValue().getAsString());
		}
		for (Map.Entry<String, JsonElement> p : seed.getAsJsonObject("images").entrySet()) {
			st.images.put(p.getKey(), Base64.getDecoder().decode(p.getValue().getAsString()));
		}
		return st;
	}

	private static long ago(long now, long minutes) {
		return now - minutes * 60000L;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static int integer(JsonObject o, String key, int def) {
		return o != null && o.has(key) ? o.get(key).getAsInt() : def;
	}
}
