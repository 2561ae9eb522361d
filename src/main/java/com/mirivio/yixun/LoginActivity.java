/*
 * Runs the login screen: it loads a verification code image, checks the account, password and code
 * fields, then logs in in two stages through Business calls whose results all come back as
 * Messages to the one Handler, switched on their what codes. The first stage, loginYiXun, may
 * require a dynamic password typed into a dialog before the second stage, Business.login, runs. On
 * success the session id and account are stored in the YiXunApp object, the credentials may be
 * saved through DBAdapter and the config, and MainActivity is opened. Progress dialogs kept in
 * fields are shown before a request and dismissed by the handler case that ends it.
 */
package com.mirivio.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mirivio.yixun.adapters.MenuUsersAdapter;
import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.DBAdapter;
import com.mirivio.yixun.common.Utils;
import com.sytadex.yixun.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity
{
	/**
	 * onActivityResult copies the account and password extras only when this request code comes
	 * back with RESULT_OK.
	 */
	private static final int REQUEST_CODE_REGISTER = 0;
	
	/**
	 * These are negative so they cannot clash with the result codes 0, 10, 11, 12, 20 and 21 in
	 * the same switch; Utils dialogs post them back to moHandler.
	 */
	private static final int MSG_TYPE_OK_DIALOG_DYNAMIC_PWD = -2;
	private static final int MSG_TYPE_CANCEL_DIALOG_DYNAMIC_PWD = -3;
	private static final int MSG_TYPE_CLOSE_DIALOG_NETWORK_UNAVAILABLE = -1;

	private EditText moEtAccount;
	private ImageView moIvUser;
	private EditText moEtPassword;
	private EditText moEtVerifyCode;
	private ImageView moIvVerifyCode;
	private CheckBox moCbRemMe;
	private Button moBtnLogin;
	private Button moBtnHaveCard; 
	private Button moBtnRegister;
	
	private Handler moHandler;
	
	/**
	 * Non-null while a verification code request is pending; case 0 checks for null, but case 10
	 * dismisses it without a check.
	 */
	private AlertDialog moProgressGetVerifyCode;
	/**
	 * Set when OnLogin starts a login; cases 11 (failure), 20 and 21 dismiss it without a null
	 * check, so they rely on that dialog having been shown.
	 */
	private AlertDialog moProgressLogin;
	
	private PopupWindow moPwMenuUsers;
	
	/**
	 * Set by whichever button started the login, and passed on to MainActivity as the have_card
	 * extra.
	 */
	private boolean mbHaveCard;
	
	@Override
	protected void onCreate(Bundle poSavedInstanceState) 
	{
		super.onCreate(poSavedInstanceState);
		setContentView(R.layout.activity_login);
		
		// The order matters: views must be bound and moHandler created before initWidgets, because
		// initWidgets calls getVerifyCode, which passes moHandler.
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}
	
	@Override
	protected void onActivityResult(int piRequestCode, int piResultCode, Intent poData) 
	{
		// Runs on every return, whatever the request code or result, so a fresh code is always
		// loaded after leaving the screen.
		getVerifyCode();
		
		if (piRequestCode == REQUEST_CODE_REGISTER && piResultCode == RESULT_OK)
		{
			String lsAccount = poData.getStringExtra("account");
			String lsPassword = poData.getStringExtra("password");
				
			moEtAccount.setText(lsAccount);
			moEtPassword.setText(lsPassword);
		}
	}
	
	private void initMembers()
	{
		moEtAccount = (EditText) findViewById(R.id.login_et_account);
		moIvUser = (ImageView) findViewById(R.id.login_iv_user);
		moEtPassword = (EditText) findViewById(R.id.login_et_password);
		moEtVerifyCode = (EditText) findViewById(R.id.login_et_verify_code);
		moIvVerifyCode = (ImageView) findViewById(R.id.login_iv_verify_code);
		moCbRemMe = (CheckBox) findViewById(R.id.login_cb_rem_me);
		moBtnLogin = (Button) findViewById(R.id.login_btn_login);
		moBtnHaveCard = (Button) findViewById(R.id.login_btn_have_card);
		moBtnRegister = (Button) findViewById(R.id.login_btn_register);
		
		moProgressGetVerifyCode = null;
		
		moPwMenuUsers = null;
		
		mbHaveCard = false;
	}
	
	@SuppressLint("HandlerLeak")
	private void setHandler()
	{
		// A Handler built with no arguments on the main thread delivers messages on the UI thread,
		// which lets every case below touch widgets directly.
		moHandler = new Handler()  
		{
			@Override
            public void handleMessage(Message poMsg)
			{
				switch (poMsg.what)
				{
					case MSG_TYPE_CLOSE_DIALOG_NETWORK_UNAVAILABLE:
					{
						// Pressing OK on the network-unavailable dialog closes the screen.
						finish();
					}
					break;
					
					// network unavailable
					case 0:
					{
						// Either request may still be pending when the network fails, so both
						// progress dialogs are closed if present; the info dialog then posts -1 to
						// finish.
						if (moProgressGetVerifyCode != null)
						{
							moProgressGetVerifyCode.dismiss();
							moProgressGetVerifyCode = null;
						}
						
						if (moProgressLogin != null)
						{
							moProgressLogin.dismiss();
							moProgressLogin = null;
						}
						
						Utils.alertInfoDialog(LoginActivity.this, null, (String) poMsg.obj, null, moHandler, 
								MSG_TYPE_CLOSE_DIALOG_NETWORK_UNAVAILABLE, false);
					}
					break;
					
					// verify code loaded
					case 10:
					{
						moProgressGetVerifyCode.dismiss();
						moProgressGetVerifyCode = null;
						
						Map<String, Object> lmVerifyCode = (Map<String, Object>) poMsg.obj;
						
						// String.valueOf lets this work whether success is stored as a Boolean or
						// a String; a missing key gives "null", which parses as false.
						boolean lbSuccess = Boolean.parseBoolean(String.valueOf(lmVerifyCode.get("success")));
						if (lbSuccess == true)
						{
							moIvVerifyCode.setImageBitmap((Bitmap) lmVerifyCode.get("bitmap"));							
						}
						else
						{
							Utils.alertInfoDialog(LoginActivity.this, null, (String) lmVerifyCode.get("msg"), 
									null, null, 0, true);
						}
					}
					break;
					
					// YiXun login result
					case 11:
					{
						Map<String, String> lmLogYixun = (Map<String, String>) poMsg.obj;
						
						boolean lbSuccess = Boolean.parseBoolean(lmLogYixun.get("success"));
						if (lbSuccess == true)
						{
							// A bind_mobile of "true" means a dynamic password is needed first;
							// the dialog's OK button posts -2 with the typed text and its cancel
							// button posts -3.
							String lsBindMobile = lmLogYixun.get("bind_mobile");
							
							if (Utils.isStrEmpty(lsBindMobile) == false && Boolean.parseBoolean(lsBindMobile) == true)
							{
								Utils.alertInputDialog(LoginActivity.this, null, 
										getResources().getString(R.string.input_dynamic_pwd), 
										getResources().getString(R.string.dynamic_pwd), 
										null, null, null, moHandler, 
										MSG_TYPE_OK_DIALOG_DYNAMIC_PWD, MSG_TYPE_CANCEL_DIALOG_DYNAMIC_PWD, false);									
							}
							else
							{
								// moProgressLogin stays on screen through the second stage until
								// case 20 or 21 dismisses it.
								Business.login(LoginActivity.this, moHandler, moEtAccount.getText().toString(), 
										moEtPassword.getText().toString());
							}
						}
						else
						{
							moProgressLogin.dismiss();
							moProgressLogin = null;
							
							//重新获取验证码
							getVerifyCode();
							
							Utils.alertInfoDialog(LoginActivity.this, null, lmLogYixun.get("msg"), null, null, 0, true);							
						}						
					}
					break;
					
					// dynamic password login result
					case 12:
					{
						Map<String, String> lmInfo = (Map<String, String>) poMsg.obj;
						
						boolean lbSuccess = Boolean.parseBoolean(lmInfo.get("success"));
						if (lbSuccess == true)
						{
							// Once the dynamic password is accepted, the same second stage runs as
							// in a plain login.
							Business.login(LoginActivity.this, moHandler, moEtAccount.getText().toString(), 
									moEtPassword.getText().toString());
						}
						else
						{
							//重新获取验证码
							getVerifyCode();
							
							// On failure the dynamic password dialog opens again for a retry,
							// while the login progress dialog stays visible.
							Toast.makeText(LoginActivity.this, lmInfo.get("msg"), Toast.LENGTH_LONG).show();

							Utils.alertInputDialog(LoginActivity.this, null, 
									getResources().getString(R.string.input_dynamic_pwd), 
									getResources().getString(R.string.dynamic_pwd), 
									null, null, null, moHandler, 
									MSG_TYPE_OK_DIALOG_DYNAMIC_PWD, MSG_TYPE_CANCEL_DIALOG_DYNAMIC_PWD, false);									
						}
					}
					break;
					
					case MSG_TYPE_OK_DIALOG_DYNAMIC_PWD:
					{
						String lsDynamicPwd = (String) poMsg.obj;
						
						//登录
						String lsAccount = moEtAccount.getText().toString();
						// Uses the same YiXun session object as getVerifyCode and loginYiXun, so
						// the code and both login stages share one session.
						Business.loginYiXunByDynamicPwd(LoginActivity.this, moHandler, 
								((YiXunApp) getApplication()).getYixunSession(), lsAccount, lsDynamicPwd);
					}
					break;
					
					case MSG_TYPE_CANCEL_DIALOG_DYNAMIC_PWD:
					{
						finish();
					}
					break;

					// login succeeded
					case 20:
					{
						moProgressLogin.dismiss();
						moProgressLogin = null;
						
						if (moCbRemMe.isChecked() == true)
						{
							// Credentials are saved only when the checkbox is ticked; initWidgets
							// reads rem_user on the next start to refill the fields.
							Utils.setCfg(LoginActivity.this, "user_info", "rem_user", "true");
							
							String lsMyAccount = moEtAccount.getText().toString();
							String lsPwd = moEtPassword.getText().toString();
							
							DBAdapter loDb = new DBAdapter(LoginActivity.this, "db", null, 1);
							loDb.addUser(lsMyAccount, lsPwd);
						}
						
						Map<String, String> lmLoginResult = (Map<String, String>) poMsg.obj;
						
						// The session id is stored in the application first, because
						// tellRecommendUser below reads it back from there.
						String lsSessionId = lmLoginResult.get("session_id");
						((YiXunApp) getApplication()).setSessionId(lsSessionId);
						((YiXunApp) getApplication()).setAccount(moEtAccount.getText().toString());
						
						String lsNewUser = lmLoginResult.get("new_user");
						// When new_user is missing or empty, the recommender step is skipped.
						if (Utils.isStrEmpty(lsNewUser) == false)
						{
							boolean lbNewUser = Boolean.parseBoolean(lsNewUser);
							
							if (lbNewUser == true)
							{
								BufferedReader loReader = null;
								try
								{
									// Only the first line of the cfg.txt asset is read, and the
									// part after the first colon is used, so "x:42" gives "42"; a
									// line with nothing after a colon throws
									// ArrayIndexOutOfBoundsException, which the catch below prints
									// and then ignores.
									InputStream loInput = getResources().getAssets().open("cfg.txt");
									loReader = new BufferedReader(new InputStreamReader(loInput));
									
									String lsRecommendId = loReader.readLine();
									
									if (lsRecommendId != null)
									{
										String[] larrRecommendId = lsRecommendId.split(":");
										lsRecommendId = larrRecommendId[1];
										
										if (Utils.isStrEmpty(lsRecommendId) == false)
										{
											Business.tellRecommendUser(LoginActivity.this, 
													moHandler, 
													((YiXunApp) getApplication()).getSessionId(), lsRecommendId);
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								finally
								{
									// The reader is closed in finally on every path, and a failure
									// to close is ignored.
									if (loReader != null)
									{
										try
										{
											loReader.close();
										} 
										catch (IOException e)
										{
											
										}
									}
								}
								
							}
						}
						
						// The map is always passed; it holds have_card only when mbHaveCard is
						// true, so otherwise the receiver gets an empty map.
						Map<String, String> lmExtra = new HashMap<String, String>();
						if (mbHaveCard == true)
						{
							lmExtra.put("have_card", "true");
						}
						
						Utils.gotoActivity(LoginActivity.this, MainActivity.class, true, "have_card", (Serializable) lmExtra);
					}
					break;
					
					// login failed
					case 21:
					{
						moProgressLogin.dismiss();
						moProgressLogin = null;
						
						//重新获取验证码
						getVerifyCode();
						
						// Here obj is a plain String message, unlike the other login results,
						// which carry maps.
						Utils.alertInfoDialog(LoginActivity.this, null, (String) poMsg.obj, null, null, 0, true);
					}
					break;
				}
			}   
		};
	}
	
	private void initWidgets()
	{
		// Falls back to "false" when nothing has been stored yet.
		String lsRemUser = Utils.getCfg(LoginActivity.this, "user_info", "rem_user", "false");
		
		// Any value other than "true" (in any case) counts as not remembered; otherwise the box is
		// ticked and the last saved user is filled in.
		if (lsRemUser != null && Boolean.parseBoolean(lsRemUser) == false)
		{
			moCbRemMe.setChecked(false);
		}
		else
		{
			moCbRemMe.setChecked(true);
			
			DBAdapter loDb = new DBAdapter(this, "db", null, 1);
			Map<String, String> lmUser = loDb.getLastUser();
			
			if (lmUser != null)
			{
				setUserAccount(lmUser.get("username"), lmUser.get("password"));
			}
		}
				
		// A code is fetched on every start, whether or not a remembered user was filled in.
		getVerifyCode();
	}
	
	private void setEventListeners()
    {
		moIvUser.setOnClickListener(new OnShowUsersMenu());
		moIvVerifyCode.setOnClickListener(new OnChangeVerifyCode());
		moBtnLogin.setOnClickListener(new OnLogin());
		moBtnHaveCard.setOnClickListener(new OnLogin());
		moBtnRegister.setOnClickListener(new OnRegister());
    }
	
	private void getVerifyCode()
	{
		// The result comes back as what 10, or as what 0 if the network is unavailable.
		moProgressGetVerifyCode = Utils.showProgress(this, getResources().getString(R.string.loading_verify_code));
		Business.getVerifyCode(this, moHandler, ((YiXunApp) getApplication()).getYixunSession());
	}
	
	/**
	 * Fills both fields and closes the users popup if it has been created.
	 */
	public void setUserAccount(String psAccount, String psPwd)
	{
		moEtAccount.setText(psAccount);
		moEtPassword.setText(psPwd);
		
		if (moPwMenuUsers != null)
		{
			moPwMenuUsers.dismiss();
		}
	}
	
	/**
	 * The popup is built on the first open and reused after that; the background drawable is set
	 * so that touching outside the popup closes it.
	 */
	private void initMenu()
    {	
    	View loMenuView = LayoutInflater.from(this).inflate(R.layout.menu_users, null);
    	
    	ListView loLvUsers = (ListView) loMenuView.findViewById(R.id.menu_users_list);
    	
    	MenuUsersAdapter loAdapter = new MenuUsersAdapter(this);
    	loLvUsers.setAdapter(loAdapter);

    	moPwMenuUsers = new PopupWindow(loMenuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	moPwMenuUsers.setTouchable(true);
    	moPwMenuUsers.setBackgroundDrawable(new BitmapDrawable());
    	moPwMenuUsers.setOutsideTouchable(true);
    }
	
	private class OnShowUsersMenu implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			if (moPwMenuUsers == null)
			{
				initMenu();
			}

			// Shows the popup below the user icon, with a vertical offset of 19 dp converted to
			// pixels.
			moPwMenuUsers.showAsDropDown(moIvUser, 0, Utils.dip2px(LoginActivity.this, 19));
		}
	}
	
	private class OnChangeVerifyCode implements OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			getVerifyCode();
		}
	}
	
	private class OnLogin implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Both login buttons share this listener; the view id sets mbHaveCard, and any other
			// id is ignored.
			switch (v.getId())
			{
				case R.id.login_btn_login:
					mbHaveCard = false;
					break;
					
				case R.id.login_btn_have_card:
					mbHaveCard = true;
					break;
					
				default:
					return;
			}
			
			// The fields are checked in order, so only the first empty one gets a prompt.
			if (Utils.isInputEmpty(moEtAccount) == true)
			{
				Toast.makeText(LoginActivity.this, 
						getResources().getString(R.string.input_account), Toast.LENGTH_SHORT).show();
			}
			else if (Utils.isInputEmpty(moEtPassword) == true)
			{
				Toast.makeText(LoginActivity.this, 
						getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
			}
			else if (Utils.isInputEmpty(moEtVerifyCode) == true)
			{
				Toast.makeText(LoginActivity.this, 
						getResources().getString(R.string.input_verify_code), Toast.LENGTH_SHORT).show();
			}
			else
			{
				String lsAccount = moEtAccount.getText().toString();
				String lsPassword = moEtPassword.getText().toString();
				String lsVerifyCode = moEtVerifyCode.getText().toString();
				
				// This dialog stays until case 11 (on failure), 20 or 21 closes it.
				moProgressLogin = Utils.showProgress(LoginActivity.this, getResources().getString(R.string.logging));
				
				Business.loginYiXun(LoginActivity.this, moHandler, ((YiXunApp) getApplication()).getYixunSession(), lsAccount, 
						lsPassword, lsVerifyCode);
			}
		}
	}
	
	private class OnRegister implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// The result is handled in onActivityResult under REQUEST_CODE_REGISTER.
			Utils.gotoActivityForResult(LoginActivity.this, RegisterActivity.class, 
					null, null, REQUEST_CODE_REGISTER);
		}
	}
}
