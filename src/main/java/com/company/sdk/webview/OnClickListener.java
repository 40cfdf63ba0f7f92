/*
 * Declares a single no-argument onClick callback for click handlers.
 */
package com.company.sdk.webview;

@SuppressWarnings({ "javadoc", "rawtypes" })
public interface OnClickListener {
	@SuppressWarnings("unchecked")
	public void onClick();
}
