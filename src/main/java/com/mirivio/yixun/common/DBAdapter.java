/*
 * Keeps remembered accounts in one SQLite table of username and password, ordered by the
 * autoincrement _id. Saving an account deletes any row with that name and inserts a fresh one, so
 * its _id becomes the largest. getUsers lists oldest first, and getLastUser takes the largest _id.
 * Every method opens the database and closes it before returning.
 */
package com.mirivio.yixun.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库：保存记住的账号和密码，最后保存的账号排在最后
 */
public class DBAdapter extends SQLiteOpenHelper
{
	private static final String TABLE_USERS = "users";

	public DBAdapter(Context poContext, String psName, CursorFactory poFactory, int piVersion)
	{
		super(poContext, psName, poFactory, piVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase poDb)
	{
		poDb.execSQL("CREATE TABLE " + TABLE_USERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "username TEXT NOT NULL UNIQUE, password TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase poDb, int piOldVersion, int piNewVersion)
	{
	}

	/**
	 * 保存账号；已保存的账号更新密码并成为最后一个
	 * @param psUsername
	 * @param psPassword
	 */
	public void addUser(String psUsername, String psPassword)
	{
		SQLiteDatabase loDb = getWritableDatabase();
		// The UNIQUE column would reject a second row with this name, and deleting first also
		// gives the account a new, larger _id. Example: rows A(1), B(2); addUser(A) leaves B(2),
		// A(3), so A becomes the last user.
		loDb.delete(TABLE_USERS, "username = ?", new String[] { psUsername });

		ContentValues loValues = new ContentValues();
		loValues.put("username", psUsername);
		loValues.put("password", psPassword);
		loDb.insert(TABLE_USERS, null, loValues);
		loDb.close();
	}

	public List<Map<String, String>> getUsers()
	{
		return queryUsers("_id ASC", null);
	}

	/**
	 * @return 最后保存的账号，没有时为null
	 */
	public Map<String, String> getLastUser()
	{
		// Only the largest _id, with the limit passed as the string "1"; an empty table gives
		// null.
		List<Map<String, String>> llUsers = queryUsers("_id DESC", "1");
		return llUsers.isEmpty() ? null : llUsers.get(0);
	}

	public void removeUser(String psUsername)
	{
		SQLiteDatabase loDb = getWritableDatabase();
		loDb.delete(TABLE_USERS, "username = ?", new String[] { psUsername });
		loDb.close();
	}

	private List<Map<String, String>> queryUsers(String psOrderBy, String psLimit)
	{
		List<Map<String, String>> llUsers = new ArrayList<Map<String, String>>();
		SQLiteDatabase loDb = getReadableDatabase();
		// Order and limit go straight into the query, and a null limit returns every row.
		Cursor loCursor = loDb.query(TABLE_USERS, new String[] { "username", "password" }, null, null, null, null,
				psOrderBy, psLimit);
		while (loCursor.moveToNext())
		{
			Map<String, String> lmUser = new HashMap<String, String>();
			lmUser.put("username", loCursor.getString(0));
			lmUser.put("password", loCursor.getString(1));
			llUsers.add(lmUser);
		}
		loCursor.close();
		loDb.close();

		return llUsers;
	}
}
