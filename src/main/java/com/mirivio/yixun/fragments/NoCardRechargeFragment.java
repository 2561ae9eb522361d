/*
 * Runs the card-free recharge screen: it picks a face value from server-reported card stock,
 * computes the amount to pay from card count, points and a per-card fee, places an order, then
 * walks that order through the paying and paid statuses. Every network reply comes back as a
 * Message on moHandler, so the switch there is the only place that reacts to server results. The
 * order id from a successful order is kept in msOrderId and reused by the later status updates.
 * The expected order is loadCardsInfo, then a recharge click, then a payment choice in the success
 * dialog, then the payment-result messages.
 */
package com.mirivio.yixun.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirivio.yixun.DoRechargeActivity;
import com.mirivio.yixun.YiXunApp;
import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.Utils;
import com.sytadex.yixun.R;

import java.util.Map;

/**
 * The view is inflated once and cached, so every field below lives as long as the fragment
 * instance, not the view hierarchy.
 */
public class NoCardRechargeFragment extends Fragment{
    private View moVMain;
    private RadioGroup moRgPrice;
    private RadioButton moRbPrice30;
    private RadioButton moRbPrice50;
    private RadioButton moRbPrice100;
    private Button moBtnDecreaseAmount; // 减卡片数量
    private Button moBtnIncreaseAmount; // 加卡片数量
    private TextView moTvAmount; // 显示卡片数量
    private EditText moEtPoints; // 显示使用积分
    private TextView moTvCost; // 显示实付费用
    private TextView moTvFee; // 显示平台费用
    private Button moBtnRecharge; // 服务器线下充值
    private Handler moHandler;
    private AlertDialog moProgressCardsInfo; // 获取卡信息进度
    private AlertDialog moProgressRecharge; // 充值进度
    private AlertDialog moProgressSetOrderStatus; // 设置订单进度
    /**
     * Stays null until a card-info reply succeeds, and loadCardsInfo uses that to decide whether
     * to fetch again.
     */
    private Map<String, String> mmCardsInfo;
    /**
     * Per-card platform fees for each face value; they stay 0 until card info arrives, so a failed
     * fetch gives a cost with no fee.
     */
    private float mfFee30;
    private float mfFee50;
    private float mfFee100;
    /**
     * Counts failed attempts to mark the order paid; it is reset to 0 on success and after giving
     * up.
     */
    private int miSetOrderStatusTimes;
    /**
     * Set only by a successful order reply and read by every later status update, so it must be
     * set before any payment-result message is handled.
     */
    private String msOrderId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Widgets, handler and listeners are set up only on the first call; later calls hand back
        // the same view after detaching it from its old parent, since a view can have only one
        // parent.
        if (null == this.moVMain) {
            moVMain = inflater.inflate(R.layout.fragment_no_card_recharge, null);
            initMembers();
            setHandler();
            initWidgets();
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
        moRgPrice = (RadioGroup)moVMain.findViewById(R.id.no_card_recharge_rg_price);        
        moRbPrice30 = (RadioButton)moVMain.findViewById(R.id.no_card_recharge_rb_price_30);
        moRbPrice50 = (RadioButton)moVMain.findViewById(R.id.no_card_recharge_rb_price_50);
        moRbPrice100 = (RadioButton)moVMain.findViewById(R.id.no_card_recharge_rb_price_100);
        moBtnDecreaseAmount = (Button)moVMain.findViewById(R.id.no_card_recharge_btn_decrease_card);
        moBtnIncreaseAmount = (Button)moVMain.findViewById(R.id.no_card_recharge_btn_increase_card);
        moTvAmount = (TextView)moVMain.findViewById(R.id.no_card_recharge_tv_count);
        moEtPoints = (EditText)moVMain.findViewById(R.id.no_card_recharge_et_use_records);
        moTvCost = (TextView)moVMain.findViewById(R.id.no_card_recharge_tv_should_pay);
        moTvFee = (TextView)moVMain.findViewById(R.id.no_card_recharge_tv_fee);
        moBtnRecharge = (Button)moVMain.findViewById(R.id.no_card_recharge_btn_recharge);
        // Starts the retry count at zero, so a new view starts with no failed status updates.
        miSetOrderStatusTimes = 0;
        moProgressRecharge = null;
        msOrderId = null;
        
        mfFee30 = 0.0f;
        mfFee50 = 0.0f;
        mfFee100 = 0.0f;
    }

