/*
 * Runs two kinds of remote calls behind static methods. Each call runs on its own background
 * thread and reports back by posting an android.os.Message to the caller's Handler. The
 * self-service site methods send form fields through an HttpSession the caller supplies. They then
 * hand the raw response to an anonymous BusinessCallback, which scrapes the HTML with regular
 * expressions into a result map keyed by success and msg. The backend methods use the second
 * newBusiness overload, which builds its own HttpSession, parses a JSON reply with JSONParser, and
 * picks a success or a failure message code. Every public method fixes its own Message.what
 * values, so the receiving Handler tells operations apart by number and must know which object
 * type each one puts in obj.
 */
package com.mirivio.yixun.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.mirivio.yixun.listeners.BusinessCallback;
import com.mirivio.yixun.network.HttpSession;
import com.mirivio.yixun.network.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Holds no instance state: every member is static, and each call carries its arguments into the
 * worker thread through final captured variables.
 */
public class Business {

	/**
	 * Selects how the backend overload reads the JSON body. SINGLE expects one object with a
	 * success field; MULTI hands the whole body to JSONParser.parseMulti and always reports
	 * success.
	 */
	public static final int RESPONSE_TYPE_SINGLE = 0; 
	public static final int RESPONSE_TYPE_MULTI = 1; 
	
	/**
	 * Selects GET, where parameters are appended to the query string, or POST, where they become
	 * form name-value pairs. Any other value makes the worker thread return without posting a
	 * message.
	 */
	public static final int HTTP_METHOD_GET = 0; 
	public static final int HTTP_METHOD_POST = 1; 

	/**
	 * ================================================================
	 * 自助服务平台业务
	 * ================================================================
	 */

	/**
	 * 获取验证码
	 * @param poContext
	 * @param poHandler
	 * @param poSession
	 */
	public static void getVerifyCode(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession) {
		
		String lsUrl = "http://www.yixun.sn.cn/kaptcha.jpg";
		// Message.what for the captcha result. The same value is sent whether decoding worked or
		// failed, so the handler must read the success entry.
		int liRtnMsg = 10;
		
		BusinessCallback loCallBack = new BusinessCallback() {
			
			@Override
			public Object parseResponse(HttpResponse poResponse) {
				// Unlike the other callbacks, this map holds a Boolean success flag and a Bitmap,
				// so its value types differ from the String-to-String maps built elsewhere.
				Map<String, Object> lmResult = new HashMap<String, Object>();
				lmResult.put("success", false);

				try {
					InputStream loInput = poResponse.getEntity().getContent();
					Bitmap loBitmap = BitmapFactory.decodeStream(loInput);
					
					lmResult.put("bitmap", loBitmap);
					lmResult.put("success", true);
					
					loInput.close();

				} catch (IllegalStateException e) {
					// Either exception leaves success false and adds a network message, so the
					// handler always receives a map for this code.
					lmResult.put("msg", "网络不给力");

				} catch (IOException e) {
					lmResult.put("msg", "网络不给力");
				}
				
				return lmResult;
			}
		};
		
		// Uses the caller's HttpSession rather than a fresh one, so the image is fetched on the
		// same session object that the caller passes to the later methods that submit a verifycode
		// field.
		newBusiness(poContext, poHandler, poSession, HTTP_METHOD_GET, loCallBack, lsUrl, null, liRtnMsg);
	}

