/*
 * Lists the user accounts stored through DBAdapter in a LoginActivity menu. The list is read once,
 * in the constructor. Tapping a row passes that user's username and password to setUserAccount,
 * and the delete button removes the user from the database and from the list.
 */
package com.mirivio.yixun.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mirivio.yixun.LoginActivity;
import com.mirivio.yixun.common.DBAdapter;
import com.sytadex.yixun.R;

import java.util.List;
import java.util.Map;

public class MenuUsersAdapter extends BaseAdapter
{
	private List<Map<String, String>> mlUsers;
	private LoginActivity moActivity;

	public MenuUsersAdapter(LoginActivity poActivity)
	{
		moActivity = poActivity;

		DBAdapter loDb = new DBAdapter(moActivity, "db", null, 1);
		mlUsers = loDb.getUsers();
	}

	@Override
	public int getCount()
	{
		return mlUsers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mlUsers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater loInflater = LayoutInflater.from(moActivity);
		Holder loHolder;
		if (convertView == null)
		{
			// A new row view is inflated only when there is none to reuse. Its holder is stored as
			// the tag so reused views skip the findViewById lookups.
			convertView = loInflater.inflate(R.layout.item_menu_users, null);

			loHolder = new Holder();
			loHolder.moTvAccount = (TextView) convertView.findViewById(R.id.item_menu_users_tv_account);
			loHolder.moBtnDel = (Button) convertView.findViewById(R.id.item_menu_users_btn_del);

			convertView.setTag(loHolder);
		}

		// Both listeners are set again on every bind and capture this row's map, so a reused view
		// never acts on the user it showed before.
		final Map<String, String> lmUser = mlUsers.get(position);

		loHolder = (Holder) convertView.getTag();

		loHolder.moTvAccount.setText(lmUser.get("username"));
		loHolder.moBtnDel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DBAdapter loDb = new DBAdapter(moActivity, "db", null, 1);
				loDb.removeUser(lmUser.get("username"));

				// Removing by position and then calling notifyDataSetChanged binds the rows again,
				// so the rows after it get listeners with their new positions.
				mlUsers.remove(position);
				notifyDataSetChanged();
			}
		});
		loHolder.moTvAccount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moActivity.setUserAccount(lmUser.get("username"), lmUser.get("password"));
			}
		});

		return convertView;
	}

	private class Holder
	{
		private TextView moTvAccount;
		private Button moBtnDel;
	}

}
