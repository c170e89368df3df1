/*
 * Signs in through LoginWebview without a browser. The helper posts the credentials straight to
 * the BankServer's authorize endpoint, using the redirect_uri from the page the screen loaded. It
 * then feeds the outcome back into the WebViewClient the screen installed: a redirect goes to
 * shouldOverrideUrlLoading, anything else to onPageFinished. The tests check what ends up in
 * SharedPreferencesUtil and whether the screen finishes, and that the user-info screen falls back
 * to login when no one is stored.
 */
package com.draneza.Zyecb.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import standin.BankServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginWebviewTest {
    private BankServer bank;

    @Before
    public void setUp() throws Exception {
        bank = new BankServer();
        bank.addCustomer("u1001", "secret", "token-1", "张", "三");
    }

    @After
    public void tearDown() {
        bank.stop();
    }

    /** Plays the browser: posts the sign-in form of the page the screen loaded, hands a redirect to the page's client. */
    private LoginWebview signIn(String password) throws Exception {
        LoginWebview activity = Robolectric.buildActivity(LoginWebview.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        Uri page = Uri.parse(shadow.getLastLoadedUrl());
        // The screen must have requested the authorize page; its redirect_uri is sent back in the
        // form so the server redirects to the URL the screen's client watches for.
        assertTrue(page.toString().startsWith(GlobalConfig.SERVER + "/oauth/authorize"));
        HttpURLConnection c = (HttpURLConnection) new URL(GlobalConfig.SERVER + "/oauth/authorize").openConnection();
        // Redirects are not followed, so the Location header can be handed to the web client the
        // way a WebView would meet it.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is form-encoded. Only redirect_uri needs URL-encoding; the user id and the
            // passwords used here are plain ASCII.
            out.write(("userId=u1001&password=" + password + "&redirect_uri="
                    + URLEncoder.encode(page.getQueryParameter("redirect_uri"), "UTF-8")).getBytes("UTF-8"));
        }
        // Reading a header sends the request; location is null when the answer has no Location
        // header.
        String location = c.getHeaderField("Location");
        if (c.getResponseCode() == 302) {
            shadow.getWebViewClient().shouldOverrideUrlLoading(webView, location);
        } else {
            shadow.getWebViewClient().onPageFinished(webView, page.toString());
        }
        return activity;
    }

    @Test
    public void rightPasswordStoresUserAndUserInfoShowsIt() throws Exception {
        // A finishing activity shows the screen accepted the redirect. The client id
        // "client-u1001" is issued by the bank from the user id.
        assertTrue(signIn("secret").isFinishing());
        SharedPreferencesUtil sp = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
        assertEquals("u1001", sp.getUserInfo().getUserID());
        assertEquals("client-u1001", sp.getUserInfo().getClentId());
        assertEquals("token-1", sp.getUserInfo().getAccessToken());

        LoginUserInfoActivity info = Robolectric.buildActivity(LoginUserInfoActivity.class).setup().get();
        assertEquals("u1001", ((TextView) info.findViewById(R.id.user_id)).getText().toString());
    }

    @Test
    public void wrongPasswordStoresNothing() throws Exception {
        assertFalse(signIn("wrong").isFinishing());
        // With the wrong password nothing is stored, and getUserInfo still returns an object,
        // whose user id is null.
        assertNull(new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).getUserInfo().getUserID());
    }

    @Test
    public void userInfoWithNobodySignedInOpensLogin() {
        LoginUserInfoActivity info = Robolectric.buildActivity(LoginUserInfoActivity.class).setup().get();
        // getNextStartedActivity removes the intent it returns, so each started screen can be read
        // once.
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(LoginWebview.class.getName(), next.getComponent().getClassName());
        assertTrue(info.isFinishing());
    }
}
