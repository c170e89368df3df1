package cfca.mobile.sip;

/**
 * Told by SipBox when its keyboard shows or hides (with the keyboard's height) and when the
 * keyboard's done key is pressed.
 */
public interface CFCASipDelegator {

    /**
     * Called before the keyboard shows, so a caller can still move its layout by keyboardHeight.
     */
    void beforeKeyboardShow(SipBox box, int keyboardHeight);

    void afterKeyboardHidden(SipBox box, int keyboardHeight);

    void afterClickDown(SipBox box);
}
