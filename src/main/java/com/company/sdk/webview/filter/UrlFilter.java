/*
 * Base for URL filters: subclasses implement doFilter, and available starts true until
 * setAvailable changes it.
 */
package com.company.sdk.webview.filter;

public abstract class UrlFilter {

	protected boolean available;
	{
		available = true;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public abstract boolean doFilter(String url);

}
