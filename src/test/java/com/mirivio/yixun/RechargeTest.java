package com.mirivio.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.DBAdapter;
import com.mirivio.yixun.payment.PaymentStandIn;
import com.mirivio.yixun.widgets.XListView;
import com.sytadex.yixun.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Buy recharge cards, order list, recharge the cards, bug report. */
public class RechargeTest extends AppTestBase
{
	private MainActivity moMain;
	private View moRoot;

	/**
	 * Waits first for the user's points, then for the recharge page's fee with no progress dialog
	 * left, so stock, prices and points are loaded before any assertion reads them.
	 */
	private void openRechargePage(String psAccount, String psPassword, boolean pbRemember)
	{
		moMain = signIn(psAccount, psPassword, pbRemember);
		moRoot = moMain.getWindow().getDecorView();
		waitFor("points", () -> !text(moRoot, R.id.user_info_tv_left_records).isEmpty());
		click(moRoot, R.id.main_ll_no_card_recharge);
		waitFor("cards info", () -> !text(moRoot, R.id.no_card_recharge_tv_fee).isEmpty() && !progressShowing());
	}

	/** Orders two 30 yuan cards and pays in the order dialog. */
	private void orderAndPay()
	{
		// From the starting count of 1, one click makes 2 cards, the amount checked below and the
		// two card statuses the tests read back.
		click(moRoot, R.id.no_card_recharge_btn_increase_card);
		click(moRoot, R.id.no_card_recharge_btn_recharge);
		waitFor("order dialog", () -> dialog() != null && dialog().findViewById(R.id.dialog_order_success_tv_cost) != null);
		assertEquals("2", text(dialog().getWindow().getDecorView(), R.id.dialog_order_success_tv_amount));
		click(dialog().getWindow().getDecorView(), R.id.dialog_order_success_btn_pay_by_ali);
		payWith(R.id.dialog_pay_type_alipay);
	}

	private void payWith(int piPayType)
	{
		// Waits until the showing dialog holds the wanted pay type, since that dialog opens only
		// after the click that asks for it.
		waitFor("pay types", () -> dialog() != null && dialog().findViewById(piPayType) != null);
		click(dialog().getWindow().getDecorView(), piPayType);
	}

	@Test
	public void costFollowsPriceAmountPointsAndFeeAndUnpaidOrderFails()
	{
		openRechargePage("18900000001", "123456", false);
		assertFalse(moMain.findViewById(R.id.no_card_recharge_rb_price_100).isEnabled());
		assertTrue(((RadioButton) moMain.findViewById(R.id.no_card_recharge_rb_price_30)).isChecked());
		// One 30 yuan card plus its 0.5 fee, no points used: 30 + 0.5 = 30.5.
		assertEquals("30.5", text(moRoot, R.id.no_card_recharge_tv_should_pay));

		// Twelve clicks each way show the count held between 1 and 10.
		for (int i = 0; i < 12; i++)
		{
			click(moRoot, R.id.no_card_recharge_btn_increase_card);
		}
		assertEquals("10", text(moRoot, R.id.no_card_recharge_tv_count));
		for (int i = 0; i < 12; i++)
		{
			click(moRoot, R.id.no_card_recharge_btn_decrease_card);
		}
		assertEquals("1", text(moRoot, R.id.no_card_recharge_tv_count));

		type(moRoot, R.id.no_card_recharge_et_use_records, "80");
		// The points field is capped at the user's 50 points, also for 99999999999, which does not
		// fit an int.
		assertEquals("50", text(moRoot, R.id.no_card_recharge_et_use_records));
		type(moRoot, R.id.no_card_recharge_et_use_records, "99999999999");
		assertEquals("50", text(moRoot, R.id.no_card_recharge_et_use_records));
		click(moRoot, R.id.no_card_recharge_rb_price_50);
		// 50 x 1 - 0.1 x 50 + 1 x 0.8
		assertEquals("45.8", text(moRoot, R.id.no_card_recharge_tv_should_pay));
		assertEquals("0.8", text(moRoot, R.id.no_card_recharge_tv_fee));

		type(moRoot, R.id.no_card_recharge_et_use_records, "");
		assertEquals("0", text(moRoot, R.id.no_card_recharge_et_use_records));
		click(moRoot, R.id.no_card_recharge_rb_price_30);
		orderAndPay();
		// With payment answering unpaid the order fails; its two cards stay held for order 1, with
		// no status written for either.
		waitForDialog("支付失败");
		assertEquals("[null, null]", server.getCardStatuses("1").toString());
	}

