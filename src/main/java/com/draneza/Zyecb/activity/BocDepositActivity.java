/*
 * Runs the PIN-entry step of a card deposit. It reads the card number, amount and device serial
 * from the launching intent, then shows a loading overlay while GetRandomNumTask fetches a server
 * random. When that succeeds, the SipBox is configured with the random as its encryption key, so
 * the random must be stored before InitSipBox runs. A click on start_btn runs Encrypt, which
 * forwards the encrypted PIN, its encrypted random and the server random to
 * BocDepositDoingActivity and closes this screen. On failure a retry view is shown, and tapping
 * loadingTx restarts the same task.
 */
package com.draneza.Zyecb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cfca.mobile.sip.CFCASipDelegator;
import cfca.mobile.sip.SipBox;
import cfca.mobile.sip.SipResult;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.app.AppContext;
import com.draneza.Zyecb.bean.UserInfo;
import com.draneza.Zyecb.util.PARAM;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.quavovik.minipay.lib.business.task.BaseTask;
import com.quavovik.minipay.lib.business.task.GetRandomNumTask;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.ble.MinipayBleProxy;
import com.lorvatix.mobile.log.CodeException;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Collects the card PIN through a SipBox and passes the encrypted result, with the card number,
 * amount and server random, to BocDepositDoingActivity.
 */
public class BocDepositActivity extends AppCompatActivity implements View.OnClickListener, CFCASipDelegator {
    /**
     * Consecutive codes derived from RANDOM_NUM_FLAG: 1003, 1004, 1005 and 1006.
     */
    private static int RANDOM_NUM_FLAG = 1003;
    private static int DEPOSIT_FLAG = RANDOM_NUM_FLAG + 1;
    private static int CONFIRM_FLAG = DEPOSIT_FLAG + 1;
    private static int CORRECT_FLAG = CONFIRM_FLAG + 1;
    private String TAG = "BocDepositActivity";

    private String cardNum, password, password_rc;
    private TextView tranAmtTx, cardNumTx;
    private Button startBtn;
    private UserInfo userInfo;
    private LinearLayout aginView, loadView;

    private TextView loadTx;
    private ProgressBar loadingBar;
    private SipBox sipBox;
    private SharedPreferencesUtil spUtil;
    private String bleAction;
    private String datatime;
    private String apduStart;
    private String datatimeSub;

    private GetRandomNumTask mGetRandomNumTask;
    private ConnectionManager mConnectionManager;
    private MinipayBleProxy minipayBleProxy;
    private Long tranAmt;
    private String serverRandom;

    private HashMap<String, String> headersMap;

    private String mDeviceSerial;

    private String tranAmtNoPoint;

    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boc_deposit_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spUtil = new SharedPreferencesUtil(this);
        userInfo = spUtil.getUserInfo();

        cardNum = getIntent().getStringExtra("extra.card.number");
        // The amount is a long in hundredths, defaulting to 0 when the extra is absent; mInitView
        // divides it by 100 for display.
        tranAmt = getIntent().getLongExtra("extra.recharge.money", 0);
        mDeviceSerial = getIntent().getStringExtra("extra.device.serial");

        // The amount as plain digits with no decimal point, for example 1050 becomes "1050".
        tranAmtNoPoint = Long.toString(tranAmt);

        mInitView();

        mConnectionManager = ((AppContext) getApplicationContext()).getConnectionManager();


