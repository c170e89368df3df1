/*
 * Runs a correct-reverse task against the connected card device and shows its progress, closing
 * the screen once the task reports that it is done. onCreate takes the shared ConnectionManager
 * from the application and initialises the task with the saved user's id and access token. It
 * registers a listener that turns task states into progress percentages. The task starts only when
 * a BLE device is ready or USB is connected; otherwise the screen closes after 500 ms.
 * updateProgressView posts each update through runOnUiThread, so state callbacks can arrive on any
 * thread. The lifecycle methods only log and report to analytics.
 */
package com.draneza.Zyecb.activity;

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
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.quavovik.minipay.lib.business.task.BaseTask;
import com.quavovik.minipay.lib.business.task.CorrectReverseTask;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;
import com.umeng.analytics.MobclickAgent;

public class CorrectReverseActivity extends AppCompatActivity {
    private static final String TAG = "CorrectReverseActivity";

    private ProgressBar mDoingProgress;
    private TextView mProgressText;

    private ConnectionManager mConnectionManager;
    private CorrectReverseTask mCorrectReverseTask;
    private UserInfo userInfo;
    private SharedPreferencesUtil spUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correct_reverse);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onCreate");
        spUtil = new SharedPreferencesUtil(this);
        userInfo = spUtil.getUserInfo();

        mDoingProgress = (ProgressBar) findViewById(R.id.doing_progress);
        mProgressText = (TextView) findViewById(R.id.progress_text);

        // The application context owns the connection manager, so this screen uses the same device
        // link as the rest of the app.
        mConnectionManager = ((AppContext) getApplicationContext()).getConnectionManager();

        UserInfo info = new SharedPreferencesUtil(this).getUserInfo();
        mCorrectReverseTask = new CorrectReverseTask(mConnectionManager);
        // The task is initialised from a fresh read of the saved user info, before the listener is
        // attached and before start.
        mCorrectReverseTask.init(info.getUserID(), info.getAccessToken());
        mCorrectReverseTask.setOnListener(new BaseTask.OnTaskListener() {
            @Override
            public void onStateChange(int state) {
                // Reading the reversal info gives 30%, either bank-marking step gives 60%, and
                // clearing the reversal info or finding the reversal idle gives 100% and closes
                // the screen. Any other state leaves the bar unchanged.
                switch (state) {
                    case CorrectReverseTask.GET_REVERSAL_INFO_OK:
                        updateProgressView(30, R.string.info_process_doing);
                        break;
                    case CorrectReverseTask.BANK_THROUGH_MARKING_CORRECT_OK:
                        updateProgressView(60, R.string.info_process_doing);
                        break;
                    case CorrectReverseTask.BANK_THROUGH_MARKING_CONFIRM_OK:
                        updateProgressView(60, R.string.info_process_doing);
                        break;
                    case CorrectReverseTask.CLEAR_REVERSAL_INFO_OK:
                        updateProgressView(100, R.string.info_process_done);
                        finish();
                        break;
                    case CorrectReverseTask.REVERSAL_IN_IDLE_OK:
                        updateProgressView(100, R.string.info_process_done);
                        finish();
                        break;
                }
            }

            // Screen updates and closing come only from onStateChange; the error and success
            // callbacks change nothing on screen.
            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onSuccess() {
            }
        });

        // With neither transport available the task is never started. The delayed finish gives the
        // screen a brief moment on display before it closes.
        if (!mConnectionManager.isBleDeviceReady() && !UsbDeviceManager.isConnect) {
            DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "exit for not ready");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        } else {
            // Resets the bar to 0% with the "in progress" text before the task begins.
            updateProgressView(0, R.string.info_process_doing);
            mCorrectReverseTask.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; the up arrow still works through onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onPause");
        // Paired with the onResume call so analytics sees matching pause and resume events.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onResume");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onStop");
    }

    /**
     * Both parameters are final so the Runnable can capture them. For example, 60 with
     * info_process_doing sets the bar to 60 and the text to that string followed by " (60%)".
     */
    private void updateProgressView(final int progressValue, final int info_resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDoingProgress.setProgress(progressValue);
                mProgressText.setText(getString(info_resId) + " (" + progressValue + "%)");
            }
        });
    }
}
