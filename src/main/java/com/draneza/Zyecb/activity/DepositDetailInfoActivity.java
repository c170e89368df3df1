/*
 * Shows the outcome of a top-up from three intent extras: the JSON reply, a success flag and the
 * step at which the flow ended. For a successful finished top-up it also reads the current card
 * balance from a device reached through a BLE proxy. onCreate reads the extras, creates the proxy
 * and fills the screen. onStart binds the proxy, and when it reports ready, sendConnectCommand
 * sends one command. The reply goes to parseBalance, which hides the progress bar and writes the
 * balance. onStop unbinds the proxy.
 */
package com.draneza.Zyecb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.draneza.Zyecb.R;
import com.draneza.Zyecb.util.PARAM;
import com.quavovik.minipay.lib.communication.ble.MinipayBleProxy;
import com.quavovik.minipay.lib.communication.utility.StringUtils;
import com.quavovik.minipay.lib.communication.utility.TlvUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值结果详情界面
 */
public class DepositDetailInfoActivity extends AppCompatActivity  implements View.OnClickListener, MinipayBleProxy.OnMinipayBleListener {
    /**
     * May be null; the JSON parsing then throws, is caught, and the view keeps its layout text.
     */
    private String responseJson;
    private TextView balanceView;
    private boolean resultFlag;
    private String stepFlag;
    private ProgressBar progressBar;
    public String balanceText;
    private TextView accountMoneyLabel;
    private ImageView stateImage;
    private TextView stateText;
    String logTag = "DepositDetailInfoActivity：";


    private MinipayBleProxy deviceManager;

    /**
     * The tag is stored before sending so it describes the command whose reply arrives in
     * onMinipayBleResponse.
     */
    private void sendApdu(String str, String tag) {
        PARAM.LOG(logTag+"---向蓝牙发送数据-apdu-" + str);
        pendingTag = tag;
        deviceManager.transmitSecureApdu(str);
    }

    /**
     * Holds the tag of the most recent command; each send overwrites it.
     */
    private String pendingTag;

