/*
 * Runs the registration form: at start it loads the college list and a verify-code image at the
 * same time, then checks the name, QQ and code fields and submits a registration. Every reply
 * comes back to moHandler as a message code. One progress dialog covers both start-up loads, and
 * whichever reply comes second closes it, which the flags mbCollegeLoaded and mbVCodeLoaded track.
 * After a successful registration the account and password are shown in two dialogs in a row, then
 * returned to the caller with RESULT_OK as the extras "account" and "password".
 */
package com.mirivio.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.mirivio.yixun.common.Business;
import com.mirivio.yixun.common.Utils;
import com.sytadex.yixun.R;

import java.util.List;
import java.util.Map;

public class RegisterActivity extends Activity
{
    /**
     * Code that alertInfoDialog posts to moHandler when OK is pressed; it differs from the reply
     * codes 10, 30, 260 and 261 handled in the same switch.
     */
    public static final int MSG_TYPE_OK_SHOW_ACCOUNT_DIALOG_INFO = -1;

    private EditText moEtName, moEtQQ, moEtVerifyCode;
    private ImageView moIvVerifyCode;
    private Button moBtnSubmit;
    /**
     * moProgressGetVerifyCode is shared by the start-up load of colleges and code and by every
     * later code refresh; moProgressRegister covers one submit.
     */
    private AlertDialog moProgressGetVerifyCode, moProgressRegister;
    private Spinner moSpUniversity;

    /**
     * Number of account dialogs shown so far: 1 after the success dialog, 2 after the reminder.
     * Case MSG_TYPE_OK_SHOW_ACCOUNT_DIALOG_INFO decides from it whether to remind again or finish.
     */
    private int miNoticeTimes;

    private Handler moHandler;

    private boolean mbCollegeLoaded, mbVCodeLoaded;

