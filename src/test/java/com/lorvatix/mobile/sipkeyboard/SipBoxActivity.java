/*
 * Builds a vertical screen with two SipBox PIN fields set up the same way, so tests can type into
 * each box, compare the boxes, or decrypt their output against the shared server random.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import cfca.mobile.sip.SipBox;

/**
 * A screen holding two PIN boxes, each set up as BocDepositActivity.InitSipBox sets up its box.
 */
public class SipBoxActivity extends Activity {
    /**
     * This fixed server random is given to both boxes. SipBoxTest passes the same value to
     * BankServer.decryptPin, so the two must stay equal.
     */
    static final String SERVER_RANDOM = "20261212235949000123";
    SipBox first;
    SipBox second;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        first = newSipBox();
        second = newSipBox();
        layout.addView(first);
        layout.addView(second);
        setContentView(layout);
    }

    private SipBox newSipBox() {
        SipBox sipBox = new SipBox(this);
        // A minimum and maximum of 6 make six digits the only accepted length. SipBoxTest relies
        // on a seventh key being ignored and on five keys being rejected.
        sipBox.setPasswordMaxLength(6);
        sipBox.setPasswordMinLength(6);
        sipBox.setKeyBoardType(SipBox.NUMBER_KEYBOARD);
        sipBox.setOutputValueType(2);
        sipBox.setKeyToEncrypt(0);
        sipBox.setRandomKey_S(SERVER_RANDOM);
        sipBox.onKeyboardDismiss();
        return sipBox;
    }
}