        UserInfo user = new SharedPreferencesUtil(this).getUserInfo();
        // The task uses the application-wide ConnectionManager and authenticates with the user ID
        // and access token kept in shared preferences.
        mGetRandomNumTask = new GetRandomNumTask(mConnectionManager);
        mGetRandomNumTask.init(user.getUserID(), user.getAccessToken());
        mGetRandomNumTask.setOnListener(new BaseTask.OnTaskListener() {
            @Override
            public void onStateChange(int i) {

            }

            // Hides both overlays, keeps the server random, configures the SipBox, then focuses it
            // half a second later.
            @Override
            public void onSuccess() {
                //返回随机数成功
                setLoadView(0, null);
                serverRandom = mGetRandomNumTask.getmServerRandom();

                // This must follow the assignment of serverRandom, because InitSipBox passes that
                // value to the SipBox as its random key.
                InitSipBox(sipBox);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        BocDepositActivity.this.sipBox.requestFocus();
                    }
                }, 500);
            }

            @Override
            public void onError(int i) {
                // Codes 2001 and 2010 get a network-error retry text; every other code gets a
                // generic failed-to-load retry text.
                switch (i) {
                    case 2001:
                    case 2010:
                        setLoadView(2, "网络错误，点击重试");
                        break;
                    default:
                        setLoadView(2, "获取数据失败，点击重试");
                        break;
                }
            }
        });

        // The loading overlay is shown before the task starts and stays until onSuccess or onError
        // changes it.
        setLoadView(1, "请稍候");
        mGetRandomNumTask.start();
    }


    private void InitSipBox(SipBox sipBox) {
        // Minimum and maximum are both 6, so only a six-digit PIN is accepted.
        sipBox.setPasswordMaxLength(6);
        sipBox.setPasswordMinLength(6);
        sipBox.setKeyBoardType(SipBox.NUMBER_KEYBOARD);
        sipBox.setOutputValueType(2);
        sipBox.setKeyToEncrypt(0);
        PARAM.LOG_E(TAG + "-控件加密随机数----" + serverRandom);
        // The encryption uses the random issued by the server, and the same value is later sent on
        // as extra.server.rc.
        sipBox.setRandomKey_S(serverRandom);
        // Registers this activity for keyboard callbacks; afterClickDown hides the secure
        // keyboard.
        sipBox.setSipDelegator(this);
        sipBox.onKeyboardDismiss();
    }

    /**
     * 控件输入检测
     *
     * @param sipBox
     */
    private void Encrypt(SipBox sipBox) {
        // 获取密码内容
        if (sipBox != null && sipBox.getText().length() > 0) {
            // Only non-empty input gets here. getValue can throw CodeException, and the catch
            // below turns one specific code into a user message.
            try {
                SipResult value = sipBox.getValue();


                PARAM.LOG_E("testForSip-----密码加密完成");
                // Both the encrypted PIN and its encrypted random are forwarded; neither value is
                // shown or stored in plain form here.
                password = value.getEncryptPassword();
                password_rc = value.getEncryptRandomNum();

                Intent mIntent = new Intent(this, BocDepositDoingActivity.class);

                // These extra keys must match the ones BocDepositDoingActivity reads in its
                // onCreate.
                mIntent.putExtra("extra.card.number", cardNum);
                mIntent.putExtra("extra.recharge.money", tranAmt);
                mIntent.putExtra("extra.deposit.password", password);
                mIntent.putExtra("extra.deposit.passwordrc", password_rc);
                mIntent.putExtra("extra.server.rc", serverRandom);
                mIntent.putExtra("extra.device.serial", mDeviceSerial);

                startActivity(mIntent);

                // Finishing removes the PIN screen from the back stack, so leaving the deposit
                // screen never returns here.
                finish();

            } catch (CodeException e) {
                e.printStackTrace();
                // The code is compared as a lowercase hex string; only c0010003 shows the
                // six-digit prompt, and all other codes are only logged.
                if ("c0010003".equals(Integer.toHexString(e.getCode()))) {// 控件错误码

                    sipBox.setError("请输入六位密码");

                }
                PARAM.LOG_E("---加密错误，错误码-" + Integer.toHexString(e.getCode()) + "---错误信息--" + e.getMessage());

            }
        } else {
            PARAM.LOG_E(TAG + "--Encrypt-----" + "input is empty");
            sipBox.setError("密码不能为空");
        }

    }

    /**
     * 初始化视图
     */
    private void mInitView() {
        aginView = (LinearLayout) findViewById(R.id.deposit_try_again);

        cardNumTx = (TextView) findViewById(R.id.cardNumTx);
        cardNumTx.setText(PARAM.getCardFormat(cardNum));

        tranAmtTx = (TextView) findViewById(R.id.tran_amt_tx);
        // For example, 1050 shows as "10.50" and 5 shows as "0.05".
        tranAmtTx.setText(new DecimalFormat("0.00").format(tranAmt / 100.0));

        sipBox = (SipBox) findViewById(R.id.boc_sipbox);
        sipBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Clears the error whenever the edit changes the text length, as in typing or
                // deleting; a same-length replacement keeps it.
                if (count != after) {
                    sipBox.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loadView = (LinearLayout) findViewById(R.id.loadingView);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        loadTx = (TextView) findViewById(R.id.loadingTx);
    }


    /**
     * Flag 0 hides both overlays, 1 shows the loading view with its spinner and ignores message, 2
     * shows the retry view and writes message into loadTx, and any other value does nothing.
     */
    private void setLoadView(int flag, String message) {
        switch (flag) {
            case 0:
                loadView.setVisibility(View.GONE);
                aginView.setVisibility(View.GONE);
                break;
            case 1:
                aginView.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                loadView.setVisibility(View.GONE);
                aginView.setVisibility(View.VISIBLE);
                loadTx.setText(message);
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The retry tap reruns the same GetRandomNumTask instance, and its listener handles
            // the outcome again.
            case R.id.loadingTx:
                setLoadView(1, "请稍候");
                mGetRandomNumTask.start();
                break;
            case R.id.start_btn:
                PARAM.LOG_E(TAG + "-----开始充值----");
                Encrypt(sipBox);
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items appear, but the home button
        // still reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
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
    public void afterClickDown(SipBox box) {
        // Hides the secure keyboard as soon as the SipBox reports this callback.
        box.hideSecurityKeyBoard();
    }


    @Override
    public void afterKeyboardHidden(SipBox box, int i) {

    }

    @Override
    public void beforeKeyboardShow(SipBox box, int i) {

    }

    protected void onResume() {
        super.onResume();
        // The analytics session is started here and ended in onPause, so every resume is paired
        // with a pause.
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
