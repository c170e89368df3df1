/*
 * Shows the login page in the web view and watches each navigation. When one goes to the callback
 * address, the user ID, client ID and access token are taken from its query and saved as the
 * user's info, and the screen closes.
 */
package com.draneza.Zyecb.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.bean.UserInfo;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;

//登录：银行的登录页，登录成功后跳到回调地址，带回用户信息
public class LoginWebview extends CommonProActivity {
    public static final String CALLBACK_URL = GlobalConfig.SERVER + "/oauth/callback";

    @Override
    protected String getUrl() {
        // The callback address is encoded so its slashes and colon do not break the authorize
        // query.
        return GlobalConfig.SERVER + "/oauth/authorize?redirect_uri=" + Uri.encode(CALLBACK_URL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((WebView) findViewById(R.id.webview)).setWebViewClient(new MyWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This is a prefix match, so the callback is caught with any query. Returning true
                // keeps the web view from loading it. A missing parameter comes back as null and
                // is set as null in the UserInfo.
                if (url.startsWith(CALLBACK_URL)) {
                    Uri uri = Uri.parse(url);
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUserID(uri.getQueryParameter("userId"));
                    userInfo.setClentId(uri.getQueryParameter("clientId"));
                    userInfo.setAccessToken(uri.getQueryParameter("accessToken"));
                    userInfo.Log_userInfo();
                    new SharedPreferencesUtil(LoginWebview.this).saveUserInfo(userInfo);
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }
}
