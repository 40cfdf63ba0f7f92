/*
 * Stand-in for the payment services the page's alipay, alipayCheck and weixinpay actions reach (the
 * Alipay and WeChat Pay SDKs with their accounts, which cannot be had here). No payment is made:
 * every payment and check answers UNPAID. Only a test's own call to setResult may make it answer
 * otherwise.
 */
package com.standin.services;

public class Billing {
	public static final String UNPAID = "unpaid";
	public static final String PAID = "paid";

	private static String sResult = UNPAID;

	/** For a test only: the answer of the following payments and checks. */
	public static void setResult(String result) {
		sResult = result == null ? UNPAID : result;
	}

	/** Alipay payment of an order; answers UNPAID (or what a test set). */
	public static String alipay(String subject, String body, String amount, String tradeNo, String notifyUrl) {
		return sResult;
	}

	/** Result of the last payment. */
	public static String check() {
		return sResult;
	}

	/** WeChat Pay of a prepaid order; answers UNPAID (or what a test set). */
	public static String weixinPay(String partnerId, String prepayId, String nonce, String timestamp, String sign) {
		return sResult;
	}
}
