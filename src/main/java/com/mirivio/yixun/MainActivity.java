/*
 * Runs the main screen, which pages between three fragments (user info, no-card recharge, order
 * list) in a ViewPager with a matching tab strip, a popup menu and a notice banner. onCreate calls
 * initMembers, setHandler, initWidgets and setEventListeners in that order, because the handler,
 * adapter and listeners all use the views and fragments that initMembers looks up. Replies from
 * Business requests come back to moHandler as message codes, and the handler fills the notice
 * banner or shows the points-rule dialog. Payment results from onActivityResult are passed on to
 * the recharge fragment's own handler. Index 0, 1 and 2 mean the same page in the fragment array,
 * the tab arrays and every page-selection branch.
 */
package com.mirivio.yixun;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.yixun.adapters.FragmentPageAdapter;
import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.Utils;
import com.mirivio.yixun.fragments.NoCardRechargeFragment;
import com.mirivio.yixun.fragments.OrderListFragment;
import com.mirivio.yixun.fragments.UserInfoFragment;
import com.sytadex.yixun.R;

import java.util.Map;

public class MainActivity extends FragmentActivity
{
    private ViewPager moVp;
    private Button moBtnMenu;
    /**
     * The three tab arrays run parallel to maFragments: entry i is the tab of page i, and
     * OnSwitchPage colours it by that index.
     */
    private LinearLayout[] maLlTabs;
    private TextView[] maTvTabs;
    private View[] maVTabs;
    private LinearLayout moLlNotice;
    private TextView moTvNotice;

    private PopupWindow moPwMenu;

    /**
     * Created once and handed to the page adapter, so the casts by index in onStart,
     * onActivityResult and OnSwitchPage reach the same fragment instances the pager shows.
     */
    private Fragment[] maFragments;
    /**
     * Time in milliseconds of the last back press that did not exit. It starts at 0, so the first
     * press is always far more than 2000 ms later and only shows the toast.
     */
    private long mlLastBackPressTime;
    /**
     * Progress dialog opened by getPointsRegular; the handler dismisses it and sets it back to
     * null on reply code 220 or 221.
     */
    private AlertDialog moProgressGetPointsRegular;
    /**
     * True until the first onStart, so the refresh of the current page is skipped on the start
     * that follows creation.
     */
    private boolean mbFirstStart;
    /**
     * Notice title and content from reply code 40. It stays null until that reply arrives, and
     * OnViewNotice does nothing while it is null.
     */
    private Map<String, String> mmNotice;

