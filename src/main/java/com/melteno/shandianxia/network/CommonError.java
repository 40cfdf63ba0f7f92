/*
 * Carries a server reply whose status flag is false through Volley's error channel; each getter
 * reads the wrapped response, so a null response makes them throw.
 */
package com.melteno.shandianxia.network;

import com.android.volley.VolleyError;

public class CommonError extends VolleyError {

	CommonResponse response;
	public CommonError(CommonResponse response) {
		super();
        this.response = response;
	}
	
	public boolean getStatus() {
		return this.response.getStatus();
	}

	/**
	 * Overrides Throwable.getMessage, so anything that prints this error shows the server's
	 * message text.
	 */
	public String getMessage() {
		return this.response.getMessage();
	}

	public String getResponseCode() {
		return this.response.getResponseCode();
	}
	
	public CommonResponse getResponse(){
		return response;
	}

}
