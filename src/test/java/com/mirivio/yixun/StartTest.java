/*
 * Checks what the launcher activity does with the backend's version answer: go on to sign-in when
 * up to date, offer an optional update that can be put off, or close when a forced update is
 * refused.
 */
package com.mirivio.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sytadex.yixun.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start and version check. */
public class StartTest extends AppTestBase
{
	private WelcomeActivity launchFromLauncher()
	{
		Context loApp = RuntimeEnvironment.getApplication();
		Intent loIntent = loApp.getPackageManager().getLaunchIntentForPackage(loApp.getPackageName());
		// The launcher entry must be WelcomeActivity, so a manifest change fails here first.
		assertEquals(WelcomeActivity.class.getName(), loIntent.getComponent().getClassName());
		return launch(WelcomeActivity.class, loIntent);
	}

	@Test
	public void upToDateGoesOnToSignIn()
	{
		WelcomeActivity loWelcome = launchFromLauncher();
		follow(loWelcome, LoginActivity.class);
		assertTrue(loWelcome.isFinishing());
	}

	@Test
	public void newerVersionOffersUpdateAndLaterGoesOn()
	{
		// Offering 1.2 without force lets the cancel button go on to sign-in.
		server.setLatestVersion("1.2", false);
		WelcomeActivity loWelcome = launchFromLauncher();
		waitForDialog("1.2");
		assertTrue(dialogText().contains("是否立即更新"));
		click(dialog().getWindow().getDecorView(), R.id.dialog_info_btn_cancel);
		follow(loWelcome, LoginActivity.class);
	}

	@Test
	public void forcedUpdateClosesOnLater()
	{
		server.setLatestVersion("2.0", true);
		WelcomeActivity loWelcome = launchFromLauncher();
		waitForDialog("当前版本已不能使用");
		click(dialog().getWindow().getDecorView(), R.id.dialog_info_btn_cancel);
		waitFor("close", loWelcome::isFinishing);
	}
}
