/*
 * Answers every payment from one static flag, ignoring all of pay's arguments.
 */
package com.mirivio.yixun.payment;

/**
 * Stand-in for the payment services (Alipay, WeChat Pay), which are not rebuilt here. It makes no
 * network call and shows nothing: every payment answers unpaid, unless a test's own call to
 * setPaid(true) makes it answer paid.
 */
public class PaymentStandIn
{
	private static boolean mbPaid = false;

	public static void setPaid(boolean pbPaid)
	{
		mbPaid = pbPaid;
	}

	/**
	 * @return true when the order counts as paid
	 */
	public static boolean pay(String psPayType, String psId, String psOrderId, String psSubject, String psBody,
			String psCost)
	{
		return mbPaid;
	}
}
