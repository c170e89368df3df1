/*
 * Shows the card and top-up amount passed in by the intent and first fetches a server random
 * number over HTTP. It then configures the secure SipBox field with that number and lets the user
 * enter a six-digit PIN. On success onComplete stores the random, configures the field and
 * schedules SipBoxReadyRunnable; on failure it switches to a retry view, and tapping the loading
 * text re-sends the request. The start button encrypts the PIN through the SipBox. It forwards the
 * ciphertext, the encrypted random, the server random and the original extras to
 * BocDepositDoingActivity, then sends a broadcast and finishes.
 */
package com.draneza.Zyecb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cfca.mobile.sip.CFCASipDelegator;
import cfca.mobile.sip.SipBox;
import cfca.mobile.sip.SipResult;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.bean.UserInfo;
import com.draneza.Zyecb.util.PARAM;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.draneza.Zyecb.net.HttpRequester;
import com.draneza.Zyecb.volley.VolleyCallBack;
import com.quavovik.minipay.lib.business.utility.DatetimeUtils;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.lorvatix.mobile.log.CodeException;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.UUID;

/**
 * 充值界面
 */
public class BocDepositNewActivity extends AppCompatActivity implements View.OnClickListener, CFCASipDelegator,
        VolleyCallBack {

    /**
     * Request codes tag each HttpRequester call so replies can be told apart in onComplete, which
     * acts only on requestCodeRandomNum.
     */
    private static int requestCodeRandomNum = 1003;
    private static int requestCodeSubmit = 1004;
    private static int requestCodeQuery = 1005;
    private static int requestCodeCheck = 1006;

    private TextView cardNumView;
    private TextView tranAmtView;
    SipBox sipBox;
    private SharedPreferencesUtil accountHelper;
    private UserInfo userInfo;
    private String cardNumber;
    /**
     * Amount from the intent in hundredths; getLongExtra yields 0 when the extra is missing.
     */
    private Long rechargeMoney;
    private String deviceSerial;

    /**
     * Replaced with a fresh map by buildRequestParams before every random-number request.
     */
    private HashMap requestParams;

    private String amountText;
    private String encryptPassword;
    private String encryptRandomNum;
    /**
     * Cleared at the start of each random-number reply and set only on success, so a failed reply
     * never leaves an older random in place.
     */
    private String serverRandom;
    private LinearLayout loadingView;
    private TextView loadingText;
    private ProgressBar loadingBar;
    private LinearLayout tryAgainView;
    private String logTag = "BocDepositNewActivity";


    private void initViews() {
        tryAgainView = (LinearLayout) findViewById(R.id.deposit_try_again);
        cardNumView = (TextView) findViewById(R.id.cardNumTx);
        cardNumView.setText(PARAM.getCardFormat(cardNumber));

        tranAmtView = (TextView) findViewById(R.id.tran_amt_tx);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // Hundredths are divided by 100.0 and given two decimals, e.g. 12345 shows "123.45" and 0
        // shows "0.00".
        tranAmtView.setText(decimalFormat.format(rechargeMoney / 100.0));

        sipBox = (SipBox) findViewById(R.id.boc_sipbox);
        sipBox.addTextChangedListener(new PasswordTextWatcher(this));

        loadingView = (LinearLayout) findViewById(R.id.loadingView);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        loadingText = (TextView) findViewById(R.id.loadingTx);
    }

    /**
     * State 0 hides both overlays, 1 shows the loading bar and hides retry, and 2 shows retry with
     * text written to loadingText. Text is used only by state 2, and any other state changes
     * nothing.
     */
    private void showState(int state, String text) {
        switch (state) {
            case 0:
                loadingView.setVisibility(View.GONE);
                tryAgainView.setVisibility(View.GONE);
                break;
            case 1:
                tryAgainView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                loadingView.setVisibility(View.GONE);
                tryAgainView.setVisibility(View.VISIBLE);
                loadingText.setText(text);
                break;
        }
    }


    //提交充值
    private void submitDeposit(SipBox sipBox) {

        // Only non-empty input is encrypted; empty input stays on this screen with a field error.
        if (sipBox != null && sipBox.getText().length() > 0) {
            try {
                // getValue encrypts the entry and can throw CodeException, which the catch handles
                // without leaving the activity, so the user can correct the PIN.
                SipResult sipResult = sipBox.getValue();

                PARAM.LOG("testForSip-----密码加密完成");
                //加密后的密码
                encryptPassword = sipResult.getEncryptPassword();

                //加密后的随机数
                encryptRandomNum = sipResult.getEncryptRandomNum();

                //充值进行
                Intent intent = new Intent(this, BocDepositDoingActivity.class);
                // Card, amount and device serial are forwarded exactly as read in onCreate,
                // together with both ciphertexts and the server random the field was configured
                // with.
                intent.putExtra("extra.card.number", cardNumber);
                intent.putExtra("extra.recharge.money", rechargeMoney);
                intent.putExtra("extra.deposit.password", encryptPassword);
                intent.putExtra("extra.deposit.passwordrc", encryptRandomNum);
                intent.putExtra("extra.server.rc", serverRandom);
                intent.putExtra("extra.device.serial", deviceSerial);

                startActivity(intent);
                // finish() removes the PIN screen from the back stack, so returning from the next
                // screen does not land here.
                BocDepositNewActivity.this.sendBroadcast(new Intent("com.quavovik.minipay.update.ecash"));
                BocDepositNewActivity.this.finish();

            } catch (CodeException e) {
                e.printStackTrace();

                // The code is compared as a lowercase hex string; only this one code sets a field
                // error, and every other code is only logged.
                if ("c0010003".equals(Integer.toHexString(e.getCode()))) {
                    sipBox.setError("请输入六位密码");
                }

                PARAM.LOG("---加密错误，错误码-" + Integer.toHexString(e.getCode()) + "---错误信息--" + e.getMessage());
            }
        } else {
            PARAM.LOG(logTag+"--Encrypt-----input is empty");
            sipBox.setError("密码不能为空");
        }
    }

    /**
     * 请求控件加密所需的服务器随机数
     */
    private void requestRechargeData() {
        // The loading overlay stays until onComplete shows the field (state 0) or the retry view
        // (state 2).
        showState(1, "请稍候");
        buildRequestParams();
        HashMap<String, String> headParams = new HashMap<String, String>();
        headParams.put("AppName", "测试app");
        // The reply comes back through onComplete with requestCodeRandomNum, carrying the header
        // map and the parameters built just above.
        HttpRequester.request(this, requestCodeRandomNum, GlobalConfig.RANDOM_URL, this, headParams, requestParams);
    }

    //设置控件-----
    private void configureSipBox(SipBox sipBox) {
        // Equal minimum and maximum lengths mean exactly six digits are accepted.
        sipBox.setPasswordMaxLength(6);//设置密码最大长度
        sipBox.setPasswordMinLength(6);//设置密码最小长度
        sipBox.setKeyBoardType(SipBox.NUMBER_KEYBOARD);
        sipBox.setOutputValueType(2);

        sipBox.setKeyToEncrypt(0);//设置控件密码加密算法
        PARAM.LOG(logTag+"-控件加密随机数----" + serverRandom);
        // Must run after serverRandom is set; onComplete calls this only on a successful reply, so
        // the field always gets the random from that reply.
        sipBox.setRandomKey_S(serverRandom);//设置控件密码的随机数

        sipBox.setSipDelegator(this);

        sipBox.onKeyboardDismiss();
    }

    private void buildRequestParams() {

        // A new timestamp and UUID are made on every request. The "yyyyMMdd HHmmss" format splits
        // on the space into an 8-digit trandt and a 6-digit trantm. shortTime drops the first two
        // year digits, and one UUID fills both uuid and transseqno.
        requestParams = new HashMap();
        systemTime = DatetimeUtils.getDateTime("yyyyMMdd HHmmss");
        shortTime = systemTime.substring(2, systemTime.length());

        uuid = UUID.randomUUID().toString();
        PARAM.LOG("---11-系统时间---" + systemTime + "---uuid-" + uuid + "****" + userInfo.getUserID());
        requestParams.put("clentid", userInfo.getClentId());
        requestParams.put("userid", userInfo.getUserID());
        requestParams.put("acton", userInfo.getCustId());
        requestParams.put("chnflg", "1");
        requestParams.put("trandt", systemTime.split(" ")[0]);
        requestParams.put("trantm", systemTime.split(" ")[1]);
        requestParams.put("uuid", uuid);
        requestParams.put("transseqno", uuid);

    }


    @Override
    public void onComplete(int requestCode, int resultCode, Object data) {
        // Result code 0 carries the random as data and 1 carries an error, while 2 and 3 are other
        // failures. Any other code leaves the loading overlay showing.
        if (requestCode == requestCodeRandomNum) {
            PARAM.LOG(logTag + "--onComplete---" + data);

            serverRandom = null;

            switch (resultCode) {
                case 0:
                    showState(0, null);
                    serverRandom = data.toString();
                    //显示SipBox
                    configureSipBox(sipBox);
                    // The 500 ms delay runs SipBoxReadyRunnable on the main thread after
                    // configuration and the overlay change.
                    new Handler().postDelayed(new SipBoxReadyRunnable(this), 500);
                    break;
                case 2:
                    showState(2, "获取数据失败，点击重试");
                    break;
                case 3:
                    showState(2, "数据失败，点击重试");
                    break;
                case 1:
                    // Only the exact Volley ServerError class name counts as a server error; any
                    // other error text is reported as a network error.
                    if("com.android.volley.ServerError".equals(data.toString()))
                    {
                        showState(2, "服务器错误，点击重试");
                    }
                    else
                    {
                        showState(2, "网络错误，点击重试");
                    }

                    break;
            }
        }
    }

    private String systemTime;
    private String shortTime;//去掉20
    private String uuid;


    @Override
    public void beforeKeyboardShow(SipBox box, int result) {

    }

    @Override
    public void afterKeyboardHidden(SipBox box, int result) {

    }

    @Override
    public void afterClickDown(SipBox box) {
        // The secure keyboard is hidden each time the SipBox reports this callback.
        box.hideSecurityKeyBoard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_btn:
                PARAM.LOG(logTag + "-----开始充值----");
                submitDeposit(sipBox);
                break;
            // The loading text holds the retry message in state 2, so tapping it rebuilds the
            // parameters and requests a new random.
            case R.id.loadingTx:
                requestRechargeData();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boc_deposit_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        accountHelper = new SharedPreferencesUtil(this);
        userInfo = accountHelper.getUserInfo();

        cardNumber = getIntent().getStringExtra("extra.card.number");
        rechargeMoney = getIntent().getLongExtra("extra.recharge.money", 0);
        deviceSerial = getIntent().getStringExtra("extra.device.serial");
        amountText = Long.toString(rechargeMoney);
        initViews();

        requestRechargeData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the superclass still gets the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
