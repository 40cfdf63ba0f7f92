package com.melteno.shandianxia.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有接口返回数据的公共部分: status, message, responseCode.
 * The payload ("entry") is declared by each subclass.
 */
public class CommonResponse {

	private boolean status;
	private String message;
	private String responseCode;

	public CommonResponse() {
	}

	/**
	 * 只解析公共字段
	 */
	public void fromJson(JSONObject json) throws JSONException {
		status = json.optBoolean("status");
		message = json.optString("message", null);
		responseCode = json.optString("responseCode", null);
	}

	public boolean isStatus() {
		return status;
	}

	public boolean getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getResponseCode() {
		return responseCode;
	}
}
