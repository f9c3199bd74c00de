/*
 * Starts an Alipay payment on a DBApplication worker and sends the SDK's raw result string to the
 * given Handler as a PAY_RESULT message, the form Result parses.
 */
package com.o2o.alipay;

import android.app.Activity;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.lorvitor.app.DBApplication;

/** 调起支付宝支付, 结果原文以 what=1 发给 handler */
public class Pay {
	public static final int PAY_RESULT = 1;

	public static void pay(String subject, String body, float amount, String tradeNo, final Activity activity,
			final Handler handler) {
		// The order is key="value" pairs joined by &; the amount uses two decimals, so 9.5 becomes
		// 9.50.
		final String orderInfo = "out_trade_no=\"" + tradeNo + "\"&subject=\"" + subject + "\"&body=\"" + body
				+ "\"&total_fee=\"" + String.format("%.2f", amount) + "\"";
		DBApplication.submit(new Runnable() {
			@Override
			public void run() {
				// PayTask.pay waits until the payment ends, so it runs inside the submitted task
				// rather than on the caller's thread.
				String result = new PayTask(activity).pay(orderInfo);
				handler.obtainMessage(PAY_RESULT, result).sendToTarget();
			}
		});
	}
}
