/*
 * Answers every request under its own lock, so handlers run one at a time, the synchronized
 * getters see finished state, and a test holding the lock holds back all answers. Query and body
 * parameters merge into one map; the host picks the site or the backend; a runtime exception
 * becomes a 500. Site state sits in a session looked up by the JSESSIONID cookie, and each verify
 * code serves one submission. Backend calls past the open ones need a session_id from /users/login
 * and touch only the caller's orders. A card leaves the unsold stock once ordered or charged.
 */
package com.mirivio.yixun.standin;

import com.mirivio.yixun.common.Consts;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Stand-in for both servers the app talks to, which cannot be had here: the carrier's self-service
 * site (www.yixun.sn.cn, HTML pages, one session per cookie) and the app's own backend
 * (backend.example:3000, JSON). It keeps all state in memory and computes every answer from that
 * state and the request. The app reaches it as an HTTP proxy (http.proxyHost / http.proxyPort):
 * the host of each proxy-form request line says which of the two servers answers.
 */
public class StandInServer
{
	private static final String SITE_HOST = "www.yixun.sn.cn";
	private static final String HOME_TITLE = "中国电信陕西公司高校综合业务自理系统";
	private static final String COMBO_UNIVERSITY = "西安财经学院长安校区包月";
	private static final String COMBO = "2M30元包月（西安财经学院长安校区）";
	private static final int COMBO_PRICE_FEN = 3000;
	// 1 e-coin point is worth 0.10 yuan on exchange; 1 backend point takes 0.10 yuan off an order
	private static final int ECOIN_FEN = 10;
	private static final int RECOMMEND_POINTS = 10;
	private static final String CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

	private static class Account
	{
		String account, password, name, university, service, mobile;
		int balanceFen, eCoin;
	}

	private static class SiteSession
	{
		String verifyCode, signedIn, pendingAccount, dynamicPwd;
	}

	private static class Card
	{
		String id, number, password, status, orderId;
		int price;
		boolean usedOnSite;
	}

	private static class User
	{
		String username, password, name, college;
		int points;
	}

	private static class Order
	{
		String id, oriId, username, status, createdAt;
		int price, amount, points, payFailures;
		String cost;
		List<Card> cards = new ArrayList<Card>();
	}

	private final SecureRandom moRandom = new SecureRandom();
	private HttpServer moServer;

	private final Map<String, Account> mmAccounts = new LinkedHashMap<String, Account>();
	private final Map<String, SiteSession> mmSiteSessions = new HashMap<String, SiteSession>();
	private final List<Card> mlCards = new ArrayList<Card>();
	private final List<String> mlColleges = new ArrayList<String>();
	private final Map<Integer, String> mmFees = new LinkedHashMap<Integer, String>();
	private final Map<String, User> mmUsers = new HashMap<String, User>();
	private final Map<String, String> mmBackendSessions = new HashMap<String, String>();
	private final Set<String> msRecommendedDevices = new HashSet<String>();
	private final List<Order> mlOrders = new ArrayList<Order>();
	private final List<String[]> mlBugs = new ArrayList<String[]>();
	private String msLatestVersion = "1.0";
	private boolean mbForceUpdate = false;
	private volatile String msLastVerifyCode;
	private volatile String msLastDynamicPwd;

	public StandInServer()
	{
		addAccount("18900000001", "123456", "张三", "西北大学", null, 1250, 30);
		addAccount("18900000002", "234567", "李四", "西安交通大学", "13800000002", 500, 0);
		addAccount("18900000003", "345678", "王五", COMBO_UNIVERSITY, null, 4000, 0);
		mlColleges.add("西北大学");
		mlColleges.add("西安交通大学");
		mlColleges.add(COMBO_UNIVERSITY);

		String[][] laCards = { { "30", "3" }, { "50", "3" }, { "100", "0" } };
		for (String[] laPrice : laCards)
		{
			for (int i = 0; i < Integer.parseInt(laPrice[1]); i++)
			{
				Card loCard = new Card();
				loCard.id = String.valueOf(mlCards.size() + 1);
				loCard.number = String.format("61%03d%011d", Integer.parseInt(laPrice[0]), mlCards.size() + 1);
				loCard.password = randomDigits(8);
				loCard.price = Integer.parseInt(laPrice[0]);
				mlCards.add(loCard);
			}
		}
		mmFees.put(30, "0.5");
		mmFees.put(50, "0.8");
		mmFees.put(100, "1.5");

		// the recommender named in the app's assets/cfg.txt is a backend user already
		User loRecommender = new User();
		loRecommender.username = "18900000001";
		loRecommender.password = "123456";
		loRecommender.points = 50;
		mmUsers.put(loRecommender.username, loRecommender);
	}

