/*
 * Shows a server-hosted web page in a WebView, with an action-bar spinner while it loads and a
 * retry panel when the host cannot be resolved. onCreate binds the views, then initWp configures
 * the WebView and loads getUrl(). The client keeps every navigation inside the same WebView and
 * hides the spinner when a page finishes. A host-lookup error calls setView(false) to show the
 * retry message. Tapping retry calls setView(true) to bring the spinner back and hide both the
 * panel and the web view, and onPageFinished makes the web view visible again. progressMenu is
 * shared between the menu callback and the client, and it stays null until onCreateOptionsMenu
 * runs.
 */
package com.draneza.Zyecb.activity;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.util.PARAM;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;

//公用步骤
public class CommonProActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView mWebView;
    /**
     * The fixed path is appended to the configured server base; a subclass changes the page by
     * overriding getUrl rather than this field.
     */
    private String url = GlobalConfig.SERVER + "/app/bchj/android/questions.html";
    private View aginView;
    private TextView aginTx;

    /**
     * Needs mWebView to be assigned already, so onCreate calls it last. JavaScript and DOM storage
     * are on for the page, and every kind of file access is off.
     */
    void initWp() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(getUrl());
    }

    //the page this screen shows
    protected String getUrl() {
        // Both the first load in initWp and the reload in onClick read this, so an override
        // changes both.
        return url;
    }

    public class MyWebViewClient extends WebViewClient {
        public MyWebViewClient() {
            super();
        }

        /**
         * Loading the URL here and returning true keeps every link inside this WebView instead of
         * handing it to another app; each hop is logged first.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            PARAM.LOG_E("***shouldOverrideUrlLoading*-------**" + url);
            mWebView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.e("****MyWebViewClient", "***onPageStarted*-------**" + url);
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Undoes the GONE that setView(true) sets before a retry, so the page appears only
            // once it has finished loading.
            mWebView.setVisibility(View.VISIBLE);
            // progressMenu can still be null if the page finishes before the options menu has been
            // created.
            try {
                if (progressMenu != null) {
                    progressMenu.setActionView(null);
                    progressMenu.setVisible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PARAM.LOG_E("***onPageFinished*-------**" + url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only a failed host lookup, such as having no network, shows the retry panel; other
            // error codes leave the screen as it is. On newer platforms the framework's default
            // for the request-based overload forwards main-frame errors here, which the super call
            // at 115 relies on.
            if (errorCode == ERROR_HOST_LOOKUP) {
                setView(false);
            }

        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

        }
    }

    /**
     * Assigned in onCreateOptionsMenu; before that it is null.
     */
    private MenuItem progressMenu;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_try_again://重试
                // The loading state is set before the reload so the stale retry panel is hidden
                // while the request runs.
                setView(true);
                mWebView.loadUrl(getUrl());
                break;

        }
    }

    /**
     * true switches to the loading state (spinner on, panel and page hidden); false switches to
     * the offline state (message and panel shown, spinner off) and leaves the web view's
     * visibility unchanged.
     */
    private void setView(boolean yes) {
        if (yes) {
            progressMenu.setVisible(true);
            progressMenu.setActionView(R.layout.action_view_search);
            aginView.setVisibility(View.GONE);
            mWebView.setVisibility(View.GONE);
        } else {
            // The message reads "Please check your network connection, tap to retry".
            aginTx.setText("请检查网络连接，点击重试");
            aginView.setVisibility(View.VISIBLE);
            try {
                if (progressMenu != null) {
                    progressMenu.setActionView(null);
                    progressMenu.setVisible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_commonpro);
        mWebView = (WebView) findViewById(R.id.webview);
        aginView = findViewById(R.id.login_try_again);
        // This uses the same id that onClick treats as the retry control, so the offline message
        // is written onto the retry control itself.
        aginTx = (TextView) findViewById(R.id.btn_try_again);

        initWp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_loginwebview, menu);
        try {
            // The spinner starts out visible because onCreate has already begun the first load.
            progressMenu = menu.findItem(R.id.action_loginwebview_progress);
            progressMenu.setVisible(true);
            progressMenu.setActionView(R.layout.action_view_search);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
}
