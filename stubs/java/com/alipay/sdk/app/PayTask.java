// Stand-in for the Alipay SDK pay call: answers an unpaid result unless a test has called answerPaid(true).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean sPaid;

	public PayTask(Activity activity) {
	}

	public static void answerPaid(boolean paid) {
		sPaid = paid;
	}

	/**
	 * Answers at once and shows no payment page, unlike the Alipay SDK, which takes the user
	 * through paying.
	 */
	public String pay(String orderInfo) {
		if (sPaid) {
			return "resultStatus={9000};memo={操作成功};result={" + orderInfo + "}";
		}
		return "resultStatus={4000};memo={订单支付失败};result={}";
	}
}
