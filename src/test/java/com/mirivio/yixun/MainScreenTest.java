/*
 * Robolectric scenarios for the main screen after sign-in: notice, tabs, menu and back-to-exit;
 * the user-info page against the server's data; ordering a package offered to one account; replies
 * that arrive after the activity is destroyed; the e-coin exchange screen end to end; and the
 * points rule with a valid and an expired session. Each test signs in through signIn and then
 * waits on visible text rather than on requests, because replies are delivered only while waitFor
 * idles the main looper.
 */
package com.mirivio.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivio.yixun.common.DBAdapter;
import com.sytadex.yixun.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Main screen, user info, exchange e-coin, points rule. */
public class MainScreenTest extends AppTestBase
{
	private MainActivity moMain;

	/**
	 * User info counts as loaded when the name matches, the records field is filled and no
	 * progress dialog remains.
	 */
	private void waitForUserInfo(String psName)
	{
		waitFor("user info", () -> psName.equals(text(moMain.getWindow().getDecorView(), R.id.user_info_tv_name))
				&& !text(moMain.getWindow().getDecorView(), R.id.user_info_tv_left_records).isEmpty()
				&& !progressShowing());
	}

	private String shown(int piId)
	{
		return text(moMain.getWindow().getDecorView(), piId);
	}

	@Test
	public void mainScreenShowsNoticeSwitchesTabsShowsContactAndExitsOnSecondBack()
	{
		moMain = signIn("18900000001", "123456", false);
		View loRoot = moMain.getWindow().getDecorView();
		waitFor("notice", () -> moMain.findViewById(R.id.main_ll_notice).getVisibility() == View.VISIBLE);
		assertEquals("寒假充值优惠", shown(R.id.main_tv_notice));
		click(loRoot, R.id.main_ll_notice);
		// Tapping the notice opens its full text in an info dialog.
		assertTrue(dialogText().startsWith("寒假期间"));

		click(loRoot, R.id.main_ll_order_list);
		// The order-list tab is page 2 of the pager; its label turns blue while the user-info
		// label does not.
		assertEquals(2, ((ViewPager) moMain.findViewById(R.id.main_vp)).getCurrentItem());
		int liBlue = moMain.getResources().getColor(R.color.blue);
		assertEquals(liBlue, ((TextView) moMain.findViewById(R.id.main_tv_order_list)).getCurrentTextColor());
		assertFalse(liBlue == ((TextView) moMain.findViewById(R.id.main_tv_user_info)).getCurrentTextColor());

		click(loRoot, R.id.main_btn_menu);
		PopupWindow loMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(loMenu.getContentView(), R.id.menu_main_btn_contact);
		// Choosing a menu item closes the popup before its dialog opens, and OK then closes that
		// dialog.
		assertFalse(loMenu.isShowing());
		click(dialog().getWindow().getDecorView(), R.id.dialog_contact_btn_ok);
		assertEquals(null, dialog());

		// The first back press only warns with a toast; the second finishes the activity.
		moMain.onBackPressed();
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		assertFalse(moMain.isFinishing());
		moMain.onBackPressed();
		assertTrue(moMain.isFinishing());
	}

	@Test
	public void userInfoShowsSiteAndBackendValues()
	{
		moMain = signIn("18900000001", "123456", false);
		waitForUserInfo("张三");
		assertEquals("西北大学", shown(R.id.user_info_tv_university));
		assertEquals("校园宽带按时计费", shown(R.id.user_info_tv_service));
		assertEquals("12.50元", shown(R.id.user_info_tv_left_money));
		assertEquals("20小时50分钟", shown(R.id.user_info_tv_left_time));
		assertEquals("30", shown(R.id.user_info_tv_left_e_coin));
		assertEquals("50", shown(R.id.user_info_tv_left_records));
		// The app keeps the records value as its point count.
		assertEquals(50, ((YiXunApp) moMain.getApplication()).getPoint());

		click(moMain.getWindow().getDecorView(), R.id.user_info_btn_no_card_recharge);
		// This button moves the pager to page 1.
		assertEquals(1, ((ViewPager) moMain.findViewById(R.id.main_vp)).getCurrentItem());
	}

	@Test
	public void monthlyComboIsOfferedToThatUniversityAndShownOnReload()
	{
		moMain = signIn("18900000003", "345678", false);
		waitForUserInfo("王五");
		click(moMain.getWindow().getDecorView(), R.id.user_info_tv_service);
		assertEquals("是否订购2M30元包月套餐？", dialogText());
		// Confirming orders the package; the test waits only until the progress dialog closes.
		click(dialog().getWindow().getDecorView(), R.id.dialog_info_btn_ok);
		waitFor("combo ordered", () -> !progressShowing());

		ViewPager loPager = (ViewPager) moMain.findViewById(R.id.main_vp);
		// Leaving page 0 and returning makes the user-info page load again, which then shows the
		// new service.
		loPager.setCurrentItem(1);
		loPager.setCurrentItem(0);
		waitFor("reload", () -> shown(R.id.user_info_tv_service).startsWith("2M30元包月") && !progressShowing());
		assertEquals("10.00元", shown(R.id.user_info_tv_left_money));

		// no e-coin to exchange
		click(moMain.getWindow().getDecorView(), R.id.user_info_btn_exchange_e_coin);
		// A dialog reports the lack of e-coin instead of the exchange screen appearing.
		assertEquals("e币不足", dialogText());
	}