	@Test
	public void paidOrderOpensRecharge()
	{
		openRechargePage("18900000001", "123456", false);
		// Payment now answers paid, so the order goes straight to the recharge screen with its id.
		PaymentStandIn.setPaid(true);
		orderAndPay();
		DoRechargeActivity loRecharge = follow(moMain, DoRechargeActivity.class);
		assertEquals("1", loRecharge.getIntent().getSerializableExtra("order_id"));
	}

	private XListView openOrderList()
	{
		click(moRoot, R.id.main_ll_order_list);
		XListView loList = (XListView) moMain.findViewById(R.id.order_list_xlv);
		// The list adapter also counts the two views the list adds besides its items, so 3 means
		// the one order has loaded.
		waitFor("orders", () -> loList.getAdapter().getCount() == 3 && !progressShowing());
		return loList;
	}

	@Test
	public void orderListPaysRefreshesOnPullAndOpensRecharge()
	{
		openRechargePage("18900000001", "123456", false);
		orderAndPay();
		waitForDialog("支付失败");

		XListView loList = openOrderList();
		// The orders sit in the adapter that the header view adapter wraps, so positions below
		// count orders only.
		ListAdapter loOrders = ((HeaderViewListAdapter) loList.getAdapter()).getWrappedAdapter();
		Button loStatus = (Button) loOrders.getView(0, null, loList).findViewById(R.id.item_order_list_btn_status);
		assertEquals("去付款", loStatus.getText().toString());
		assertEquals(moMain.getResources().getColor(R.color.orange), loStatus.getCurrentTextColor());

		// a second order, placed from elsewhere, shows after a pull
		Business.addOrder(moMain, new android.os.Handler(), "50", "1", "0", ((YiXunApp) moMain.getApplication()).getSessionId());
		long llTime = SystemClock.uptimeMillis();
		// A press, two moves and a release drag the list 390 pixels down, which starts its
		// pull-to-refresh.
		loList.dispatchTouchEvent(MotionEvent.obtain(llTime, llTime, MotionEvent.ACTION_DOWN, 10, 10, 0));
		loList.dispatchTouchEvent(MotionEvent.obtain(llTime, llTime, MotionEvent.ACTION_MOVE, 10, 200, 0));
		loList.dispatchTouchEvent(MotionEvent.obtain(llTime, llTime, MotionEvent.ACTION_MOVE, 10, 400, 0));
		loList.dispatchTouchEvent(MotionEvent.obtain(llTime, llTime, MotionEvent.ACTION_UP, 10, 400, 0));
		waitFor("refreshed", () -> loOrders.getCount() == 2);

		// Orders come newest first, so position 1 is order 1, as the order_id check below
		// confirms.
		loStatus = (Button) loOrders.getView(1, null, loList).findViewById(R.id.item_order_list_btn_status);
		loStatus.performClick();
		// A WeChat payment fails first; the same button is clicked again once payment answers
		// paid.
		payWith(R.id.dialog_pay_type_wechat);
		waitForDialog("支付失败");
		PaymentStandIn.setPaid(true);
		loStatus.performClick();
		payWith(R.id.dialog_pay_type_alipay);
		DoRechargeActivity loRecharge = follow(moMain, DoRechargeActivity.class);
		assertEquals("1", loRecharge.getIntent().getSerializableExtra("order_id"));
		Button loPaid = (Button) loOrders.getView(1, null, loList).findViewById(R.id.item_order_list_btn_status);
		assertEquals("去充值", loPaid.getText().toString());
	}

	private DoRechargeActivity paidOrderRecharge(String psAccount, String psPassword, boolean pbRemember)
	{
		openRechargePage(psAccount, psPassword, pbRemember);
		PaymentStandIn.setPaid(true);
		orderAndPay();
		return follow(moMain, DoRechargeActivity.class);
	}

	private void submit(DoRechargeActivity poRecharge, String psCode)
	{
		type(poRecharge.getWindow().getDecorView(), R.id.do_recharge_et_verify_code, psCode);
		click(poRecharge.getWindow().getDecorView(), R.id.do_recharge_btn_submit);
	}

