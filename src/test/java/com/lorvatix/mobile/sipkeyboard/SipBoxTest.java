/*
 * Drives SipBoxActivity's two PIN boxes under Robolectric. Each box is tapped and keys are clicked
 * on the popup keyboard it opens, then the test checks what getValue, getText, inputEqualsWith and
 * clearText report. The type helper does the input and findKey locates each key view in the popup.
 * decrypt hands the encrypted password and random to BankServer.decryptPin together with the
 * activity's SERVER_RANDOM, so assertions see the PIN as the bank recovers it. setUp builds a
 * fresh activity for each test.
 */
package com.lorvatix.mobile.sipkeyboard;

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



import cfca.mobile.sip.SipBox;
import cfca.mobile.sip.SipResult;

import standin.BankServer;

/**
 * The PIN typed on SipBox's number keyboard, as the bank receives it. The box needs nothing of the
 * app's Application, so a plain one hosts it. The keyboard sizes its labels by measuring text, which
 * takes the native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SipBoxTest {
    private SipBoxActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so both boxes exist and are
        // attached before any touch is dispatched.
        activity = Robolectric.buildActivity(SipBoxActivity.class).setup().get();
    }

    @Test
    public void typedDigitsDecryptToThePinUpToTheMaximumLength() throws Exception {
        // Seven keys go into a box capped at six. The final 2 is dropped, so the text holds 6
        // characters and the value decrypts to 135790.
        type(activity.first, "1357902");

        assertEquals(6, activity.first.getText().length());
        assertEquals("135790", decrypt(activity.first.getValue()));
    }

    @Test
    public void shorterThanTheMinimumLengthGivesC0010003() {
        // Five digits fall short of the six-digit minimum, so getValue must throw CodeException.
        // If it returns instead, fail() ends the test.
        type(activity.first, "12345");
        try {
            activity.first.getValue();
            fail();
        } catch (CodeException e) {
            // The code is compared as Integer.toHexString output, which is lowercase and unpadded.
            assertEquals("c0010003", Integer.toHexString(e.getCode()));
        }
    }

    @Test
    public void inputEqualsWithComparesTheTypedPins() throws Exception {
        type(activity.first, "246801");
        type(activity.second, "246801");
        assertTrue(activity.first.inputEqualsWith(activity.second));

        // Deleting the last digit and typing 9 turns the second PIN into 246809, while the first
        // stays 246801.
        type(activity.second, "\b9");
        assertFalse(activity.first.inputEqualsWith(activity.second));
    }

    @Test
    public void clearTextEmptiesTheBoxAndTheCryptor() throws Exception {
        type(activity.first, "111111");
        activity.first.clearText();
        assertEquals(0, activity.first.getText().length());

        // If clearText left any of 111111 behind, the box would not decrypt to exactly 222222.
        type(activity.first, "222222");
        assertEquals("222222", decrypt(activity.first.getValue()));
    }

    /** Taps the box, then presses the keys of the keyboard it shows; '\b' is the delete key. */
    public static void type(SipBox sipBox, String keys) {
        // A down and up pair at (5,5) inside the box acts as a tap. Idling the main looper then
        // lets the keyboard popup appear before it is fetched.
        sipBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        sipBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The keyboard is taken as the latest popup window the application shadow saw, so it must
        // be the one the tapped box just opened.
        PopupWindow keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(keyboard.isShowing());
        for (char key : keys.toCharArray()) {
            // Idling after each click lets the box handle one key before the next is pressed.
            findKey((ViewGroup) keyboard.getContentView(), key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View findKey(ViewGroup keyboard, char key) {
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            View view = keyboard.getChildAt(i);
            // Delete is matched by view id 100. Any other key is matched by a KeyView whose label
            // equals the character. Only direct children of the popup's content view are searched,
            // and a missing key ends in the AssertionError below.
            if (key == '\b' ? view.getId() == 100
                    : view instanceof KeyView && ((KeyView) view).getKeyText().equals(String.valueOf(key))) {
                return view;
            }
        }
        throw new AssertionError("no key " + key);
    }

    /** Undoes the encryption as the bank does. */
    private static String decrypt(SipResult result) throws Exception {
        return BankServer.decryptPin(result.getEncryptPassword(), result.getEncryptRandomNum(), SipBoxActivity.SERVER_RANDOM);
    }
}
