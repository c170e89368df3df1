/*
 * Runs a card deposit with the values passed by BocDepositActivity and reports its progress.
 * onCreate builds DoDepositTaskNew from the user's credentials and those values, and starts it
 * after 500 ms only if a BLE device is ready or USB is connected. onStateChange records the latest
 * task state in mCurrentState and maps known states to a progress percentage. onError reads that
 * state together with the task's sub-error details to choose among a success screen, an error
 * screen with flags, or an unknown-deposit dialog. Back navigation only shows a toast, so the
 * screen closes only through task callbacks, dialog callbacks or the disconnect check in onStart.
 */
package com.draneza.Zyecb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.app.AppContext;
import com.draneza.Zyecb.bean.UserInfo;
import com.draneza.Zyecb.util.PARAM;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.quavovik.minipay.lib.business.task.BaseTask;
import com.quavovik.minipay.lib.business.task.DoDepositTaskNew;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;
import com.umeng.analytics.MobclickAgent;

public class BocDepositDoingActivity extends AppCompatActivity implements DepositUnknownFragment.OnDialogListener,
        BaseTask.OnTaskListener {

    private static final String TAG = "BocDepositDoingActivity";

    private ProgressBar mDepositDoingProgress;
    private TextView mDepositDoingProgressText;

    private DoDepositTaskNew mDoDepositTask;
    private ConnectionManager mConnectionManager;

    private String mCardNum;
    private Long mTranAmt;
    private String mPassword;
    private String mPasswordRC;
    private String mServerRandom;
    private String mDeviceSerial;
    /**
     * The last state passed to onStateChange, 0 until the first callback; onError uses it to tell
     * how far the deposit had got.
     */
    private int mCurrentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onCreate");

        setContentView(R.layout.boc_deposit_doing_layout);

        mInitView();

        mCardNum = getIntent().getStringExtra("extra.card.number");
        mTranAmt = getIntent().getLongExtra("extra.recharge.money", 0);
        mPassword = getIntent().getStringExtra("extra.deposit.password");
        mPasswordRC = getIntent().getStringExtra("extra.deposit.passwordrc");
        mServerRandom = getIntent().getStringExtra("extra.server.rc");
        mDeviceSerial = getIntent().getStringExtra("extra.device.serial");

        UserInfo userInfo = new SharedPreferencesUtil(this).getUserInfo();
        mConnectionManager = ((AppContext) getApplicationContext()).getConnectionManager();

        mDoDepositTask = new DoDepositTaskNew(mConnectionManager);
        // The task gets credentials, card number, amount, encrypted PIN, its random, the server
        // random and the device serial in one call, before any start.
        mDoDepositTask.init(userInfo.getUserID(), userInfo.getAccessToken(), mCardNum, mTranAmt, mPassword, mPasswordRC, mServerRandom, mDeviceSerial);
        mDoDepositTask.setOnListener(this);

        // When neither connection is available, the task is not started here at all.
        if (mConnectionManager.isBleDeviceReady() || UsbDeviceManager.isConnect) {
            // start to task
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugUtils.output(BocDepositDoingActivity.this, DebugUtils.MODE_ALL, TAG, "DeviceReady start");
                    mDoDepositTask.start();
                }
            }, 500);

        }
    }

    private void mInitView() {
        mDepositDoingProgress = (ProgressBar) findViewById(R.id.deposit_doing_progress);
        mDepositDoingProgressText = (TextView) findViewById(R.id.deposit_doing_progress_text);
    }


    @Override
    protected void onStart() {
        super.onStart();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onStart");
        // onStart runs after onCreate and on every return to the foreground. If neither BLE nor
        // USB is connected, it opens DepositFailActivity with code "BT" and closes this screen.
        if (!mConnectionManager.isBleDeviceConnected()&&!UsbDeviceManager.isConnect) {
            showErrorActivity("BT", getString(R.string.error_device_disconnect), false, false);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onResume");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onPause");
        MobclickAgent.onPause(this);
    }

    /**
     * Task callbacks may arrive off the UI thread, so view updates are posted through
     * runOnUiThread. For example, 50 with "Depositing" shows "Depositing (50%)".
     */
    private void updateProgressView(Context context, final int progress, final String progressText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, "updateProgressView on ui");
                mDepositDoingProgress.setProgress(progress);
                mDepositDoingProgressText.setText(progressText + " (" + progress + "%)");
            }
        });
    }

    /**
     * Each true flag adds its extra: startDepositCancel adds extra.deposit.unknown and
     * startQueryDepositResult adds extra.need.finish. A false flag leaves the extra out.
     */
    private void showErrorActivity(String error_code, String error_message, boolean startDepositCancel, boolean startQueryDepositResult) {
        Intent showErrorActivity = new Intent(BocDepositDoingActivity.this, DepositFailActivity.class);
        showErrorActivity.putExtra("extra.error.code", error_code);
        showErrorActivity.putExtra("extra.error.message", error_message);
        if (startDepositCancel) {
            showErrorActivity.putExtra("extra.deposit.unknown", true);
        }
        if (startQueryDepositResult) {
            showErrorActivity.putExtra("extra.need.finish", true);
        }
        startActivity(showErrorActivity);
    }

    /**
     * The balance is passed only when the task reports its cash-current value as valid; doFinish
     * adds extra.need.finish.
     */
    private void doSuccess(boolean doFinish) {
        Intent showSuccessActivity = new Intent(this, DepositSuccessActivity.class);
        showSuccessActivity.putExtra("extra.recharge.money", mTranAmt);
        showSuccessActivity.putExtra("extra.card.number", mCardNum);
        //balance get from cash current
        if (mDoDepositTask.isCashCurrentOk()) {
            showSuccessActivity.putExtra("extra.ecash.current", mDoDepositTask.getCashCurrent());
        }
        if (doFinish) {
            showSuccessActivity.putExtra("extra.need.finish", true);
        }
        startActivity(showSuccessActivity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed to onBackPressed, which only shows a toast, and the method returns true,
        // so the up button never leaves this screen.
        boolean isHome = item.getItemId() == android.R.id.home;
        if (isHome) {
            onBackPressed();
        }
        return isHome || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // No call to super here, so the system back action never closes the screen while a deposit
        // runs.
        PARAM.showToast(R.string.toast_deposit_doing_canot_exit, this);
    }

    @Override
    public void onStateChange(int i) {
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onStateChange: " + i);
        // Recorded before the switch, so states with no progress mapping, such as the DOING
        // states, are still available to onError.
        mCurrentState = i;
        switch (i) {
            // Each completed step moves the bar to a fixed percentage: 5, 10, 20, 50, 80, then 90
            // and 100 with the balance-reading text.
            case DoDepositTaskNew.EXCHANGE_STATUS_OK:
                updateProgressView(BocDepositDoingActivity.this, 5, getString(R.string.info_deposit_doing));
                break;
            case DoDepositTaskNew.ECASH_LOAD_START_OK:
                updateProgressView(BocDepositDoingActivity.this, 10, getString(R.string.info_deposit_doing));
                break;
            case DoDepositTaskNew.BANK_THROUGH_MARKING_OK:
                updateProgressView(BocDepositDoingActivity.this, 20, getString(R.string.info_deposit_doing));
                break;
            case DoDepositTaskNew.ECASH_LOAD_DOING_OK:
                updateProgressView(BocDepositDoingActivity.this, 50, getString(R.string.info_deposit_doing));
                break;
            case DoDepositTaskNew.BANK_THROUGH_MARKING_CONFIRM_OK:
                updateProgressView(BocDepositDoingActivity.this, 80, getString(R.string.info_deposit_doing));
                break;
            // FINISH_DEPOSIT_OK maps to 90% and READ_BALANCE_OK maps to 100%. The progress is
            // ordered by percentage, not by state number.
            case DoDepositTaskNew.FINISH_DEPOSIT_OK:
                updateProgressView(BocDepositDoingActivity.this, 90, getString(R.string.info_reading_balance));
                break;
            case DoDepositTaskNew.READ_BALANCE_OK:
                updateProgressView(BocDepositDoingActivity.this, 100, getString(R.string.info_reading_balance));
                break;
            default:
                break;

        }
    }

    @Override
    public void onSuccess() {
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onSuccess");

        // On normal success the success screen gets no extra.need.finish, unlike the success path
        // chosen inside onError.
        doSuccess(false);
        finish();
    }

    @Override
    public void onError(int i) {
        boolean doDepositCancel = false;
        boolean doQueryResult = false;
        boolean doSuccess = false;
        String error_code = null;
        String error_message = null;

        // The sub-error details are read from the task when the error arrives and are used as the
        // shown code and message in several branches below.
        String subErrCode = mDoDepositTask.getSubErrCode();
        String subErrMessage = mDoDepositTask.getmSubErrMessage();

        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onError: " + i + " subErrCode: " + subErrCode + " subErrMessage: " + subErrMessage + " state: " + mCurrentState);

        // The result of the switch is either doSuccess or an error code, a message and two flags
        // for DepositFailActivity; only code 2013 leaves without opening either screen.
        switch (i) {
            case 2001:
                error_code = subErrCode;
                error_message = getString(R.string.error_device_disconnect);
                break;
            case 2006:
            case 2010:
                error_code = "NETWORK";
                error_message = getString(R.string.error_network_error);
                // A network failure also asks the error screen for a deposit-result query, since
                // the deposit may already have been processed.
                doQueryResult = true;
                break;
            case 2003:
                error_code = subErrCode;
                error_message = subErrMessage;
                // A null or empty sub-message falls back to the device-disconnect text, so the
                // error screen always gets some message.
                if (subErrMessage == null || subErrMessage.length() == 0) {
                    error_message = getString(R.string.error_device_disconnect);
                }
                break;
            case 2014:
                error_code = subErrCode;
                error_message = getString(R.string.error_change_card);

                break;
            // For 2005 and 2009 the outcome depends on mCurrentState, meaning the step that was
            // running when the link broke.
            case 2005:
            case 2009:
                //写卡及写卡过程中中断致未知
                //确认写卡是否完成,如果完成则走充值成功流程
                //完成后进入充值结果查询；
                //否则表示写卡异常；
                switch (mCurrentState) {
                    // An interruption during the card write leaves the deposit unknown, so both
                    // the cancel flag and the query flag are set.
                    case DoDepositTaskNew.ECASH_LOAD_DOING_DOING:
                        // 充值未知
                        doDepositCancel = true;
                        error_code = "bluetooth";
                        doQueryResult = true;
                        error_message = getString(R.string.error_write_card);
                        break;
                    // An interruption while the bank confirmation is running is handled as a
                    // success.
                    case DoDepositTaskNew.BANK_THROUGH_MARKING_CONFIRM_DOING:
                        doSuccess = true;
                        break;
                    case DoDepositTaskNew.READ_BALANCE_DOING:
                    case DoDepositTaskNew.FINISH_DEPOSIT_DOING:
                    case DoDepositTaskNew.FINISH_DEPOSIT_OK:
                        //启动充值结果查询
                        error_code = subErrCode;
                        error_message = subErrMessage;
                        // The checks run in order: a completed card write means success; otherwise
                        // a completed bank confirmation asks only for a result query; otherwise an
                        // empty sub-code sets both flags. For example, with the write not done,
                        // the bank confirmed and state FINISH_DEPOSIT_OK, the error screen gets
                        // extra.need.finish but not extra.deposit.unknown.
                        if (mDoDepositTask.isDepositWriteCardOk()) {
                            doSuccess = true;
                        } else {
                            if (mDoDepositTask.isDepositBankConfirmOk()) {
                                doQueryResult = true;
                            } else {
                                if (subErrCode == null || subErrCode.length() == 0) {
                                    doDepositCancel = true;
                                    doQueryResult = true;
                                } else {
                                    //do nothing, 通用错误界面。
                                }

                            }
                        }
                        break;
                    // An interruption during the correction step always asks for a result query,
                    // with the task's sub-error as code and message.
                    case DoDepositTaskNew.BANK_THROUGH_MARKING_CORRECT_DOING:
                        //启动充值结果查询
                        error_code = subErrCode;
                        error_message = subErrMessage;
                        doQueryResult = true;
                        break;
                    default:
                        // For any other state the sub-code is used, or "bluetooth" when it is
                        // empty, with the device-disconnect message.
                        error_code = subErrCode;
                        if (subErrCode == null || subErrCode.length() == 0) {
                            error_code = "bluetooth";
                        }
                        error_message = getString(R.string.error_device_disconnect);
                        break;

                }
                break;
            case 2013:
                // Code 2013 shows the unknown-deposit dialog and returns early, so no error or
                // success screen is started; the dialog's buttons close this screen.
                DepositUnknownFragment.getInstance(this, mDoDepositTask.getCardNum()).show(getFragmentManager(), "Deposit Unknown");
                return;

            default:
                error_code = subErrCode;
                error_message = subErrMessage;
                break;
        }

        // Either branch closes this screen after starting its successor. A success chosen here
        // adds extra.need.finish, unlike onSuccess.
        if (doSuccess) {
            doSuccess(true);
            finish();
        } else {
            showErrorActivity(error_code, error_message, doDepositCancel, doQueryResult);
            finish();
        }
    }

    @Override
    public void onDepositKnownDialogOK() {
        finish();

    }

    @Override
    public void onDepositKnownDialogCanceled() {
        Intent returnToMain = new Intent(this, MinipayBocActivity.class);
        startActivity(returnToMain);
        finish();
    }
}
