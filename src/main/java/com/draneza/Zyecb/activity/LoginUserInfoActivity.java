/*
 * Shows the signed-in user's ID from stored preferences. If no ID is stored, it opens the login
 * page instead and finishes, so this screen is not left behind the login page.
 */
package com.draneza.Zyecb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.util.SharedPreferencesUtil;

//登录用户信息，未登录时去登录
public class LoginUserInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = new SharedPreferencesUtil(this).getUserInfo().getUserID();
        // A null ID means no login has been saved. After logging in, the user has to open this
        // screen again to see the ID.
        if (userId == null) {
            startActivity(new Intent(this, LoginWebview.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login_user_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.user_id)).setText(userId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