	@Test
	public void repliesThatComeAfterTheUserLeftAreDropped()
	{
		moMain = signIn("18900000001", "123456", false);
		waitForUserInfo("张三");
		View loRoot = moMain.getWindow().getDecorView();
		((YiXunApp) moMain.getApplication()).setSessionId("expired");
		// The server object's monitor is held while the pages ask again, the user backs out and
		// the activity is destroyed. None of this idles the looper, so no reply can be delivered
		// before the activity is gone.
		synchronized (server)
		{
			// each page asks again, and the user leaves before the answers come
			comeBack(moMain);
			click(loRoot, R.id.main_ll_no_card_recharge);
			click(loRoot, R.id.main_ll_order_list);
			moMain.onBackPressed();
			moMain.onBackPressed();
			destroy(moMain);
		}
		// an answer handled for a page without its activity would throw here
		long llEnd = System.currentTimeMillis() + 1000;
		// Idling for a second delivers any late replies, and the test passes if none of them
		// throws.
		waitFor("answers", () -> System.currentTimeMillis() > llEnd);
	}

	@Test
	public void exchangeECoinMovesItIntoTheBalance()
	{
		// another account was remembered earlier; the exchange is for the signed-in one
		new DBAdapter(RuntimeEnvironment.getApplication(), "db", null, 1).addUser("18900000003", "345678");
		moMain = signIn("18900000001", "123456", false);
		waitForUserInfo("张三");
		click(moMain.getWindow().getDecorView(), R.id.user_info_btn_exchange_e_coin);
		ExchangeECoinActivity loExchange = follow(moMain, ExchangeECoinActivity.class);
		View loRoot = loExchange.getWindow().getDecorView();
		// The amount is prefilled with the whole e-coin balance shown on the user-info page.
		assertEquals("30", text(loRoot, R.id.exchange_ecoin_et_amount));
		String lsCode = waitForCode(loExchange, R.id.exchange_ecoin_iv_verify_code);

		click(loRoot, R.id.exchange_ecoin_btn_submit);
		// The amount is present, so the check stops at the empty code.
		assertEquals("请输入验证码", dialogText());

		type(loRoot, R.id.exchange_ecoin_et_amount, "40");
		type(loRoot, R.id.exchange_ecoin_et_verify_code, lsCode);
		click(loRoot, R.id.exchange_ecoin_btn_submit);
		// 40 exceeds the 30 available. The failure also loads a new code, which the next step
		// waits for.
		waitForDialog("可用e币不足");

		type(loRoot, R.id.exchange_ecoin_et_amount, "10");
		type(loRoot, R.id.exchange_ecoin_et_verify_code, waitForCode(loExchange, R.id.exchange_ecoin_iv_verify_code));
		click(loRoot, R.id.exchange_ecoin_btn_submit);
		waitFor("exchanged", loExchange::isFinishing);
		// The toast is shown just before finish, so it is the latest one.
		assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());

		comeBack(moMain);
		// Coming back reloads user info: e-coin goes 30 - 10 = 20, and balance goes from 12.50 to
		// 13.50, so 10 e-coin added 1.00 here.
		waitFor("reload", () -> "20".equals(shown(R.id.user_info_tv_left_e_coin)) && !progressShowing());
		assertEquals("13.50元", shown(R.id.user_info_tv_left_money));
	}

	@Test
	public void pointsRuleShowsOnTapAndFailureClosesProgress()
	{
		moMain = signIn("18900000001", "123456", false);
		waitForUserInfo("张三");
		click(moMain.getWindow().getDecorView(), R.id.user_info_tv_left_records);
		// The progress dialog is already open right after the tap, before the reply arrives.
		assertTrue(progressShowing());
		waitFor("points rule", () -> dialog() != null && dialog().findViewById(R.id.dialog_info_tv_title) != null
				&& "积分规则".equals(text(dialog().getWindow().getDecorView(), R.id.dialog_info_tv_title)));
		assertTrue(dialogText().contains("积分"));
		assertFalse(progressShowing());

		((YiXunApp) moMain.getApplication()).setSessionId("expired");
		click(moMain.getWindow().getDecorView(), R.id.user_info_tv_left_records);
		// With the invalid session the reply is an error dialog, and the progress dialog must
		// still be closed.
		waitForDialog("请重新登录");
		assertFalse(progressShowing());
	}
}
