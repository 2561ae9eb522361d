/*
 * Runs the app from its launcher entry, as a device would, through to the sign-in screen, then
 * prints the verify code shown and every view with an app id. print walks the view tree depth
 * first; TextViews print their text and hint, ImageViews whether they hold an image.
 */
package com.mirivio.yixun;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher as Android does, against the stand-in server, and
 * prints the screen it reaches. Run with: mvn -B test -Dtest=StartApp
 */
public class StartApp extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		Context loApp = RuntimeEnvironment.getApplication();
		Intent loIntent = loApp.getPackageManager().getLaunchIntentForPackage(loApp.getPackageName());
		// The launcher activity is read from the manifest rather than named, so the run follows
		// whatever screen it declares.
		Activity loWelcome = launch(Class.forName(loIntent.getComponent().getClassName()).asSubclass(Activity.class),
				loIntent);
		LoginActivity loLogin = follow(loWelcome, LoginActivity.class);
		String lsCode = waitForCode(loLogin, com.sytadex.yixun.R.id.login_iv_verify_code);
		assertNotNull(lsCode);

		System.out.println("Reached " + loLogin.getClass().getSimpleName() + "; verify code on screen: " + lsCode);
		print(loLogin.getWindow().getDecorView(), loLogin);
	}

	private void print(View poView, Activity poActivity)
	{
		// App resource ids carry 0x7f in their top byte, so views with framework or generated ids
		// print nothing, though their children are still visited.
		if (poView.getId() != View.NO_ID && poView.getId() > 0x7f000000)
		{
			String lsName = poActivity.getResources().getResourceEntryName(poView.getId());
			if (poView instanceof TextView)
			{
				TextView loTv = (TextView) poView;
				System.out.println("  " + lsName + ": \"" + loTv.getText() + "\"" + (loTv.getHint() != null
						? " (hint \"" + loTv.getHint() + "\")" : ""));
			}
			else if (poView instanceof ImageView)
			{
				System.out.println("  " + lsName + ": image " + (((ImageView) poView).getDrawable() != null
						? "shown" : "empty"));
			}
		}
		if (poView instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) poView).getChildCount(); i++)
			{
				print(((ViewGroup) poView).getChildAt(i), poActivity);
			}
		}
	}
}
