/*
 * A password field that replaces the system input method with its own on-screen keyboard, behind
 * which a native cryptor keeps the input and returns its encrypted value. Touch, focus gain and
 * the D-pad center key open the keyboard through showKeyBoard, and focus loss or the back key
 * close it. While it is open, the keyboard calls back into the listener methods to insert
 * characters, delete them or report the done key. Each new character is shown briefly and then
 * replaced by a mask through a delayed post on the shared SipHandler. Settings are stored on the
 * box and, when a keyboard with a cryptor exists, passed to it; getValue reads back the encrypted
 * password and client random as a SipResult.
 */
package cfca.mobile.sip;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.log.MLog;
import com.lorvatix.mobile.sipcryptor.JniResult;
import com.lorvatix.mobile.sipcryptor.SipCryptorJni;
import com.lorvatix.mobile.sipkeyboard.RandomNumData;
import com.lorvatix.mobile.sipkeyboard.SipKeyBoard;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardListener;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardView;

import java.lang.ref.WeakReference;

public class SipBox extends EditText implements SipKeyboardListener {
    private static final String VERSION_NAME = "3.0.0.5";
    /**
     * Shown in place of each typed character once it is masked, so the field never holds more than
     * one readable character.
     */
    private static final String MASK_CHAR = "•";
    /**
     * API level from which the activity window gets FLAG_SECURE, which keeps its contents out of
     * screenshots and non-secure displays.
     */
    private static final int HONEYCOMB_SDK_LEVEL = 11;
    /**
     * Appended to the activity's files directory to form the log path, which MLog.init receives
     * together with the size limit below.
     */
    private static final String LOG_FILE_NAME = "/cfcalog.log";
    private static final int LOG_MAX_SIZE = 102400;
    private static final String ATTR_KEYBOARD_TYPE = "KeyBoardType";
    /**
     * Created in initKeyBoard, or in showKeyBoard if still null; it stays null when the attribute
     * constructor gets a context that is not an Activity.
     */
    private SipKeyBoard keyBoard;
    private String randomKeyServer;
    private CFCASipDelegator delegate;
    /**
     * passwordMaxLength is compared in onInsertCharacters with the keyboard's inputLength, while
     * the minimum and output type are also copied to the keyboard by their setters.
     */
    private int passwordMinLength = 6;
    private int passwordMaxLength = 8;
    private int outputValueType = 1;
    private String passwordRegularExpression = "[]";
    /**
     * Turns the cursor back on after showKeyBoard and runs the delayed masking; it is bound to the
     * looper of the thread that builds the box.
     */
    private SipHandler handler = new SipHandler(this);
    /**
     * Defaults to the full keyboard; the XML attribute can override it, and setKeyBoardType swaps
     * the layout at runtime.
     */
    private int keyBoardType = COMPLETE_KEYBOARD;
    private static int defaultKeyBoardType = SipBox.NUMBER_KEYBOARD;
    public static final int COMPLETE_KEYBOARD = 0;
    public static final int NUMBER_KEYBOARD = 1;
    /**
     * Used for the UI thread, window flags and system services; stays null in the attribute
     * constructor for a non-Activity context.
     */
    private Activity activity;
    /**
     * Posted 1000 ms after each insert and cancelled when the next insert arrives, so only the
     * latest pending mask runs.
     */
    private Runnable maskRunnable;

