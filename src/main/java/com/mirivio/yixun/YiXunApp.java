/*
 * Holds state that the whole application shares. This includes one HttpSession, created once in
 * onCreate with arguments 10000 and 10000, and the logged-in session id, account, university and
 * point, which other classes reach by casting getApplication. Until a setter runs, the strings are
 * null and the point is 0.
 */
package com.mirivio.yixun;

import android.app.Application;

import com.mirivio.yixun.network.HttpSession;

public class YiXunApp extends Application
{
	private String msSessionId;
	private String msAccount;
	private String msUniversity;
	private int miPoint;
	private HttpSession moYixunSession;

	public void onCreate()
	{
		super.onCreate();
		moYixunSession = new HttpSession(10000, 10000);
	}

	public HttpSession getYixunSession()
	{
		return moYixunSession;
	}

	public void setSessionId(String psSessionId)
	{
		msSessionId = psSessionId;
	}

	public String getSessionId()
	{
		return msSessionId;
	}

	public void setAccount(String psAccount)
	{
		msAccount = psAccount;
	}

	public String getAccount()
	{
		return msAccount;
	}

	public void setUniversity(String psUniversity)
	{
		msUniversity = psUniversity;
	}

	public String getUniversity()
	{
		return msUniversity;
	}

	public void setPoint(int piPoint)
	{
		miPoint = piPoint;
	}

	public int getPoint()
	{
		return miPoint;
	}

}
