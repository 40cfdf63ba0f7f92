/*
 * Holds the webview look and caching settings as one shared instance, created on the first
 * getInstance call. The constructor reads the stored config from ConfigDB, or, if none is stored,
 * parses config.json from assets and saves it. varSet then copies that config into fields, joins
 * the extensions into one string and adds one cache rule and one intercept rule. saveNewConfigToDB
 * replaces the settings: it parses new JSON, starts preloading, saves to the database, then runs
 * varReset before varSet. The network methods set the request headers on the shared
 * ConfigWebResourceNoCacheManager before each fetch.
 */
package com.company.sdk.webcustomconfig;

import android.content.Context;
import android.content.res.AssetManager;

import com.company.sdk.preload.PreLoadWebResourceCacheManager;
import com.company.sdk.util.GsonUtil;
import com.company.sdk.webcache.WebCacheRule;
import com.company.sdk.webcache.common.Globals;
import com.company.sdk.webcache.common.util.StreamUtil;
import com.company.sdk.webcustomconfig.data.BuyerConfigInfo;
import com.company.sdk.webcustomconfig.data.ConfigInfo;
import com.company.sdk.webcustomconfig.data.ExtensionInfo;
import com.company.sdk.webcustomconfig.db.ConfigDB;
import com.company.sdk.webcustomconfig.intercept.CustomWebInterceptRule;
import com.company.sdk.webcustomconfig.intercept.WebInterceptRule;
import com.company.sdk.webcustomconfig.webcache.ConfigWebResourceNoCacheManager;
import com.company.sdk.webcustomconfig.webcache.CustomWebCacheRule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 单例<br>
 * 
 */
public class Config {// webview配置信息类

	/**
	 * Asset file read by getDefaultConfig when the database holds no config.
	 */
	private static String CONFIG_FILENAME = "config.json";// 默认配置文件名称
	private static Config instance = null;// 单例
	private List<String> cacheFilelist;// 需要预加载缓存的文件列表
	/***** 页面样式固化 *****/
	/* 头部背景色 */
	private String headerBgColor;
	/* 头部文字颜色 */
	private String headerTextColor;
	/* 下拉刷新背景色 */
	private String pullRefreshBgColor;
	/* 拦截扩展名 */
	public List<ExtensionInfo> extensionList;
	public String extensions;// 扩展名字符串
	/** 缓存开关 */
	public boolean cacheOn;
	/** 缓存白名单 */
	public List<String> cacheWhitelist;
	/** 缓存黑名单 */
	public List<String> cacheBlacklist;
	/** 拦截白名单 */
	public List<String> interceptWhitelist;
	/**
	 * Each varSet call adds one rule to each of these sets, and only varReset empties them.
	 */
	public Set<WebCacheRule> cacheRules = new HashSet<WebCacheRule>();
	public Set<WebInterceptRule> interceptRules = new HashSet<WebInterceptRule>();

	/* 标记是否已经初始化 */
	private boolean isHasInit;

	private Config() {
		// 从数据库中读判断配置是否存在
		readDBConfig();
	}

