/*
 * Watches the PIN box of BocDepositNewActivity through the activity's sipBox field, and acts only
 * before each change.
 */
package com.draneza.Zyecb.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears the PIN box's error once its length changes.
 */
public class PasswordTextWatcher implements TextWatcher {
    private BocDepositNewActivity activity;

    public PasswordTextWatcher(BocDepositNewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // count characters are being replaced by after new ones, so the two differ only when the
        // length changes. Typing one digit (0 to 1) clears the error; replacing one character with
        // one keeps it.
        if (count != after) {
            activity.sipBox.setError(null);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
