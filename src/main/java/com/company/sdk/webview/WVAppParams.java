package com.company.sdk.webview;

/**
 * 	填写openapi的参数 
 */
public class WVAppParams {
	
	/** 设备ID */
	public String deviceId = null;
	
	/** 渠道号 */
	public String ttid = null;

	/** app版本号 */
	public String appVersion = null;
	
	/** 手机识别码*/
	public String imei =null;
	/** 用户识别码*/
	public String imsi =null;
	
	/** 配置系统或者app标识*/
	public String appTag =null;
	
	/** openapi key*/
	public String appKey =null;
	
	/** openapi secret*/
	public String appSecret =null;
	
}