    /**
     * Kept from the successful reply so the reminder dialog and the result Intent can use them
     * after the first dialog closes.
     */
    private String msAccount, msPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initMembers();
        setHandler();
        initWidgets();
        setEventListeners();
    }

    private void initMembers()
    {
        this.moSpUniversity = (Spinner) this.findViewById(R.id.register_sp_college);
        this.moEtName = (EditText) this.findViewById(R.id.register_et_name);
        this.moEtQQ = (EditText) this.findViewById(R.id.register_et_qq);
        this.moEtVerifyCode = (EditText) this.findViewById(R.id.register_et_verify_code);
        this.moIvVerifyCode = (ImageView) this.findViewById(R.id.register_iv_verify_code);
        this.moBtnSubmit = (Button) this.findViewById(R.id.register_btn_submit);


        this.moProgressGetVerifyCode = null;
        this.moProgressRegister = null;

        this.miNoticeTimes = 0;

        this.mbCollegeLoaded = false;
        this.mbVCodeLoaded = false;
    }

    @SuppressLint("HandlerLeak")
    private void setHandler()
    {
        this.moHandler = new Handler()
        {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message poMsg)
            {
                switch (poMsg.what)
                {
                    // verify code loaded
                    case 10:
                        // The dialog is closed here only if the colleges have already arrived;
                        // otherwise case 260 closes it. Once the colleges are loaded, each later
                        // code refresh closes its own dialog here.
                        if (RegisterActivity.this.mbCollegeLoaded)
                        {
                            RegisterActivity.this.moProgressGetVerifyCode.dismiss();
                            RegisterActivity.this.moProgressGetVerifyCode = null;
                        }

                        Map<String, Object> lmVerifyCode = (Map<String, Object>) poMsg.obj;
                        // The code's reply has come, loaded or failed, so the colleges no longer keep the dialog open for it.
                        RegisterActivity.this.mbVCodeLoaded = true;

                        // "success" is a Boolean from the image parser, or the text "false" when the request failed.
                        if (Boolean.parseBoolean(String.valueOf(lmVerifyCode.get("success"))))
                        {
                            RegisterActivity.this.moIvVerifyCode.setImageBitmap((Bitmap) lmVerifyCode.get("bitmap"));
                        }
                        else
                        {
                            Utils.alertInfoDialog(RegisterActivity.this, null, (String) lmVerifyCode.get("msg"), null, null, 0, true);
                        }
                        break;

                    // register info submitted
                    case 30:
                        RegisterActivity.this.moProgressRegister.dismiss();
                        RegisterActivity.this.moProgressRegister = null;

                        Map<String, String> lmRegisterInfo = (Map<String, String>) poMsg.obj;

                        // Only the text "true" in any case counts as success; a missing value or
                        // any other text takes the failure branch.
                        if (Boolean.parseBoolean(lmRegisterInfo.get("success")))
                        {
                            RegisterActivity.this.msAccount = lmRegisterInfo.get("account");
                            RegisterActivity.this.msPassword = lmRegisterInfo.get("password");

                            Utils.alertInfoDialog(RegisterActivity.this, "注册成功", "账号：" + RegisterActivity.this.msAccount + "\n密码：" + RegisterActivity.this.msPassword + "\n" + "账号密码已发送至您的QQ邮箱，请注意查收", null, RegisterActivity.this.moHandler, RegisterActivity.MSG_TYPE_OK_SHOW_ACCOUNT_DIALOG_INFO, false);
                            RegisterActivity.this.miNoticeTimes++;
                        }
                        else
                        {
                            // On failure a new code is requested, which opens its own progress
                            // dialog, and then the error text is shown.
                            getVerifyCode();
                            Utils.alertInfoDialog(RegisterActivity.this, null, lmRegisterInfo.get("msg"), null, null, 0, true);
                        }
                        break;

                    // colleges loaded
                    case 260:
                        // Example: if the code arrived first, case 10 left the dialog open because
                        // mbCollegeLoaded was false, so it is closed here. If the colleges come
                        // first, mbVCodeLoaded is false and case 10 closes it later.
                        if (RegisterActivity.this.mbVCodeLoaded && RegisterActivity.this.moProgressGetVerifyCode != null)
                        {
                            RegisterActivity.this.moProgressGetVerifyCode.dismiss();
                            RegisterActivity.this.moProgressGetVerifyCode = null;
                        }

                        List<Map<String, String>> llColleges = (List<Map<String, String>>) poMsg.obj;

                        // Names keep the list order, so spinner position i is college i.
                        String[] laColleges = new String[llColleges.size()];

                        for (int i = 0; i < llColleges.size(); i++)
                        {
                            laColleges[i] = llColleges.get(i).get("name");
                        }

                        ArrayAdapter<String> loAdapter = new ArrayAdapter<String>(RegisterActivity.this, android.R.layout.simple_spinner_item, laColleges);
                        loAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        RegisterActivity.this.moSpUniversity.setAdapter(loAdapter);

                        RegisterActivity.this.mbCollegeLoaded = true;
                        break;

                    // colleges failed
                    case 261:
                        // The error text is shown and the activity finishes, so the form is never
                        // used without a college list.
                        Toast.makeText(RegisterActivity.this, (String) poMsg.obj, Toast.LENGTH_LONG).show();
                        RegisterActivity.this.finish();
                        break;

                    case RegisterActivity.MSG_TYPE_OK_SHOW_ACCOUNT_DIALOG_INFO:
                        // OK on the first dialog shows a second reminder. OK on the second returns
                        // the account and password with RESULT_OK and closes.
                        if (RegisterActivity.this.miNoticeTimes == 1)
                        {
                            Utils.alertInfoDialog(RegisterActivity.this,
                                    "请您记录账号和密码",
                                    "账号：" + RegisterActivity.this.msAccount + "\n密码：" + RegisterActivity.this.msPassword + "\n" + "亲，再次弹窗提醒您不是为了好玩，而是要您一定记住账号和密码，上网的时候要用哦！",
                                    null, RegisterActivity.this.moHandler,
                                    RegisterActivity.MSG_TYPE_OK_SHOW_ACCOUNT_DIALOG_INFO, false);
                            RegisterActivity.this.miNoticeTimes++;
                        }
                        else
                        {
                            Intent loData = new Intent();
                            loData.putExtra("account", RegisterActivity.this.msAccount);
                            loData.putExtra("password", RegisterActivity.this.msPassword);
                            setResult(RESULT_OK, loData);
                            RegisterActivity.this.finish();
                        }
                        break;
                }
            }
        };
    }

    private void initWidgets()
    {
        // Both requests start one after the other, and their replies (260 or 261, then 10) may
        // arrive in either order.
        Business.getColleges(this, this.moHandler);
        this.getVerifyCode();
    }

    private void setEventListeners()
    {
        this.moIvVerifyCode.setOnClickListener(new OnChangeVerifyCode());
        this.moBtnSubmit.setOnClickListener(new OnRegisterSubmit());
    }

    private void getVerifyCode()
    {
        // Each call opens a new progress dialog and overwrites the field; the reply with code 10
        // closes it.
        this.moProgressGetVerifyCode = Utils.showProgress(this, this.getResources().getString(R.string.loading_verify_code));
        Business.getVerifyCode(this, this.moHandler, ((YiXunApp) this.getApplication()).getYixunSession());
    }

    // 18 random digits sent as the ID number
    private String getRandomIdNo()
    {
        // Math.random() is below 1, so each cast gives a digit from 0 to 9 and the result is
        // always 18 characters long, possibly starting with 0.
        String lsIdNo = "";

        for (int i = 0; i < 18; i++)
        {
            lsIdNo += (String.valueOf((int) (Math.random() * 10)));
        }

        return lsIdNo;
    }

    private class OnChangeVerifyCode implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            getVerifyCode();
        }
    }

    private class OnRegisterSubmit implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            String lsName = moEtName.getText().toString();
            String lsQQ = moEtQQ.getText().toString();
            String lsVerifyCode = moEtVerifyCode.getText().toString();

            // The fields are checked in order, and only the first empty one gets a toast; nothing
            // is sent until all three are filled.
            if (Utils.isStrEmpty(lsName))
            {
                Toast.makeText(RegisterActivity.this, "请输入姓名", Toast.LENGTH_LONG).show();
            }
            else if (Utils.isStrEmpty(lsQQ))
            {
                Toast.makeText(RegisterActivity.this, "请输入QQ", Toast.LENGTH_LONG).show();
            }
            else if (Utils.isStrEmpty(lsVerifyCode))
            {
                Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_LONG).show();
            }
            else
            {
                // The progress dialog is stored before the request so that case 30 can dismiss it.
                moProgressRegister = Utils.showProgress(RegisterActivity.this, "正在注册...");

                // The city is fixed and the college is the spinner's selected text; the reply
                // reaches moHandler as code 30.
                Business.registerYixun(RegisterActivity.this,
                        RegisterActivity.this.moHandler,
                        ((YiXunApp) RegisterActivity.this.getApplication()).getYixunSession(),
                        "西安",
                        (String) moSpUniversity.getSelectedItem(),
                        getRandomIdNo(),
                        lsName,
                        lsQQ,
                        lsVerifyCode);
            }
        }
    }
}
