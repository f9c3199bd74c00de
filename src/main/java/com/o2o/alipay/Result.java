/*
 * Turns Alipay's result string into a status code and a memo. Known codes map to fixed texts for
 * the user.
 */
package com.o2o.alipay;

import java.util.HashMap;
import java.util.Map;

/** 解析支付宝返回的 resultStatus={..};memo={..};result={..} */
public class Result {
	private static final Map<String, String> STATUS = new HashMap<String, String>();
	static {
		STATUS.put("9000", "支付成功");
		STATUS.put("8000", "正在处理中");
		STATUS.put("4000", "支付失败");
		STATUS.put("6001", "已取消支付");
		STATUS.put("6002", "网络连接出错");
	}

	private String status = "";
	private String memo = "";

	public Result(String raw) {
		// Each part split on ; must be key={value} with a non-empty key. Other parts are skipped.
		// For example, resultStatus={9000};memo={} gives status 9000 and an empty memo.
		for (String part : raw.split(";")) {
			int i = part.indexOf("={");
			if (i > 0 && part.endsWith("}")) {
				String value = part.substring(i + 2, part.length() - 1);
				// Keys are matched by prefix; only resultStatus and memo are kept, and result or
				// any other key is ignored.
				if (part.startsWith("resultStatus")) {
					status = value;
				} else if (part.startsWith("memo")) {
					memo = value;
				}
			}
		}
	}

	/** 给用户看的结果; 未知状态时为支付宝给的说明 */
	public String getResult() {
		String text = STATUS.get(status);
		// An unknown or absent status falls back to the memo, which stays empty when none was
		// parsed.
		return text != null ? text : memo;
	}
}