    /**
     * 显示充值结果
     */
    private void showResult() {
        progressBar = (ProgressBar) findViewById(R.id.ecash_progerssBar);
        stateImage = (ImageView) findViewById(R.id.pay_state_image);
        stateText = (TextView) findViewById(R.id.boc_result_state);
        balanceView = (TextView) findViewById(R.id.cdbal_tx);
        accountMoneyLabel = (TextView) findViewById(R.id.account_money);
        // 圈存的失败过程
        if ("圈存".equals(stepFlag) || "确认".equals(stepFlag)) {
            accountMoneyLabel.setText("充值失败:");
            stateText.setText("充值失败");
            stateImage.setImageResource(R.drawable.pay_failure);

            try {
                JSONObject json = new JSONObject(responseJson);
                JSONObject serverRespondeMsg = json.getJSONObject("serviceResponse");
                String errerMsg = serverRespondeMsg.getString("responseMsg");
                balanceView.setText(errerMsg);
            } catch (Exception exception) {

                exception.printStackTrace();
                try {
                    JSONObject json = new JSONObject(responseJson);
                    String errerMsg = json.getString("rtnmsg");
                    balanceView.setText(errerMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //充值完成--------
        } else if ("end".equals(stepFlag)) {
            // With resultFlag false nothing changes on screen. On success the progress bar stays
            // visible until parseBalance hides it, and tranAmt 5000 shows "成功充值50.00元!".
            if (resultFlag) {
                progressBar.setVisibility(View.VISIBLE);
                Intent intent = getIntent();
                long number = intent.getLongExtra("tranAmt", 0);

                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                accountMoneyLabel.setText("当前卡余额:");
                stateText.setText("成功充值" + decimalFormat.format(number / 100.0) + "元!");
                balanceView.setText(balanceText);
                stateImage.setImageResource(R.drawable.pay_success);
            }
        } else if ("冲正".equals(stepFlag)) {
            // When the nested lookup succeeds the view is cleared; rtnmsg is shown only when that
            // lookup throws.
            if (resultFlag) {
                accountMoneyLabel.setText("充值失败:");
                stateText.setText("充值失败");
                stateImage.setImageResource(R.drawable.pay_failure);
                try {
                    JSONObject json = new JSONObject(responseJson);
                    JSONObject serverRespondeMsg = json.getJSONObject("serviceResponse");
                    String errerMsg = serverRespondeMsg.getString("responseMsg");
                    balanceView.setText("");
                } catch (Exception exception) {

                    exception.printStackTrace();
                    try {
                        JSONObject json = new JSONObject(responseJson);
                        String errerMsg = json.getString("rtnmsg");
                        balanceView.setText(errerMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                accountMoneyLabel.setText("充值失败:");
                stateText.setText("充值失败");
                stateImage.setImageResource(R.drawable.pay_failure);
                balanceView.setText("充值失败，请致电示例卡务公司客服");
            }
        } else if ("指令".equals(stepFlag)) {
            accountMoneyLabel.setText("充值失败:");
            stateText.setText("充值失败");
            stateImage.setImageResource(R.drawable.pay_failure);
            balanceView.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boc_detail_info_deposit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        responseJson = intent.getStringExtra("resultObject");
        resultFlag = intent.getBooleanExtra("resultFlag", false);
        stepFlag = intent.getStringExtra("stepFlag");

        // The listener is set before onStart binds the services, so no proxy callback is missed.
        deviceManager = new MinipayBleProxy(this);
        deviceManager.setOnMinipayBleListener(this);
        showResult();
    }

    /**
     * 等待设备空闲后发送自动充指令7A0A
     */
    private void sendConnectCommand() {
        // Polls isBusy in a loop on the calling thread and sends the command once, as soon as the
        // device is not busy.
        boolean responding = true;

        while (responding) {
            if (!deviceManager.isBusy()) {
                responding = false;
                PARAM.LOG("     --- *****发送  自动充指令接口7A0A-**" + "7a0a000100");
                sendApdu("7a0a000100", "connect_7a0a");
            }
        }

    }

    @Override
    public void onMinipayBleDeviceConnected() {
        PARAM.LOG(logTag+" ----onDeviceConnected()---");
    }

    @Override
    public void onMinipayBleError(String msg, int error) {
        PARAM.LOG(logTag+" ----onError()---" + error);
    }

    @Override
    public void onMinipayBleResponse(byte[] apdu) {
        PARAM.LOG(logTag+" ----onApduResponse()---" + StringUtils.bytesToHex(apdu));
        parseBalance(apdu);
    }

    @Override
    public void onMinipayBleDeviceDisconnected() {
        PARAM.LOG(logTag+" ----onDeviceDisconnected()---");

    }

    public void parseBalance(byte[] result) {
        try {

            // The last two bytes are the status word; any status other than 9000 is ignored. A
            // reply shorter than two bytes throws and is caught below.
            String finalOperatorStr = StringUtils.bytesToHex(result, result.length - 2, 2);
            if ("9000".equals(finalOperatorStr)) {
                // A bare status word carries no data, so the balance is parsed only when data
                // precedes it. The TLV data excludes the status word, and tag "03" holds the
                // balance in cents as BCD, e.g. 00 20 00 = 2000 shows "20.00".
                if (result.length != 2) {
                    progressBar.setVisibility(View.GONE);
                    byte[] balance = (byte[]) TlvUtils.parseSimpleTLV(result, (result.length - 2)).get("03");
                    long cdbal = StringUtils.bytesBCDToLong(balance);
                    DecimalFormat df = new DecimalFormat("0.00");
                    balanceView.setText(df.format(cdbal / 100.0));
                }
            }
        } catch (Exception e) {
            // Any parse failure is only logged, and the balance view keeps its previous text.
            e.printStackTrace();
        }
    }


    @Override
    public void onMinipayBleDeviceReady() {
        PARAM.LOG(logTag+" ----onDeviceReady---");
        // The proxy reports a ready device as soon as it binds; only a finished top-up reads the balance.
        if ("end".equals(stepFlag) && resultFlag) {
            sendConnectCommand();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The device link follows the visible lifetime: bound in onStart, unbound in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        deviceManager.bindServices();
    }

    @Override
    protected void onStop() {
        super.onStop();
        deviceManager.unbindServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts MinipayBocActivity, and onBackPressed then finishes this screen.
            case R.id.boc_back:
                Intent intent = new Intent(this, MinipayBocActivity.class);
                startActivity(intent);
                onBackPressed();
                break;
        }
    }
}
