package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipcryptor.JniResult;
import com.lorvatix.mobile.sipcryptor.SipCryptor;
import com.lorvatix.mobile.sipcryptor.SipCryptorJni;

/**
 * Input controller of one secure keyboard: its popup view, the box it types into, its cryptor and
 * the count of characters typed.
 */
public final class SipKeyBoard {

    public enum SIPKeyboardType {
        COMPLETE_KEYBOARD, NUMBER_KEYBOARD
    }

    public Activity activity;
    public SipKeyboardView keyboardView;
    public SIPKeyboardType keyboardType;
    SipKeyboardListener keyboardListener;
    public SipCryptor cryptor;
    public boolean cryptorAvailable;
    public boolean refreshOnShow = true;
    public boolean keyEffectEnabled;
    public boolean clickSoundEnabled;
    public boolean viewSetting;
    public int inputLength;
    public int minLength = 6;
    public int outputValueType = 1;
    public String matchRegex;

    public SipKeyBoard(Activity activity, SipKeyboardListener listener, SIPKeyboardType type,
                       boolean useCryptor) throws CodeException {
        this.activity = activity;
        this.keyboardListener = listener;
        this.keyboardType = type;
        // Without a cryptor, cryptorAvailable stays false, and deletes change only the count.
        if (useCryptor) {
            cryptor = new SipCryptor();
            cryptorAvailable = true;
        }
        keyboardView = SipKeyboardView.create(activity, this, type);
    }

    /**
     * Whether a touch outside the keyboard closes it; kept so that a rebuilt keyboard view gets it
     * again.
     */
    public void applyViewSetting(boolean outsideTouchable) throws CodeException {
        viewSetting = outsideTouchable;
        keyboardView.setOutsideTouchable(outsideTouchable);
    }

    public void hide() {
        if (keyboardView.isShowing()) {
            keyboardView.dismiss();
        }
    }

    /**
     * Removes the last character from the box and, when the box took it, from the cryptor.
     */
    void deleteCharacter() throws CodeException {
        // The listener decides. If the box removed no character, the cryptor and the count stay as
        // they are, keeping all three in step.
        if (keyboardListener != null && keyboardListener.onDeleteCharacters()) {
            if (cryptorAvailable) {
                JniResult result = SipCryptorJni.DeleteCharacter(cryptor.handle);
                if (result.getErrorCode() != 0) {
                    throw new CodeException(result.getErrorCode(), "error in SipCryptor.DeleteCharacter()");
                }
            }
            // Lowered only after the cryptor succeeded. A failing delete throws and leaves the
            // count unchanged.
            inputLength--;
        }
    }

    void clearAll() throws CodeException {
        // One delete per typed character. An error stops the loop midway, with inputLength still
        // matching what is left.
        for (int i = inputLength; i > 0; i--) {
            deleteCharacter();
        }
    }
}
