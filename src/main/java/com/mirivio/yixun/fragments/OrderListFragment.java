/*
 * Shows the user's orders in a pull-to-refresh list fed by paged server requests. Each request
 * replies on moHandler with success 210 or failure 211, and mbIsRefresh, set just before each
 * request, decides whether the returned page replaces or extends the adapter's data. initWidgets
 * is public and must run after onCreateView, because it uses the list view and handler that are
 * built there.
 */
package com.mirivio.yixun.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.yixun.YiXunApp;
import com.mirivio.yixun.adapters.OrderListAdapter;
import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.Utils;
import com.mirivio.yixun.widgets.XListView;
import com.sytadex.yixun.R;

import java.util.List;
import java.util.Map;

public class OrderListFragment extends Fragment {
    private View moVMain;
    private Handler moHandler;
    private XListView moXlOrders;
    /**
     * True means the next successful page replaces the list, and false means it is appended.
     */
    private boolean mbIsRefresh;
    private OrderListAdapter moOrderAdapter;
    private AlertDialog moProgressLoading;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Built once and cached; a reused view is detached from its old parent before being
        // returned.
        if (null == moVMain) {
            moVMain = inflater.inflate(R.layout.fragment_order_list, null);
            initMembers();
            setHandler();
            setEventListeners();
        } else if (null != moVMain.getParent()) {
            // 实现fragment的缓存，防止重复创建视图
            ((ViewGroup)moVMain.getParent()).removeView(moVMain);
        }
        return moVMain;
    }

    /**
     * 初始化成员变量
     */
    private void initMembers() {
        moXlOrders = (XListView)moVMain.findViewById(R.id.order_list_xlv);
        moProgressLoading = null;
        mbIsRefresh = true;
        moOrderAdapter = new OrderListAdapter(getActivity());
    }

    @SuppressLint("HandlerLeak")
    private void setHandler() {
        moHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message poMsg) {
                // 用户已离开页面，应答到达时fragment已脱离activity
                if (null == getActivity()) {
                    return;
                }
                // The progress dialog exists only for the first load from initWidgets, so both
                // branches null-check it before dismissing.
                switch (poMsg.what) {
                case 210:
                    // 获取订单列表成功
                    if (null != moProgressLoading) {
                        moProgressLoading.dismiss();
                        moProgressLoading = null;
                    }
                    List<Map<String, String>> llOrders = (List<Map<String, String>>)poMsg.obj;
                    // A refresh resets the list to the first page, while a load-more appends the
                    // next page after the current last order.
                    if (mbIsRefresh) {
                        moXlOrders.stopRefresh();
                        moOrderAdapter.setData(llOrders);
                    } else {
                        moXlOrders.stopLoadMore();
                        moOrderAdapter.appendData(llOrders);
                    }
                    break;
                // The failure reply does not say which request failed, so both the refresh and
                // load-more indicators are stopped.
                case 211:
                    // 获取订单列表失败
                    moXlOrders.stopRefresh();
                    moXlOrders.stopLoadMore();
                    if (null != moProgressLoading) {
                        moProgressLoading.dismiss();
                        moProgressLoading = null;
                    }
                    Utils.alertInfoDialog(getActivity(), null,
                            (String)poMsg.obj, null, null, 0, true);
                    break;       
                default:
                    break;
                }
            }
        };
    }
    
    /**
     * 初始化控件
     */
    public void initWidgets() {
        // Loading more by pull is turned off here and refresh is turned on.
        moXlOrders.setPullLoadEnable(false);
        moXlOrders.setPullRefreshEnable(true);
        moXlOrders.setAdapter(moOrderAdapter);
        
        // 显示正在加载进度对话框
        moProgressLoading = Utils.showProgress(getActivity(),
                "正在加载订单列表...");
        // A null order id with 20 requests the newest page of up to 20 orders.
        Business.getOrders(getActivity(), moHandler,
                ((YiXunApp)getActivity().getApplication()).getSessionId(),
                null, 20);
    }
    
    /**
     * 设置事件监听
     */
    private void setEventListeners() {
        moXlOrders.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                mbIsRefresh = true;
                Business.getOrders(getActivity(), moHandler,
                        ((YiXunApp)getActivity().getApplication()).getSessionId(),
                        null, 20);
            }
            @Override
            public void onLoadMore() {
                // The adapter's last order id is sent as the cursor, so the next 20 orders follow
                // the ones already shown.
                mbIsRefresh = false;
                Business.getOrders(getActivity(), moHandler,
                        ((YiXunApp)getActivity().getApplication()).getSessionId(),
                        moOrderAdapter.getLastOrderId(),
                        20);
            }
        });
    }
}
