/*
 * Unchecked exception that carries only a message, so code can throw it without declaring it.
 */
package com.company.sdk.webview;

/**
 * 容器使用错误，例如设置了不是从 Hybrid* 继承的 client
 */
public class WindVaneError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WindVaneError(String message) {
		super(message);
	}
}
