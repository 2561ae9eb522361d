/*
 * Shows the user's orders and runs payment for the row that is tapped. Tapping an under_pay order
 * asks Business to mark it paying. The reply on moHandler opens the pay types dialog, and pay
 * outcomes then lead to marking the order paid, with retries, and opening DoRechargeActivity, or
 * to marking it failed. Every handler case reads miSelectedIndex, so it assumes a button was
 * tapped first and that one order is in progress at a time. The context is cast to Activity
 * throughout.
 */
package com.mirivio.yixun.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mirivio.yixun.DoRechargeActivity;
import com.mirivio.yixun.YiXunApp;
import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.Consts;
import com.mirivio.yixun.common.Utils;
import com.sytadex.yixun.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderListAdapter extends BaseAdapter
{
	private List<Map<String, String>> mlOrders;
	private Context moContext;
	private Handler moHandler;
	/**
	 * This stays -1 until a pay or recharge button is tapped. After that it indexes mlOrders for
	 * every reply.
	 */
	private int miSelectedIndex;
	/**
	 * Counts failed attempts to mark the selected order paid. It is reset to 0 after a success or
	 * after giving up.
	 */
	private int miSetOrderStatusTimes;
	/**
	 * The progress dialogs are kept in fields so that the reply cases can dismiss them.
	 */
	private AlertDialog moProgressSetOrderPaying;
	private AlertDialog moProgressSetOrderStatus;

	public OrderListAdapter(Context poContext)
	{
		moContext = poContext;
		mlOrders = new ArrayList<Map<String, String>>();
		miSelectedIndex = -1;
		miSetOrderStatusTimes = 0;
		moProgressSetOrderPaying = null;
		moProgressSetOrderStatus = null;

		setHandler();
	}

	/**
	 * Replaces all rows, whereas appendData adds the new rows after the existing ones.
	 */
	public void setData(List<Map<String, String>> plOrders)
	{
		mlOrders.clear();
		appendData(plOrders);
	}

	public void appendData(List<Map<String, String>> plOrders)
	{
		mlOrders.addAll(plOrders);
		notifyDataSetChanged();
	}

	/**
	 * Returns the id of the last loaded order, or null when nothing is loaded.
	 */
	public String getLastOrderId()
	{
		return (!mlOrders.isEmpty() ? mlOrders.get(mlOrders.size() - 1).get("id") : null);
	}

	@SuppressLint("HandlerLeak")
	private void setHandler()
	{
		moHandler = new Handler()
		{
			public void handleMessage(Message poMsg)
			{
				String lsCallbackExInfo;
				switch (poMsg.what)
				{
				// order set to paying: offer the pay types
				case 190:
					Map<String, String> lmOrderItem = mlOrders.get(miSelectedIndex);

					moProgressSetOrderPaying.dismiss();
					moProgressSetOrderPaying = null;

					String lsSubject = "翼讯账户充值";
					String lsBody = lmOrderItem.get("price") + "，" + lmOrderItem.get("amount") + "，"
							+ lmOrderItem.get("cost");
					// The greedy group takes everything before the last 元, so "12.50元" gives
					// "12.50" as the amount passed to the pay dialog.
					Matcher loMatcher = Pattern.compile("(.+)元").matcher(lmOrderItem.get("cost"));
					loMatcher.find();
					String lsCost = loMatcher.group(1);
					// The dialog receives moHandler, which it uses to report back to this switch.
					Utils.alertPayTypesDialog((Activity) moContext, moHandler, lmOrderItem.get("ori_id"),
							lmOrderItem.get("id"), lsSubject, lsBody, lsCost);
					break;
				case 191:
					moProgressSetOrderPaying.dismiss();
					moProgressSetOrderPaying = null;

					lsCallbackExInfo = (String) poMsg.obj;
					Utils.alertInfoDialog((Activity) moContext, null, lsCallbackExInfo, null, null, 0, true);
					break;

				// order set to paid: go on to recharge
				case 170:
					moProgressSetOrderStatus.dismiss();
					moProgressSetOrderStatus = null;
					// The in-memory row gets the paid status, so after the refresh its button
					// offers recharge without reloading the list.
					mlOrders.get(miSelectedIndex).put("status", Consts.ORDER_STATUS.get("paid"));
					notifyDataSetChanged();
					miSetOrderStatusTimes = 0;
					Utils.gotoActivity((Activity) moContext, DoRechargeActivity.class, false, "order_id", mlOrders
							.get(miSelectedIndex).get("id"));
					break;
				// setting the paid status failed: retry up to three times
				case 171:
					// Counting from the first failure, counts 1 and 2 send the request again, and
					// the third failure stops and shows an error.
					miSetOrderStatusTimes++;
					if (miSetOrderStatusTimes < 3)
					{
						Business.setOrderStatusPaid(moContext, moHandler,
								((YiXunApp) ((Activity) moContext).getApplication()).getSessionId(), mlOrders.get(
										miSelectedIndex).get("id"));
					}
					else
					{
						moProgressSetOrderStatus.dismiss();
						moProgressSetOrderStatus = null;
						miSetOrderStatusTimes = 0;

						Utils.alertInfoDialog((Activity) moContext, null, "更新订单状态失败，请联系APP相关负责人", null, null, 0,
								true);
					}
					break;
				case 131:
				case 133:
					// 131 and 133 are handled alike. They report the failure to the server and
					// show an alert, without opening a progress dialog.
					Business.setOrderStatusPayFailed(moContext, moHandler, ((YiXunApp) ((Activity) moContext)
							.getApplication()).getSessionId(), mlOrders.get(miSelectedIndex).get("id"));
					Utils.alertInfoDialog((Activity) moContext, null, "支付失败！", null, null, 0, true);
					break;
				case 130:
				case 132:
					// The progress dialog has to be opened before the request, because the 170
					// case and the final 171 case dismiss it.
					moProgressSetOrderStatus = Utils.showProgress((Activity) moContext, "正在更新订单状态...");

					Business.setOrderStatusPaid(moContext, moHandler, ((YiXunApp) ((Activity) moContext)
							.getApplication()).getSessionId(), mlOrders.get(miSelectedIndex).get("id"));
					break;
				}

			}
		};
	}

	@Override
	public int getCount()
	{
		return mlOrders.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mlOrders.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater loInflater = LayoutInflater.from(moContext);
		Holder loHolder;
		if (convertView == null)
		{
			convertView = loInflater.inflate(R.layout.item_order_list, null);

			loHolder = new Holder();
			loHolder.moTvTime = (TextView) convertView.findViewById(R.id.item_order_list_tv_time);
			loHolder.moBtnStatus = (Button) convertView.findViewById(R.id.item_order_list_btn_status);
			loHolder.moTvPrice = (TextView) convertView.findViewById(R.id.item_order_list_tv_price);
			loHolder.moTvAmount = (TextView) convertView.findViewById(R.id.item_order_list_tv_count);
			loHolder.moTvCost = (TextView) convertView.findViewById(R.id.item_order_list_tv_cost);

			convertView.setTag(loHolder);
		}

		loHolder = (Holder) convertView.getTag();

		final Map<String, String> lmItem = mlOrders.get(position);
		loHolder.moTvTime.setText(lmItem.get("created_at"));
		loHolder.moBtnStatus.setText(lmItem.get("status"));
		loHolder.moTvPrice.setText(lmItem.get("price"));
		loHolder.moTvAmount.setText(lmItem.get("amount"));
		loHolder.moTvCost.setText(lmItem.get("cost"));

		// Status strings are compared with Consts.ORDER_STATUS values. Any status other than
		// under_pay, paid or recharged ends up gray with no click listener.
		int liBtnColor = 0;
		String lsBtnText = "";
		View.OnClickListener loOnClick = null;
		// This assumes every order map has a status. A null status would throw on equals.
		if (lmItem.get("status").equals(Consts.ORDER_STATUS.get("under_pay")))
		{
			liBtnColor = moContext.getResources().getColor(R.color.orange);
			lsBtnText = "去付款";
			loOnClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					miSelectedIndex = position;
					moProgressSetOrderPaying = Utils.showProgress((Activity) moContext, "正在加载...");

					Business.setOrderStatusPaying(moContext, moHandler, ((YiXunApp) ((Activity) moContext)
							.getApplication()).getSessionId(), lmItem.get("id"));
				}
			};
		}
		else if (lmItem.get("status").equals(Consts.ORDER_STATUS.get("paid")))
		{
			liBtnColor = moContext.getResources().getColor(R.color.orange);
			lsBtnText = "去充值";
			loOnClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					miSelectedIndex = position;
					// A paid order goes straight to recharge with its id and sends no server
					// request.
					Utils.gotoActivity((Activity) moContext, DoRechargeActivity.class, false, "order_id", mlOrders
							.get(miSelectedIndex).get("id"));
				}
			};
		}
		else if (lmItem.get("status").equals(Consts.ORDER_STATUS.get("recharged")))
		{
			liBtnColor = moContext.getResources().getColor(R.color.green);
			lsBtnText = "已充值";
		}
		else
		{
			liBtnColor = moContext.getResources().getColor(R.color.gray);
			lsBtnText = "已取消";
		}

		loHolder.moBtnStatus.setTextColor(liBtnColor);
		// This label replaces the raw status text set above, so the button shows the action or
		// final state.
		loHolder.moBtnStatus.setText(lsBtnText);

		// a recycled view may still carry the listener of another order
		loHolder.moBtnStatus.setOnClickListener(loOnClick);

		return convertView;
	}

	private class Holder
	{
		private TextView moTvTime;
		private Button moBtnStatus;
		private TextView moTvPrice;
		private TextView moTvAmount;
		private TextView moTvCost;
	}
}