	/**
	 * 注册易讯
	 * @param poContext
	 * @param poHandler
	 * @param poSession
	 * @param psArea 地区
	 * @param psUniversity 大学
	 * @param psIdNo 学号
	 * @param psName 姓名
	 * @param psQQNo QQ号(string)
	 * @param psVerifyCode 验证码(string)
	 */
	public static void registerYixun(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession, 
			String psArea, 
			String psUniversity, 
			String psIdNo, 
			String psName, 
			String psQQNo, 
			String psVerifyCode) {

		String lsUrl = "http://www.yixun.sn.cn/doregister.html";
		// Result code for registration. obj is always a String map whose success value is the text
		// true or false.
		int liRtnMsg = 30;

		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("area", psArea);
		lmParams.put("accountInfo.group", psUniversity);
		lmParams.put("accountInfo.idtype", "01");
		lmParams.put("accountInfo.identity", psIdNo);
		lmParams.put("accountInfo.name", psName);
		lmParams.put("accountInfo.email", psQQNo + "@qq.com");
		lmParams.put("accountInfo.question", "My QQ Number");
		lmParams.put("accountInfo.result", psQQNo);
		lmParams.put("verifycode", psVerifyCode);

		BusinessCallback loCallBack = new BusinessCallback() {

			@Override
			public Object parseResponse(HttpResponse poResponse) throws IOException {
				String lsResponse = HttpSession.readContent(poResponse);
				Map<String, String> lmResult = new HashMap<String, String>();
				lmResult.put("success", "false");

				// An error page is recognised by its error-list heading, and the first list item
				// after it becomes the message. DOTALL lets the match cross line breaks between
				// the heading and the item.
				if (lsResponse.contains("发生如下错误")) {
					String lsMsg;
					Matcher loMatcher = Pattern
							.compile("发生如下错误.+?<li>(.+?)</li>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE)
							.matcher(lsResponse);
					if (loMatcher.find()) {
						lsMsg = loMatcher.group(1);
					} else {
						lsMsg = "未知错误，请联系本APP负责人员";
					}
					lmResult.put("msg", lsMsg);

				} else if (lsResponse.contains("charset=gb2312")) {
					Matcher loMatcher = Pattern
							.compile("(\\d{11,}).+?(\\d+)")
							.matcher(lsResponse);
					if (loMatcher.find()) {
						String lsAccount = loMatcher.group(1);
						String lsPassword = loMatcher.group(2);
						lmResult.put("success", "true");
						lmResult.put("account", lsAccount);
						lmResult.put("password", lsPassword);
						
					} else {
						lmResult.put("msg", "服务器返回格式错误，请联系本APP负责人员");
					}

				} else {
					// Any page with neither the error heading nor the charset marker is reported
					// as an unexpected format.
					lmResult.put("msg", "服务器返回格式错误，请联系本APP负责人员");
				}
				
				return lmResult;
			}
		};

		newBusiness(poContext, poHandler, poSession, HTTP_METHOD_POST, loCallBack, lsUrl, lmParams, liRtnMsg);
	}

	/**
	 * 登录易讯
	 * @param poContext
	 * @param poHandler
	 * @param poSession
	 * @param psAccount 用户名
	 * @param psPassword 登录密码
	 * @param psVerifyCode 验证码
	 */
	public static void loginYiXun(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession, 
			String psAccount, 
			String psPassword, 
			String psVerifyCode) {
		
		String lsUrl = "http://www.yixun.sn.cn/login.html";
		int liRtnMsg = 11;

		Map<String, String> lmParams = new HashMap<String, String>();
		// Account and password go out Base64 encoded from getBytes in the platform default
		// charset, while the captcha text is sent as typed.
		lmParams.put("account", Base64.encode(psAccount.getBytes()));
		lmParams.put("password", Base64.encode(psPassword.getBytes()));
		lmParams.put("verifycode", psVerifyCode);
		
		BusinessCallback loCallBack = new BusinessCallback() {
			
			@Override
			public Object parseResponse(HttpResponse poResponse) throws IOException {
				String lsResponse = HttpSession.readContent(poResponse);
				// success is set in each branch below rather than defaulted up front, so every
				// outcome must assign it.
				Map<String, String> lmResult = new HashMap<String, String>();
				
				// Checks run in order and the first marker found wins. The system home page title
				// means a plain login. The dynamic-password prompt means success plus a
				// bind_mobile flag, so the caller can follow up with loginYiXunByDynamicPwd. The
				// two known error texts are passed on as messages.
				if (lsResponse.contains("中国电信陕西公司高校综合业务自理系统")) {
					lmResult.put("success", "true");
					
				} else if (lsResponse.contains("动态密码：")) {
					lmResult.put("success", "true");
					lmResult.put("bind_mobile", "true");

				} else if (lsResponse.contains("验证码错误")){
					lmResult.put("success", "false");
					lmResult.put("msg", "验证码错误");

				} else if (lsResponse.contains("用户名或密码不正确")) {
					lmResult.put("success", "false");
					lmResult.put("msg", "用户名或密码不正确");

				} else {
					lmResult.put("success", "false");
					lmResult.put("msg", "其他错误，请联系本APP相关负责人");
				}
				
				return lmResult;
			}
		};
		
		newBusiness(poContext, poHandler, poSession, HTTP_METHOD_POST, loCallBack, lsUrl, lmParams, liRtnMsg);
	}

	/**
	 * 判断动态密码，并登录
	 * @param poContext
	 * @param poHandler
	 * @param poSession
	 * @param psAccount
	 * @param psDynamicPwd
	 */
	public static void loginYiXunByDynamicPwd(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession, 
			String psAccount, 
			String psDynamicPwd) {
		
		String lsUrl = "http://www.yixun.sn.cn/bindUserLogin.html";
		int liRtnMsg = 12;

		Map<String, String> lmParams = new HashMap<String, String>();
		// Unlike loginYiXun, the account is sent as given here, not Base64 encoded.
		lmParams.put("account", psAccount);
		lmParams.put("dynamicCode", psDynamicPwd);
		
		BusinessCallback loCallBack = new BusinessCallback() {
			
			@Override
			public Object parseResponse(HttpResponse poResponse) throws IOException {
				Map<String, String> lmResult = new HashMap<String, String>();
				// Defaults to failure, so only the home page marker below turns the result into
				// success.
				lmResult.put("success", "false");

				String lsResponse = HttpSession.readContent(poResponse);
				if (lsResponse.contains("中国电信陕西公司高校综合业务自理系统")) {
					lmResult.put("success", "true");
					
				} else if (lsResponse.contains("输入的动态密码错误")
						|| lsResponse.contains("验证动态密码")) {
					lmResult.put("msg", "动态验证码错误");
					
				} else {
					lmResult.put("msg", "其他错误，请联系本系统相关联系人");
				}
				
				return lmResult;
			}
		};

		newBusiness(poContext, poHandler, poSession, HTTP_METHOD_POST, loCallBack, lsUrl, lmParams, liRtnMsg);
	}

	/**
	 * 获取自助账户信息
	 * @param poContext
	 * @param poHandler
	 * @param poSession
	 */
	public static void getAccountInfo(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession) {
		
		String lsUrl = "http://www.yixun.sn.cn/selfinfo.html";
		int liRtnMsg = 70;
		
		BusinessCallback loCallBack = new BusinessCallback() {
			
			@Override
			public Object parseResponse(HttpResponse poResponse) throws IOException {
				Map<String, String> lmResult = new HashMap<String, String>();
				lmResult.put("success", "false");
				
				String lsResponse = HttpSession.readContent(poResponse);
				// The profile edit text marks a logged-in profile page. Any other page is treated
				// as a failure.
				if (lsResponse.contains("修改个人资料")) {
					lmResult.put("success", "true");
					Matcher loMatcher;

					// Each field is the first table cell after its label, trimmed. If a label is
					// missing, that key is absent while success stays true, so readers must allow
					// for a missing university or name.
					loMatcher = Pattern
							.compile("所在学校.+?<td.+?>\\s*(.+?)\\s*</td>", Pattern.DOTALL)
							.matcher(lsResponse);
					if (loMatcher.find()) {
						lmResult.put("university", loMatcher.group(1).trim());
					}

					// The .+? between the two characters of the name label tolerates padding or
					// markup placed between them in the page.
					loMatcher = Pattern
							.compile("姓.+?名.+?<td.+?>\\s*(.+?)\\s*</td>", Pattern.DOTALL)
							.matcher(lsResponse);
					if (loMatcher.find()) {
						lmResult.put("name", loMatcher.group(1).trim());
					}
					
				} else {
					lmResult.put("msg", "其他错误，请联系本APP相关负责人");
				}
				
				return lmResult;
			}
		};
		
		newBusiness(poContext, poHandler, poSession, HTTP_METHOD_GET, loCallBack, lsUrl, null, liRtnMsg);
	}

	/**
	 * 获取当前余额，可用e币点数，剩余时间等信息，
	 * 即 “余额查询”
	 * @param poContext
	 * @param poHandler
	 * @param poSession
	 */
	public static void getBalanceInfo(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession) {
		
		String lsUrl = "http://www.yixun.sn.cn/balance.html";
		int liRtnMsg = 90;
		
		BusinessCallback loCallBack = new BusinessCallback() {
			
			@Override
			public Object parseResponse(HttpResponse poResponse) throws IOException {
				String lsResponse = HttpSession.readContent(poResponse);
				Map<String, String> lmResult = new HashMap<String, String>();
				lmResult.put("success", "false");
				Matcher loMatcher;

				// Success needs only the page title. service, balance, left_time and e_coin are
				// each optional keys, added only when their own pattern matches.
				if (lsResponse.contains("余额查询")) {
					lmResult.put("success", "true");

					loMatcher = Pattern
							.compile("当前套餐.+?<td.+?>\\s*(.+?)\\s*</td>", Pattern.DOTALL)
							.matcher(lsResponse);
					if (loMatcher.find()) {
						lmResult.put("service", loMatcher.group(1).trim());
					}

					loMatcher = Pattern
							.compile("当前余额.+?<td.+?>\\s*(.+?)\\s*</td>", Pattern.DOTALL)
							.matcher(lsResponse);
					if (loMatcher.find()) {
						String lsBalance = loMatcher.group(1).trim();
						lmResult.put("balance", lsBalance);
						
						// The balance cell is cut down to the text before the yuan sign before any
						// digits are read from it.
						loMatcher = Pattern.compile("(.+)元").matcher(lsBalance);
						if (loMatcher.find()) {
							String lsMoney = loMatcher.group(1).trim();
							
							loMatcher = Pattern.compile("(\\d+)").matcher(lsMoney);
							if (loMatcher.find()) {
								// Converts the amount to cents. The integer part is multiplied by
								// 100, then the fraction digits, read as a decimal and multiplied
								// by 100, are added. The compound assignment narrows the float sum
								// back to int, dropping any fraction of a cent. For 12.5元 this
								// gives 1200 + 50 = 1250.
								int liMoney = Integer.parseInt(loMatcher.group(1)) * 100;

								loMatcher = Pattern.compile("\\.(\\d+)").matcher(lsMoney);
								if (loMatcher.find()) {
									liMoney += Float.parseFloat("0." + loMatcher.group(1)) * 100;
								}
								
								// Each cent counts as one minute of remaining time, so 1250 gives
								// 20 hours and 50 minutes. Because 1440 is a multiple of 60, the
								// modulo by 24*60 does not change the minutes, and the hours are
								// not capped at one day.
								int liHours = liMoney / 60;
								int liMinutes = liMoney % (24 * 60) % 60;
								String lsLeftTime = "";
								// The hour part is left out when fewer than 60 cents remain, e.g.
								// 45 gives only the minutes part.
								if (liHours > 0) {
									lsLeftTime += liHours + "小时";
								}
								lsLeftTime += liMinutes + "分钟";
								lmResult.put("left_time", lsLeftTime);
							}
						}
					}

					loMatcher = Pattern
							.compile("可用e币.+?<td.+?>\\s*(.+?)点\\s*</td>", Pattern.DOTALL)
							.matcher(lsResponse);
					if (loMatcher.find()) {
						// The e-coin count is the cell text before the points unit. It is kept as
						// an untrimmed string.
						String lsECoin = loMatcher.group(1);
						lmResult.put("e_coin", lsECoin);
					}

				} else {
					lmResult.put("msg", "其他错误，请联系本APP相关负责人");
				}
				
				return lmResult;
			}
		};
		
		newBusiness(poContext, poHandler, poSession, HTTP_METHOD_GET, loCallBack, lsUrl, null, liRtnMsg);
	}

	/**
	 * 兑换e币
	 * @param poContext
	 * @param poHandler
	 * @param poSession
	 * @param psAccount 账号
	 * @param psAmount  兑换e币点数
	 * @param psVerifyCode 验证码
	 */
	public static void exchangeECoin(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession, 
			String psAccount, 
			String psAmount, 
			String psVerifyCode) {
		
		String lsUrl = "http://www.yixun.sn.cn/exchangebonus.html";
		int liRtnMsg = 110;

		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("accountInfo.account", psAccount);
		lmParams.put("balanceType", "宽带");
		lmParams.put("bonusToChange", psAmount);
		lmParams.put("verifycode", psVerifyCode);
		
		BusinessCallback loCallBack = new BusinessCallback() {
			
			@Override
			public Object parseResponse(HttpResponse poResponse) throws IOException {
				Map<String, String> lmResult = new HashMap<String, String>();
				lmResult.put("success", "false");

				String lsResponse = HttpSession.readContent(poResponse);
				String lsMsg;
				Matcher loMatcher;
				
				// All whitespace is stripped before matching, so the pattern without DOTALL can
				// still span lines. The extracted message loses its spaces as well. The error list
				// is checked before the success text.
				loMatcher = Pattern
						.compile("发生如下错误.+?<li>(.+?)</li>")
						.matcher(lsResponse.replaceAll("\\s+", ""));
				if (loMatcher.find()) {
					lsMsg = loMatcher.group(1);
					lmResult.put("msg", lsMsg);
					
				} else if (lsResponse.contains("兑换成功")) {
					lmResult.put("success", "true");

				} else {
					lmResult.put("msg", "未知错误，请联系本系统相关负责人");
				}

				return lmResult;
			}
		};
		
		newBusiness(poContext, poHandler, poSession, HTTP_METHOD_POST, loCallBack, lsUrl, lmParams, liRtnMsg);
	}
	
	/**
	 * 增值卡充值
	 * @param poContext
	 * @param poHandler
	 * @param poSession
	 * @param psAccount 账号
	 * @param psCardNumber 卡号
	 * @param psCardPwd 密码
	 * @param psVerifyCode 验证码
	 */
	public static void recharge(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession, 
			String psAccount, 
			String psCardNumber, 
			String psCardPwd, 
			String psVerifyCode) {
		
		String lsUrl = "http://www.yixun.sn.cn/docharge.html";
		int liRtnMsg = 150;
		
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("accountInfo.account", psAccount);
		lmParams.put("cardId", psCardNumber);
		// isConsume and phoneNum are always sent as empty strings alongside the card fields.
		lmParams.put("isConsume", "");
		lmParams.put("phoneNum", "");
		lmParams.put("cardPwd", psCardPwd);
		lmParams.put("verifycode", psVerifyCode);

		BusinessCallback loCallBack = new BusinessCallback() {

			@Override
			public Object parseResponse(HttpResponse poResponse) throws IOException {
				Map<String, String> lmResult = new HashMap<String, String>();
				lmResult.put("success", "false");

				String lsMsg;
				Matcher loMatcher;
				String lsResponse = HttpSession.readContent(poResponse);
				
				// As in exchangeECoin, the response is matched with all whitespace removed, so an
				// error list split across lines is still found.
				loMatcher = Pattern.compile("发生如下错误.+?<li>(.+?)</li>")
						.matcher(lsResponse.replaceAll("\\s+", ""));
				if (loMatcher.find()) {
					lsMsg = loMatcher.group(1);

					// A bad card number or password and an already-used card are reported only as
					// err_code 151 and 152, with no msg, so the handler chooses the wording. A
					// captcha error passes the server text through, and any other listed error
					// gets a generic message.
					if (lsMsg.contains("充值卡卡号或密码不正确")) {
						lmResult.put("err_code", String.valueOf(151));
						
					} else if (lsMsg.contains("已充值")) {
						lmResult.put("err_code", String.valueOf(152));
						
					} else if (lsMsg.contains("验证码错误")) {
						lmResult.put("msg", lsMsg);

					} else {
						lmResult.put("msg", "内部错误，请联系本APP负责人");
					}
					
				} else {
					// Success requires the exact confirmation sentence with the new balance, which
					// is echoed back in msg. For example, a balance of 25.00 gives msg "当前余额 25.00
					// 元".
					loMatcher = Pattern.compile("充值成功！您的当前余额是：([\\d\\.]+)元")
							.matcher(lsResponse.replaceAll("\\s+", ""));
					if (loMatcher.find()) {
						lmResult.put("success", "true");
						lmResult.put("msg", "当前余额 " + loMatcher.group(1) + " 元");
						
					} else {
						lmResult.put("msg", "内部错误，请联系本APP负责人");
					}
				}

				return lmResult;
			}
		};
		
		newBusiness(poContext, poHandler, poSession, HTTP_METHOD_POST, loCallBack, lsUrl, lmParams, liRtnMsg);
	}

	
	/**
	 * ================================================================
	 * APP后台业务
	 * ================================================================
	 */
	
	/**
	 * 获取APP的版本信息
	 * @param poContext - Context
	 * @param poHandler - Handler
	 */
	public static void getVersionInfo(final Context poContext, 
			final Handler poHandler) {
		
		String lsUrl = "http://backend.example:3000/app_versions/need_update";
		
		Map<String, String> lmParams = new HashMap<String, String>();
		// Sends the installed version name from Utils.getVersionInfo with a fixed platform value.
		// what 1 means success and 2 means failure.
		lmParams.put("version", Utils.getVersionInfo(poContext).get("version_name"));
		lmParams.put("platform", "android");
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_GET, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				1, 
				2);
	}
	