    private Handler moHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initMembers();
        setHandler();
        initWidgets();
        setEventListeners();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Starts after the first one, such as coming back from another activity, refresh the page
        // that is showing. Page 1 is not refreshed here.
        if (this.mbFirstStart)
        {
            this.mbFirstStart = false;
        }
        else
        {
            if (this.moVp.getCurrentItem() == 0)
            {
                ((UserInfoFragment) this.maFragments[0]).initWidgets();
            }
            else if (this.moVp.getCurrentItem() == 2)
            {
                try
                {
                    Log.v("shit", "Refresh...........");
                    ((OrderListFragment) this.maFragments[2]).initWidgets();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        long llTime = System.currentTimeMillis();

        // Example: presses at 10000 and 11500 ms differ by 1500, which is under 2000, so the
        // activity exits; presses at 10000 and 12500 differ by 2500, so the time is stored and the
        // toast shows again.
        if (llTime - this.mlLastBackPressTime < 2000L)
        {
            super.onBackPressed();
        }
        else
        {
            this.mlLastBackPressTime = llTime;
            Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
        }
    }

    private void initMembers()
    {
        this.moBtnMenu = (Button) this.findViewById(R.id.main_btn_menu);
        this.maLlTabs = new LinearLayout[]{(LinearLayout) this.findViewById(R.id.main_ll_user_info), (LinearLayout) this.findViewById(R.id.main_ll_no_card_recharge), (LinearLayout) this.findViewById(R.id.main_ll_order_list)};
        this.maTvTabs = new TextView[]{(TextView) this.findViewById(R.id.main_tv_user_info), (TextView) this.findViewById(R.id.main_tv_no_card_recharge), (TextView) this.findViewById(R.id.main_tv_order_list)};
        this.maVTabs = new View[]{this.findViewById(R.id.main_v_user_info), this.findViewById(R.id.main_v_no_card_recharge), this.findViewById(R.id.main_v_order_list)};
        this.moLlNotice = (LinearLayout) this.findViewById(R.id.main_ll_notice);
        this.moTvNotice = (TextView) this.findViewById(R.id.main_tv_notice);
        this.moVp = (ViewPager) this.findViewById(R.id.main_vp);

        this.moPwMenu = null;

        // The order here must match the tab view arrays above and the indices used in
        // OnTabClicked.
        this.maFragments = new Fragment[]{new UserInfoFragment(), new NoCardRechargeFragment(), new OrderListFragment()};

        this.moProgressGetPointsRegular = null;

        this.mlLastBackPressTime = 0;

        this.mbFirstStart = true;
    }

    @SuppressLint("HandlerLeak")
    private void setHandler()
    {
        this.moHandler = new Handler()
        {
            @Override
            public void handleMessage(Message poMsg)
            {
                // Codes 40, 220 and 221 answer the requests made in initWidgets and
                // getPointsRegular. Any other code is ignored.
                switch (poMsg.what)
                {
                    // notice loaded
                    case 40:
                        MainActivity.this.mmNotice = (Map<String, String>) poMsg.obj;
                        // The banner is only made visible when the title is not empty; otherwise
                        // it keeps the visibility set in the layout.
                        String lsNotice = MainActivity.this.mmNotice.get("title");
                        if (!Utils.isStrEmpty(lsNotice))
                        {
                            MainActivity.this.moLlNotice.setVisibility(View.VISIBLE);
                            MainActivity.this.moTvNotice.setText(lsNotice);
                        }
                        break;

                    // points regular loaded
                    case 220:
                        // The progress dialog is dismissed before the rule or error dialog is
                        // shown, so it does not stay behind the result.
                        MainActivity.this.moProgressGetPointsRegular.dismiss();
                        MainActivity.this.moProgressGetPointsRegular = null;

                        Map<String, String> lmRegular = (Map<String, String>) poMsg.obj;

                        Utils.alertInfoDialog(MainActivity.this, "积分规则", lmRegular.get("regular"), null, null, 0, true);
                        break;

                    // points regular failed
                    case 221:
                        MainActivity.this.moProgressGetPointsRegular.dismiss();
                        MainActivity.this.moProgressGetPointsRegular = null;

                        Utils.alertInfoDialog(MainActivity.this, null, (String) poMsg.obj, null, null, 0, true);
                        break;
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result, whatever its requestCode, is sent to the recharge fragment's
        // handler. The code stays 133 unless the extra "result" equals "success".
        Handler loHandler = ((NoCardRechargeFragment) this.maFragments[1]).getHandler();
        Message loMsg = new Message();
        // 133: recharge failed, 132: recharge succeeded
        loMsg.what = 133;
        if (data != null)
        {
            String resMsg = data.getStringExtra("result");
            // Spaces around "success" are ignored. On success the ORDERSEQ extra becomes the
            // message object with code 132; otherwise the result text itself is sent with code
            // 133.
            if (resMsg.trim().equals("success"))
            {
                String lsOrderId = data.getStringExtra("ORDERSEQ");
                loMsg.what = 132;
                loMsg.obj = lsOrderId;
            }
            else
            {
                loMsg.obj = resMsg;
            }
        }
        else
        {
            // When no Intent comes back, a fixed failure text is sent with code 133.
            loMsg.obj = "支付失败";
        }
        loHandler.sendMessage(loMsg);
    }

    private void initWidgets()
    {
        // The popup is built here, before setEventListeners, so OnShowMenu has a window to show.
        this.initMenu();

        // The adapter gets the same array held in maFragments, so the pages it shows are the
        // instances cast elsewhere by index.
        FragmentPageAdapter loPageAdapter = new FragmentPageAdapter(this.getSupportFragmentManager(), this.maFragments);
        this.moVp.setAdapter(loPageAdapter);

        // The notice request is sent with the app's session id; its reply reaches moHandler as
        // code 40.
        Business.getNotice(this, this.moHandler, ((YiXunApp) this.getApplication()).getSessionId());
    }

    private void setEventListeners()
    {
        this.moBtnMenu.setOnClickListener(new OnShowMenu());
        this.moVp.setOnPageChangeListener(new OnSwitchPage());
        this.moLlNotice.setOnClickListener(new OnViewNotice());

        for (LinearLayout loLlTab : this.maLlTabs)
        {
            loLlTab.setOnClickListener(new OnTabClicked());
        }
    }

    /**
     * When piIndex differs from the current page, setCurrentItem fires OnSwitchPage, so a caller
     * gets the same refresh and tab colouring as a swipe.
     */
    public void switchPage(int piIndex)
    {
        this.moVp.setCurrentItem(piIndex);
    }

    public void getPointsRegular()
    {
        // The dialog must be stored before the request starts, because the handler dismisses it on
        // code 220 or 221.
        this.moProgressGetPointsRegular = Utils.showProgress(this, "正在加载积分规则...");
        Business.getPointsRegular(this, this.moHandler, ((YiXunApp) this.getApplication()).getSessionId());
    }

    @SuppressLint("InflateParams")
    private void initMenu()
    {
        View loMenuView = LayoutInflater.from(this).inflate(R.layout.menu_main, null);
        Button loBtnContact = (Button) loMenuView.findViewById(R.id.menu_main_btn_contact);

        loBtnContact.setOnClickListener(new OnShowContacts());

        // The popup is sized to its content.
        this.moPwMenu = new PopupWindow(loMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.moPwMenu.setTouchable(true);
        // A background drawable is set together with outside-touchable, so a tap outside the popup
        // closes it.
        this.moPwMenu.setBackgroundDrawable(new BitmapDrawable());
        this.moPwMenu.setOutsideTouchable(true);
    }

    private class OnShowMenu implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Drops the menu below the button, moved across by the button's right coordinate less
            // the converted 93 value and down by the converted 11.5 value.
            MainActivity.this.moPwMenu.showAsDropDown(MainActivity.this.moBtnMenu, MainActivity.this.moBtnMenu.getRight() - Utils.dip2px(MainActivity.this, 93.0f), Utils.dip2px(MainActivity.this, 11.5f));
        }
    }

    private class OnShowContacts implements View.OnClickListener
    {
        @SuppressLint("InflateParams")
        @Override
        public void onClick(View v)
        {
            // The menu is closed first so it does not stay over the contact dialog.
            MainActivity.this.moPwMenu.dismiss();

            AlertDialog loDialog = new AlertDialog.Builder(MainActivity.this).create();
            loDialog.setView(MainActivity.this.getLayoutInflater().inflate(R.layout.dialog_contact, null));
            // The window content is replaced only after show, because an AlertDialog sets up its
            // own content when first shown. After that, findViewById on the dialog finds the OK
            // button in dialog_contact.
            loDialog.show();
            loDialog.getWindow().setContentView(R.layout.dialog_contact);
            loDialog.setCanceledOnTouchOutside(true);
            loDialog.setCancelable(true);

            Button loBtnOk = (Button) loDialog.findViewById(R.id.dialog_contact_btn_ok);
            loBtnOk.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    loDialog.dismiss();
                }
            });
        }
    }

    private class OnSwitchPage implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int piIndex)
        {
            // Each selection reloads the data of the fragment being shown.
            if (piIndex == 0)
            {
                ((UserInfoFragment) MainActivity.this.maFragments[0]).initWidgets();
            }
            else if (piIndex == 1)
            {
                ((NoCardRechargeFragment) MainActivity.this.maFragments[1]).loadCardsInfo();
            }
            else if (piIndex == 2)
            {
                ((OrderListFragment) MainActivity.this.maFragments[2]).initWidgets();
            }

