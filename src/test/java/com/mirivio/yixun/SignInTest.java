package com.mirivio.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.mirivio.yixun.common.DBAdapter;
import com.sytadex.yixun.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign in, dynamic password, remembered accounts, register. */
public class SignInTest extends AppTestBase
{
	private LoginActivity moLogin;
	private View moRoot;

	private void openLogin()
	{
		moLogin = launch(LoginActivity.class, null);
		moRoot = moLogin.getWindow().getDecorView();
		waitForCode(moLogin, R.id.login_iv_verify_code);
	}

	private void openLoginAndSubmit(String psAccount, String psPassword)
	{
		openLogin();
		type(moRoot, R.id.login_et_account, psAccount);
		type(moRoot, R.id.login_et_password, psPassword);
		// The server's last code is this screen's, since openLogin waited for its image.
		type(moRoot, R.id.login_et_verify_code, server.getLastVerifyCode());
		click(moRoot, R.id.login_btn_login);
	}

	@Test
	public void signInChecksInputRemembersAccountAndReportsRecommender()
	{
		openLogin();
		// Account, password and code are checked on the device in that order, each with its own
		// toast, before anything is sent.
		click(moRoot, R.id.login_btn_login);
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		type(moRoot, R.id.login_et_account, "18900000003");
		click(moRoot, R.id.login_btn_login);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(moRoot, R.id.login_et_password, "345678");
		click(moRoot, R.id.login_btn_login);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		// The site refuses 0000 and then a wrong password; each code serves one submission, so
		// each retry types a fresh one.
		type(moRoot, R.id.login_et_verify_code, "0000");
		click(moRoot, R.id.login_btn_login);
		waitForDialog("验证码错误");
		type(moRoot, R.id.login_et_verify_code, waitForCode(moLogin, R.id.login_iv_verify_code));
		type(moRoot, R.id.login_et_password, "111111");
		click(moRoot, R.id.login_btn_login);
		waitForDialog("用户名或密码不正确");

		type(moRoot, R.id.login_et_verify_code, waitForCode(moLogin, R.id.login_iv_verify_code));
		type(moRoot, R.id.login_et_password, "345678");
		((android.widget.CheckBox) moLogin.findViewById(R.id.login_cb_rem_me)).setChecked(true);
		// Signing in with the have-card button opens the main screen with have_card set and closes
		// the login screen.
		click(moRoot, R.id.login_btn_have_card);
		Map<?, ?> lmExtra = (Map<?, ?>) follow(moLogin, MainActivity.class).getIntent().getSerializableExtra("have_card");
		assertEquals("true", lmExtra.get("have_card"));
		assertTrue(moLogin.isFinishing());
		// 18900000003 is new to the backend, so the recommender 18900000001 is credited: 50 + 10 =
		// 60 points.
		waitFor("recommender credited", () -> server.getPoints("18900000001") == 60);

		openLogin();
		// The account was remembered, so a new login screen fills in account and password.
		assertEquals("18900000003", text(moRoot, R.id.login_et_account));
		assertEquals("345678", text(moRoot, R.id.login_et_password));
	}

	@Test
	public void backendFailureAfterSiteSignInShowsMessage()
	{
		openLoginAndSubmit("18900000001", "123456");
		// the site has answered; the backend cannot be reached any more
		long llEnd = System.currentTimeMillis() + 20000;
		// Spins until the main looper has work queued, taken as the site's answer arriving, or 20
		// seconds pass; only then does the proxy port change, so just the backend calls after it
		// fail.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < llEnd)
		{
			Thread.yield();
		}
		System.setProperty("http.proxyPort", "1");
		waitForDialog("网络不给力");
		assertFalse(moLogin.isFinishing());
	}