	/**
	 * 用户登录
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psAccount - 账号名
	 * @param psPassword - 登录密码
	 */
	public static void login(final Context poContext, 
			final Handler poHandler, 
			String psAccount, 
			String psPassword) {
		
		String lsUrl = "http://backend.example:3000/users/login";
		
		WifiManager loWifiMgr = (WifiManager) poContext
				.getSystemService(Context.WIFI_SERVICE);
		TelephonyManager loTm = (TelephonyManager) poContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is md5(md5(wifi MAC) + md5(IMEI)), so it changes if either source changes.
		// Reading these values through the platform managers requires the matching wifi-state and
		// phone-state permissions.
		String lsWifiMac = loWifiMgr.getConnectionInfo().getMacAddress();
		String lsImei = loTm.getDeviceId();
		String lsDevId = Utils.md5(Utils.md5(lsWifiMac)
				+ Utils.md5(lsImei));
		
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("username", psAccount);
		lmParams.put("password", psPassword);
		lmParams.put("device_id", lsDevId);

		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				20, 
				21);
	}

	/**
	 * 告知推荐人
	 * @param poContext
	 * @param poHandler
	 * @param psSessionId
	 * @param psRecommendUser
	 */
	public static void tellRecommendUser(final Context poContext, 
			final Handler poHandler, 
			String psSessionId, 
			String psRecommendUser) {
		
		String lsUrl = "http://backend.example:3000/users/recommend_user";
		
		WifiManager loWifiMgr = (WifiManager) poContext
				.getSystemService(Context.WIFI_SERVICE);
		TelephonyManager loTm = (TelephonyManager) poContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Repeats the derivation in login, so the same device yields the same device_id value in
		// both requests.
		String lsWifiMac = loWifiMgr.getConnectionInfo().getMacAddress();
		String lsImei = loTm.getDeviceId();
		String lsDevId = Utils.md5(Utils.md5(lsWifiMac)
				+ Utils.md5(lsImei));
		
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("recommend_user", psRecommendUser);
		lmParams.put("device_id", lsDevId);

		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				60, 
				61);
	}

	/**
	 * 更新用户信息
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 * @param psName - 姓名
	 * @param psUniversity - 学校
	 */
	public static void updateAccountInfo(final Context poContext, 
			final Handler poHandler, 
			String psSessionId, 
			String psName, 
			String psUniversity) {
		
		WifiManager loWifiMgr = (WifiManager) poContext
				.getSystemService(Context.WIFI_SERVICE);
		TelephonyManager loTm = (TelephonyManager) poContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String lsWifiMac = loWifiMgr.getConnectionInfo().getMacAddress();
		String lsImei = loTm.getDeviceId();
		// Third copy of the same device id derivation; all three must stay alike for the value to
		// match across requests.
		String lsDevId = Utils.md5(Utils.md5(lsWifiMac)
				+ Utils.md5(lsImei));
		
		String lsUrl = "http://backend.example:3000/users/update";

		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("name", psName);
		lmParams.put("device_id", lsDevId);
		lmParams.put("college", psUniversity);
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				80, 
				81);
	}
	
	/**
	 * 查询点数
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 */
	public static void getPointsInfo(final Context poContext, 
			final Handler poHandler, 
			String psSessionId) {
		
		// The session id is appended to the URL directly and no params map is passed, so
		// buildGetParams returns an empty string and no second question mark is added.
		String lsUrl = "http://backend.example:3000/users/get_point_num?session_id="
				+ psSessionId;
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_GET, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				null, 
				100, 
				101);
	}
	
	/**
	 * 创建订单
	 * @param poContext - Context
	 * @param poHandler - Handler
 	 * @param psPrice - 价格
 	 * @param psAmount - 数量
 	 * @param psPoint - 点数
	 * @param psSessionId - Session ID
	 */
	public static void addOrder(final Context poContext, 
			final Handler poHandler, 
			String psPrice,
			String psAmount,
			String psPoint,
			String psSessionId) {

		String lsUrl = "http://backend.example:3000/recharges/add";
		
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("price", psPrice);
		lmParams.put("amount", psAmount);
		lmParams.put("point", psPoint);

		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				120, 
				121);
	}

	/**
	 * 获取订单里的充值卡
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psOrderId - 订单ID
	 * @param psSessionId - Session ID
	 */
	public static void getOrderCards(final Context poContext, 
			final Handler poHandler, 
			String psOrderId, 
			String psSessionId) {
		
		// Both ids are concatenated into the query string as given. With RESPONSE_TYPE_MULTI the
		// handler always gets what 140 on a parsed reply, carrying whatever JSONParser.parseMulti
		// returns.
		String lsUrl = "http://backend.example:3000/cards/list_by_recharge?session_id="
				+ psSessionId + "&recharge_id=" + psOrderId;

		newBusiness(poContext, poHandler, 
				HTTP_METHOD_GET, 
				RESPONSE_TYPE_MULTI, 
				lsUrl, 
				null, 
				140, 
				141);
	}
	
	/**
	 * 修改充值卡状态
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 * @param psCardId - 充值卡ID
	 * @param psStatus - 状态
	 */
	public static void modifyCardStatus(final Context poContext, 
			final Handler poHandler, 
			String psSessionId, 
			String psCardId, 
			String psStatus) {
		
		String lsUrl = "http://backend.example:3000/cards/modify_status";

		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psCardId);
		lmParams.put("status", psStatus);
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				160, 
				161);
	}
	
	/**
	 * 将订单状态修改为“已支付”
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 * @param psOrderId - 订单ID
	 */
	public static void setOrderStatusPaid(final Context poContext, 
			final Handler poHandler, 
			String psSessionId, 
			String psOrderId) {
		
		String lsUrl = "http://backend.example:3000/recharges/paid";

		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psOrderId);
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				170, 
				171);
	}
	
	/**
	 * 将订单状态修改为“已充值”
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 * @param psOrderId - 订单ID
	 */
	public static void setOrderStatusRecharged(final Context poContext, 
			final Handler poHandler, 
			String psSessionId, 
			String psOrderId) {
		
		String lsUrl = "http://backend.example:3000/recharges/recharged";

		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("id", psOrderId);
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				180, 
				181);
	}
	
	/**
	 * 将订单状态修改为“正在支付”，只通知Handler，不访问网络
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 * @param psOrderId - 订单ID
	 */
	public static void setOrderStatusPaying(
			final Context poContext, 
			final Handler poHandler, 
			String psSessionId, 
			String psOrderId) {

		// Posts what 190 with no obj and makes no request; the context, session id and order id
		// are not used.
		poHandler.sendEmptyMessage(190);
	}
	
	/**
	 * 将订单状态修改为“支付失败”
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 * @param psOrderId - 订单ID
	 */
	public static void setOrderStatusPayFailed(
			final Context poContext, 
			final Handler poHandler, 
			String psSessionId, 
			String psOrderId) {
		
		String lsUrl = "http://backend.example:3000/recharges/pay_failed";

		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		lmParams.put("order_id", psOrderId);
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				200, 
				201);
	}
	
	/**
	 * 查询订单列表
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 * @param psLastOrderId - 未使用
	 * @param piLimit - 条数
	 */
	public static void getOrders(final Context poContext, 
			final Handler poHandler, 
			String psSessionId, 
			String psLastOrderId, 
			int piLimit) {

		// psLastOrderId is not used. Paging always starts at offset 0, and only piLimit changes
		// how many orders are asked for.
		String lsUrl = "http://backend.example:3000/recharges/list_by_user"
				+ "?session_id=" + psSessionId
				+ "&limit=" + piLimit 
				+ "&offset=0";

		newBusiness(poContext, poHandler, 
				HTTP_METHOD_GET, 
				RESPONSE_TYPE_MULTI, 
				lsUrl, 
				null, 
				210, 
				211);
	}
	
	/**
	 * 获取点数规则
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 */
	public static void getPointsRegular(final Context poContext, 
			final Handler poHandler, 
			String psSessionId) {
		
		String lsUrl = "http://backend.example:3000/point_regulars/desc";
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);

		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				220, 
				221);
	}

	/**
	 * 在自助服务平台订购财经学院长安校区包月套餐
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param poSession - HttpSession
	 */
	public static void orderComboForCaijingBaoyue(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession) {
		
		String lsUrl = "http://www.yixun.sn.cn/doordercombo.html";
		int liRtnMsg = 230;
		
		Map<String, String> lmParams = new HashMap<String, String>();
		// The package is chosen by its display name, and the same name is searched for in the
		// reply to find the outcome.
		lmParams.put("suitId", "2M30元包月（西安财经学院长安校区）");
		lmParams.put("accept", "true");
		lmParams.put("__checkbox_accept", "true");

		BusinessCallback loCallBack = new BusinessCallback() {

			@Override
			public Object parseResponse(HttpResponse poResponse) throws IOException {
				Map<String, String> lmResult = new HashMap<String, String>();
				lmResult.put("success", "false");

				String lsResponse = HttpSession.readContent(poResponse);
				Matcher loMatcher;

				loMatcher = Pattern
						.compile("套餐:2M30元包月（西安财经学院长安校区）,(.+?)</td>")
						.matcher(lsResponse);
				// The text after the package name and comma, up to the cell end, is the outcome.
				// Only an exact match with the success text counts; anything else is shown as the
				// message.
				if (loMatcher.find()) {
					String lsResult = loMatcher.group(1);
					if (lsResult.equals("订购成功")) {
						lmResult.put("success", "true");

					} else {
						lmResult.put("msg", lsResult);
					}
				} else {
					lmResult.put("msg", "内部错误，请联系本APP负责人");
				}

				return lmResult;
			}
		};
		
		newBusiness(poContext, poHandler, poSession, HTTP_METHOD_POST, loCallBack, lsUrl, lmParams, liRtnMsg);
	}

	/**
	 * 提交BUG
	 * @param poContext - Context
	 * @param poHandler - Handler
	 * @param psSessionId - Session ID
	 * @param psDesc - Report desc
	 * @param psBacktrace - Report backtrace
	 */
	public static void reportBug(final Context poContext, 
			final Handler poHandler, 
			String psSessionId, 
			String psDesc, 
			String psBacktrace) {

		String lsUrl = "http://backend.example:3000/app_bugs/report";

		Map<String, String> lmParams = new HashMap<String, String>();
		// session_id is optional here: a null id leaves the field out instead of sending it.
		if (psSessionId != null) {
			lmParams.put("session_id", psSessionId);
		}
		lmParams.put("desc", psDesc);
		lmParams.put("backtrace", psBacktrace);
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				240, 
				241);
	}
	
	/**
	 * 获取充值卡信息
	 * @param poContext
	 * @param poHandler
	 * @param psSessionId Session ID
	 */
	public static void getCardsInfo(final Context poContext, 
			final Handler poHandler, 
			String psSessionId) {

		String lsUrl = "http://backend.example:3000/cards/get_cards_info";

		Map<String, String> lmParams = new HashMap<String, String>();
		// Same optional handling as reportBug: without a session id the POST carries an empty
		// form.
		if (psSessionId != null) {
			lmParams.put("session_id", psSessionId);
		}
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				250, 
				251);
	}
	
	/**
	 * 获取最新公告
	 * @param poContext
	 * @param poHandler
	 * @param psSessionId Session ID
	 */
	public static void getNotice(final Context poContext, 
			final Handler poHandler, 
			String psSessionId) {

		String lsUrl = "http://backend.example:3000/notices/last";
		
		Map<String, String> lmParams = new HashMap<String, String>();
		lmParams.put("session_id", psSessionId);
		
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_SINGLE, 
				lsUrl, 
				lmParams, 
				40, 
				41);
	}
	
	/**
	 * 获取学校列表
	 * @param poContext
	 * @param poHandler
	 */
	public static void getColleges(final Context poContext, 
			final Handler poHandler) {
		
		String lsUrl = "http://backend.example:3000/colleges/app_list";
		
		// POST with a null params map sends an empty form list, and the MULTI reply always comes
		// back as what 260.
		newBusiness(poContext, poHandler, 
				HTTP_METHOD_POST, 
				RESPONSE_TYPE_MULTI, 
				lsUrl, 
				null, 
				260, 
				261);
	}

	/**
	 * 通用业务：
	 * 网络请求放在子线程中，等待收到报文返回后，将返回内容交给回调函数处理，
	 * 回调函数将处理后的结果返回给Business，再将结果通过Handler传个主线程
	 * @param poContext
	 * @param poHandler
	 * @param poSession
	 * @param piHttpMethod 网络请求方法
	 * @param poCallBack 网络操作回调函数句柄
	 * @param psUrl
	 * @param pmParams
	 * @param piRtnMsg
	 */
	private static void newBusiness(final Context poContext, 
			final Handler poHandler, 
			final HttpSession poSession, 
			final int piHttpMethod, 
			final BusinessCallback poCallBack, 
			final String psUrl, 
			final Map<String, String> pmParams, 
			final int piRtnMsg) {

		// Starts a new thread for every call, with nothing limiting how many run at once. The
		// Handler is the only way a result comes back.
		new Thread() {
			public void run() {
				Message loMsg = new Message();
				// what is fixed up front, so success and failure share one code and are told apart
				// by the map placed in obj.
				loMsg.what = piRtnMsg;
				HttpResponse loResponse;
				String lsUrl;

				// Without a connection no request is made, and a not-connected map is posted
				// instead.
				if (Utils.isNetAvailable(poContext)) {
					try {
						switch (piHttpMethod) {
						case HTTP_METHOD_GET:
							// For GET, the parameters become a query string appended after a
							// question mark, and only when that string is non-empty.
							String lsParams = buildGetParams(pmParams);
							lsUrl = psUrl;
							if (!Utils.isStrEmpty(lsParams)) {
								lsUrl = lsUrl + "?" + lsParams;
							}
							loResponse = poSession.get(lsUrl);
							break;

						case HTTP_METHOD_POST:
							List<NameValuePair> llParams = buildPostParams(pmParams);
							loResponse = poSession.post(psUrl, llParams);
							break;

						default:
							// An unknown method value returns from run() without posting, so the
							// handler never hears back for that call.
							return;
						}
						
						// The callback runs on this worker thread, so it must not touch views. The
						// object it returns travels to the handler as obj.
						loMsg.obj = poCallBack.parseResponse(loResponse);

					} catch (URISyntaxException e) {
						Map<String, String> lmResult = new HashMap<String, String>();
						lmResult.put("success", "false");
						lmResult.put("msg", "网络不给力");
						loMsg.obj = lmResult;

					} catch (IOException e) {
						Map<String, String> lmResult = new HashMap<String, String>();
						lmResult.put("success", "false");
						lmResult.put("msg", "网络不给力");
						loMsg.obj = lmResult;
					}

				} else {
					Map<String, String> lmResult = new HashMap<String, String>();
					lmResult.put("success", "false");
					lmResult.put("msg", "您未连接网络");
					loMsg.obj = lmResult;
				}
				
				// The only place the result is posted. The Handler then delivers it on its own
				// thread.
				poHandler.sendMessage(loMsg);
			}

		}.start();
	}

	/**
	 * 通用业务：
	 * 后台接口统一返回固定格式(json)的报文，
	 * 这里将网络请求和回调函数合二为一
	 * @param poContext
	 * @param poHandler
	 * @param piHttpMethod
	 * @param piResponseType
	 * @param psUrl
	 * @param pmParams
	 * @param piSuccessMsg
	 * @param piFailedMsg
	 */
	private static void newBusiness(final Context poContext, 
			final Handler poHandler, 
			final int piHttpMethod, 
			final int piResponseType, 
			final String psUrl, 
			final Map<String, String> pmParams, 
			final int piSuccessMsg, 
			final int piFailedMsg) {

		new Thread() {
			public void run() {
				Message loMsg = new Message();
				// Starts as the failure code and switches to piSuccessMsg only on success, so
				// every error path reports failure without setting what again.
				loMsg.what = piFailedMsg;
				HttpResponse loResponse;
				String lsUrl;
				// A new HttpSession with the two 10000 arguments is created for every call.
				// Backend calls therefore share no session object with each other or with the
				// self-service calls.
				HttpSession loSession = new HttpSession(10000, 10000);

				if (Utils.isNetAvailable(poContext)) {
					try {
						switch (piHttpMethod) {
						case HTTP_METHOD_GET:
							String lsParams = buildGetParams(pmParams);
							lsUrl = psUrl;
							if (!Utils.isStrEmpty(lsParams)) {
								lsUrl = lsUrl + "?" + lsParams;
							}
							loResponse = loSession.get(lsUrl);
							break;

						case HTTP_METHOD_POST:
							List<NameValuePair> llParams = buildPostParams(pmParams);
							loResponse = loSession.post(psUrl, llParams);
							break;

						default:
							return;
						}
						
						// The whole body is read into a string before the response type is
						// checked, so both parse paths work on the same text.
						String lsResponse = HttpSession.readContent(loResponse);

						switch (piResponseType) {
						case RESPONSE_TYPE_SINGLE:
							// A single reply must carry a success field; Boolean.parseBoolean
							// treats a missing or non-true value as false. On success, obj is the
							// whole map; on failure, obj is only the msg string, which is null if
							// the reply has none.
							Map<String, String> lmResult = JSONParser.parseOne(lsResponse);
							if (Boolean.parseBoolean(lmResult.get("success"))) {
								loMsg.obj = lmResult;
								loMsg.what = piSuccessMsg;
							} else {
								loMsg.obj = lmResult.get("msg");
							}
							break;

						case RESPONSE_TYPE_MULTI:
							// Multi replies are always reported as success. No success field is
							// checked here.
							loMsg.obj = JSONParser.parseMulti(lsResponse);
							loMsg.what = piSuccessMsg;
							break;
						default:
							return;
						}

					} catch (URISyntaxException | IOException e) {
						loMsg.obj = "网络不给力";

					} catch (JSONException e) {
						loMsg.obj = "服务器返回格式错误";
					}

				} else {
					loMsg.obj = "您未连接网络";
				}
				
				poHandler.sendMessage(loMsg);
			}

		}.start();
	}

	// 构建GET请求所需的URL参数
	private static String buildGetParams(Map<String, String> pmParams) {
		// Joins entries as key=value, each with a leading ampersand, then drops the first
		// character. For example, {platform=android, version=1.2} gives
		// platform=android&version=1.2 in HashMap iteration order. Keys and values are inserted as
		// they are, and a null or empty map gives an empty string.
		String lsParams = "";
		if (pmParams != null && pmParams.size() > 0) {
			Iterator<Map.Entry<String, String>> loIterator = pmParams.entrySet().iterator();
			while (loIterator.hasNext()) {
				Map.Entry<String, String> loEntry = loIterator.next();
				lsParams += "&" + loEntry.getKey() + "=" + loEntry.getValue();
			}
			lsParams = lsParams.substring(1);
		}
		
		return lsParams;
	}

	// 构建POST请求所需的参数列表
	private static List<NameValuePair> buildPostParams(Map<String, String> pmParams) {
		// A null map yields an empty list, so POST calls without parameters send an empty form
		// rather than failing.
		List<NameValuePair> llParams = new ArrayList<NameValuePair>();
		if (pmParams != null) {
			Iterator<Map.Entry<String, String>> loIterator = pmParams.entrySet().iterator();
			while (loIterator.hasNext()) {
				Map.Entry<String, String> loEntry = loIterator.next();
				llParams.add(new BasicNameValuePair(loEntry.getKey(), loEntry.getValue()));
			}
		}
		
		return llParams;
	}
}
