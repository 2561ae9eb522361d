/*
 * Shared JUnit base for Robolectric tests. Before each test it starts the StandInServer and points
 * the http proxy properties at it, so clients that honour them, as HttpSession does, reach that
 * server. After each test it waits briefly, stops the server and forgets the activities. Tests
 * drive screens with launch, follow, comeBack and destroy, which keep each activity's controller
 * in mmControllers, and wait for background replies through waitFor, which idles the main looper.
 */
package com.mirivio.yixun;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.yixun.payment.PaymentStandIn;
import com.mirivio.yixun.standin.StandInServer;
import com.sytadex.yixun.R;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for the tests: the stand-in server on a free port of this machine with the proxy
 * settings pointed at it, a device with an IMEI, and the activities that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected StandInServer server;
	/**
	 * The last verify code waitForCode returned, so the next call waits for a different one.
	 */
	private String msCode;
	/**
	 * Static so the static helpers can reach it; stopHost clears it between tests.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> mmControllers = new HashMap<>();

	@Before
	public void startHost() throws Exception
	{
		server = new StandInServer();
		int liPort = server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(liPort));
		Context loApp = RuntimeEnvironment.getApplication();
		// The TelephonyManager reports this device id for the rest of the test.
		shadowOf((TelephonyManager) loApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		PaymentStandIn.setPaid(false);
	}

	@After
	public void stopHost()
	{
		// let the requests that the screens have just started come back before the server goes
		long llEnd = System.currentTimeMillis() + 300;
		// The main looper is idled meanwhile, so replies arriving in these 300ms are still handled
		// before the server stops.
		waitFor("requests under way", () -> System.currentTimeMillis() > llEnd);
		server.stop();
		mmControllers.clear();
	}

	/** Idles the main looper, as the app's own thread would, until the condition holds. */
	public static void waitFor(String psWhat, BooleanSupplier poCondition)
	{
		// Checks every 20ms for up to 20 seconds. The looper is idled before each check, because
		// handler messages posted from background threads are delivered only when the test idles
		// it.
		long llEnd = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (poCondition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > llEnd)
			{
				// fail throws an AssertionError, which ends the loop.
				fail("timed out waiting for " + psWhat);
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the activity that the given one asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity poFrom, Class<T> poExpected)
	{
		// peek leaves the intent queued while waiting, and getNextStartedActivity then takes it
		// off.
		waitFor(poExpected.getSimpleName(), () -> peekStarted(poFrom) != null);
		Intent loIntent = shadowOf(poFrom).getNextStartedActivity();
		if (!loIntent.getComponent().getClassName().equals(poExpected.getName()))
		{
			fail("started " + loIntent.getComponent() + " instead of " + poExpected.getName());
		}
		return launch(poExpected, loIntent);
	}

	private static Intent peekStarted(Activity poFrom)
	{
		return shadowOf(poFrom).peekNextStartedActivity();
	}

	public static <T extends Activity> T launch(Class<T> poClass, Intent poIntent)
	{
		// setup takes the activity through create, start and resume, and the controller is kept
		// for comeBack and destroy.
		ActivityController<T> loController = Robolectric.buildActivity(poClass, poIntent).setup();
		mmControllers.put(loController.get(), loController);
		return loController.get();
	}

	/** The user comes back to the activity from another one. */
	public static void comeBack(Activity poActivity)
	{
		// An activity not started through launch has no controller here, so this throws a
		// NullPointerException.
		mmControllers.get(poActivity).pause().stop().restart().resume();
	}

	/** The user has left the activity and Android destroys it. */
	public static void destroy(Activity poActivity)
	{
		mmControllers.get(poActivity).pause().stop().destroy();
	}

	/** Whether a progress dialog of Utils.showProgress is still open. */
	public static boolean progressShowing()
	{
		for (Dialog loDialog : ShadowDialog.getShownDialogs())
		{
			// Progress dialogs are told apart from other dialogs by their dialog_progress_tv view.
			if (loDialog.isShowing() && loDialog.findViewById(R.id.dialog_progress_tv) != null)
			{
				return true;
			}
		}
		return false;
	}

	/** Waits until the screen shows a new verify code, and returns it. */
	public String waitForCode(Activity poActivity, int piImageId)
	{
		ImageView loIv = (ImageView) poActivity.findViewById(piImageId);
		// Captured before waiting: the condition needs a code from the server that differs from
		// the last one read here, and an image set on the view. On the first call lsOldCode is
		// null, so any issued code is accepted.
		String lsOldCode = msCode;
		waitFor("verify code", () -> server.getLastVerifyCode() != null
				&& !server.getLastVerifyCode().equals(lsOldCode) && loIv.getDrawable() != null);
		msCode = server.getLastVerifyCode();
		return msCode;
	}

	public static void type(View poRoot, int piId, String psText)
	{
		((EditText) poRoot.findViewById(piId)).setText(psText);
	}

	public static String text(View poRoot, int piId)
	{
		return ((TextView) poRoot.findViewById(piId)).getText().toString();
	}

	public static void click(View poRoot, int piId)
	{
		poRoot.findViewById(piId).performClick();
	}

	/** The shown dialog's content, in the layouts of Utils's info and input dialogs. */
	public static AlertDialog dialog()
	{
		AlertDialog loDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the most recently created AlertDialog is checked, and a closed one counts as none,
		// so an older dialog still open behind it is not seen.
		return (loDialog != null && loDialog.isShowing()) ? loDialog : null;
	}

	public static String dialogText()
	{
		AlertDialog loDialog = dialog();
		// Null when no dialog is open, or when the newest one has no content view with that id.
		TextView loTv = loDialog == null ? null : (TextView) loDialog.findViewById(R.id.dialog_info_tv_content);
		return loTv == null ? null : loTv.getText().toString();
	}

	public static void waitForDialog(String psContains)
	{
		// Matches by substring, so the whole msg of a reply need not be known.
		waitFor("dialog with " + psContains, () -> dialogText() != null && dialogText().contains(psContains));
	}

	/** Opens the sign-in screen, signs in and returns the main screen. */
	public MainActivity signIn(String psAccount, String psPassword, boolean pbRemember)
	{
		// Started with no intent, and the sign-in screen loads its code at once.
		LoginActivity loLogin = launch(LoginActivity.class, null);
		String lsCode = waitForCode(loLogin, R.id.login_iv_verify_code);
		View loRoot = loLogin.getWindow().getDecorView();
		type(loRoot, R.id.login_et_account, psAccount);
		type(loRoot, R.id.login_et_password, psPassword);
		type(loRoot, R.id.login_et_verify_code, lsCode);
		((android.widget.CheckBox) loLogin.findViewById(R.id.login_cb_rem_me)).setChecked(pbRemember);
		// follow then waits for MainActivity to be requested, and fails if another screen was
		// started.
		click(loRoot, R.id.login_btn_login);
		return follow(loLogin, MainActivity.class);
	}
}
