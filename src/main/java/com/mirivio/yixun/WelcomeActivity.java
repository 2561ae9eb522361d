/*
 * Shows the welcome screen while the app version is checked, and opens LoginActivity only once
 * both the three-second timer has fired and the version reply has arrived, and the reply needs no
 * update or the user chose to update later. The timer thread and the reply to
 * Business.getVersionInfo both report to moHandler, so every flag is read and changed in its
 * handleMessage switch. A forced update that is declined, choosing to update now, or a failed
 * version check each end the activity instead.
 */
package com.mirivio.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.Utils;
import com.sytadex.yixun.R;

import java.util.Map;

public class WelcomeActivity extends Activity
{
	private Handler moHandler;
	/**
	 * These codes are negative so they stay apart from the codes 1 and 2 that the version reply
	 * uses in the same switch.
	 */
	private final int MSG_TYPE_WELCOME_TIMEOUT = -1;
	private final int MSG_TYPE_UPDATE_NOW = -2;
	private final int MSG_TYPE_UPDATE_LATER = -3;
	private final int MSG_TYPE_CLOSE_DIALOG_GET_VER_INFO_FAILED = -4;
	private final int WELCOME_TIMEOUT = 3000;
	private boolean mbTimeout;
	private boolean mbLoadVerFinished;
	private boolean mbUpdateNextTime;
	private Map<String, String> mmVersionInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		initMembers();
		// The handler must exist before the timer starts and before the version request is sent,
		// because both report to moHandler.
		setHandler();

		startTimeoutThread();

		Business.getVersionInfo(this, moHandler);
	}

	private void initMembers()
	{
		mbTimeout = false;
		mbLoadVerFinished = false;
		mbUpdateNextTime = false;
	}

	@SuppressLint("HandlerLeak")
	private void setHandler()
	{
		moHandler = new Handler()
		{
			public void handleMessage(Message poMsg)
			{
				switch (poMsg.what)
				{
				case MSG_TYPE_CLOSE_DIALOG_GET_VER_INFO_FAILED:
					finish();
					break;
				case MSG_TYPE_UPDATE_LATER:
					// Setting this lets a timeout that comes later proceed to login even though
					// the reply said an update is needed.
					mbUpdateNextTime = true;

					boolean lbForce = Boolean.parseBoolean(mmVersionInfo.get("force"));
					if (lbForce)
					{
						finish();
					}
					else
					{
						// If the timer has not fired yet, the later timeout message does the
						// navigation instead.
						if (mbTimeout)
						{
							Utils.gotoActivity(WelcomeActivity.this, LoginActivity.class, true, null, null);
						}
					}
					break;
				case MSG_TYPE_UPDATE_NOW:
					Intent loIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mmVersionInfo.get("url")));
					startActivity(loIntent);
					finish();
					break;
				case MSG_TYPE_WELCOME_TIMEOUT:
					mbTimeout = true;

					// Both conditions are needed because the version reply and the timer can
					// arrive in either order. isFinishing keeps login from opening after the
					// activity has already been closed.
					if (mbLoadVerFinished && !isFinishing())
					{
						if (mmVersionInfo == null || !Boolean.parseBoolean(mmVersionInfo.get("need_update"))
								|| mbUpdateNextTime)
						{
							Utils.gotoActivity(WelcomeActivity.this, LoginActivity.class, true, null, null);
						}
					}
					break;
				// version info loaded
				case 1:
					mbLoadVerFinished = true;

					mmVersionInfo = (Map<String, String>) poMsg.obj;
					if (Boolean.parseBoolean(mmVersionInfo.get("need_update")))
					{
						lbForce = Boolean.parseBoolean(mmVersionInfo.get("force"));
						String lsContent = getResources().getString(
								lbForce ? R.string.new_version_force : R.string.new_version);
						// The version string is put in place of "%d", so a template with "%d" and
						// version "2.1" reads "2.1".
						lsContent = lsContent.replace("%d", mmVersionInfo.get("version"));
						lsContent += "\n" + mmVersionInfo.get("description") + "\n"
								+ getResources().getString(R.string.update_now);
						// The two buttons post MSG_TYPE_UPDATE_NOW or MSG_TYPE_UPDATE_LATER back
						// to this handler.
						Utils.alertConfirmDialog(WelcomeActivity.this, null, lsContent, getResources().getString(
								R.string.update),
								getResources().getString(R.string.update_later), moHandler, MSG_TYPE_UPDATE_NOW,
								MSG_TYPE_UPDATE_LATER, false);
					}
					else
					{
						if (mbTimeout)
						{
							Utils.gotoActivity(WelcomeActivity.this, LoginActivity.class, true, null, null);
						}
					}
					break;
				// loading version info failed
				case 2:
					String lsCallbackExInfo = (String) poMsg.obj;
					// Closing this dialog posts the close code, which finishes the activity, so
					// login is never reached after a failed check.
					Utils.alertInfoDialog(WelcomeActivity.this, null, lsCallbackExInfo, null, moHandler,
							MSG_TYPE_CLOSE_DIALOG_GET_VER_INFO_FAILED, false);
					break;
				}
			}
		};
	}

	private void startTimeoutThread()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					sleep(WELCOME_TIMEOUT);
				}
				catch (InterruptedException e)
				{
				}

				moHandler.sendEmptyMessage(MSG_TYPE_WELCOME_TIMEOUT);
			}
		}.start();
	}
}