	@Test
	public void rechargeEachCardThenOfferCombo()
	{
		DoRechargeActivity loRecharge = paidOrderRecharge("18900000003", "345678", true);
		View loRoot = loRecharge.getWindow().getDecorView();
		String lsCode = waitForCode(loRecharge, R.id.do_recharge_iv_verify_code);
		assertEquals("正在充值第1张（面值30元），共2张", text(loRoot, R.id.do_recharge_tv_desc));

		submit(loRecharge, "");
		assertEquals("请输入验证码", dialogText());
		submit(loRecharge, "0000");
		waitForDialog("验证码错误");
		assertEquals("正在充值第1张（面值30元），共2张", text(loRoot, R.id.do_recharge_tv_desc));

		// Each code serves one submission, so every submit waits for a fresh one.
		submit(loRecharge, waitForCode(loRecharge, R.id.do_recharge_iv_verify_code));
		waitFor("second card", () -> text(loRoot, R.id.do_recharge_tv_desc).startsWith("正在充值第2张"));
		submit(loRecharge, waitForCode(loRecharge, R.id.do_recharge_iv_verify_code));
		// After the second card the combo is offered; accepting closes the screen, with both cards
		// of order 1 stored as used.
		waitForDialog("是否订购2M30元包月套餐？");
		click(dialog().getWindow().getDecorView(), R.id.dialog_info_btn_ok);
		waitFor("closed", loRecharge::isFinishing);
		assertEquals("[used, used]", server.getCardStatuses("1").toString());

		comeBack(moMain);
		XListView loList = openOrderList();
		ListAdapter loOrders = ((HeaderViewListAdapter) loList.getAdapter()).getWrappedAdapter();
		Button loStatus = (Button) loOrders.getView(0, null, loList).findViewById(R.id.item_order_list_btn_status);
		assertEquals("已充值", loStatus.getText().toString());
		assertEquals(moMain.getResources().getColor(R.color.green), loStatus.getCurrentTextColor());
	}

	@Test
	public void cardAlreadyUsedOnTheSiteIsMarkedPreUsed()
	{
		// another account was remembered earlier; the cards go onto the signed-in one
		new DBAdapter(RuntimeEnvironment.getApplication(), "db", null, 1).addUser("18900000003", "345678");
		DoRechargeActivity loRecharge = paidOrderRecharge("18900000001", "123456", false);
		submit(loRecharge, waitForCode(loRecharge, R.id.do_recharge_iv_verify_code));
		waitFor("second card", () -> text(loRecharge.getWindow().getDecorView(), R.id.do_recharge_tv_desc).startsWith("正在充值第2张"));

		// the user leaves and comes back to the same order: its first card is used already
		Intent loIntent = new Intent(moMain, DoRechargeActivity.class).putExtra("order_id", "1");
		// This screen starts again at card 1, which the site refuses as already charged; the app
		// stores it as pre_used and moves on to card 2.
		DoRechargeActivity loAgain = launch(DoRechargeActivity.class, loIntent);
		submit(loAgain, waitForCode(loAgain, R.id.do_recharge_iv_verify_code));
		waitFor("second card", () -> text(loAgain.getWindow().getDecorView(), R.id.do_recharge_tv_desc).startsWith("正在充值第2张"));
		submit(loAgain, waitForCode(loAgain, R.id.do_recharge_iv_verify_code));
		waitFor("closed", loAgain::isFinishing);
		waitFor("statuses", () -> Arrays.asList("pre_used", "used").equals(server.getCardStatuses("1")));
		click(moRoot, R.id.main_ll_user_info);
		// Only the two charges land on the signed-in account: 12.50 to start plus 30 + 30 gives
		// 72.50.
		waitFor("balance", () -> "72.50元".equals(text(moRoot, R.id.user_info_tv_left_money)) && !progressShowing());
	}

	@Test
	public void exceptionInRechargeIsReported()
	{
		// an order not paid yet has no cards to recharge
		openRechargePage("18900000001", "123456", false);
		orderAndPay();
		waitForDialog("支付失败");
		// The unpaid order's card list is empty, so reading its first card throws; the app reports
		// the exception to the backend and tells the user.
		launch(DoRechargeActivity.class, new Intent(moMain, DoRechargeActivity.class).putExtra("order_id", "1"));
		waitFor("report", () -> server.getBugReports().size() == 1);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("已将异常信息上报"));
		// A report holds the description first and the backtrace second.
		assertTrue(server.getBugReports().get(0)[0].contains("IndexOutOfBoundsException"));
		assertTrue(server.getBugReports().get(0)[1].contains("DoRechargeActivity"));
	}
}
