/*
 * Lets the signed-in user turn e-coin into balance. onCreate fills the amount from the "e_coin"
 * extra and asks Business for a verify-code image. The submit button checks both fields, then
 * passes amount, code, session and account to Business.exchangeECoin. Both requests answer on
 * moHandler, which closes the matching progress dialog kept in a field and then either shows the
 * image, finishes with a toast, or alerts the reply's msg. A failed exchange always loads a fresh
 * code, so the user types a new one each try.
 */
package com.mirivio.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.Utils;
import com.sytadex.yixun.R;

import java.util.Map;

/**
 * Exchanges the user's e-coin into the balance on the site, with the verify code shown in the
 * image.
 */
public class ExchangeECoinActivity extends Activity {
	
	/**
	 * Receives both replies on the main thread, so it must exist before the first getVerifyCode
	 * call.
	 */
	private Handler moHandler;
	/**
	 * Each progress field holds the dialog opened for a request in flight; the handler dismisses
	 * it and then sets the field to null.
	 */
	private AlertDialog moProgressLoadVerifyCode;
	private AlertDialog moProgressExchange;
	
	private EditText moEtAmount;
	private EditText moEtVerifyCode;
	private ImageView moIvVerifyCode;
	private Button moBtnSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_ecoin);
		
		initMembers();
		// setHandler has to run before initWidgets, because initWidgets already requests a code
		// and hands moHandler to Business.
		setHandler();
		initWidgets();
		setEventListeners();
	}
	
	private void initMembers() {
		moEtAmount = (EditText)findViewById(R.id.exchange_ecoin_et_amount);
		moEtVerifyCode = (EditText)findViewById(R.id.exchange_ecoin_et_verify_code);
		moIvVerifyCode = (ImageView)findViewById(R.id.exchange_ecoin_iv_verify_code);
		moBtnSubmit = (Button)findViewById(R.id.exchange_ecoin_btn_submit);
	}
	
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler() {
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				case 10:
					moProgressLoadVerifyCode.dismiss();
					moProgressLoadVerifyCode = null;
					Map<String, Object> lmVerifyCode = (Map<String, Object>)poMsg.obj;
					// String.valueOf accepts a Boolean or a String under "success"; a missing key
					// gives "null", which parses as false and shows the msg.
					if (Boolean.parseBoolean(String.valueOf(lmVerifyCode.get("success")))) {
						moIvVerifyCode.setImageBitmap((Bitmap)lmVerifyCode.get("bitmap"));
					} else {
						Utils.alertInfoDialog(ExchangeECoinActivity.this, null, (String)lmVerifyCode.get("msg"), null, null, 0, true);
					}
					break;
				case 110:
					moProgressExchange.dismiss();
					moProgressExchange = null;
					Map<String, String> lmExchangeResult = (Map<String, String>)poMsg.obj;
					if (Boolean.parseBoolean(lmExchangeResult.get("success"))) {
						Toast.makeText(ExchangeECoinActivity.this, "兑换成功", Toast.LENGTH_LONG).show();
						finish();
					} else {
						// A used verify code is no good for another try.
						getVerifyCode();
						// Shown after the new progress dialog opens, so this alert is the newest
						// dialog on screen.
						Utils.alertInfoDialog(ExchangeECoinActivity.this, null, lmExchangeResult.get("msg"), null, null, 0, true);
					}
					break;
				}
			}
		};
	}
	
	private void initWidgets() {
		// A missing extra gives null, which leaves the field empty.
		moEtAmount.setText((String)getIntent().getSerializableExtra("e_coin"));
		getVerifyCode();
	}
	
	private void setEventListeners() {
		moIvVerifyCode.setOnClickListener(new OnChangeVerifyCode());
		moBtnSubmit.setOnClickListener(new OnExchange());
	}
	
	private void getVerifyCode() {
		moProgressLoadVerifyCode = Utils.showProgress(this, getResources().getString(R.string.loading_verify_code));
		Business.getVerifyCode(this, moHandler, ((YiXunApp)getApplication()).getYixunSession());
	}
	
	private class OnChangeVerifyCode implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			getVerifyCode();
		}
	}
	
	private class OnExchange implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only emptiness is checked here, amount first; any other refusal of the amount comes
			// back in the reply's msg.
			if (Utils.isInputEmpty(moEtAmount)) {
				Utils.alertInfoDialog(ExchangeECoinActivity.this, null, "请输入兑换点数", null, null, 0, true);
			} else if (Utils.isInputEmpty(moEtVerifyCode)) {
				Utils.alertInfoDialog(ExchangeECoinActivity.this, null, "请输入验证码", null, null, 0, true);
			} else {
				moProgressExchange = Utils.showProgress(ExchangeECoinActivity.this, "正在兑换...");
				Business.exchangeECoin(ExchangeECoinActivity.this, moHandler, ((YiXunApp)getApplication()).getYixunSession(), 
						((YiXunApp)getApplication()).getAccount(), moEtAmount.getText().toString().trim(), moEtVerifyCode.getText().toString().trim());
			}
		}
	}
}