	@Test
	public void dynamicPasswordIsAskedAgainWhenWrong()
	{
		// This account has a bound mobile, so the site asks for a dynamic password after the
		// password check.
		openLoginAndSubmit("18900000002", "234567");

		waitFor("dynamic password dialog", () -> dialog() != null && dialog().findViewById(R.id.dialog_input_et_content) != null);
		((EditText) dialog().findViewById(R.id.dialog_input_et_content)).setText("wrong");
		click(dialog().getWindow().getDecorView(), R.id.dialog_input_btn_ok);
		// A wrong dynamic password gives a toast and the dialog comes back for another try.
		waitFor("toast", () -> "动态验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		waitFor("dialog again", () -> dialog() != null && dialog().findViewById(R.id.dialog_input_et_content) != null);
		((EditText) dialog().findViewById(R.id.dialog_input_et_content)).setText(server.getLastDynamicPwd());
		click(dialog().getWindow().getDecorView(), R.id.dialog_input_btn_ok);
		follow(moLogin, MainActivity.class);
	}

	@Test
	public void rememberedAccountsFillInAndDelete()
	{
		DBAdapter loDb = new DBAdapter(RuntimeEnvironment.getApplication(), "db", null, 1);
		loDb.addUser("18900000001", "123456");
		loDb.addUser("18900000003", "345678");
		// Both accounts are stored before the screen opens, and the popup lists them in the order
		// added.
		openLogin();

		click(moRoot, R.id.login_iv_user);
		PopupWindow loPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView loList = (ListView) loPopup.getContentView().findViewById(R.id.menu_users_list);
		assertEquals(2, loList.getAdapter().getCount());
		// Picking row 1 fills in its account and password and closes the popup.
		click(loList.getAdapter().getView(1, null, loList), R.id.item_menu_users_tv_account);
		assertEquals("18900000003", text(moRoot, R.id.login_et_account));
		assertEquals("345678", text(moRoot, R.id.login_et_password));
		assertFalse(loPopup.isShowing());

		// Deleting row 0 removes 18900000001 from the popup and the database alike.
		click(loList.getAdapter().getView(0, null, loList), R.id.item_menu_users_btn_del);
		assertEquals(1, loList.getAdapter().getCount());
		assertEquals("18900000003", loDb.getUsers().get(0).get("username"));
		assertEquals(1, loDb.getUsers().size());
	}

	@Test
	public void registerReturnsNewAccountToSignIn()
	{
		openLogin();
		click(moRoot, R.id.login_btn_register);
		// The test takes the intent register was started with and launches the screen itself, so
		// the network can be set first.
		Intent loIntent = shadowOf(moLogin).getNextStartedActivityForResult().intent;

		// the site cannot be reached, the backend can, and the code's failure comes before the colleges
		ProxySelector loSelector = ProxySelector.getDefault();
		String lsPort = System.getProperty("http.proxyPort");
		Proxy loProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.parseInt(lsPort)));
		RegisterActivity loRegister;
		try
		{
			// the site's session keeps the selector that it was built with, the backend's new ones take this
			ProxySelector.setDefault(new ProxySelector()
			{
				public List<Proxy> select(URI poUri)
				{
					return Collections.singletonList(loProxy);
				}

				public void connectFailed(URI poUri, SocketAddress poAddress, IOException e)
				{
				}
			});
			// Port 1 is what leaves the site unreachable, through the selector its session kept;
			// the finally below puts the property back.
			System.setProperty("http.proxyPort", "1");
			// Each request is handled under the server's own lock, so holding it here keeps the
			// colleges unanswered until the failed code request has shown its dialog.
			synchronized (server)
			{
				loRegister = launch(RegisterActivity.class, loIntent);
				waitForDialog("网络不给力");
			}
		}
		finally
		{
			ProxySelector.setDefault(loSelector);
			System.setProperty("http.proxyPort", lsPort);
		}
		View loRoot = loRegister.getWindow().getDecorView();
		Spinner loColleges = (Spinner) loRegister.findViewById(R.id.register_sp_college);
		waitFor("colleges", () -> loColleges.getAdapter() != null && loColleges.getAdapter().getCount() == 3);
		assertFalse(progressShowing());
		click(dialog().getWindow().getDecorView(), R.id.dialog_info_btn_ok);
		click(loRoot, R.id.register_iv_verify_code);
		String lsCode = waitForCode(loRegister, R.id.register_iv_verify_code);

		click(loRoot, R.id.register_btn_submit);
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		type(loRoot, R.id.register_et_name, "赵六");
		type(loRoot, R.id.register_et_qq, "10001");
		type(loRoot, R.id.register_et_verify_code, "0000");
		click(loRoot, R.id.register_btn_submit);
		waitForDialog("验证码错误");

		type(loRoot, R.id.register_et_verify_code, waitForCode(loRegister, R.id.register_iv_verify_code));
		click(loRoot, R.id.register_btn_submit);
		waitForDialog("账号：189");
		// The first line is 账号： and the account; cutting those 3 characters leaves 189 and 8
		// digits, 11 in all.
		String lsAccount = dialogText().split("\n")[0].substring(3);
		click(dialog().getWindow().getDecorView(), R.id.dialog_info_btn_ok);
		waitForDialog("再次弹窗提醒");
		click(dialog().getWindow().getDecorView(), R.id.dialog_info_btn_ok);
		waitFor("result", loRegister::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(loRegister).getResultCode());
		// The result is handed to the login screen by hand; it fills in the new account and its
		// password.
		shadowOf(moLogin).receiveResult(loIntent, Activity.RESULT_OK, shadowOf(loRegister).getResultIntent());
		assertEquals(lsAccount, text(moRoot, R.id.login_et_account));
		assertEquals(11, lsAccount.length());
		assertFalse(text(moRoot, R.id.login_et_password).isEmpty());
	}
}
