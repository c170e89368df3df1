/*
 * Shows the result of a failed or uncertain deposit from intent extras: an error code and message,
 * an optional unknown-status icon and text, and an optional notice that the operation still needs
 * finishing. The code "invalid_token" replaces the message with a prompt to log in again and
 * clears the saved user. Leaving by back or up opens MinipayBocActivity before this screen closes.
 */
package com.draneza.Zyecb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.umeng.analytics.MobclickAgent;

public class DepositFailActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // The main screen is started first, and then super finishes this one; the up arrow takes
        // the same path through onOptionsItemSelected.
        startActivity(new Intent(this, MinipayBocActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_fail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();

        String errCode = intent.getStringExtra("extra.error.code");
        String errMessage = intent.getStringExtra("extra.error.message");
        // The caller must supply "extra.error.code", because equals is called on it directly.
        if (errCode.equals("invalid_token")) {
            errMessage = getString(R.string.pelease_login_again);
            new SharedPreferencesUtil(this).clearUserInfo();
        }
        // Only the presence of this extra matters; its value is never read.
        if (intent.hasExtra("extra.deposit.unknown")) {
            ImageView imageView = (ImageView) findViewById(R.id.deposit_status_icon);
            imageView.setImageResource(R.drawable.deposit_unknown);
            TextView textView = (TextView) findViewById(R.id.deposit_status_info);
            textView.setText(R.string.info_deposit_unknown);
        }

        // As with the unknown flag, only the presence of the extra is checked.
        if (intent.hasExtra("extra.need.finish")) {
            findViewById(R.id.view_need_finish_info).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.error_code)).setText(errCode);
        ((TextView) findViewById(R.id.error_message)).setText(errMessage);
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
