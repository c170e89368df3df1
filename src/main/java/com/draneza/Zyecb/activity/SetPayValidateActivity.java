/*
 * Shows the payment password setup page, loaded from GlobalConfig.SERVER through
 * CommonProActivity.
 */
package com.draneza.Zyecb.activity;

import com.quavovik.minipay.lib.business.utility.GlobalConfig;

//设置支付密码
public class SetPayValidateActivity extends CommonProActivity {

    @Override
    protected String getUrl() {
        return GlobalConfig.SERVER + "/app/bchj/android/payvalidate.html";
    }
}
