/*
 * Turns Volley failures into user feedback. A CommonError is routed by its response code to a
 * courier-state hook or shown as a toast of the server message, while timeouts and lost
 * connections get fixed toasts. The interface's one-argument callback is left to subclasses; this
 * two-argument overload needs a Context for resources, toasts and starting the login screen. The
 * hooks are protected so subclasses can replace the default reactions.
 */
package com.melteno.shandianxia.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.LoginActivity;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.util.Utils;

public abstract class CommonErrorListener implements Response.ErrorListener {
	private final static int ERROR_CODE_COURIER_QUIT = 26; // "骑士已被冻结";
	private final static int ERROR_CODE_COURIER_OFF = 9; // "骑士状态需要切换到线下";
	private final static int ERROR_CODE_COURIER_UNBIND = 8; // "骑士已解绑";

	/**
	 * Returns without feedback for a null context or error, and for any Volley error type other
	 * than CommonError, TimeoutError and NoConnectionError.
	 */
	public void onErrorResponse(Context context, VolleyError error) {
		if (context == null) {
			return;
		}
		if (error == null) {
			return;
		}
		if (error instanceof CommonError) {
			CommonError commonError = (CommonError) error;
			// A CommonError with no response code shows nothing.
			if (commonError.getResponseCode() != null) {
				// The code must be a decimal integer string, or Integer.valueOf throws
				// NumberFormatException. Example: "8" runs the unbind hook with no toast, while a
				// code such as "3" matches none of 26, 9 or 8 and falls through to a toast of the
				// server message.
				int errCode = Integer.valueOf(commonError.getResponseCode());
				// 骑士被冻结
				if(ERROR_CODE_COURIER_QUIT == errCode){
					onCourierQuit(context);
					return;
				}
				// 骑士状态需要切换到线下
				if(ERROR_CODE_COURIER_OFF == errCode){
					onCourierOffLine();
					return;
				}
				// 骑士已解绑
				if(ERROR_CODE_COURIER_UNBIND == errCode){
					onCourierUnbind();
					return;
				}
				// 获取错误信息
				Utils.toast(context, commonError.getMessage(), false);
			}
		} else if (error instanceof TimeoutError) {
			String msg = context.getResources().getString(R.string.network_timeout_error);
			Utils.toast(context, msg, false);
		} else if (error instanceof NoConnectionError) {
			String msg = "网络连接失败，请检查网络是否打开！";
			Utils.toast(context, msg, false);
			return;
		}
	}
	
    /**
     * Opens the login screen with FLAG_ACTIVITY_NEW_TASK, which Android requires when the context
     * is not an Activity, then finishes the caller if it is one so it leaves the back stack.
     */
    protected void onCourierQuit(Context ct) {
        if (ct != null) {
            Intent main = new Intent();
            main.setClass(ct, LoginActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ct.startActivity(main);

            if (ct instanceof Activity) {
                ((Activity)ct).finish();
            }
        }
    }
    
    /**
     * Empty by default; a subclass overrides it to react when the server says the courier must
     * switch offline.
     */
    protected void onCourierOffLine(){
    	
    }
    
    /**
     * Publishes an unbound state, with isBind false, through the OrderManager singleton's
     * notifyAll.
     */
    protected void onCourierUnbind(){
		OrderManager.ObservedContent content = new OrderManager.ObservedContent();
		content.isBind = false;
		OrderManager.getInstance().notifyAll(content);
    }

}
