/*
 * Shows the signed-in user's account, balance and points, and lets the user act on them. On first
 * view creation it opens a progress dialog and sends account and points requests through Business
 * with moHandler. Replies come back to moHandler as Messages keyed by numeric codes, where each
 * branch fills the matching TextViews. A successful account reply stores the university in
 * YiXunApp and then chains the balance request, and the balance reply closes the progress dialog.
 * Click listeners handle e-coin exchange, switching pages, viewing the points rules, and a
 * confirm-then-order flow for a combo plan that is offered to one university only.
 */
package com.mirivio.yixun.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.yixun.ExchangeECoinActivity;
import com.mirivio.yixun.MainActivity;
import com.mirivio.yixun.YiXunApp;
import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.Utils;
import com.sytadex.yixun.R;

import java.util.Map;

// /////// Class Declaration ///////////////////////////////////////////////////////////////////////
@SuppressLint("InflateParams")
public class UserInfoFragment extends Fragment
{
	/**
	 * Negative values keep these dialog answers apart from every reply code the handler switches
	 * on, all of which are positive.
	 */
	private static final int MSG_TYPE_YES_TO_ORDER_COMBO = -1;
	private static final int MSG_TYPE_NO_TO_ORDER_COMBO = -2;

	private View moVMain;
	private TextView moTvName;
	private TextView moTvUniversity;
	private TextView moTvService;
	private TextView moTvLeftMoney;
	private TextView moTvLeftTime;
	private TextView moTvLeftECoin;
	private Button moBtnExchangeECoin;
	private TextView moTvRecords;
	private Button moBtnNoCardRecharge;

	/**
	 * One handler is shared by all Business requests and by the confirm dialog, so every reply and
	 * answer is handled here on the thread that created it.
	 */
	private Handler moHandler;
	/**
	 * A null value means no user-info load is in progress; initWidgets checks this before starting
	 * one.
	 */
	private AlertDialog moProgressLoadUserInfo;
	private AlertDialog moProgressOrderCombo;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ----- Fragment Life Cycle -----
	// ///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is built once and reused each time the fragment view is recreated. A view can
		// have only one parent, so it is detached from the old container, if it is still in one,
		// before being returned again.
		if (moVMain == null)
		{
			moVMain = inflater.inflate(R.layout.fragment_user_info, null);
			// The order matters: views must be bound before any reply can touch them, and
			// setHandler must run before initWidgets, which passes moHandler to Business.
			initMembers();

			setHandler();
			initWidgets();
			setEventListeners();
		}
		else if (moVMain.getParent() != null) ((ViewGroup)moVMain.getParent()).removeView(moVMain);

