/*
 * Shows the help page, loaded from GlobalConfig.SERVER through CommonProActivity.
 */
package com.draneza.Zyecb.activity;

import com.quavovik.minipay.lib.business.utility.GlobalConfig;

//使用帮助
public class HelpActivity extends CommonProActivity {

    @Override
    protected String getUrl() {
        return GlobalConfig.SERVER + "/app/bchj/android/help.html";
    }
}
