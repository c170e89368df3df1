package com.lorvatix.mobile.sipkeyboard;

/**
 * The input box behind a SipKeyBoard. The insert and delete calls answer whether the box took the
 * change; only then does the keyboard pass it to its cryptor.
 */
public interface SipKeyboardListener {

    /**
     * Return false when the box refused the text; the keyboard then leaves its cryptor unchanged.
     */
    boolean onInsertCharacters(String insertValue);

    boolean onDeleteCharacters();

    void onClickDone();

    void onKeyboardDismiss();
}