            // The selected tab gets blue text and a blue underline view; every other tab gets gray
            // text and a transparent underline.
            for (int i = 0; i < MainActivity.this.maLlTabs.length; i++)
            {
                if (piIndex == i)
                {
                    MainActivity.this.maTvTabs[i].setTextColor(MainActivity.this.getResources().getColor(R.color.blue));
                    MainActivity.this.maVTabs[i].setBackgroundColor(MainActivity.this.getResources().getColor(R.color.blue));
                }
                else
                {
                    MainActivity.this.maTvTabs[i].setTextColor(MainActivity.this.getResources().getColor(R.color.drak_gray));
                    MainActivity.this.maVTabs[i].setBackgroundColor(MainActivity.this.getResources().getColor(R.color.trans));
                }
            }
        }
    }

    private class OnTabClicked implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int liIndex;

            // The clicked view's id is mapped to its page index; an id outside the three tabs
            // returns without changing the page.
            switch (v.getId())
            {
                case R.id.main_ll_user_info:
                    liIndex = 0;
                    break;

                case R.id.main_ll_no_card_recharge:
                    liIndex = 1;
                    break;

                case R.id.main_ll_order_list:
                    liIndex = 2;
                    break;

                default:
                    return;
            }

            // Changing the page fires OnSwitchPage, which does the refresh and tab colouring.
            MainActivity.this.moVp.setCurrentItem(liIndex);
        }
    }

    private class OnViewNotice implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Before the notice reply arrives there is nothing to show, so the tap is ignored.
            if (MainActivity.this.mmNotice != null)
            {
                Utils.alertInfoDialog(MainActivity.this, MainActivity.this.mmNotice.get("title"), MainActivity.this.mmNotice.get("content"), "确定", null, -1, true);
            }
        }
    }
}
