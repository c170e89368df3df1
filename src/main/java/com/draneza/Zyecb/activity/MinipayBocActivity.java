/*
 * Starts a card read when the terminal's ready broadcast arrives, and on each resume while a
 * Bluetooth or USB terminal is connected. A read first asks for the reversal status. Any status
 * other than idle opens CorrectReverseActivity, and only an idle status goes on to
 * GetCardInfoTask. That task fills in the card fields and keeps the number and serial, which the
 * top-up button later sends with the amount to BocDepositActivity.
 */
package com.draneza.Zyecb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.app.AppContext;
import com.draneza.Zyecb.util.PARAM;
import com.quavovik.minipay.lib.business.task.BaseTask;
import com.quavovik.minipay.lib.business.task.GetCardInfoTask;
import com.quavovik.minipay.lib.business.task.GetReversalInfoTask;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * E-cash home: once the terminal is ready it clears a pending reversal (CorrectReverseActivity),
 * reads the card's number, e-cash balance and limit, and takes the amount to top up.
 */
public class MinipayBocActivity extends AppCompatActivity implements View.OnClickListener {

    private ConnectionManager mConnectionManager;
    private TextView cardNumTx, ecashBalanceTx, ecashLimitTx;
    private EditText moneyEdit;
    /**
     * Both are null until a card read succeeds, and onClick refuses a top-up while cardNum is
     * null. A later failed read does not clear them, so the last card read stays.
     */
    private String cardNum, deviceSerial;

    /**
     * Reads the card when the Bluetooth terminal reports that it is ready.
     */
    private final BroadcastReceiver readyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            readCard();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minipay_boc);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardNumTx = (TextView) findViewById(R.id.card_number);
        ecashBalanceTx = (TextView) findViewById(R.id.ecash_balance);
        ecashLimitTx = (TextView) findViewById(R.id.ecash_limit);
        moneyEdit = (EditText) findViewById(R.id.recharge_money);

        mConnectionManager = ((AppContext) getApplicationContext()).getConnectionManager();
        LocalBroadcastManager.getInstance(this).registerReceiver(readyReceiver,
                new IntentFilter(AppContext.BROADCAST_BLE_DEVICE_STATE_READY));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so a cleared reversal or a new balance shows.
        if (mConnectionManager.isBleDeviceReady() || UsbDeviceManager.isConnect) {
            readCard();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(readyReceiver);
        super.onDestroy();
    }

    private void readCard() {
        final GetReversalInfoTask reversalTask = new GetReversalInfoTask(mConnectionManager);
        reversalTask.setOnListener(new BaseTask.OnTaskListener() {
            @Override
            public void onSuccess() {
                // When the status is not idle, the card is not read here. Coming back from
                // CorrectReverseActivity runs onResume, which starts the read again.
                if (reversalTask.getReverseStatus() != GetReversalInfoTask.STATUS_IDLE) {
                    startActivity(new Intent(MinipayBocActivity.this, CorrectReverseActivity.class));
                } else {
                    readCardInfo();
                }
            }

            @Override
            public void onError(int code) {
                PARAM.showToast(R.string.error_read_card, MinipayBocActivity.this);
            }

            @Override
            public void onStateChange(int state) {
            }
        });
        reversalTask.start();
    }

    private void readCardInfo() {
        final GetCardInfoTask cardInfoTask = new GetCardInfoTask(mConnectionManager);
        cardInfoTask.setOnListener(new BaseTask.OnTaskListener() {
            @Override
            public void onSuccess() {
                // Amounts arrive in hundredths. Dividing by 100.0 and formatting with "0.00" shows
                // two decimals, so 12345 becomes 123.45 and 5 becomes 0.05.
                DecimalFormat format = new DecimalFormat("0.00");
                cardNum = cardInfoTask.getCardNum();
                deviceSerial = cardInfoTask.getDeviceSerial();
                cardNumTx.setText(PARAM.getCardFormat(cardNum));
                ecashBalanceTx.setText(format.format(cardInfoTask.getCashCurrent() / 100.0));
                ecashLimitTx.setText(format.format(cardInfoTask.getCashMaxLimit() / 100.0));
            }

            @Override
            public void onError(int code) {
                PARAM.showToast(R.string.error_read_card, MinipayBocActivity.this);
            }

            @Override
            public void onStateChange(int state) {
            }
        });
        cardInfoTask.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recharge_btn:
                long money = 0;
                try {
                    // Moving the point two places gives hundredths. "12.5" gives 1250, "0.015"
                    // gives 1 because longValue drops the rest, and "-3" gives -300. Empty or
                    // non-numeric text throws and leaves 0.
                    money = new BigDecimal(moneyEdit.getText().toString().trim()).movePointRight(2).longValue();
                } catch (NumberFormatException e) {
                    // empty or not a number: no amount
                }
                // The amount is checked first, so bad input with no card read shows only the
                // amount error.
                if (money <= 0) {
                    PARAM.showToast(R.string.error_input_money, this);
                } else if (cardNum == null) {
                    PARAM.showToast(R.string.error_device_disconnect, this);
                } else {
                    // These extra keys have to match the ones BocDepositActivity reads; the amount
                    // goes as a long in hundredths.
                    Intent intent = new Intent(this, BocDepositActivity.class);
                    intent.putExtra("extra.card.number", cardNum);
                    intent.putExtra("extra.recharge.money", money);
                    intent.putExtra("extra.device.serial", deviceSerial);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
