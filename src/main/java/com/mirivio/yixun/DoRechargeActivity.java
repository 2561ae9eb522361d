/*
 * Runs the recharge of one order's cards, one card at a time, on a single screen. Loading starts
 * in onCreate: it fetches the order's card list. Every later step runs through moHandler, which
 * both server replies and the combo confirm dialog post to. After the cards arrive, the user types
 * the verify code for the current card and submits. Each recharge reply records the card's status
 * and moves miCardIndex forward. When no cards remain, the order is marked recharged and the
 * screen closes, in one case after offering a combo.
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
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.Consts;
import com.mirivio.yixun.common.Utils;
import com.sytadex.yixun.R;

import java.util.List;
import java.util.Map;

public class DoRechargeActivity extends Activity {
	
	/**
	 * Both codes are negative, so they can never match the positive reply codes handled in
	 * handleMessage.
	 */
	private final static int MSG_TYPE_YES_TO_ORDER_COMBO = -1;
	private final static int MSG_TYPE_NO_TO_ORDER_COMBO = -2;
	
	/**
	 * Read from the intent extra "order_id". It is used to load the cards and later to mark the
	 * order recharged.
	 */
	private String msOrderId;
	/**
	 * Set once by the card-list reply. Null until then, so setDesc and OnRecharge depend on that
	 * reply having arrived.
	 */
	private List<Map<String, String>> mlCards;
	private Handler moHandler;
	/**
	 * Each progress dialog is shown before its request starts. It is dismissed and set to null in
	 * the matching handler case.
	 */
	private AlertDialog moProgressLoadCards;
	private AlertDialog moProgressLoadVerifyCode;
	private AlertDialog moProgressRecharge;
	private AlertDialog moProgressOrderCombo;
	
	private TextView moTvDesc;
	private EditText moEtVerifyCode;
	private ImageView moIvVerifyCode;
	private Button moBtnSubmit;
	
	/**
	 * Zero-based position of the card being recharged in mlCards. Moving to the next card happens
	 * only in the recharge-reply case.
	 */
	private int miCardIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_do_recharge);
		
		// setHandler must run before initWidgets, because getOrderCards posts its reply to
		// moHandler.
		try {
			initMembers();
			setHandler();
			initWidgets();
			setEventListeners();
		} catch (Exception e) {
			Business.reportBug(this, moHandler, ((YiXunApp)getApplication()).getSessionId(), e.toString(), Utils.stackErrInfo(e));
			Toast.makeText(this, "发生异常：" + e.toString() + "\n已将异常信息上报！请重试", Toast.LENGTH_LONG).show();
		}
	}
	
	private void initMembers() {
		moTvDesc = (TextView)findViewById(R.id.do_recharge_tv_desc);
		moEtVerifyCode = (EditText)findViewById(R.id.do_recharge_et_verify_code);
		moIvVerifyCode = (ImageView)findViewById(R.id.do_recharge_iv_verify_code);
		moBtnSubmit = (Button)findViewById(R.id.do_recharge_btn_submit);
		
		// The extra is cast to String, so it must have been put as a String.
		msOrderId = (String)getIntent().getSerializableExtra("order_id");
		
		miCardIndex = 0;
	}
	
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		// The Handler is created on the UI thread in onCreate. Every case therefore runs on the
		// main thread and may touch views and dialogs.
		moHandler = new Handler() {
			public void handleMessage(Message poMsg) {
				try {
					switch (poMsg.what) {
					case 10:
						moProgressLoadVerifyCode.dismiss();
						moProgressLoadVerifyCode = null;
						Map<String, Object> lmVerifyCode = (Map<String, Object>)poMsg.obj;
						// The flag goes through String.valueOf, so it works whether "success"
						// holds a Boolean or a String. A missing key reads as false.
						boolean lbLoadSuccess = Boolean.parseBoolean(String.valueOf(lmVerifyCode.get("success")));
						if (lbLoadSuccess) {
							moIvVerifyCode.setImageBitmap((Bitmap)lmVerifyCode.get("bitmap"));
						} else {
							Utils.alertInfoDialog(DoRechargeActivity.this, null, (String)lmVerifyCode.get("msg"), null, null, 0, true);
						}
						break;
					case 140:
						moProgressLoadCards.dismiss();
						moProgressLoadCards = null;
						// Only after the cards arrive is the first description shown and the first
						// verify code fetched.
						mlCards = (List<Map<String, String>>)poMsg.obj;
						setDesc();
						getVerifyCode();
						break;
					case 141:
						moProgressLoadCards.dismiss();
						moProgressLoadCards = null;
						Utils.alertInfoDialog(DoRechargeActivity.this, null, (String)poMsg.obj, null, null, 0, true);
						// A failed card load closes the screen, because nothing can be recharged
						// without cards.
						finish();
						break;
					case 150:
						moProgressRecharge.dismiss();
						moProgressRecharge = null;
						// A fresh verify code is requested after every recharge reply, whether it
						// succeeded or not.
						getVerifyCode();
						
						Map<String, String> lmRechargeResult = (Map<String, String>)poMsg.obj;
						Map<String, String> lmCard = mlCards.get(miCardIndex);
						
						if (Boolean.parseBoolean(lmRechargeResult.get("success"))) {
							Business.modifyCardStatus(DoRechargeActivity.this, moHandler, ((YiXunApp)getApplication()).getSessionId(), 
									lmCard.get("id"), Consts.CARD_STATUS.get("used"));
						} else {
							// When no err_code is present, Integer.parseInt is skipped. An
							// err_code that is not a number throws and is caught by the outer
							// catch.
							String lsErrCode = lmRechargeResult.get("err_code");
							if (lsErrCode != null) {
								int liErrCode = Integer.parseInt(lsErrCode);
								if (liErrCode == 151) {
									Business.modifyCardStatus(DoRechargeActivity.this, moHandler, ((YiXunApp)getApplication()).getSessionId(), 
											lmCard.get("id"), Consts.CARD_STATUS.get("number_pwd_err"));
								} else if (liErrCode == 152) {
									Business.modifyCardStatus(DoRechargeActivity.this, moHandler, ((YiXunApp)getApplication()).getSessionId(), 
										lmCard.get("id"), Consts.CARD_STATUS.get("pre_used"));
								}
							} else {
								Utils.alertInfoDialog(DoRechargeActivity.this, null, 
										lmRechargeResult.get("msg") + "\n请尝试重新输入验证码进行充值", null, null, 0, true);
								// Stay on the same card so it can be retried with a new verify code
								miCardIndex--;
							}
						}
						// For example, with 3 cards and index 2, a success makes the index 3.
						// Since 3 is not below 3, the order is marked recharged.
						miCardIndex++;
						if (miCardIndex < mlCards.size()) {
							setDesc();
						} else {
							Business.setOrderStatusRecharged(DoRechargeActivity.this, moHandler, ((YiXunApp)getApplication()).getSessionId(), msOrderId);
							String lsUniversity = ((YiXunApp)getApplication()).getUniversity();
							// Only this one university value gets the combo offer. Its answer
							// comes back as one of the two negative message codes.
							if (lsUniversity != null && lsUniversity.equals("西安财经学院长安校区包月")) {
								Utils.alertConfirmDialog(DoRechargeActivity.this, "提示", "是否订购2M30元包月套餐？", 
										"确定", "取消", moHandler, MSG_TYPE_YES_TO_ORDER_COMBO, MSG_TYPE_NO_TO_ORDER_COMBO, false);
							} else 
								finish();
						}
						break;
					case 230:
						Map<String, String> lmOrderResult = (Map<String, String>)poMsg.obj;
						// This dialog was set in the confirm-yes case, so this reply is expected
						// only after that case has run.
						moProgressOrderCombo.dismiss();
						finish();
						if (!Boolean.parseBoolean(lmOrderResult.get("success"))) {
							Toast.makeText(DoRechargeActivity.this, lmOrderResult.get("msg"), Toast.LENGTH_LONG).show();
						}
						break;
					case MSG_TYPE_YES_TO_ORDER_COMBO:
						moProgressOrderCombo = Utils.showProgress(DoRechargeActivity.this, "正在订购套餐...");
						Business.orderComboForCaijingBaoyue(DoRechargeActivity.this, moHandler, ((YiXunApp)getApplication()).getYixunSession());
						break;
					case MSG_TYPE_NO_TO_ORDER_COMBO:
						finish();
						break;
					}
				} catch (Exception e) {
					Business.reportBug(DoRechargeActivity.this, moHandler, ((YiXunApp)getApplication()).getSessionId(), e.toString(), Utils.stackErrInfo(e));
					Toast.makeText(DoRechargeActivity.this, "发生异常：" + e.toString() + "\n已将异常信息上报！请重试", Toast.LENGTH_LONG).show();
				}
			}
		};
	}
	
	private void initWidgets() {
		moProgressLoadCards = Utils.showProgress(this, "正在加载订单信息...");
		Business.getOrderCards(this, moHandler, msOrderId, ((YiXunApp)getApplication()).getSessionId());
	}
	
	private void setEventListeners() {
		moIvVerifyCode.setOnClickListener(new OnChangeVerifyCode());
		moBtnSubmit.setOnClickListener(new OnRecharge());
	}
	
	/**
	 * The string resource's placeholders are filled in this way: ~1 with the one-based card
	 * number, ~2 with the card price and ~3 with the card count. For example, index 0 of 3 cards
	 * gives 1 and 3. The old code input is also cleared.
	 */
	private void setDesc() {
		String lsDesc = getResources().getString(R.string.rechargeing_desc);
		Map<String, String> lmCard = mlCards.get(miCardIndex);
		lsDesc = lsDesc.replace("~1", String.valueOf(miCardIndex+1));
		lsDesc = lsDesc.replace("~2", lmCard.get("price"));
		lsDesc = lsDesc.replace("~3", String.valueOf(mlCards.size()));
		moTvDesc.setText(lsDesc);
		moEtVerifyCode.setText("");
	}
	
	/**
	 * The reply comes back as message 10, which dismisses this dialog and shows the bitmap or an
	 * error.
	 */
	private void getVerifyCode() {
		moProgressLoadVerifyCode = Utils.showProgress(this, getResources().getString(R.string.loading_verify_code));
		Business.getVerifyCode(this, moHandler, ((YiXunApp)getApplication()).getYixunSession());
	}
	
	/**
	 * Tapping the image fetches a new verify code.
	 */
	private class OnChangeVerifyCode implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			getVerifyCode();
		}
	}
	
	private class OnRecharge implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				String lsVerifyCode = moEtVerifyCode.getText().toString();
				// An empty code stops the submit here, so no request is sent.
				if (Utils.isStrEmpty(lsVerifyCode)) {
					Utils.alertInfoDialog(DoRechargeActivity.this, null, "请输入验证码", null, null, 0, true);
				} else {
					moProgressRecharge = Utils.showProgress(DoRechargeActivity.this, "正在充值...");
					Map<String, String> lmCard = mlCards.get(miCardIndex);
					Business.recharge(DoRechargeActivity.this, moHandler, ((YiXunApp)getApplication()).getYixunSession(), 
							((YiXunApp)getApplication()).getAccount(), lmCard.get("number"), lmCard.get("password"), lsVerifyCode);
				}
			} catch (Exception e) {
				// The progress dialog is dismissed only if it was already shown before the
				// exception was thrown.
				if (moProgressRecharge != null) {
					moProgressRecharge.dismiss();
					moProgressRecharge = null;
				}
				Business.reportBug(DoRechargeActivity.this, moHandler, ((YiXunApp)getApplication()).getSessionId(), 
    					e.toString(), Utils.stackErrInfo(e));
				Toast.makeText(DoRechargeActivity.this, "发生异常：" + e.toString() + "\n已将异常信息上报！请重试", Toast.LENGTH_LONG).show();
			}
		}
	}
}