	private void addAccount(String psAccount, String psPassword, String psName, String psUniversity,
			String psMobile, int piBalanceFen, int piECoin)
	{
		Account loAccount = new Account();
		loAccount.account = psAccount;
		loAccount.password = psPassword;
		loAccount.name = psName;
		loAccount.university = psUniversity;
		loAccount.service = "校园宽带按时计费";
		loAccount.mobile = psMobile;
		loAccount.balanceFen = piBalanceFen;
		loAccount.eCoin = piECoin;
		mmAccounts.put(psAccount, loAccount);
	}

	/** Starts on a free port of this machine and returns it. */
	public int start() throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		moServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		moServer.createContext("/", this::handle);
		moServer.setExecutor(Executors.newCachedThreadPool());
		moServer.start();
		return moServer.getAddress().getPort();
	}

	/** Stops, letting the requests under way finish first. */
	public void stop()
	{
		moServer.stop(1);
	}

	public String getLastVerifyCode()
	{
		return msLastVerifyCode;
	}

	public String getLastDynamicPwd()
	{
		return msLastDynamicPwd;
	}

	/** Makes the backend offer a newer app version. */
	public synchronized void setLatestVersion(String psVersion, boolean pbForce)
	{
		msLatestVersion = psVersion;
		mbForceUpdate = pbForce;
	}

	public synchronized List<String[]> getBugReports()
	{
		return new ArrayList<String[]>(mlBugs);
	}

	public synchronized int getPoints(String psUsername)
	{
		return mmUsers.get(psUsername).points;
	}

	/** The statuses of an order's cards, in order, as the backend stores them. */
	public synchronized List<String> getCardStatuses(String psOrderId)
	{
		List<String> llStatuses = new ArrayList<String>();
		for (Card loCard : findOrder(psOrderId).cards)
		{
			llStatuses.add(loCard.status);
		}
		return llStatuses;
	}

	private void handle(HttpExchange poExchange) throws IOException
	{
		try
		{
			URI loUri = poExchange.getRequestURI();
			Map<String, String> lmParams = new HashMap<String, String>();
			parseForm(loUri.getRawQuery(), lmParams);
			parseForm(new String(readAll(poExchange.getRequestBody()), StandardCharsets.UTF_8), lmParams);

			synchronized (this)
			{
				if (SITE_HOST.equals(loUri.getHost()))
				{
					handleSite(poExchange, loUri.getPath(), lmParams);
				}
				else
				{
					String lsJson = handleBackend(loUri.getPath(), lmParams);
					send(poExchange, 200, "application/json; charset=UTF-8", lsJson.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			send(poExchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ================= site =================

	private void handleSite(HttpExchange poExchange, String psPath, Map<String, String> pmParams) throws IOException
	{
		String lsCookie = null;
		String lsCookieHeader = poExchange.getRequestHeaders().getFirst("Cookie");
		if (lsCookieHeader != null)
		{
			for (String lsPart : lsCookieHeader.split(";"))
			{
				String[] laPair = lsPart.trim().split("=", 2);
				if (laPair[0].equals("JSESSIONID") && laPair.length == 2)
				{
					lsCookie = laPair[1];
				}
			}
		}
		SiteSession loSession = lsCookie == null ? null : mmSiteSessions.get(lsCookie);
		if (loSession == null)
		{
			lsCookie = UUID.randomUUID().toString().replace("-", "");
			loSession = new SiteSession();
			mmSiteSessions.put(lsCookie, loSession);
			poExchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + lsCookie + "; Path=/");
		}

		if (psPath.equals("/kaptcha.jpg"))
		{
			loSession.verifyCode = randomCode();
			msLastVerifyCode = loSession.verifyCode;
			System.out.println("[stand-in] verify code: " + loSession.verifyCode);
			send(poExchange, 200, "image/png", drawCode(loSession.verifyCode));
			return;
		}
		if (psPath.equals("/doregister.html"))
		{
			String[] laPage = register(loSession, pmParams);
			Charset loCharset = Charset.forName(laPage[0]);
			send(poExchange, 200, "text/html; charset=" + laPage[0], laPage[1].getBytes(loCharset));
			return;
		}

		String lsBody;
		switch (psPath)
		{
		case "/login.html":
			lsBody = login(loSession, pmParams);
			break;
		case "/bindUserLogin.html":
			lsBody = bindUserLogin(loSession, pmParams);
			break;
		case "/selfinfo.html":
			lsBody = selfInfo(loSession);
			break;
		case "/balance.html":
			lsBody = balance(loSession);
			break;
		case "/exchangebonus.html":
			lsBody = exchangeBonus(loSession, pmParams);
			break;
		case "/docharge.html":
			lsBody = doCharge(loSession, pmParams);
			break;
		case "/doordercombo.html":
			lsBody = orderCombo(loSession, pmParams);
			break;
		default:
			send(poExchange, 404, "text/html; charset=UTF-8", page("页面不存在").getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(poExchange, 200, "text/html; charset=UTF-8", lsBody.getBytes(StandardCharsets.UTF_8));
	}

	// the verify code is good for one submission
	private boolean checkCode(SiteSession poSession, String psCode)
	{
		String lsCode = poSession.verifyCode;
		poSession.verifyCode = null;
		return lsCode != null && psCode != null && lsCode.equalsIgnoreCase(psCode.trim());
	}

	private String login(SiteSession poSession, Map<String, String> pmParams)
	{
		if (!checkCode(poSession, pmParams.get("verifycode")))
		{
			return page("验证码错误，请重新输入");
		}
		String lsAccount = decodeBase64(pmParams.get("account"));
		String lsPassword = decodeBase64(pmParams.get("password"));
		Account loAccount = mmAccounts.get(lsAccount);
		if (loAccount == null || !loAccount.password.equals(lsPassword))
		{
			return page("用户名或密码不正确");
		}
		if (loAccount.mobile != null)
		{
			poSession.pendingAccount = lsAccount;
			poSession.dynamicPwd = randomDigits(6);
			msLastDynamicPwd = poSession.dynamicPwd;
			System.out.println("[stand-in] dynamic password for " + loAccount.mobile + ": " + poSession.dynamicPwd);
			return page("已向绑定手机" + loAccount.mobile + "发送动态密码。请输入动态密码：<input name=\"dynamicCode\">");
		}
		poSession.signedIn = lsAccount;
		return homePage(loAccount);
	}

	private String bindUserLogin(SiteSession poSession, Map<String, String> pmParams)
	{
		String lsAccount = pmParams.get("account");
		if (poSession.dynamicPwd == null || !lsAccount.equals(poSession.pendingAccount)
				|| !poSession.dynamicPwd.equals(pmParams.get("dynamicCode")))
		{
			return page("输入的动态密码错误");
		}
		poSession.dynamicPwd = null;
		poSession.signedIn = lsAccount;
		return homePage(mmAccounts.get(lsAccount));
	}

	private String homePage(Account poAccount)
	{
		return "<html><head><title>" + HOME_TITLE + "</title></head><body>欢迎您，" + poAccount.name
				+ "</body></html>";
	}

	private String selfInfo(SiteSession poSession)
	{
		Account loAccount = mmAccounts.get(String.valueOf(poSession.signedIn));
		if (loAccount == null)
		{
			return page("请先登录");
		}
		return page("<table><tr><td>姓&nbsp;名</td><td class=\"v\">" + loAccount.name + "</td></tr>"
				+ "<tr><td>所在学校</td><td class=\"v\">" + loAccount.university + "</td></tr></table>"
				+ "<a href=\"modifyinfo.html\">修改个人资料</a>");
	}

	private String balance(SiteSession poSession)
	{
		Account loAccount = mmAccounts.get(String.valueOf(poSession.signedIn));
		if (loAccount == null)
		{
			return page("请先登录");
		}
		return page("<h3>余额查询</h3><table><tr><td>当前套餐</td><td class=\"v\">" + loAccount.service + "</td></tr>"
				+ "<tr><td>当前余额</td><td class=\"v\">" + yuan(loAccount.balanceFen) + "元</td></tr>"
				+ "<tr><td>可用e币</td><td class=\"v\">" + loAccount.eCoin + "点</td></tr></table>");
	}

	private String exchangeBonus(SiteSession poSession, Map<String, String> pmParams)
	{
		if (!checkCode(poSession, pmParams.get("verifycode")))
		{
			return error("验证码错误");
		}
		Account loAccount = mmAccounts.get(pmParams.get("accountInfo.account"));
		if (loAccount == null || !loAccount.account.equals(poSession.signedIn))
		{
			return error("请先登录");
		}
		int liAmount;
		try
		{
			liAmount = Integer.parseInt(pmParams.get("bonusToChange"));
		}
		catch (NumberFormatException e)
		{
			return error("兑换点数必须为整数");
		}
		if (liAmount <= 0 || liAmount > loAccount.eCoin)
		{
			return error("可用e币不足");
		}
		loAccount.eCoin -= liAmount;
		loAccount.balanceFen += liAmount * ECOIN_FEN;
		return page("兑换成功！您的当前余额是：" + yuan(loAccount.balanceFen) + "元");
	}

	private String doCharge(SiteSession poSession, Map<String, String> pmParams)
	{
		if (!checkCode(poSession, pmParams.get("verifycode")))
		{
			return error("验证码错误");
		}
		Account loAccount = mmAccounts.get(pmParams.get("accountInfo.account"));
		if (loAccount == null)
		{
			return error("账号不存在");
		}
		Card loCard = null;
		for (Card loEach : mlCards)
		{
			if (loEach.number.equals(pmParams.get("cardId")) && loEach.password.equals(pmParams.get("cardPwd")))
			{
				loCard = loEach;
			}
		}
		if (loCard == null)
		{
			return error("充值卡卡号或密码不正确");
		}
		if (loCard.usedOnSite)
		{
			return error("该充值卡已充值");
		}
		loCard.usedOnSite = true;
		loAccount.balanceFen += loCard.price * 100;
		return page("充值成功！您的当前余额是：" + yuan(loAccount.balanceFen) + "元");
	}

	private String[] register(SiteSession poSession, Map<String, String> pmParams)
	{
		if (!checkCode(poSession, pmParams.get("verifycode")))
		{
			return new String[] { "UTF-8", error("验证码错误") };
		}
		String lsName = pmParams.get("accountInfo.name");
		if (lsName == null || lsName.trim().isEmpty())
		{
			return new String[] { "UTF-8", error("姓名不能为空") };
		}
		if (!mlColleges.contains(pmParams.get("accountInfo.group")))
		{
			return new String[] { "UTF-8", error("请选择学校") };
		}
		String lsAccount;
		do
		{
			lsAccount = "189" + randomDigits(8);
		}
		while (mmAccounts.containsKey(lsAccount));
		String lsPassword = randomDigits(6);
		addAccount(lsAccount, lsPassword, lsName.trim(), pmParams.get("accountInfo.group"), null, 0, 0);
		return new String[] { "GB2312", "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; "
				+ "charset=gb2312\"></head><body>注册成功！您的账号：" + lsAccount + "，密码：" + lsPassword
				+ "</body></html>" };
	}

	private String orderCombo(SiteSession poSession, Map<String, String> pmParams)
	{
		Account loAccount = mmAccounts.get(String.valueOf(poSession.signedIn));
		String lsResult;
		if (loAccount == null)
		{
			lsResult = "请先登录";
		}
		else if (!COMBO.equals(pmParams.get("suitId")) || !COMBO_UNIVERSITY.equals(loAccount.university))
		{
			lsResult = "不符合订购条件";
		}
		else if (loAccount.balanceFen < COMBO_PRICE_FEN)
		{
			lsResult = "余额不足";
		}
		else
		{
			loAccount.balanceFen -= COMBO_PRICE_FEN;
			loAccount.service = COMBO;
			lsResult = "订购成功";
		}
		return page("<table><tr><td>套餐:" + COMBO + "," + lsResult + "</td></tr></table>");
	}

	private String page(String psBody)
	{
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ "<title>翼讯自助服务</title></head><body>" + psBody + "</body></html>";
	}

	private String error(String psReason)
	{
		return page("<div class=\"error\">发生如下错误：\n<ul>\n<li>" + psReason + "</li>\n</ul></div>");
	}

	private byte[] drawCode(String psCode) throws IOException
	{
		BufferedImage loImage = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D loGraphics = loImage.createGraphics();
		loGraphics.setColor(Color.WHITE);
		loGraphics.fillRect(0, 0, 100, 40);
		loGraphics.setColor(new Color(20, 60, 160));
		loGraphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		loGraphics.drawString(psCode, 12, 30);
		loGraphics.dispose();

		ByteArrayOutputStream loOut = new ByteArrayOutputStream();
		ImageIO.write(loImage, "png", loOut);
		return loOut.toByteArray();
	}

	// ================= backend =================

	private String handleBackend(String psPath, Map<String, String> pmParams)
	{
		switch (psPath)
		{
		case "/app_versions/need_update":
			return needUpdate(pmParams);
		case "/colleges/app_list":
			List<Map<String, String>> llColleges = new ArrayList<Map<String, String>>();
			for (String lsCollege : mlColleges)
			{
				llColleges.add(map("name", lsCollege));
			}
			return jsonArray(llColleges);
		case "/users/login":
			return login(pmParams);
		case "/app_bugs/report":
			mlBugs.add(new String[] { pmParams.get("desc"), pmParams.get("backtrace") });
			System.out.println("[stand-in] bug report: " + pmParams.get("desc") + "\n" + pmParams.get("backtrace"));
			return ok(map());
		case "/cards/get_cards_info":
			Map<String, String> lmInfo = map();
			for (Map.Entry<Integer, String> loFee : mmFees.entrySet())
			{
				lmInfo.put("count_" + loFee.getKey(), String.valueOf(unsoldCards(loFee.getKey()).size()));
				lmInfo.put("fee_" + loFee.getKey(), loFee.getValue());
			}
			return ok(lmInfo);
		case "/notices/last":
			return ok(map("title", "寒假充值优惠", "content", "寒假期间无卡充值免平台费用以外，每笔订单另送积分。"));
		default:
			break;
		}

		User loUser = mmUsers.get(String.valueOf(mmBackendSessions.get(pmParams.get("session_id"))));
		if (loUser == null)
		{
			return fail("请重新登录");
		}
		switch (psPath)
		{
		case "/users/recommend_user":
			return recommendUser(loUser, pmParams);
		case "/users/update":
			loUser.name = pmParams.get("name");
			loUser.college = pmParams.get("college");
			return ok(map());
		case "/users/get_point_num":
			return ok(map("point", String.valueOf(loUser.points)));
		case "/point_regulars/desc":
			return ok(map("regular", "推荐一位新用户注册登录得" + RECOMMEND_POINTS + "积分；下单时每1积分抵0.1元。"));
		case "/recharges/add":
			return addOrder(loUser, pmParams);
		case "/recharges/list_by_user":
			return listOrders(loUser, pmParams);
		default:
			break;
		}

		String lsOrderId = pmParams.containsKey("order_id") ? pmParams.get("order_id")
				: pmParams.containsKey("recharge_id") ? pmParams.get("recharge_id") : pmParams.get("id");
		Order loOrder = psPath.equals("/cards/modify_status") ? null : findOrder(lsOrderId);
		if (loOrder != null && !loOrder.username.equals(loUser.username))
		{
			loOrder = null;
		}
		switch (psPath)
		{
		case "/cards/modify_status":
			for (Order loEach : mlOrders)
			{
				for (Card loCard : loEach.cards)
				{
					if (loEach.username.equals(loUser.username) && loCard.id.equals(pmParams.get("id")))
					{
						loCard.status = pmParams.get("status");
						return ok(map());
					}
				}
			}
			return fail("充值卡不存在");
		case "/recharges/pay_failed":
			if (loOrder == null)
			{
				return fail("订单不存在");
			}
			loOrder.payFailures++;
			return ok(map());
		case "/recharges/paid":
			return setStatus(loOrder, Consts.ORDER_STATUS.get("under_pay"), Consts.ORDER_STATUS.get("paid"));
		case "/recharges/recharged":
			return setStatus(loOrder, Consts.ORDER_STATUS.get("paid"), Consts.ORDER_STATUS.get("recharged"));
		case "/cards/list_by_recharge":
			List<Map<String, String>> llCards = new ArrayList<Map<String, String>>();
			if (loOrder != null && !loOrder.status.equals(Consts.ORDER_STATUS.get("under_pay")))
			{
				for (Card loCard : loOrder.cards)
				{
					llCards.add(map("id", loCard.id, "number", loCard.number, "password", loCard.password,
							"price", String.valueOf(loCard.price)));
				}
			}
			return jsonArray(llCards);
		default:
			return fail("接口不存在");
		}
	}

	private String needUpdate(Map<String, String> pmParams)
	{
		if (!"android".equals(pmParams.get("platform")) || pmParams.get("version") == null)
		{
			return fail("参数错误");
		}
		boolean lbNeed = compareVersions(pmParams.get("version"), msLatestVersion) < 0;
		Map<String, String> lmResult = map("need_update", String.valueOf(lbNeed));
		if (lbNeed)
		{
			lmResult.put("force", String.valueOf(mbForceUpdate));
			lmResult.put("version", msLatestVersion);
			lmResult.put("description", "修复了一些问题");
			lmResult.put("url", "http://backend.example:3000/downloads/yixun-" + msLatestVersion + ".apk");
		}
		return ok(lmResult);
	}

	private String login(Map<String, String> pmParams)
	{
		String lsUsername = pmParams.get("username");
		if (lsUsername == null || lsUsername.isEmpty() || pmParams.get("device_id") == null)
		{
			return fail("参数错误");
		}
		User loUser = mmUsers.get(lsUsername);
		boolean lbNew = loUser == null;
		if (lbNew)
		{
			loUser = new User();
			loUser.username = lsUsername;
			mmUsers.put(lsUsername, loUser);
		}
		loUser.password = pmParams.get("password");
		String lsSessionId = UUID.randomUUID().toString().replace("-", "");
		mmBackendSessions.put(lsSessionId, lsUsername);
		return ok(map("session_id", lsSessionId, "new_user", String.valueOf(lbNew)));
	}

	private String recommendUser(User poUser, Map<String, String> pmParams)
	{
		User loRecommender = mmUsers.get(pmParams.get("recommend_user"));
		String lsDevice = pmParams.get("device_id");
		if (loRecommender == null || loRecommender == poUser)
		{
			return fail("推荐人不存在");
		}
		if (lsDevice == null || !msRecommendedDevices.add(lsDevice))
		{
			return fail("该设备已推荐过");
		}
		loRecommender.points += RECOMMEND_POINTS;
		return ok(map());
	}

	private String addOrder(User poUser, Map<String, String> pmParams)
	{
		int liPrice, liAmount, liPoints;
		try
		{
			liPrice = Integer.parseInt(pmParams.get("price"));
			liAmount = Integer.parseInt(pmParams.get("amount"));
			liPoints = Integer.parseInt(pmParams.get("point"));
		}
		catch (NumberFormatException e)
		{
			return fail("参数错误");
		}
		List<Card> llUnsold = unsoldCards(liPrice);
		if (!mmFees.containsKey(liPrice) || liAmount < 1 || liAmount > 10)
		{
			return fail("参数错误");
		}
		if (llUnsold.size() < liAmount)
		{
			return fail(liPrice + "元充值卡库存不足");
		}
		if (liPoints < 0 || liPoints > poUser.points)
		{
			return fail("积分不足");
		}
		poUser.points -= liPoints;

		Order loOrder = new Order();
		loOrder.id = String.valueOf(mlOrders.size() + 1);
		loOrder.oriId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + loOrder.id;
		loOrder.username = poUser.username;
		loOrder.status = Consts.ORDER_STATUS.get("under_pay");
		loOrder.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		loOrder.price = liPrice;
		loOrder.amount = liAmount;
		loOrder.points = liPoints;
		loOrder.cost = String.format(Locale.ROOT, "%.2f", liPrice * liAmount - 0.1 * liPoints
				+ liAmount * Double.parseDouble(mmFees.get(liPrice)));
		for (Card loCard : llUnsold.subList(0, liAmount))
		{
			loCard.orderId = loOrder.id;
			loOrder.cards.add(loCard);
		}
		mlOrders.add(loOrder);
		return ok(map("id", loOrder.oriId, "order_id", loOrder.id));
	}

	private String listOrders(User poUser, Map<String, String> pmParams)
	{
		int liLimit = Integer.parseInt(pmParams.containsKey("limit") ? pmParams.get("limit") : "20");
		int liOffset = Integer.parseInt(pmParams.containsKey("offset") ? pmParams.get("offset") : "0");
		List<Map<String, String>> llOrders = new ArrayList<Map<String, String>>();
		for (int i = mlOrders.size() - 1; i >= 0; i--)
		{
			Order loOrder = mlOrders.get(i);
			if (loOrder.username.equals(poUser.username))
			{
				llOrders.add(map("id", loOrder.id, "ori_id", loOrder.oriId, "created_at", loOrder.createdAt,
						"status", loOrder.status, "price", String.valueOf(loOrder.price), "amount",
						String.valueOf(loOrder.amount), "cost", loOrder.cost + "元"));
			}
		}
		int liFrom = Math.min(liOffset, llOrders.size());
		return jsonArray(llOrders.subList(liFrom, Math.min(liFrom + liLimit, llOrders.size())));
	}

	private String setStatus(Order poOrder, String psFrom, String psTo)
	{
		if (poOrder == null)
		{
			return fail("订单不存在");
		}
		if (!poOrder.status.equals(psFrom) && !poOrder.status.equals(psTo))
		{
			return fail("订单状态错误");
		}
		poOrder.status = psTo;
		return ok(map());
	}

	private Order findOrder(String psId)
	{
		for (Order loOrder : mlOrders)
		{
			if (loOrder.id.equals(psId))
			{
				return loOrder;
			}
		}
		return null;
	}

	private List<Card> unsoldCards(int piPrice)
	{
		List<Card> llCards = new ArrayList<Card>();
		for (Card loCard : mlCards)
		{
			if (loCard.price == piPrice && loCard.orderId == null && !loCard.usedOnSite)
			{
				llCards.add(loCard);
			}
		}
		return llCards;
	}

	// ================= helpers =================

	private static Map<String, String> map(String... paPairs)
	{
		Map<String, String> lmResult = new LinkedHashMap<String, String>();
		for (int i = 0; i < paPairs.length; i += 2)
		{
			lmResult.put(paPairs[i], paPairs[i + 1]);
		}
		return lmResult;
	}

	private static String ok(Map<String, String> pmValues)
	{
		Map<String, String> lmResult = map("success", "true");
		lmResult.putAll(pmValues);
		return jsonObject(lmResult);
	}

	private static String fail(String psMsg)
	{
		return jsonObject(map("success", "false", "msg", psMsg));
	}

	private static String jsonArray(List<Map<String, String>> plItems)
	{
		StringBuilder loJson = new StringBuilder("[");
		for (Map<String, String> lmItem : plItems)
		{
			loJson.append(loJson.length() > 1 ? "," : "").append(jsonObject(lmItem));
		}
		return loJson.append("]").toString();
	}

	private static String jsonObject(Map<String, String> pmValues)
	{
		StringBuilder loJson = new StringBuilder("{");
		for (Map.Entry<String, String> loEntry : pmValues.entrySet())
		{
			loJson.append(loJson.length() > 1 ? "," : "").append(jsonString(loEntry.getKey())).append(':')
					.append(jsonString(loEntry.getValue()));
		}
		return loJson.append("}").toString();
	}

	private static String jsonString(String psValue)
	{
		StringBuilder loJson = new StringBuilder("\"");
		for (char lcChar : String.valueOf(psValue).toCharArray())
		{
			if (lcChar == '"' || lcChar == '\\')
			{
				loJson.append('\\').append(lcChar);
			}
			else if (lcChar < 0x20)
			{
				loJson.append(String.format("\\u%04x", (int) lcChar));
			}
			else
			{
				loJson.append(lcChar);
			}
		}
		return loJson.append('"').toString();
	}

	private static int compareVersions(String psA, String psB)
	{
		String[] laA = psA.split("\\.");
		String[] laB = psB.split("\\.");
		for (int i = 0; i < Math.max(laA.length, laB.length); i++)
		{
			int liA = i < laA.length ? Integer.parseInt(laA[i]) : 0;
			int liB = i < laB.length ? Integer.parseInt(laB[i]) : 0;
			if (liA != liB)
			{
				return Integer.compare(liA, liB);
			}
		}
		return 0;
	}

	private static String yuan(int piFen)
	{
		return String.format(Locale.ROOT, "%d.%02d", piFen / 100, piFen % 100);
	}

	private String randomDigits(int piLength)
	{
		StringBuilder loDigits = new StringBuilder();
		for (int i = 0; i < piLength; i++)
		{
			loDigits.append(moRandom.nextInt(10));
		}
		return loDigits.toString();
	}

	private String randomCode()
	{
		StringBuilder loCode = new StringBuilder();
		for (int i = 0; i < 4; i++)
		{
			loCode.append(CODE_CHARS.charAt(moRandom.nextInt(CODE_CHARS.length())));
		}
		return loCode.toString();
	}

	private static String decodeBase64(String psValue)
	{
		try
		{
			return new String(Base64.getDecoder().decode(String.valueOf(psValue)), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return "";
		}
	}

	private static void parseForm(String psForm, Map<String, String> pmParams)
	{
		if (psForm == null || psForm.isEmpty())
		{
			return;
		}
		for (String lsPair : psForm.split("&"))
		{
			String[] laPair = lsPair.split("=", 2);
			try
			{
				pmParams.put(URLDecoder.decode(laPair[0], "UTF-8"),
						laPair.length == 2 ? URLDecoder.decode(laPair[1], "UTF-8") : "");
			}
			catch (IOException | IllegalArgumentException e)
			{
				pmParams.put(laPair[0], laPair.length == 2 ? laPair[1] : "");
			}
		}
	}

	private static byte[] readAll(InputStream poInput) throws IOException
	{
		ByteArrayOutputStream loOut = new ByteArrayOutputStream();
		byte[] laBuffer = new byte[4096];
		int liRead;
		while ((liRead = poInput.read(laBuffer)) != -1)
		{
			loOut.write(laBuffer, 0, liRead);
		}
		return loOut.toByteArray();
	}

	private static void send(HttpExchange poExchange, int piStatus, String psType, byte[] paBody) throws IOException
	{
		poExchange.getResponseHeaders().set("Content-Type", psType);
		// one request per connection, so the app's client never reuses one that the server has closed
		poExchange.getResponseHeaders().set("Connection", "close");
		poExchange.sendResponseHeaders(piStatus, paBody.length);
		OutputStream loOut = poExchange.getResponseBody();
		loOut.write(paBody);
		loOut.close();
	}
}
