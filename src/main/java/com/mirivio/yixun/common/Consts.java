/*
 * Two fixed lookup tables map the status names used in code to the values the backend stores and
 * returns. The static block fills them once when the class loads, and every name currently maps to
 * itself.
 */
package com.mirivio.yixun.common;

import java.util.HashMap;
import java.util.Map;

public class Consts
{
	/**
	 * 订单状态：键为程序中使用的名称，值为后台保存和返回的状态值
	 */
	public static final Map<String, String> ORDER_STATUS = new HashMap<String, String>();

	/**
	 * 充值卡状态：键为程序中使用的名称，值为后台保存和返回的状态值
	 */
	public static final Map<String, String> CARD_STATUS = new HashMap<String, String>();

	static
	{
		ORDER_STATUS.put("under_pay", "under_pay");
		ORDER_STATUS.put("paid", "paid");
		ORDER_STATUS.put("recharged", "recharged");

		CARD_STATUS.put("used", "used");
		CARD_STATUS.put("number_pwd_err", "number_pwd_err");
		CARD_STATUS.put("pre_used", "pre_used");
	}
}
