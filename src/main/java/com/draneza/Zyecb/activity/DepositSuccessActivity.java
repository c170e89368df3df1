/*
 * Shows a successful deposit: the amount, the card number grouped in fours, and, when supplied,
 * the current e-cash balance, all read from intent extras. Amounts arrive as whole cents and are
 * shown with exactly two decimals. Leaving by back or up opens MinipayBocActivity before this
 * screen closes.
 */
package com.draneza.Zyecb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.quavovik.minipay.lib.communication.utility.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

public class DepositSuccessActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // The main screen is opened first, and then super finishes this one; the up arrow takes
        // this path too.
        startActivity(new Intent(this, MinipayBocActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_success);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String cardNum = intent.getStringExtra("extra.card.number");
        // A missing amount defaults to 0, which is shown as "0.00".
        long depositMoney = intent.getLongExtra("extra.recharge.money", 0);

        DecimalFormat decimalFormat = new DecimalFormat("0.00"); // 构造方法的字符格式这里如果小数不足2位,会以0补足
        // Converts cents to units: 12345 becomes "123.45", and 5 becomes "0.05" because the
        // pattern pads with zeros.
        String moneyStr = decimalFormat.format(depositMoney / 100.0);
        TextView result = (TextView) findViewById(R.id.boc_result_state);
        result.setText(moneyStr);
        ((TextView) findViewById(R.id.card_number)).setText(StringUtils.formatStringSep(cardNum, 4, ' '));
        // Without this extra the balance view keeps whatever text the layout gives it.
        if (getIntent().hasExtra("extra.ecash.current")) {
            long ecashCurrent = getIntent().getLongExtra("extra.ecash.current", 0);
            decimalFormat = new DecimalFormat("0.00"); // 构造方法的字符格式这里如果小数不足2位,会以0补足
            moneyStr = decimalFormat.format(ecashCurrent / 100.0);
            ((TextView) findViewById(R.id.ecash_balance)).setText(moneyStr);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