    /**
     * Builds the view on the application context but keeps the activity for window, service and
     * UI-thread work. It marks the window secure, sets up logging and a hidden-text password type,
     * disables long click and click, routes touch and focus to the custom keyboard, and then
     * creates the keyboard.
     */
    @SuppressWarnings("deprecation")
    public SipBox(Activity activity) {
        super(activity.getApplicationContext());
        maskRunnable = new Runnable() {
            @Override
            public void run() {
                maskLastCharacter();
            }
        };
        this.activity = activity;
        if (Build.VERSION.SDK_INT >= HONEYCOMB_SDK_LEVEL) {
            this.activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        MLog.init(activity.getFilesDir().getAbsolutePath() + LOG_FILE_NAME,
                LOG_MAX_SIZE);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setOnTouchListener(new TouchListener());
        setOnFocusChangeListener(new FocusChangeListener());
        // With long click off, no text selection or context menu opens on the field.
        super.setLongClickable(false);
        setClickable(false);
        initKeyBoard();
    }

    /**
     * Constructor used when inflating from XML. Logging, listeners and the keyboard are set up
     * only when the context is an Activity; otherwise the box only disables long click and click.
     */
    public SipBox(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	maskRunnable = new Runnable() {
    		@Override
    		public void run() {
    			maskLastCharacter();
    		}
    	};
    	if (context instanceof Activity) {
    		this.activity = (Activity) context;
    		if (Build.VERSION.SDK_INT >= HONEYCOMB_SDK_LEVEL) {
    			this.activity.getWindow().addFlags(
    					WindowManager.LayoutParams.FLAG_SECURE);
    		}
    		MLog.init(activity.getFilesDir().getAbsolutePath() + LOG_FILE_NAME,
    				LOG_MAX_SIZE);
    		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    		super.setOnTouchListener(new TouchListener());
    		super.setOnFocusChangeListener(new FocusChangeListener());
    		// The attribute is read with no namespace; when it is missing, the full keyboard is
    		// used.
    		keyBoardType = attrs.getAttributeIntValue(null, ATTR_KEYBOARD_TYPE, COMPLETE_KEYBOARD);
    		initKeyBoard();
    	}
    	super.setLongClickable(false);
    	setClickable(false);
    }

    /**
     * Creates the keyboard for the current type and sets its options directly: no refresh on show,
     * digits in fixed order, key effect and click sound on. A CodeException is only logged; if the
     * constructor itself throws, keyBoard stays null and showKeyBoard creates a full keyboard
     * later.
     */
    private void initKeyBoard() {
        try {
            keyBoard = new SipKeyBoard(activity, this,
                    currentKeyBoardType(),
                    true);
            SipKeyBoard board = keyBoard;
            board.refreshOnShow = false;
            SipKeyboardView view = board.keyboardView;
            view.randomizeDigits = false;
            // Redraws the digit keys at once so the fixed order is in place before the first show.
            view.refreshDigitKeys();
            keyBoard.keyEffectEnabled = true;
            board.clickSoundEnabled = true;
            if (board.activity != null) {
                ((AudioManager) board.activity.getSystemService(Context.AUDIO_SERVICE)).loadSoundEffects();
            }
            keyBoard.applyViewSetting(false);
            keyBoard.keyboardView.setFocusable(false);
        } catch (CodeException e) {
            MLog.traceError("error in SipBox.intKeyboard(): " + "CodeException:"
                    + e.getCode() + e.getMessage());
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread. The whole text is rebuilt and
     * the cursor set one past its old start; for example, with "••" and the cursor at 2, appending
     * "7" gives "••7" with the cursor at 3.
     */
    private void appendCharacter(final String character) {
        Runnable append = new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                builder.append(getText().toString()).append(character);
                int index = getSelectionStart();
                setText(builder.toString());
                setSelection(index + 1);
            }
        };
        activity.runOnUiThread(append);
    }

    /**
     * Any value other than NUMBER_KEYBOARD maps to the full keyboard.
     */
    private SipKeyBoard.SIPKeyboardType currentKeyBoardType() {
        return (keyBoardType == NUMBER_KEYBOARD) ? SipKeyBoard.SIPKeyboardType.NUMBER_KEYBOARD
                : SipKeyBoard.SIPKeyboardType.COMPLETE_KEYBOARD;
    }

    /**
     * Returns false without doing anything while the keyboard is showing, otherwise true. It hides
     * the system input method and shows the popup only when the root view has a window token. It
     * then requests focus and hides the cursor, and the handler turns the cursor back on 500 ms
     * later. A re-entry from the focus listener while the popup is showing stops at the first
     * check.
     */
    @SuppressWarnings("deprecation")
    private boolean showKeyBoard() throws CodeException {
        if (keyBoard != null && keyBoard.keyboardView.isShowing()) {
            return false;
        }
        setCursorVisible(true);
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        if (keyBoard == null) {
            keyBoard = new SipKeyBoard(activity, this,
                    SipKeyBoard.SIPKeyboardType.COMPLETE_KEYBOARD, true);
        }
        // Without a window token the popup cannot be attached, so the display step is skipped but
        // focus and the cursor timer still run.
        if (getRootView().getWindowToken() != null) {
            if (delegate != null) {
                // The delegate receives the keyboard view's height before the popup is shown.
                delegate.beforeKeyboardShow(this, keyBoard.keyboardView
                        .getHeight());
            }
            SipKeyBoard board = keyBoard;
            View rootView = getRootView();
            if (board.keyboardView != null && !board.keyboardView.isShowing()
                    && rootView.getRootView().getWindowToken() != null) {
                // For example, a root view at y 0 and 1920 high on a display 1920 high gives
                // offsetY 0, so the popup sits on the bottom edge.
                int[] location = new int[2];
                rootView.getRootView().getLocationOnScreen(location);
                // offset of the root view's bottom edge from the bottom of the screen
                int offsetY = location[1] + rootView.getRootView().getHeight()
                        - board.activity.getWindowManager().getDefaultDisplay().getHeight();
                if (board.refreshOnShow) {
                    board.keyboardView.refreshDigitKeys();
                }
                // The full keyboard always opens unshifted, with its labels redrawn to match.
                if (board.keyboardType == SipKeyBoard.SIPKeyboardType.COMPLETE_KEYBOARD) {
                    SipKeyboardView view = board.keyboardView;
                    view.shiftState = 0;
                    view.updateKeyLabels();
                }
                board.keyboardView.showAtLocation(rootView.getRootView(), Gravity.BOTTOM, 0, offsetY);
            }
        }
        requestFocus();
        setCursorVisible(false);
        // What 1 is the only message SipHandler acts on; it makes the cursor visible again.
        Message message = new Message();
        message.what = 1;
        handler.sendMessageDelayed(message, 500);
        return true;
    }

    /**
     * Lets inputEqualsWith reach another box's keyboard and its cryptor handle.
     */
    private SipKeyBoard getKeyBoard() {
        return keyBoard;
    }

    /**
     * Replaces the character just before the cursor with the mask on the UI thread and moves the
     * cursor to the end; for example, "••7" with the cursor at 3 becomes "•••". An empty field or
     * a cursor at 0 leaves the text unchanged.
     */
    private void maskLastCharacter() {
        final Editable text = getText();
        if (text.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int position = getSelectionStart();
                    if (position > 0) {
                        text.replace(position - 1, position, MASK_CHAR);
                        setSelection(getText().length());
                    }
                }
            });
        }
    }

    /**
     * 获取SDK版本号
     * 
     * @return 版本号
     */
    public static String getVersion() {
        return VERSION_NAME;
    }

    /**
     * 清除密码
     */
    public void clearText() {
        // The cryptor's characters are cleared first; a native error is logged and skips resetting
        // inputLength, but the visible text below is still deleted.
        if (keyBoard != null) {
            try {
                SipKeyBoard board = keyBoard;
                if (board.cryptorAvailable) {
                    JniResult result = SipCryptorJni.ClearAllCharacters(board.cryptor.handle);
                    if (result.getErrorCode() != 0) {
                        throw new CodeException(result.getErrorCode(), "error in SipCryptor.ClearAllCharacters()");
                    }
                }
                board.inputLength = 0;
            } catch (CodeException e) {
                MLog.traceError("error in SipBox.clearText(): "
                        + "CodeException:" + e.getCode() + e.getMessage());
            }
        }
        Editable text = getText();
        int len = getText().toString().length();
        if (text.length() > 0) {
            text.delete(0, len);
        }
    }

    /**
     * A long press of the menu key is consumed so it never reaches the field.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.isLongPress() && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 获取键盘类型
     * 
     * @return 返回键盘的类型：
     *         <ul>
     *         <li>{@link #COMPLETE_KEYBOARD}：全键盘</li>
     *         <li>{@link #NUMBER_KEYBOARD} ：数字键盘</li>
     *         </ul>
     */
    public int getKeyBoardType() {
        return keyBoardType;

    }

    /**
     * 获取密码加密值的类型
     * 
     * @return 返回加密值的类型
     */
    public int getOutputValueType() {
        return outputValueType;
    }

    /**
     * 获得可输入的密码最大长度
     * 
     * @return 返回长度{@link #setPasswordMaxLength(int) }
     */
    public int getPasswordMaxLength() {
        return passwordMaxLength;
    }

    /**
     * 可输入的密码最小长度
     * 
     * @return 返回长度 {@link #setPasswordMinLength(int)}
     */
    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    /**
     * 测试密码复杂度的正则表达式
     * 
     * @return 正则表达式{@link #setPasswordRegularExpression(String) }
     */
    public String getPasswordRegularExpression() {
        return passwordRegularExpression;
    }

    /**
     * 获得代理
     * 
     * @return 代理 {@link #setSipDelegator (CFCASipDelegator) }
     */
    public CFCASipDelegator getSipDelegator() {
        return delegate;
    }

    /**
     * 获取加密值
     * 
     * @return 返回{@link SipResult}对象
     * @throws CodeException
     *             调用异常
     */
    public SipResult getValue() throws CodeException {
        // The check uses the keyboard's own minLength and outputValueType. The setters copy these
        // only when keyBoard already exists. Returns null when there is no keyboard, and throws when
        // the keyboard has no cryptor to give the encrypted value.
        RandomNumData data = null;
        if (keyBoard != null) {
            SipKeyBoard board = keyBoard;
            if (board.cryptorAvailable) {
                if (board.minLength > board.inputLength) {
                    throw new CodeException(-1073676285, " input is shorter than minLength");
                }
                data = new RandomNumData();
                // The encrypted value and the encrypted client random come from two separate
                // native calls, and an error from either aborts with its code.
                JniResult valueResult = SipCryptorJni.GetEncryptedValue(board.cryptor.handle, board.outputValueType);
                if (valueResult.getErrorCode() != 0) {
                    throw new CodeException(valueResult.getErrorCode(), "error in SipCryptor.getEncryptedValue()");
                }
                data.randomNum = valueResult.getStringResult();
                JniResult randomResult = SipCryptorJni.GetEncryptedClientRandom(board.cryptor.handle);
                if (randomResult.getErrorCode() != 0) {
                    throw new CodeException(randomResult.getErrorCode(), "error in SipCryptor.getEncryptedClientRandom()");
                }
                data.encryptRandomNum = randomResult.getStringResult();
            } else {
                throw new CodeException(-1073676287, "no cryptor for the encrypted value");
            }
            SipResult result = new SipResult();
            // The encrypted value is carried in data.randomNum and ends up in encryptPassword.
            result.encryptPassword = data.randomNum;
            result.encryptRandomNum = data.encryptRandomNum;
            return result;
        }
        return null;
    }

    /**
     * 隐藏键盘
     */
    public void hideSecurityKeyBoard() {
        // The delegate is told before hide() runs, and only when the keyboard is showing.
        if (keyBoard != null && keyBoard.keyboardView.isShowing()) {
            if (delegate != null) {
                delegate.afterKeyboardHidden(this, keyBoard.keyboardView
                        .getHeight());
            }
            keyBoard.hide();
        }
    }

    /**
     * 两个键盘中的密码是否一致
     * 
     * @param sipBox
     *            输入框对象
     * @return true为一致，false则不一致
     * @throws CodeException
     *             调用异常
     */
    public boolean inputEqualsWith(SipBox sipBox) throws CodeException {
        // The two inputs are compared natively through their cryptor handles. Returns false if
        // either box has no keyboard or no cryptor, and throws on a native error.
        if (keyBoard != null && sipBox != null && sipBox.getKeyBoard() != null) {
            SipKeyBoard board = keyBoard;
            SipKeyBoard otherBoard = sipBox.getKeyBoard();
            if (!board.cryptorAvailable || !otherBoard.cryptorAvailable) {
                return false;
            }
            JniResult result = SipCryptorJni.CheckInputValueMatch(board.cryptor.handle, otherBoard.cryptor.handle);
            if (result.getErrorCode() != 0) {
                throw new CodeException(result.getErrorCode(), "error in SipCryptor.CheckInputValueMatch()");
            }
            return result.getBoolResult();
        }
        return false;
    }

    /**
     * Keyboard callback for its done key, forwarded to the delegate's afterClickDown.
     */
    @Override
    public void onClickDone() {
        if (delegate != null) {
            delegate.afterClickDown(this);
        }
    }

    /**
     * Each time an input connection is made, the system input method is hidden again so only the
     * custom keyboard takes input.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (null != activity) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        return connection;
    }

    /**
     * Keyboard callback: on a non-empty field it returns true and deletes the last character on
     * the UI thread, whatever the cursor position; on an empty field it returns false.
     */
    @Override
    public boolean onDeleteCharacters() {
        final Editable text = getText();
        if (text.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    text.delete(text.length() - 1, text.length());
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keyboard callback: returns false once the keyboard's inputLength reaches passwordMaxLength.
     * Otherwise it cancels the pending mask, masks the previous character at once, appends the new
     * one in clear and schedules its mask 1000 ms later. The mask and the append go through
     * runOnUiThread in that order, so the old character is masked before the new one appears.
     */
    @Override
    public boolean onInsertCharacters(String insertValue) {
        if (keyBoard != null && keyBoard.inputLength >= passwordMaxLength) {
            return false;
        }
        handler.removeCallbacks(maskRunnable);
        maskLastCharacter();
        appendCharacter(insertValue);
        handler.postDelayed(maskRunnable, 1000);
        return true;
    }

    /**
     * Back closes a showing keyboard and consumes the key. D-pad center sets the input type to
     * none on press so the system keyboard does not open; onKeyUp restores the password type.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (keyBoard != null && keyBoard.keyboardView.isShowing()) {
                hideSecurityKeyBoard();
                return true;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            setInputType(InputType.TYPE_NULL);
            setSelection(getText().length());
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When D-pad center is released, the custom keyboard opens (a failure is only logged), and the
     * password input type and end-of-text cursor are restored.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            try {
                showKeyBoard();
            } catch (CodeException e1) {
                MLog.traceError("error in SipBox.onKeyUp(): " + "CodeException:"
                        + e1.getCode() + e1.getMessage());
            }
            setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            setSelection(getText().length());
        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Called by the keyboard when it is dismissed; passes its height to the delegate.
     */
    @Override
    public void onKeyboardDismiss() {
        if (delegate != null) {
            delegate.afterKeyboardHidden(this, keyBoard.keyboardView
                    .getHeight());
        }
    }

    /**
     * 设置键盘的类型
     * 
     * @param keyBoardType
     *            可以是 {@link #COMPLETE_KEYBOARD} 和 {@link #NUMBER_KEYBOARD}
     */
    public void setKeyBoardType(int keyBoardType) {
        // Stores the type and, when a keyboard exists with a different layout, hides it, builds a
        // new view of the new type and re-applies the saved view setting. The new view is not
        // shown here; the next showKeyBoard call does that.
        this.keyBoardType = keyBoardType;
        if (this.keyBoard != null) {
            SipKeyBoard board = this.keyBoard;
            SipKeyBoard.SIPKeyboardType type = currentKeyBoardType();
            try {
                if (board.keyboardType != type) {
                    board.hide();
                    board.keyboardView = SipKeyboardView.create(board.activity, board, type);
                    board.keyboardType = type;
                    board.applyViewSetting(board.viewSetting);
                }
            } catch (CodeException e) {
                MLog.traceInfo("error in SipKeyboard.setKeyboardType() " + "CodeException:"
                        + e.getCode() + ":" + e.getMessage());
            }
        }
    }

    /**
     * 设置加密用的公钥
     * 
     * @param index
     *            证书索引
     */
    public void setKeyToEncrypt(int index) {
        // Selects the public key by index in the cryptor; it does nothing without a keyboard or
        // cryptor, and errors are only logged.
        if (keyBoard != null) {
            try {
                SipKeyBoard board = keyBoard;
                if (board.cryptorAvailable) {
                    JniResult result = SipCryptorJni.SetPublicKeyToEncrypt(board.cryptor.handle, index);
                    if (result.getErrorCode() != 0) {
                        throw new CodeException(result.getErrorCode(), "error in SipCryptor.SetPublicKeyToEncrypt()");
                    }
                }
            } catch (CodeException e) {
                MLog.traceError("error in SipBox.setKeyToEncrypt(): "
                        + "CodeException:" + e.getCode() + e.getMessage());
            }
        }
    }

    /**
     * 设置密码加密值的类型
     * 
     * @param type
     *            加密值的类型
     */
    public void setOutputValueType(int type) {
        // The keyboard's copy is the one getValue passes to the cryptor; the box copy is what
        // getOutputValueType returns.
        if (keyBoard != null) {
            keyBoard.outputValueType = type;
        }
        outputValueType = type;
    }

    /**
     * 设置可输入的密码最大长度
     * 
     * @param length
     *            长度
     */
    public void setPasswordMaxLength(int length) {
        // The length filter also caps the visible text, and onInsertCharacters compares against
        // this box field.
        passwordMaxLength = length;
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
    }

    /**
     * Setting the keyboard's minLength is what makes getValue enforce the new minimum.
     */
    public void setPasswordMinLength(int length) {
        if (keyBoard != null) {
            keyBoard.minLength = length;
        }
        passwordMinLength = length;
    }

    /**
     * 设置测试密码复杂度的正则表达式
     * 
     * @param regular
     *            正则表达式
     */
    public void setPasswordRegularExpression(String regular) {
        // With a cryptor, the regex is stored on the keyboard and, if not null, passed to the
        // cryptor; a null regex is stored but not sent. The box copy is updated even when the
        // native call fails.
        if (keyBoard != null) {
            try {
                SipKeyBoard board = keyBoard;
                if (board.cryptorAvailable) {
                    board.matchRegex = regular;
                    if (regular != null) {
                        JniResult result = SipCryptorJni.SetMatchReg(board.cryptor.handle, regular);
                        if (result.getErrorCode() != 0) {
                            throw new CodeException(result.getErrorCode(), "error in SipCryptor.SetMatchReg()");
                        }
                    }
                }
            } catch (CodeException e) {
                MLog.traceError("error in SipBox.setPasswordRegularExpression(): " + "CodeException:"
                        + e.getCode() + e.getMessage());
            }
        }
        passwordRegularExpression = regular;
    }

    /**
     * 设置服务器端随机数
     * 
     * @param random
     *            服务器端随机数
     */
    public void setRandomKey_S(String random) {
        // The value is always stored, but it reaches the cryptor only when it is non-empty and a
        // keyboard with a cryptor exists; errors are logged, not thrown.
        randomKeyServer = random;
        if (randomKeyServer != null && randomKeyServer.length() > 0
                && keyBoard != null) {
            try {
                SipKeyBoard board = keyBoard;
                if (board.cryptorAvailable) {
                    JniResult result = SipCryptorJni.SetServerRandom(board.cryptor.handle, random);
                    if (result.getErrorCode() != 0) {
                        throw new CodeException(result.getErrorCode(), "error in SipCryptor.SetServerRandom()");
                    }
                }
            } catch (CodeException e) {
                MLog.traceError("error in SipBox.setRandomKey_S(): "
                        + "CodeException:" + e.getCode() + e.getMessage());
            }
        }
    }

    /**
     * 设置代理
     * 
     * @param delegate
     *            代理
     */
    public void setSipDelegator(CFCASipDelegator delegate) {
        this.delegate = delegate;
    }

    /**
     * Gaining focus opens the custom keyboard, and losing it hides the keyboard and notifies the
     * delegate.
     */
    class FocusChangeListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasfocus) {
            if (hasfocus == false) {
                hideSecurityKeyBoard();
            } else {
                try {
                    showKeyBoard();
                } catch (CodeException e) {
                    MLog.traceError("error in SipBox.FocusChangeListener.onFocusChange(): " + "CodeException:"
                            + e.getCode() + e.getMessage());
                }
            }
        }
    }

    /**
     * Static with a weak reference, so pending messages do not keep a removed box alive; messages
     * for a collected box are dropped.
     */
    static class SipHandler extends Handler {
        private WeakReference<SipBox> boxRef;

        public SipHandler(SipBox sipBox) {
            super();
            this.boxRef = new WeakReference<SipBox>(sipBox);
        }

        @Override
        public void handleMessage(Message msg) {
            SipBox theBox = this.boxRef.get();
            if (theBox != null) {
                switch (msg.what) {
                case 1:
                    theBox.setCursorVisible(true);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Each touch sets the input type to none, opens the custom keyboard, passes the event to
     * onTouchEvent directly, then restores the password type and puts the cursor at the end.
     * Returning true keeps the view from handling the same event a second time.
     */
    @SuppressWarnings("deprecation")
    class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setInputType(InputType.TYPE_NULL);
            try {
                showKeyBoard();
            } catch (CodeException e1) {
                MLog.traceError("error in SipBox.TouchListener.onTouch(): " + "CodeException:"
                        + e1.getCode() + e1.getMessage());
            }
            onTouchEvent(event);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            setSelection(getText().length());
            return true;
        }
    }
}
