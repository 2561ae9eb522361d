/*
 * Encodes bytes with Android's Base64 as one line (NO_WRAP), so no line breaks enter the submitted
 * text.
 */
package com.mirivio.yixun.common;

public class Base64
{
	/**
	 * 将数据编码为Base64文本（不换行），自助服务平台登录时账号和密码以此提交
	 * @param paData
	 * @return
	 */
	public static String encode(byte[] paData)
	{
		return android.util.Base64.encodeToString(paData, android.util.Base64.NO_WRAP);
	}
}