		return moVMain;
	}

	@Override
	public void onActivityResult(int piRequestCode, int piResultCode, Intent poData) {}
	// ///////////////////////////////////////////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ----- Init UI Elements -----
	// ///////////////////////////////////////////////////////////////////////////////////////////
	private void initMembers()
	{
		moTvName = (TextView)moVMain.findViewById(R.id.user_info_tv_name);
		moTvUniversity = (TextView)moVMain.findViewById(R.id.user_info_tv_university);
		moTvService = (TextView)moVMain.findViewById(R.id.user_info_tv_service);
		moTvLeftMoney = (TextView)moVMain.findViewById(R.id.user_info_tv_left_money);
		moTvLeftTime = (TextView)moVMain.findViewById(R.id.user_info_tv_left_time);
		moTvLeftECoin = (TextView)moVMain.findViewById(R.id.user_info_tv_left_e_coin);
		moBtnExchangeECoin = (Button)moVMain.findViewById(R.id.user_info_btn_exchange_e_coin);
		moTvRecords = (TextView)moVMain.findViewById(R.id.user_info_tv_left_records);
		moBtnNoCardRecharge = (Button)moVMain.findViewById(R.id.user_info_btn_no_card_recharge);

		// Cleared here so that initWidgets always starts the load on first creation.
		moProgressLoadUserInfo = null;
	}

	@SuppressLint("HandlerLeak")
	private void setHandler()
    {
    	moHandler = new Handler()
		{
    		@Override
			public void handleMessage(Message poMsg)
    		{
    			// The user has left and the fragment is detached from its activity when the reply comes.
    			if (getActivity() == null) return;
    			switch (poMsg.what)
    			{
				// account info loaded
				case 70:
					Map<String, String> lmAccountInfo = (Map<String, String>)poMsg.obj;
					// parseBoolean returns false for a missing or null "success", so such a reply
					// is handled as a failure.
					if (Boolean.parseBoolean(lmAccountInfo.get("success")))
					{
						String lsName = lmAccountInfo.get("name");
						String lsUniversity = lmAccountInfo.get("university");
						((YiXunApp)getActivity().getApplication()).setUniversity(lsUniversity);
						if (!Utils.isStrEmpty(lsName)) moTvName.setText(lsName);
						if (!Utils.isStrEmpty(lsUniversity)) moTvUniversity.setText(lsUniversity);

						Business.updateAccountInfo(getActivity(), moHandler,
							((YiXunApp)getActivity().getApplication()).getSessionId(), lsName, lsUniversity);
						// The balance request is only sent after the account reply succeeds, so
						// the progress dialog stays open until its reply (code 90) arrives.
						Business.getBalanceInfo(getActivity(), moHandler,
							((YiXunApp)getActivity().getApplication()).getYixunSession());
					}
					else
					{
						// On account failure no balance request follows, so the load ends here and
						// the dialog must be closed now.
						moProgressLoadUserInfo.dismiss();
						moProgressLoadUserInfo = null;
						Utils.alertInfoDialog(getActivity(), null, lmAccountInfo.get("msg"),
							null, null, 0, true);
					}
					break;

				// balance info loaded
				case 90:
					// Closed before the success check, so the load ends whether or not the balance
					// reply succeeded.
					moProgressLoadUserInfo.dismiss();
					moProgressLoadUserInfo = null;
					Map<String, String> lmBalanceInfo = (Map<String, String>)poMsg.obj;
					if (Boolean.parseBoolean(lmBalanceInfo.get("success")))
					{
						String lsService = lmBalanceInfo.get("service");
						String lsLeftMoney = lmBalanceInfo.get("balance");
						String lsLeftTime = lmBalanceInfo.get("left_time");
						String lsECoin = lmBalanceInfo.get("e_coin");

						if (!Utils.isStrEmpty(lsService)) moTvService.setText(lsService);
						if (!Utils.isStrEmpty(lsLeftMoney)) moTvLeftMoney.setText(lsLeftMoney);
						if (!Utils.isStrEmpty(lsLeftTime)) moTvLeftTime.setText(lsLeftTime);
						if (!Utils.isStrEmpty(lsECoin)) moTvLeftECoin.setText(lsECoin);
					}
					else Utils.alertInfoDialog(getActivity(), null, lmBalanceInfo.get("msg"),
						null, null, 0, true);
					break;

				// plain text message
				case 101:
					Toast.makeText(getActivity(), (String)poMsg.obj, Toast.LENGTH_LONG).show();
					break;

				// points info loaded
				case 100:
					Map<String, String> lmPointsInfo = (Map<String, String>)poMsg.obj;
					String lsPoint = lmPointsInfo.get("point");
					// A missing "point" value makes Integer.parseInt on the next line throw
					// NumberFormatException.
					moTvRecords.setText(lsPoint);
					((YiXunApp)getActivity().getApplication()).setPoint(Integer.parseInt(lsPoint));
					break;

				// alert message
				case 81:
					Utils.alertInfoDialog(getActivity(), "提示", (String)poMsg.obj, "确定", null, 0,	false);
					break;

				// combo order result
				case 230:
					Map<String, String> lmOrderResult = (Map<String, String>)poMsg.obj;
					// moProgressOrderCombo was set in the MSG_TYPE_YES_TO_ORDER_COMBO branch
					// before the order was sent, so it exists when this reply arrives.
					moProgressOrderCombo.dismiss();
					if (!Boolean.parseBoolean(lmOrderResult.get("success")))
						Toast.makeText(getActivity(), lmOrderResult.get("msg"), Toast.LENGTH_LONG).show();
					break;

				// Sent by the confirm dialog that OnOrderCombo opens when the user accepts.
				case MSG_TYPE_YES_TO_ORDER_COMBO:
					moProgressOrderCombo = Utils.showProgress(getActivity(), "正在订购套餐...");
					Business.orderComboForCaijingBaoyue(getActivity(), moHandler,
						((YiXunApp)getActivity().getApplication()).getYixunSession());
					break;

				case MSG_TYPE_NO_TO_ORDER_COMBO:
					break;

				default:
					break;
    			}
    		}
		};
    }

	public void initWidgets()
	{
		// Prevents a second load from starting while one is still showing its dialog.
		if (moProgressLoadUserInfo == null)
    	{
			moProgressLoadUserInfo = Utils.showProgress(getActivity(), "正在加载用户信息...");
			Business.getAccountInfo(getActivity(), moHandler,
				((YiXunApp)getActivity().getApplication()).getYixunSession());
			// Sent alongside the account request; its reply (code 100) does not touch the progress
			// dialog, so the two may arrive in either order.
			Business.getPointsInfo(getActivity(), moHandler,
				((YiXunApp)getActivity().getApplication()).getSessionId());
		}
	}

	private void setEventListeners()
	{
		moBtnExchangeECoin.setOnClickListener(new OnExchangeECoin());
		moBtnNoCardRecharge.setOnClickListener(new OnRechargeBtnClick());
		moTvService.setOnClickListener(new OnOrderCombo());
		moTvRecords.setOnClickListener(new OnViewPointsRegular());
	}
	// ///////////////////////////////////////////////////////////////////////////////////////////

	// /////// Private Classes /////////////////////////////////////////////////////////////////
	private class OnExchangeECoin implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The text is whatever the balance reply put there, so a value that is not numeric
			// makes Float.parseFloat throw.
			String lsECoin = moTvLeftECoin.getText().toString();
			if (!Utils.isStrEmpty(lsECoin))
			{
				// For example "0" or "-1.5" shows the not-enough alert, while "12.5" opens
				// ExchangeECoinActivity with "12.5" passed as the "e_coin" extra.
				if (Float.parseFloat(lsECoin) <= 0f)
					Utils.alertInfoDialog(getActivity(), null, "e币不足", null, null, 0, true);
				else Utils.gotoActivity(getActivity(), ExchangeECoinActivity.class, false, "e_coin", lsECoin);
			}
		}
	}

	private class OnOrderCombo implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			String lsUniversity = ((YiXunApp)getActivity().getApplication()).getUniversity();
			// Only this exact university value enables ordering, and a null university, meaning no
			// account reply has stored one yet, skips it.
			if (lsUniversity != null && lsUniversity.equals("西安财经学院长安校区包月"))
				Utils.alertConfirmDialog(getActivity(), "提示", "是否订购2M30元包月套餐？", "确定", "取消",
					moHandler, MSG_TYPE_YES_TO_ORDER_COMBO, MSG_TYPE_NO_TO_ORDER_COMBO, false);
		}
	}

	private class OnViewPointsRegular implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			((MainActivity)getActivity()).getPointsRegular();
		}
	}

	private class OnRechargeBtnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Only the no-card recharge button is handled, and any other view id is ignored.
			switch (v.getId())
			{
			case R.id.user_info_btn_no_card_recharge:
				((MainActivity)getActivity()).switchPage(1);
				break;

			default:
				break;
			}
		}
	}
	// ///////////////////////////////////////////////////////////////////////////////////////////
}
// /////// End of Class Declaration ////////////////////////////////////////////////////////////