    @SuppressLint("HandlerLeak")
    private void setHandler() {
        // Message codes come from server replies: 250/251 are card info, 120/121 placing the
        // order, 130–133 payment or recharge results, and 170/171 the mark-as-paid reply.
        moHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message poMsg) {
                // 用户已离开页面，应答到达时fragment已脱离activity
                if (null == getActivity()) {
                    return;
                }
                switch (poMsg.what) {
                // Each stock count disables its radio button when it is zero; afterwards the
                // smallest face value still in stock is pre-selected.
                case 250:
                    // 获取卡信息成功
                    moProgressCardsInfo.dismiss();
                    mmCardsInfo = (Map<String, String>) poMsg.obj;
                    // The count and fee values are parsed straight from the reply map.
                    int liCount30 = Integer.parseInt(mmCardsInfo.get("count_30"));
                    int liCount50 = Integer.parseInt(mmCardsInfo.get("count_50"));
                    int liCount100 = Integer.parseInt(mmCardsInfo.get("count_100"));
                    mfFee30 = Float.parseFloat(mmCardsInfo.get("fee_30"));
                    mfFee50 = Float.parseFloat(mmCardsInfo.get("fee_50"));
                    mfFee100 = Float.parseFloat(mmCardsInfo.get("fee_100"));
                    if (0 == liCount30) {
                        moRbPrice30.setEnabled(false);
                        moRbPrice30.setBackgroundResource(R.drawable.bg_price_disabled);
                    }
                    if (0 == liCount50) {
                        moRbPrice50.setEnabled(false);
                        moRbPrice50.setBackgroundResource(R.drawable.bg_price_disabled);
                    }
                    if (0 == liCount100) {
                        moRbPrice100.setEnabled(false);
                        moRbPrice100.setBackgroundResource(R.drawable.bg_price_disabled);
                    }
                    // If all three counts are zero, no button is checked, calcCost returns without
                    // updating the cost, and the recharge button is disabled below.
                    boolean lbHasCard = false;
                    if (liCount30 > 0) {
                        moRbPrice30.setChecked(true);
                        lbHasCard = true;
                    } else if (liCount50 > 0) {
                        moRbPrice50.setChecked(true);
                        lbHasCard = true;
                    } else if (liCount100 > 0) {
                        moRbPrice100.setChecked(true);
                        lbHasCard = true;
                    }
                    calcCost();
                    
                    if (false == lbHasCard) {
                        moBtnRecharge.setEnabled(false);
                    }
                    
                    break;
                // On failure the 50 option is checked with all fees still at 0, so the cost shown
                // has no platform fee.
                case 251:
                    // 获取卡信息失败
                    moProgressCardsInfo.dismiss();
                    moRbPrice50.setChecked(true);
                    calcCost();
                    break;
                // The progress reference is cleared so no later code dismisses a dialog that is
                // already gone.
                case 120:
                    // 下单成功
                    moProgressRecharge.dismiss();
                    moProgressRecharge = null;
                    Map<String, String> lmOrderInfo = (Map<String, String>) poMsg.obj;
                    // The "id" and "order_id" values are passed separately to the success dialog;
                    // only order_id is kept for the status updates.
                    msOrderId = lmOrderInfo.get("order_id");
                    String lsId = lmOrderInfo.get("id");
                    showOrderSuccessDialog(lsId, msOrderId);
                    break;
                // Clearing msOrderId means no stale id can be sent by a later status update.
                case 121:
                    // 下单失败
                    moProgressRecharge.dismiss();
                    moProgressRecharge = null;
                    msOrderId = null;
                    Utils.alertInfoDialog(getActivity(), null, (String)poMsg.obj,
                            null, null, 0, true);
                    break;
                // A success message shows a progress dialog and marks the order paid, and the
                // reply arrives as 170 or 171.
                case 130:
                case 132:
                    // 接收到支付成功、充值成功的消息时
                    moProgressSetOrderStatus = Utils.showProgress(getActivity(),
                            "正在更新订单状态...");
                    Business.setOrderStatusPaid(getActivity(), moHandler,
                            ((YiXunApp)getActivity().getApplication()).getSessionId(),
                            msOrderId);
                    break;
                // The order is marked pay-failed, but no progress dialog is shown and no reply
                // case is handled for it here.
                case 131:
                case 133:
                    // 接收到支付失败、充值失败的消息时
                    Business.setOrderStatusPayFailed(getActivity(), moHandler,
                            ((YiXunApp)getActivity().getApplication()).getSessionId(),
                            msOrderId);
                    Utils.alertInfoDialog(getActivity(), null, "支付失败！\n" +
                            "您可以到\"订单列表\"页查看订单并继续支付",
                            null, null, 0, true);
                    break;
                // Only after the server confirms the paid status does the screen move to
                // DoRechargeActivity, with the order id as the "order_id" extra.
                case 170:
                    // 设置订单已支付成功
                    moProgressSetOrderStatus.dismiss();
                    moProgressSetOrderStatus = null;
                    
                    miSetOrderStatusTimes = 0;
                    
                    // 跳转到充值完成页面
                    Utils.gotoActivity(getActivity(), DoRechargeActivity.class, false,
                            "order_id", msOrderId);
                    break;
                // Trace: first 171 makes the count 1 and retries, the second makes 2 and retries,
                // the third makes 3 and gives up, so three failed attempts in all before the error
                // alert.
                case 171:
                    // 设置订单已支付失败，最多重试3次
                    miSetOrderStatusTimes++;
                    if (miSetOrderStatusTimes < 3) {
                        Business.setOrderStatusPaid(getActivity(), moHandler,
                                ((YiXunApp)getActivity().getApplication()).getSessionId(),
                                msOrderId);
                    } else {
                        moProgressSetOrderStatus.dismiss();
                        moProgressSetOrderStatus = null;
                        miSetOrderStatusTimes = 0;
                        Utils.alertInfoDialog(getActivity(), null, "更新订单状态失败，" +
                                "请联系APP相关负责人", null, null, 0, true);
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }
    
    /**
     * Exposes the same handler the network calls reply to, so a caller outside this class can post
     * into the same switch.
     */
    public Handler getHandler() {
        return moHandler;
    }
    
    /**
     * The points field starts at the user's full point balance, so the first cost shown spends all
     * points.
     */
    private void initWidgets() {
        // 初始化积分等于使用积分
        int liPoint = ((YiXunApp)getActivity().getApplication()).getPoint();
        moEtPoints.setText(String.valueOf(liPoint));
    }
    
    /**
     * Safe to call repeatedly, because it fetches only while no card info is held, so after a 251
     * failure the next call tries again.
     */
    public void loadCardsInfo() {
        if (null == mmCardsInfo) {
            // 显示获取卡信息进度
            moProgressCardsInfo = Utils.showProgress(getActivity(), "请稍候...");
            // 开始从网络获取卡信息
            Business.getCardsInfo(getActivity(), moHandler,
                    ((YiXunApp)getActivity().getApplication()).getSessionId());
        }
    }
    
    /**
     * 设置事件监听器
     */
    private void setEventListeners() {
        moBtnDecreaseAmount.setOnClickListener(new OnDecreaseAmount());
        moBtnIncreaseAmount.setOnClickListener(new OnIncreaseAmount());
        moEtPoints.addTextChangedListener(new OnPointChanged());
        moRgPrice.setOnCheckedChangeListener(new OnPriceChange());
        moBtnRecharge.setOnClickListener(new OnAddOrder());
    }

    /*
     * 减少卡数量按钮的点击事件监听器
     */
    private class OnDecreaseAmount implements View.OnClickListener {
        @Override
        public void onClick(View poV) {
            // The amount text is parsed back each click, so the TextView is the only store of the
            // card count.
            String lsAmount = moTvAmount.getText().toString();
            int liAmount = Integer.parseInt(lsAmount);
            --liAmount;
            // The count never goes below 1: from 1 the decrement gives 0, which is turned back
            // into 1.
            if (0 == liAmount) {
                liAmount = 1;
            }
            moTvAmount.setText(String.valueOf(liAmount));
            
            // 数量变化时，重新计算花费
            calcCost();
        }
    }
    
    /*
     * 增加卡数量按钮的点击事件监听器
     */
    private class OnIncreaseAmount implements View.OnClickListener {
        @Override
        public void onClick(View poV) {
            String lsAmount = moTvAmount.getText().toString();
            int liAmount = Integer.parseInt(lsAmount);
            ++liAmount;
            // The count never goes above 10: from 10 the increment gives 11, which is clamped back
            // to 10.
            if (liAmount > 10) {
                liAmount = 10;
            }
            moTvAmount.setText(String.valueOf(liAmount));
            
            // 数量变化时，重新计算花费
            calcCost();
        }
    }
    
    /*
     * 使用的积分变化时的监听器
     */
    private class OnPointChanged implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // The allowed maximum is the user's point balance, read again on every edit.
            int liMaxPoint = ((YiXunApp)getActivity().getApplication()).getPoint();
            String lsPoint = s.toString();
            if (Utils.isStrEmpty(lsPoint) ||
                    Double.parseDouble(lsPoint) < 0) {
                // Calling setText inside onTextChanged fires this watcher again with the new text,
                // so an empty or negative entry re-enters as "0" and then recalculates.
                moEtPoints.setText("0");
            } else {
                // Entering more than the balance is clamped: with a balance of 500, typing 800
                // turns the text into "500".
                if (Double.parseDouble(lsPoint) > liMaxPoint) {
                    moEtPoints.setText(String.valueOf(liMaxPoint));
                }
            }
            // 积分发送变化时，重新计算花费
            calcCost();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
        
    }
    
    /*
     * 选择价格时的监听器
     */
    private class OnPriceChange implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup poGroup, int piCheckedId) {
            // 价格改变时，重新计算花费
            calcCost();

        }
        
    }
    
    /*
     * 重新计算花费
     */
    private void calcCost() {
        // Maps the checked radio button to a face value and that value's per-card fee.
        int liRbId = moRgPrice.getCheckedRadioButtonId();
        float lfUnitFee = 0.0f;
        int liPrice;
        if (R.id.no_card_recharge_rb_price_30 == liRbId) {
            liPrice = 30;
            lfUnitFee = mfFee30;
        } else if (R.id.no_card_recharge_rb_price_50 == liRbId) {
            liPrice = 50;
            lfUnitFee = mfFee50;
        } else if (R.id.no_card_recharge_rb_price_100 == liRbId) {
            liPrice = 100;
            lfUnitFee = mfFee100;
        } else {
            // Returns with no button checked, which leaves the last cost and fee text as they
            // were.
            return;
        }            
        
        int liAmount = Integer.parseInt(moTvAmount.getText().toString());
        int liPoint = Integer.parseInt(moEtPoints.getText().toString());
        // Each point is worth 0.1 and the discount can never exceed the card total; example: price
        // 50, amount 2, 300 points, fee 1.5 gives 100 − min(30, 100) + 3 = 73.0.
        float lfCost = liPrice * liAmount - Math.min(0.1f * liPoint, liPrice * liAmount) + liAmount * lfUnitFee;
        moTvCost.setText(String.valueOf(lfCost));
        // The fee line shows only the fee part, in the example above 2 × 1.5 = 3.0.
        moTvFee.setText(String.valueOf(liAmount * lfUnitFee));
    }
    
    /**
     * 服务器线下充值按钮的点击事件监听器
     */
    private class OnAddOrder implements View.OnClickListener {
        @Override
        public void onClick(View poV) {
            // 获取各参数数据
            int liRbId = moRgPrice.getCheckedRadioButtonId();
            // Any id other than 30 or 50, including none checked, is sent as "100".
            String lsPrice;
            if (R.id.no_card_recharge_rb_price_30 == liRbId) {
                lsPrice = "30";
            } else if (R.id.no_card_recharge_rb_price_50 == liRbId) {
                lsPrice = "50";
            } else {
                lsPrice = "100";
            }
            // Amount and points go to the server as the text shown, not as the calcCost result.
            String lsAmount = moTvAmount.getText().toString();
            String lsPoint = moEtPoints.getText().toString();
            
            // 显示添加订单进度
            moProgressRecharge = Utils.showProgress(getActivity(),
                    "正在下单...");
            // 开始向网络添加订单
            Business.addOrder(getActivity(), moHandler, lsPrice, lsAmount,
                    lsPoint, ((YiXunApp)getActivity().getApplication()).getSessionId());

        }
    }
    
    @SuppressLint("InflateParams")
    private void showOrderSuccessDialog(final String psId, final String psOrderId) {
        // Reads the current form again rather than the order reply, so it shows what the user
        // selected when the dialog opens.
        LayoutInflater loInflater = getActivity().getLayoutInflater();
        final AlertDialog loDialog = new AlertDialog.Builder(getActivity()).create();
        View loView = loInflater.inflate(R.layout.dialog_order_success, null);
        loDialog.setView(loView);
        loDialog.show();
        // The window content is replaced after show(), and the findViewById calls below then
        // resolve in that layout.
        loDialog.getWindow().setContentView(R.layout.dialog_order_success);
        loDialog.setCanceledOnTouchOutside(false);
        loDialog.setCancelable(true);
        
        TextView loTvPrice = (TextView)loDialog.findViewById(R.id.dialog_order_success_tv_price);
        TextView loTvAmount = (TextView)loDialog.findViewById(R.id.dialog_order_success_tv_amount);
        TextView loTvCost = (TextView)loDialog.findViewById(R.id.dialog_order_success_tv_cost);
        TextView loTvPoint = (TextView)loDialog.findViewById(R.id.dialog_order_success_tv_point);
        Button loBtnPayByAli = (Button)loDialog.findViewById(R.id.dialog_order_success_btn_pay_by_ali);
        
        // Uses the same face-value mapping as OnAddOrder, so an unmatched id shows "100" here too.
        int liRbId = moRgPrice.getCheckedRadioButtonId();
        String lsPrice;
        if (R.id.no_card_recharge_rb_price_30 == liRbId) {
            lsPrice = "30";
        } else if (R.id.no_card_recharge_rb_price_50 == liRbId) {
            lsPrice = "50";
        } else {
            lsPrice = "100";
        }
        String lsAmount = moTvAmount.getText().toString();
        String lsPoint = moEtPoints.getText().toString();
        // The displayed cost string is reused as the payment amount and inside the order
        // description.
        final String lsCost = moTvCost.getText().toString();
        
        loTvPrice.setText(lsPrice);
        loTvAmount.setText(lsAmount);
        loTvCost.setText(lsCost);
        loTvPoint.setText(lsPoint);
        
        final String lsBody = "面值：" + lsPrice + "元，数量：" + lsAmount +
                "，总金额：" + lsCost + "元";
        
        loBtnPayByAli.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View poV) {
                // The order is first marked as paying, then the payment-type dialog is opened with
                // moHandler so its replies can reach the switch in setHandler.
                loDialog.dismiss();
                Business.setOrderStatusPaying(getActivity(), moHandler,
                        ((YiXunApp)getActivity().getApplication()).getSessionId(),
                        psOrderId);
                Utils.alertPayTypesDialog(getActivity(), moHandler, psId,
                        psOrderId, "翼讯账户充值", lsBody, lsCost);
            }           
        });
    }
}
