/*
 * Volley request for the app's API calls. The Context constructor builds the request, loads the
 * default and app-specific preferences, copies the stored cookie and device headers into the
 * header map and sets the retry policy. The body is either the raw JSON string or URL-encoded form
 * params, chosen by the content type. Replies are parsed through CommonFactory into the requested
 * class, and a reply whose status flag is false is redirected to the error listener as a
 * CommonError.
 */
package com.melteno.shandianxia.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melteno.shandianxia.toolkit.SharedPerferenceHelper;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.L;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CommonRequest<T extends CommonResponse> extends Request<T>{
    /**
     * 请求超时时间
     */
    private static final int DEFAULT_TIMEOUT_MS = 1000 * 6;
    
    /** Default character encoding for JSON requests. */
    private static final String PROTOCOL_CHARSET = "utf-8";    

	/**
	 * getBody compares the content type with these exact strings, so any other value set through
	 * setContentType sends no body.
	 */
	public static final String CONTENT_TYPE_JSON = String.format("application/json; charset=%s", 
		                         PROTOCOL_CHARSET);
	public static final String CONTENT_TYPE_X_FORM = String.format("application/x-www-form-urlencoded; charset=%s", 
            PROTOCOL_CHARSET);
	/**
	 * JSON by default: mBody is sent and postData is ignored until the form type is set.
	 */
	private String mContentType = CONTENT_TYPE_JSON;
	/**
	 * Created lazily by initJsSharedPreferences; setHeaders reads the token, udid and device info
	 * from it.
	 */
	protected SharedPreferences mJsSharedPreferences;
	protected SharedPreferences.Editor mJsEditor;
	/**
	 * getHeaders returns this map itself, so a later putAll replaces entries with the same key,
	 * including the defaults set in the constructor.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
    private Map<String, String> postData = new HashMap<String, String>();
    private Context mContext;
    private final Response.Listener<T> mListener;
    private final Response.ErrorListener mErrorListener;
    private Class<T> mClass;
    private SharedPreferences mPreferences;
    /**
     * Sent as UTF-8 bytes only under the JSON content type; null means no body.
     */
    private final String mBody;
    private String url;
    
    /**
     * Opens the app-specific preferences once, through the application context, along with an
     * editor; later calls change nothing. It always returns true.
     */
    private boolean initJsSharedPreferences(Context ct){
    	if(mJsSharedPreferences == null){
    		SharedPerferenceHelper spHelper = new SharedPerferenceHelper(ct.getApplicationContext());
    		mJsSharedPreferences = spHelper.getJsSharedPreferences();
    		mJsEditor = mJsSharedPreferences.edit();
    	}
    	return true;
    }
    
    /**
     * Default constructor
     * 
     * @param ct
     * @param method
     * @param url
     * @param body
     * @param clz
     * @param listener
     * @param errorListener
     */
    public CommonRequest(Context ct, int method, 
    		                                String url, String body, 
    		                    Class<T> clz, Response.Listener<T> listener, 
                                Response.ErrorListener errorListener) 
    {
        this(method, body, url, clz, listener, errorListener);
        // Order matters: mPreferences must be set before setCookies, and initJsSharedPreferences
        // must run before setHeaders, or those calls throw NullPointerException.
        mPreferences =  PreferenceManager.getDefaultSharedPreferences(ct);
		initJsSharedPreferences(ct);
        setCookies();
        setHeaders(ct);
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
        									  DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 
        									  DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

	/**
     * Content Type 
     */
	public void setContentType(String contentType) {
		// Takes effect only if called before Volley sends the request, since getBody and
		// getBodyContentType read it then.
		this.mContentType = contentType;
	}

    /**
     * Sets no headers, cookies or retry policy and leaves both preference fields null, so
     * setCookies and setHeaders throw NullPointerException on a request built this way.
     */
    public CommonRequest(int method, String body, String url, Class<T> clz, Response.Listener<T> listener, 
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = clz;
        mListener = listener;
        mErrorListener = errorListener;
        mBody = body;
        this.url = url;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /**
     * Pass in a hash of custom headers
     * 
     * @param header  Custom headers hash
     */
    public void setHeader(Map<String, String> header) 
    {
        // A null map is ignored; existing keys such as token or cookie are overwritten.
        if(header != null) headers.putAll(header);
    }

    /**
     * Default Headers
     * 
     * @param ct
     */
    public void setHeaders(Context ct) 
    {
    	
        // Missing keys fall back to empty strings, so every header below is sent, even if blank.
        String latitude = mJsSharedPreferences.getString("latitude", "");
        String longitude = mJsSharedPreferences.getString("longitude", "");
        String token =  mJsSharedPreferences.getString("token", "");
        String udid = mJsSharedPreferences.getString("udid", "");
        String version = Common.getAppVersion(ct);
        String user_agent = "";
        
        Map<String, String> header = new HashMap<String, String>();
        header.put("token", token);
        header.put("udid", udid);
        // Example: udid "abc", version "2.1" and empty device info give the User-Agent "udid(abc)
        // app-version(2.1) deviceInfo() ", with a trailing space.
        user_agent += "udid(" + udid + ") ";
        user_agent += "app-version(" + Common.getAppVersion(ct) + ") ";
        user_agent += "deviceInfo(" + mJsSharedPreferences.getString("deviceInfo", ""
        ) + ") ";
        header.put("User-Agent", user_agent);
        header.put("version", version);
        
        // Merging into the instance map keeps the cookie header that setCookies added first.
        headers.putAll(header);
    }

    /**
     * Default Cookies
     */
    public void setCookies() 
    {
        // An empty string is sent when no cookie is stored.
        String item = mPreferences.getString("cookie", ""); 
        headers.put("cookie", item);
    }

   

    /**
     * Pass in a hash of custom POST params
     * 
     * @param data Custom Params hash
     */
    public void setParams(Map<String, String> data) 
    {
    	// Adds to any earlier params; a null map makes HashMap.putAll throw NullPointerException.
    	this.postData.putAll(data);
    }

    @Override
    protected Map<String, String> getParams() {
        // Read by Volley's Request.getBody, which getBody calls only in the form branch.
        return postData;
    }

    @Override
    public String getPostBodyContentType() {
        // The legacy POST hooks forward to the current ones, so both paths report the same type
        // and body.
        return getBodyContentType();
    }

    @Override
    public String getBodyContentType() {
		return mContentType;
	}
    
	@Override
    public byte[] getPostBody() {
        return getBody();
    }

    // 获取 POST 类的参数
    @Override
    public byte[] getBody() {
    	// Stays null, meaning no body, when the content type matches neither constant or encoding
    	// fails.
    	byte[] body = null;
		try {
			// Example: with the default JSON type and mBody {"id":1}, the body is those characters
			// as UTF-8 bytes.
			if(CONTENT_TYPE_JSON.equals(mContentType)){
				body = mBody == null ? null : 
							mBody.getBytes(PROTOCOL_CHARSET);
			}
			else if(CONTENT_TYPE_X_FORM.equals(mContentType)){
				// Volley encodes getParams as key=value pairs joined by &, or returns null when
				// the map is empty.
				body = super.getBody();
			}
		} catch (UnsupportedEncodingException uee) {
			VolleyLog
					.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
							mBody, PROTOCOL_CHARSET);
			body = null;
		} catch (AuthFailureError e) {
			// The exception is only printed, and the body stays null.
			e.printStackTrace();
		}
    	return body;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the Content-Type header, or Volley's default when
            // none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Null if the common-only parse fails; that goes to the error listener.
            T data = (T)CommonFactory.fromJson(json, mClass);
            if (data == null) {
                return Response.error(new ParseError());
            }
            // The URL and full reply are logged only after a successful parse.
            L.d("request url:" + this.url);
            L.d("response :\r\n" + json);
            return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } 
    }

    @Override
    protected void deliverResponse(T response) {
        // A null response is dropped without calling either listener.
        if(response != null){
            // Example: a parsed reply with status false never reaches mListener; it goes to the
            // error listener wrapped in a CommonError, so a CommonErrorListener can route it by
            // its response code.
            if(response.isStatus()){
                mListener.onResponse(response);
            }
            else{
                CommonError error = new CommonError(response);
                mErrorListener.onErrorResponse(error);
            }
        }
    }
}
