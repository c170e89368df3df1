/*
 * Shows the About screen with the installed version name and version code, filled into the
 * about_version string, and lets the action bar's home arrow act as the back key.
 */
package com.draneza.Zyecb.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.util.PARAM;

//关于
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Stays empty if the package lookup fails, so the text still shows, only without a name.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(
                getString(R.string.about_version, versionName, PARAM.getVersionCode(this)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it leaves the screen the same way as the device
            // back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
