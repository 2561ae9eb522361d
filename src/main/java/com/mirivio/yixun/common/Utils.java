/*
 * Static helpers shared by the activities. Navigation goes through buildIntent. All dialogs are
 * built by showDialog from custom layouts; their buttons dismiss the dialog and then send the
 * caller's message number to the caller's Handler, and the payment dialog sends 130 or 131. The
 * rest covers input checks, unit conversion, MD5, connectivity, version info and SharedPreferences
 * access.
 */
package com.mirivio.yixun.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirivio.yixun.payment.PaymentStandIn;
import com.sytadex.yixun.R;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Utils
{
	/**
	 * 跳转到另一个Activity
	 * @param poActivity 当前Activity
	 * @param poClass 目标Activity
	 * @param pbFinish 是否关闭当前Activity
	 * @param psExtraKey 附加数据的键，为null时不附加
	 * @param poExtra 附加数据
	 */
	public static void gotoActivity(Activity poActivity, Class<?> poClass, boolean pbFinish, String psExtraKey,
			Serializable poExtra)
	{
		// The new activity is started before the current one finishes, so the back stack never
		// goes empty in between.
		poActivity.startActivity(buildIntent(poActivity, poClass, psExtraKey, poExtra));

		if (pbFinish)
		{
			poActivity.finish();
		}
	}

	public static void gotoActivityForResult(Activity poActivity, Class<?> poClass, String psExtraKey,
			Serializable poExtra, int piRequestCode)
	{
		poActivity.startActivityForResult(buildIntent(poActivity, poClass, psExtraKey, poExtra), piRequestCode);
	}

	private static Intent buildIntent(Activity poActivity, Class<?> poClass, String psExtraKey, Serializable poExtra)
	{
		Intent loIntent = new Intent(poActivity, poClass);
		// The extra is added only when a key is given; with a key, a null extra is still put.
		if (psExtraKey != null)
		{
			loIntent.putExtra(psExtraKey, poExtra);
		}

		return loIntent;
	}

	/**
	 * 提示对话框，只有一个确定按钮
	 * @param poHandler 为null时确定只关闭对话框，否则关闭后发送piOkMsg
	 */
	public static void alertInfoDialog(Activity poActivity, String psTitle, String psContent, String psOkText,
			Handler poHandler, int piOkMsg, boolean pbCancelable)
	{
		// The cancel message 0 is never sent, because the cancel button is hidden.
		alertConfirmDialog(poActivity, psTitle, psContent, psOkText, null, poHandler, piOkMsg, 0, pbCancelable,
				false);
	}

	/**
	 * 确认对话框，有确定和取消两个按钮
	 */
	public static void alertConfirmDialog(Activity poActivity, String psTitle, String psContent,
			String psOkText, String psCancelText, Handler poHandler, int piOkMsg, int piCancelMsg, boolean pbCancelable)
	{
		alertConfirmDialog(poActivity, psTitle, psContent, psOkText, psCancelText, poHandler, piOkMsg,
				piCancelMsg, pbCancelable, true);
	}

	private static void alertConfirmDialog(Activity poActivity, String psTitle, String psContent,
			String psOkText, String psCancelText, Handler poHandler, int piOkMsg, int piCancelMsg,
			boolean pbCancelable, boolean pbShowCancel)
	{
		// The title is hidden when null, and a null button text falls back to the given string
		// resource.
		AlertDialog loDialog = showDialog(poActivity, R.layout.dialog_info, pbCancelable);

		setTitle(loDialog, R.id.dialog_info_tv_title, psTitle);
		((TextView) loDialog.findViewById(R.id.dialog_info_tv_content)).setText(psContent);
		setButton(poActivity, loDialog, R.id.dialog_info_btn_ok, psOkText, R.string.ok, poHandler, piOkMsg, null);

		if (pbShowCancel)
		{
			setButton(poActivity, loDialog, R.id.dialog_info_btn_cancel, psCancelText, R.string.cancel, poHandler,
					piCancelMsg, null);
		}
		else
		{
			loDialog.findViewById(R.id.dialog_info_btn_cancel).setVisibility(View.GONE);
		}
	}

	/**
	 * 输入对话框，确定时将输入的文字作为msg.obj发送
	 * @param psContent 输入框的初始文字
	 */
	public static void alertInputDialog(Activity poActivity, String psTitle, String psDesc, String psHint,
			String psOkText, String psCancelText, String psContent, Handler poHandler, int piOkMsg, int piCancelMsg,
			boolean pbCancelable)
	{
		// OK sends the typed text as msg.obj, while cancel sends its message with no obj.
		AlertDialog loDialog = showDialog(poActivity, R.layout.dialog_input, pbCancelable);

		setTitle(loDialog, R.id.dialog_input_tv_title, psTitle);
		((TextView) loDialog.findViewById(R.id.dialog_input_tv_desc)).setText(psDesc);
		EditText loEtContent = (EditText) loDialog.findViewById(R.id.dialog_input_et_content);
		loEtContent.setHint(psHint);
		loEtContent.setText(psContent);

		setButton(poActivity, loDialog, R.id.dialog_input_btn_ok, psOkText, R.string.ok, poHandler, piOkMsg,
				loEtContent);
		setButton(poActivity, loDialog, R.id.dialog_input_btn_cancel, psCancelText, R.string.cancel, poHandler,
				piCancelMsg, null);
	}

	/**
	 * 显示进度对话框，由调用者关闭
	 */
	public static AlertDialog showProgress(Activity poActivity, String psText)
	{
		// Not cancelable, so the user cannot close it; the caller must dismiss it when the work
		// ends.
		AlertDialog loDialog = showDialog(poActivity, R.layout.dialog_progress, false);
		((TextView) loDialog.findViewById(R.id.dialog_progress_tv)).setText(psText);

		return loDialog;
	}

	/**
	 * 选择支付方式并支付，支付成功时向poHandler发送130，失败时发送131
	 */
	public static void alertPayTypesDialog(Activity poActivity, final Handler poHandler, final String psId,
			final String psOrderId, final String psSubject, final String psBody, final String psCost)
	{
		// Both payment buttons share one listener that picks the type by view id: alipay gives
		// "alipay", and any other id gives "wechat".
		final AlertDialog loDialog = showDialog(poActivity, R.layout.dialog_pay_type, true);

		View.OnClickListener loOnPay = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loDialog.dismiss();

				String lsPayType = (v.getId() == R.id.dialog_pay_type_alipay) ? "alipay" : "wechat";
				// Called directly in the click, so 130 or 131 is sent only after
				// PaymentStandIn.pay has returned.
				boolean lbPaid = PaymentStandIn.pay(lsPayType, psId, psOrderId, psSubject, psBody, psCost);
				poHandler.sendEmptyMessage(lbPaid ? 130 : 131);
			}
		};
		loDialog.findViewById(R.id.dialog_pay_type_alipay).setOnClickListener(loOnPay);
		loDialog.findViewById(R.id.dialog_pay_type_wechat).setOnClickListener(loOnPay);
	}

	private static AlertDialog showDialog(Activity poActivity, int piLayout, boolean pbCancelable)
	{
		AlertDialog loDialog = new AlertDialog.Builder(poActivity).create();
		loDialog.setView(poActivity.getLayoutInflater().inflate(piLayout, null));
		loDialog.setCancelable(pbCancelable);
		// show runs before the window's content is replaced, because AlertDialog installs its own
		// content on first show; replacing it afterwards makes the custom layout the whole dialog,
		// and callers find their views only after this.
		loDialog.show();
		loDialog.getWindow().setContentView(piLayout);

		return loDialog;
	}

	private static void setTitle(AlertDialog poDialog, int piTitleId, String psTitle)
	{
		TextView loTvTitle = (TextView) poDialog.findViewById(piTitleId);
		if (psTitle == null)
		{
			// A null title hides the view instead of showing empty text.
			loTvTitle.setVisibility(View.GONE);
		}
		else
		{
			loTvTitle.setText(psTitle);
		}
	}

	// 按钮关闭对话框；有Handler时再发送消息，有输入框时以其文字作为msg.obj
	private static void setButton(Activity poActivity, final AlertDialog poDialog, int piBtnId, String psText,
			int piDefaultText, final Handler poHandler, final int piMsg, final EditText poEtContent)
	{
		Button loBtn = (Button) poDialog.findViewById(piBtnId);
		loBtn.setText(psText != null ? psText : poActivity.getResources().getString(piDefaultText));
		loBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is closed before the message is sent, so the handler never sees it
				// still open.
				poDialog.dismiss();

				if (poHandler != null)
				{
					// obtainMessage takes a pooled Message whose what is piMsg.
					Message loMsg = poHandler.obtainMessage(piMsg);
					if (poEtContent != null)
					{
						loMsg.obj = poEtContent.getText().toString();
					}
					poHandler.sendMessage(loMsg);
				}
			}
		});
	}

	public static boolean isStrEmpty(String psStr)
	{
		// Only null or "" count as empty; isInputEmpty trims first, so an input of "  " counts as
		// empty too.
		return psStr == null || psStr.length() == 0;
	}

	public static boolean isInputEmpty(EditText poEditText)
	{
		return isStrEmpty(poEditText.getText().toString().trim());
	}

	public static int dip2px(Context poContext, float pfDip)
	{
		float lfScale = poContext.getResources().getDisplayMetrics().density;
		// The + 0.5f rounds positive values: 15dp at density 1.5 gives 22.5 + 0.5 = 23px, and 10dp
		// at density 2.0 gives 20.5, truncated to 20.
		return (int) (pfDip * lfScale + 0.5f);
	}

	public static String stackErrInfo(Exception poException)
	{
		StringWriter loWriter = new StringWriter();
		// Returns the full trace text, with the message and every frame, as one string.
		poException.printStackTrace(new PrintWriter(loWriter));
		return loWriter.toString();
	}

	/**
	 * @return 小写十六进制的MD5
	 */
	public static String md5(String psStr)
	{
		try
		{
			// Each byte is masked to 0..255 before formatting: byte -1 becomes 255, giving "ff",
			// and byte 5 gives "05", so the result is always 32 lowercase hex characters.
			byte[] laDigest = MessageDigest.getInstance("MD5").digest(psStr.getBytes());
			StringBuilder lsbHex = new StringBuilder();
			for (byte lbByte : laDigest)
			{
				lsbHex.append(String.format("%02x", lbByte & 0xff));
			}
			return lsbHex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Java platforms are required to provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static boolean isNetAvailable(Context poContext)
	{
		ConnectivityManager loCm = (ConnectivityManager) poContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo loInfo = loCm.getActiveNetworkInfo();
		// False when there is no active network at all, or when it is not yet connected.
		return loInfo != null && loInfo.isConnected();
	}

	/**
	 * @return 含"version_name"的版本信息
	 */
	public static Map<String, String> getVersionInfo(Context poContext)
	{
		Map<String, String> lmInfo = new HashMap<String, String>();
		try
		{
			PackageInfo loInfo = poContext.getPackageManager().getPackageInfo(poContext.getPackageName(), 0);
			// If the package lookup throws NameNotFoundException, the returned map is empty.
			lmInfo.put("version_name", loInfo.versionName);
		}
		catch (NameNotFoundException e)
		{
		}

		return lmInfo;
	}

	public static void setCfg(Context poContext, String psFile, String psKey, String psValue)
	{
		SharedPreferences loPrefs = poContext.getSharedPreferences(psFile, Context.MODE_PRIVATE);
		// commit writes synchronously and returns only after the value is stored.
		loPrefs.edit().putString(psKey, psValue).commit();
	}

	public static String getCfg(Context poContext, String psFile, String psKey, String psDefault)
	{
		// The default is returned when the file has no such key.
		return poContext.getSharedPreferences(psFile, Context.MODE_PRIVATE).getString(psKey, psDefault);
	}
}