	/**
	 * 得到单例<br>
	 * 
	 */
	public static Config getInstance() {
		// The instance is built on the first call, so that call does the database read and
		// possibly the asset read.
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	/**
	 * 读取数据库绑定信息<br>
	 * 
	 */
	private void readDBConfig() {
		ConfigDB db = new ConfigDB(Globals.getDBName());
		ConfigInfo config = db.getConfig();
		// The asset config is saved only on this path, so later starts read it back from the
		// database.
		if (config == null) { // 数据库中无配置，使用默认配置
			config = getDefaultConfig();
			// 保存绑定数据信息
			db.saveBindingId(config);
		}
		// 设置变量
		varSet(config);
	}

	/**
	 * 变量赋值<br>
	 * 
	 */
	private void varSet(ConfigInfo config) {
		// A null config, such as a failed asset read, leaves every field unset and isHasInit
		// false.
		if (config != null) {
			this.cacheFilelist = config.getCacheFilelist();
			this.headerBgColor = config.getHeaderBgColor();
			this.headerTextColor = config.getHeaderTextColor();
			this.pullRefreshBgColor = config.getPullRefreshBgColor();
			this.extensionList = config.getExtensions();
			StringBuffer sb = new StringBuffer();
			// The empty-list guard matters because trimming the last character of an empty buffer
			// would call substring(0, -1) and throw.
			if (this.extensionList != null && this.extensionList.size() > 0) {
				for (int i = 0; i < this.extensionList.size(); i++) {
					sb.append(this.extensionList.get(i).getExtension());
					sb.append(";");
				}
				// Drops the trailing separator: extensions "js" and "css" build "js;css;", which
				// becomes "js;css".
				this.extensions = sb.substring(0, sb.toString().length() - 1);
			} else {
				this.extensions = "";
			}
			this.cacheOn = config.isCacheOn();
			this.cacheWhitelist = config.getCacheWhitelist();
			this.cacheBlacklist = config.getCacheBlacklist();
			this.interceptWhitelist = config.getInterceptWhitelist();
			WebCacheRule cacheRule = CustomWebCacheRule.createCustomWebCacheRule(cacheWhitelist, cacheBlacklist);
			// saveNewConfigToDB calls varReset first, so after a reload only the new config's
			// rules are in the sets.
			cacheRules.add(cacheRule);
			WebInterceptRule interceptRule = CustomWebInterceptRule.createCustomWebInterceptRule(interceptWhitelist);
			interceptRules.add(interceptRule);

			// Set only after a non-null config has been applied.
			isHasInit = true;
		}
	}

	/**
	 * 变量复位<br>
	 * 
	 */
	private void varReset() {
		// 颜色变量和缓存文件列表不清
		this.extensionList = null;
		this.extensions = null;
		this.cacheOn = false;
		this.cacheWhitelist = null;
		this.cacheBlacklist = null;
		this.interceptWhitelist = null;
		// Without clearing these, a reload would add the new rules next to the old ones.
		cacheRules.clear();
		interceptRules.clear();
		this.isHasInit = false;
	}

	/**
	 * 保存新的配置信息到数据库中<br>
	 * 
	 */
	public void saveNewConfigToDB(String configJson) {
		// Null or empty input means there is nothing new, so stored and in-memory settings stay as
		// they are.
		if (configJson == null || configJson.equals("")) { // 绑定信息没有更新
		} else {
			try {
				// 生成绑定对象
				Gson gson = GsonUtil.getGsonInstance();
				ConfigInfo config = gson.fromJson(configJson, ConfigInfo.class);
				if (config != null) {

					// 启动预加载线程
					PreLoadWebResourceCacheManager.getInstance().setCacheFilelist(config.getCacheFilelist());
					// Preloading starts before the database save and before the fields change,
					// using the list from the new JSON.
					PreLoadWebResourceCacheManager.getInstance().startPreLoad();

					// 存入数据库
					ConfigDB db = new ConfigDB(Globals.getDBName());
					if (config != null) {
						db.saveBindingId(config);
					}

					// 变量复位
					varReset();
					// 变量赋值
					varSet(config);
				}
			} catch (Exception e) {
				// An exception thrown before varReset leaves the current settings in memory.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 载入默认的配置信息(assets目录下中json字串)<br>
	 * 
	 */
	public static ConfigInfo getDefaultConfig() {
		ConfigInfo result = null;
		Context context = Globals.getGlobalContext();
		// Without a global context there is no asset access, so the result is null.
		if (context == null) {
			result = null;
		} else {
			AssetManager assetManager = context.getAssets();
			try {
				InputStream is = assetManager.open(CONFIG_FILENAME);// 装载入配置文件
				// The asset bytes are decoded as UTF-8 before Gson parses them; any read or parse
				// failure returns null.
				String configJson = new String(StreamUtil.streamToByteArray(is), "utf-8");

				Gson gson = GsonUtil.getGsonInstance();
				result = gson.fromJson(configJson, ConfigInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 从服务器中获取出页面配置信息<br>
	 * 
	 */
	public void getConfigFromNetwork(Map<String, String> additionalHeaders) {
		String jsonStr = getConfigFromNetworkReturnString(additionalHeaders);
		// A null or empty response body reaches saveNewConfigToDB and leaves the config unchanged.
		saveNewConfigToDB(jsonStr);
	}

	/**
	 * 从服务器中获取出页面配置信息(返回字符串)<br>
	 * 
	 */
	public String getConfigFromNetworkReturnString(Map<String, String> additionalHeaders) {
		// The headers are stored on the shared manager instance, and each of the three network
		// methods sets them before its request.
		ConfigWebResourceNoCacheManager.getInstance().setAdditionalHeaders(additionalHeaders);
		return ConfigWebResourceNoCacheManager.getInstance()
				.getStringFromNetwork(Globals.getWebviewConfigUrl());
	}

	/**
	 * 从服务器获得首页URL<br>
	 * 
	 */
	public String getMainPageUrlFromNetwork(Map<String, String> additionalHeaders) {
		String mainPageUrl = null;
		ConfigWebResourceNoCacheManager.getInstance().setAdditionalHeaders(additionalHeaders);
		String jsonStr = ConfigWebResourceNoCacheManager.getInstance()
				.getStringFromNetwork(Globals.getMainPageConfigUrl());
		Gson gson = GsonUtil.getGsonInstance();
		// Gson returns null for a null string, so a failed request yields a null URL.
		BuyerConfigInfo buyerConfig = gson.fromJson(jsonStr, BuyerConfigInfo.class);
		// Only an action of "page" gives a URL; any other action returns null.
		if (buyerConfig != null && "page".equals(buyerConfig.getAction())) {
			mainPageUrl = buyerConfig.getParams().getUrl();
		}
		return mainPageUrl;
	}

	/**
	 * 从服务器获得预加载资源列表<br>
	 * 
	 */
	public List<String> getPreLoadResListFromNetwork(Map<String, String> additionalHeaders) {
		ConfigWebResourceNoCacheManager.getInstance().setAdditionalHeaders(additionalHeaders);
		String jsonStr = ConfigWebResourceNoCacheManager.getInstance()
				.getStringFromNetwork(Globals.getPreLoadConfigUrl());
		// Removes one trailing ";" so that a body like ["a","b"]; still parses as a JSON array. A
		// null response (failed request) gives a null list.
		if (jsonStr != null && jsonStr.endsWith(";")) {
			jsonStr = jsonStr.substring(0, jsonStr.length() - 1);
		}
		Gson gson = GsonUtil.getGsonInstance();
		Type type = new TypeToken<List<String>>() {
		}.getType();
		return gson.fromJson(jsonStr, type);
	}

	/**
	 * 获取缓存api<br>
	 * 
	 */
	public List<String> getCacheFilelist() {
		return cacheFilelist;
	}

	/**
	 * 获得头部背景色<br>
	 * 
	 */
	public String getHeaderBgColor() {
		return headerBgColor;
	}

	/**
	 * 获得头部文字颜色<br>
	 * 
	 */
	public String getHeaderTextColor() {
		return headerTextColor;
	}

	/**
	 * 获得下拉刷新背景色<br>
	 * 
	 */
	public String getPullRefreshBgColor() {
		return pullRefreshBgColor;
	}

}
