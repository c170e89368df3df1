/*
 * Runs the first-use guide as two full-screen drawn pages sized to the display in pixels. The
 * first tap swaps in the search page and the second tap closes the activity.
 */
package com.draneza.Zyecb.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.draneza.Zyecb.view.DrawIndecatorView;
import com.draneza.Zyecb.view.IndecatorSearch;

//第一次使用的向导：点一下换下一页，再点一下关闭
public class IndecatorActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * False while the first page shows; set on the first tap, so the next tap finishes.
     */
    private boolean searchShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        View view = new DrawIndecatorView(this, dm.widthPixels, dm.heightPixels);
        view.setOnClickListener(this);
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        if (searchShown) {
            finish();
            return;
        }
        searchShown = true;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        View view = new IndecatorSearch(this, dm.widthPixels, dm.heightPixels);
        // The same listener serves both pages, and the flag decides which tap this is.
        view.setOnClickListener(this);
        setContentView(view);
    }
}
