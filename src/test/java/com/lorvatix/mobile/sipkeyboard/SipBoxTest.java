package com.lorvatix.mobile.sipkeyboard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorvatix.mobile.log.CodeException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cfca.mobile.sip.SipBox;
import cfca.mobile.sip.SipResult;

/**
 * The PIN typed on SipBox's number keyboard, as the bank receives it. The box needs nothing of the
 * app's Application, so a plain one hosts it. The keyboard sizes its labels by measuring text, which
 * takes the native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SipBoxTest {
    /** The bank's private key (RSA 1024, PKCS#8), the other half of the cryptor's key index 0. */
    private static final String BANK_PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAM1QQiieZHmpXL0XpoejjNWKkFZHLNzCCYJ9S9L3xT9gS9CJ"
            + "Sdq7Z2NpMgmroMCCiN/oTn+jihbh9cQFT/1Emnuromw9b0QtD9Wqm21k1D/mnJFhiJI0PePZ4R4DGzLoiwuhzkBH5D1lciGJ"
            + "uPfPyf6Ji9D6pAAkhYKLGH8h2jlLAgMBAAECgYEAve54NYFJq668ZwVA/guTllwn6FjRrKsoBvoIMfMaGuXnXNQUaW+iVjmT"
            + "m5SVEmHvY0tRiwxsC30fUSYk+EQFr6g1AaJgqz7s2+Nd58vFHsMeEUL9bzLcPgzTFL+G2JitUtstAx6C3BFxnHcIm/B+DwcA"
            + "q1m9aoCU6gIzQ5sU8lkCQQDqASacEeznwcWgfZXxsdAfkjgTVHvvs2/4eat3LPMRbG1AbYEOWbY1E0YUW0ahVuZ+NLezFQPw"
            + "Phi5V/RlhbFtAkEA4Jy3b0Rg+uUWO6gCypEaW9SxANF3/0j6csgKNZKtx8iewiAWARTk4sdKHr6VKQT3xWqOAova8XoCc3hW"
            + "WW+alwJBANODcsjDkyXxCpeErNIo7Xx8CF/Aj74crWslXw17/cGUBjSkRnEYOhBDeabQ0kjnabROJnWi20p+do6hp/FUJQkC"
            + "QBUki1vM6vgTAmHBMeoReJK2VacHEK2WGAUf8V4TnYoVx2Psk0WsytLSAZcdR3sh/ZS2sAFrWsOqQXrPFAm9KKcCQGnpKSD/"
            + "fhhiXerpZ8euNSBt0sE7JA/gE1VVKl0VwI66zvzOiH5G+/xdgxlMjaHh/tGncEfuUw8CkvgpkLFBhuo=";

    private SipBoxActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SipBoxActivity.class).setup().get();
    }

    @Test
    public void typedDigitsDecryptToThePinUpToTheMaximumLength() throws Exception {
        type(activity.first, "1357902");

        assertEquals(6, activity.first.getText().length());
        assertEquals("135790", decrypt(activity.first.getValue()));
    }

    @Test
    public void shorterThanTheMinimumLengthGivesC0010003() {
        type(activity.first, "12345");
        try {
            activity.first.getValue();
            fail();
        } catch (CodeException e) {
            assertEquals("c0010003", Integer.toHexString(e.getCode()));
        }
    }

    @Test
    public void inputEqualsWithComparesTheTypedPins() throws Exception {
        type(activity.first, "246801");
        type(activity.second, "246801");
        assertTrue(activity.first.inputEqualsWith(activity.second));

        type(activity.second, "\b9");
        assertFalse(activity.first.inputEqualsWith(activity.second));
    }

    @Test
    public void clearTextEmptiesTheBoxAndTheCryptor() throws Exception {
        type(activity.first, "111111");
        activity.first.clearText();
        assertEquals(0, activity.first.getText().length());

        type(activity.first, "222222");
        assertEquals("222222", decrypt(activity.first.getValue()));
    }

    /** Taps the box, then presses the keys of the keyboard it shows; '\b' is the delete key. */
    private static void type(SipBox sipBox, String keys) {
        sipBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        sipBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(keyboard.isShowing());
        for (char key : keys.toCharArray()) {
            findKey((ViewGroup) keyboard.getContentView(), key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View findKey(ViewGroup keyboard, char key) {
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            View view = keyboard.getChildAt(i);
            if (key == '\b' ? view.getId() == 100
                    : view instanceof KeyView && ((KeyView) view).getKeyText().equals(String.valueOf(key))) {
                return view;
            }
        }
        throw new AssertionError("no key " + key);
    }

    /** Undoes the encryption as the bank does: RSA for the client random, then AES for the PIN. */
    private static String decrypt(SipResult result) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(BANK_PRIVATE_KEY))));
        byte[] clientRandom = rsa.doFinal(Base64.getDecoder().decode(result.getEncryptRandomNum()));
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(clientRandom);
        byte[] key = Arrays.copyOf(sha256.digest(SipBoxActivity.SERVER_RANDOM.getBytes(UTF_8)), 16);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(aes.doFinal(Base64.getDecoder().decode(result.getEncryptPassword())), UTF_8);
    }
}
