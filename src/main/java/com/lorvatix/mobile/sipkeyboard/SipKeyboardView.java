/*
 * Runs a soft keyboard as a PopupWindow whose keys are built and placed by KeyboardLayouter in
 * create(), which then binds click and long-click handling to every child view. Presses reach
 * onClick: control ids change shiftState or call SipKeyBoard's delete, clear and done paths, while
 * character keys hand their text to the keyboard listener and, when a cryptor is available, to
 * SipCryptorJni. shiftState drives updateKeyLabels, which recases letters, switches between the
 * letter and symbol pages and swaps the shift image. On touch-down a separate NumberKeyView is
 * added to the WindowManager showing the pressed key's text, and it is removed on touch-up. Images
 * are PNGs read from the classpath and cached by name.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.log.MLog;
import com.lorvatix.mobile.sipcryptor.JniResult;
import com.lorvatix.mobile.sipcryptor.SipCryptorJni;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public final class SipKeyboardView
        extends PopupWindow
        implements View.OnClickListener, View.OnLongClickListener {

    // 0：小写，1：大写，2：符号
    public int shiftState = 0;

    /**
     * Set by create from layouter.isHorizontal; while true, setPopupListener attaches nothing, so
     * keys get no enlarged popup.
     */
    boolean touchDisabled = false;

    /**
     * Filled lazily by getDrawable; weak keys let the garbage collector drop an entry once its
     * name string is no longer strongly referenced, after which getDrawable decodes the image
     * again.
     */
    private WeakHashMap<String, Drawable> drawableCache = new WeakHashMap<String, Drawable>();

    /**
     * Used by popupTouchListener to turn a key's on-screen top coordinate into a distance from the
     * bottom edge, because the popup is bottom-anchored.
     */
    private int screenHeight;
    private int screenWidth;
    private int reservedInt;

    /**
     * Supplies the WindowManager and AudioManager services and the UI thread for refreshDigitKeys;
     * only create sets it.
     */
    Activity activity;

    /**
     * Set only by create; the listeners, onClick and dismiss all dereference it, so they expect an
     * instance built through create.
     */
    private SipKeyBoard keyBoard = null;

    /**
     * 数字键
     */
    List<KeyView> digitKeys = new ArrayList<KeyView>();
    /**
     * 按键按下时显示的弹出框
     */
    NumberKeyView popupView = null;
    /**
     * 字母键
     */
    List<KeyView> letterKeys = new ArrayList<KeyView>();
    /**
     * 符号模式下显示的按键
     */
    List<KeyView> symbolKeys = new ArrayList<KeyView>();
    /**
     * 数字键是否洗牌
     */
    public boolean randomizeDigits = false;
    /**
     * 按钮重复触发时删除一个字符
     */
    RepeatImageButton.RepeatListener deleteListener = new RepeatImageButton.RepeatListener() {
        // Given to both backspace keys by setBackspaceKey and setSymbolBackspaceKey; each repeat
        // deletes one character, and a CodeException is only logged, not rethrown.
        @Override
        public final void onRepeat() {
            try {
                keyBoard.deleteCharacter();
            } catch (CodeException e) {
                MLog.traceError("setButton_del error: " + e.getMessage());
            }
        }
    };

    /**
     * Leaves keyBoard and activity null; create is the path that fills them in.
     */
    public SipKeyboardView() {
    }

    private SipKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private SipKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private SipKeyboardView(Context context) {
        super(context);
    }

    private SipKeyboardView(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    private SipKeyboardView(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    private SipKeyboardView(View contentView) {
        super(contentView);
    }

    private SipKeyboardView(int width, int height) {
        super(width, height);
    }

    /**
     * 创建键盘弹出框
     *
     * @param activity 键盘所在的Activity
     * @param keyBoard 键盘输入控制器
     * @param type     键盘类型
     * @return 键盘弹出框
     */
    public final static SipKeyboardView create(Activity activity, SipKeyBoard keyBoard, SipKeyBoard.SIPKeyboardType type) {
        MLog.traceInfo(" SipKeyboardView.createKeyBoardView() called!");
        // The layouter picks the key set for the requested type and supplies the screen width and
        // height used for the window and the background.
        KeyboardLayouter layouter = KeyboardLayouter.create(activity, type);
        // The window starts around a bare View sized to the layouter's screen dimensions;
        // setContentView below replaces it with the finished layout.
        SipKeyboardView keyboardView = new SipKeyboardView(new View(activity), layouter.screenWidth, layouter.screenHeight);
        keyboardView.keyBoard = keyBoard;
        keyboardView.activity = activity;
        // Points the layouter back at this view so its later steps can reach it, as getDrawable
        // does just below; the value returned at the end is this same object.
        layouter.keyboardContext = keyboardView;
        keyboardView.screenWidth = layouter.getScreenWidth();
        keyboardView.screenHeight = layouter.getScreenHeight();
        layouter.keyboardLayout = new RelativeLayout(layouter.activity);
        // A full-size background view aligned bottom-left, added first so keys added afterwards
        // are drawn over it.
        View fakeDialogBg = new View(layouter.activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layouter.screenWidth, layouter.screenHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        fakeDialogBg.setBackgroundDrawable(layouter.keyboardContext.getDrawable("backgroud_keyboard"));
        layouter.keyboardLayout.addView(fakeDialogBg, layoutParams);
        // Buttons are created, given backgrounds, then positioned, all before setContentView, so
        // bindClickListeners below sees every key.
        layouter.createButtons();
        layouter.setButtonBackgrounds();
        layouter.layoutKeys();

        keyboardView.setContentView(layouter.keyboardLayout);
        // Walks the finished tree once; views added to the layout after this point get no click or
        // long-click listener.
        keyboardView.bindClickListeners(keyboardView.getContentView());
        // Assigned only after the layout steps, so any setPopupListener call made during them saw
        // the default false.
        keyboardView.touchDisabled = layouter.isHorizontal;
        return layouter.keyboardContext;
    }

    private void setPopupView(NumberKeyView popupView) {
        this.popupView = popupView;
    }

    /**
     * 键弹出框的触屏事件监听器
     */
    View.OnTouchListener popupTouchListener = new View.OnTouchListener() {
        // One listener is shared by every key, so this holds the last key pressed; an UP removes
        // the popup only when it comes from that key.
        private View downView;

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            // Sound is played before the popup and effect checks, so a click is heard even when no
            // popup exists or key effects are off.
            if (event.getAction() == MotionEvent.ACTION_DOWN && keyBoard.clickSoundEnabled) {
                //点击事件
                playClickSound();
            }
            // Every path returns false so the touch is not consumed and onClick and onLongClick
            // still fire.
            if (popupView == null) {
                return false;
            }
            if (!keyBoard.keyEffectEnabled) {
                return false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downView = view;
                int[] offsetInWindow = new int[2];
                view.getLocationOnScreen(offsetInWindow);
                popupView.setText(((KeyView) view).getKeyText());
                // Centres the popup by moving it left by half the key width, minus one more pixel;
                // a key at x=200 with width 80 gives dx = 200 - 40 - 1 = 159.
                int dx = offsetInWindow[0] - view.getMeasuredWidth() / 2;
                dx -= 1;
                // Distance from the key's bottom edge to the screen bottom; with screenHeight
                // 1920, key top 1700 and height 100, dy = 120, so the popup's bottom lines up with
                // the key's bottom.
                int dy = screenHeight - offsetInWindow[1] - view.getMeasuredHeight();
                // These three ids move the popup a further quarter key width left and use the
                // right-hand image; the next three ids move it right with the left-hand image; any
                // other key uses the centred image.
                if (view.getId() == 1000
                        || view.getId() == 1010
                        || view.getId() == 1036) {

                    dx -= view.getMeasuredWidth() / 4;
                    popupView.setImageDrawable(getDrawable("backgroud_key_pop_right"));
                } else if (view.getId() == 991
                        || view.getId() == 1001
                        || view.getId() == 1027) {
                    dx += view.getMeasuredWidth() / 4;
                    popupView.setImageDrawable(getDrawable("backgroud_key_pop_left"));
                } else {
                    popupView.setImageDrawable(getDrawable("backgroud_key_pop"));
                }
                //show popup

                MLog.traceInfo("[SipKeyboardView.addPop]PopImage x: " + dx + " y: " + dy);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                params.x = dx;
                params.y = dy;
                params.width = popupView.getKeyWidth();
                params.height = popupView.getKeyHeight();
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                // Not touchable lets touches pass through to the keys beneath, not focusable keeps
                // focus in the activity, and no-limits lets the popup extend past the screen
                // edges.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                params.format = PixelFormat.RGBA_8888;
                // An attached popup is moved with updateViewLayout, because adding a view that is
                // already attached to the WindowManager throws.
                if (popupView.isShown()) {
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    wm.updateViewLayout(popupView, params);
                } else {
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    wm.addView(popupView, params);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // An UP from a different key than the last DOWN leaves the popup in place.
                if (downView == view) {
                    if (popupView.isShown()) {
                        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        windowManager.removeViewImmediate(popupView);
                    }
                }
            }
            return false;
        }

    };

    /**
     * Swaps each of the first ten positions with a SecureRandom-chosen position, changing the
     * passed array in place and returning it; the array needs at least ten elements.
     */
    private static int[] shuffle(int[] digits) {
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 10; i++) {
            int j = random.nextInt(10);
            int k = digits[i];
            digits[i] = digits[j];
            digits[j] = k;
        }
        return digits;
    }

    /**
     * State 1 gets the first image and states 0 and 2 the second; shiftKey and its layout params
     * must be set, and the bitmap is scaled to the key's width and height with factor 0.5.
     */
    private void updateShiftImage() {
        String imageName = "image_shift_fa";
        if (shiftState == 1) {
            imageName = "image_shift_fn";
        }
        KeyboardLayouter.setScaledImage(shiftKey, loadBitmap(imageName), shiftKey.getLayoutParams().width, shiftKey.getLayoutParams().height, 0.5F);
    }

    /**
     * Starts from the order 1 to 9 then 0 and shuffles only while randomizeDigits is true.
     */
    private int[] shuffleDigits() {
        int[] ret = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
        if (randomizeDigits) {
            SecureRandom sr = new SecureRandom();
            for (int i = 0; i < 10; i++) {
                int j = sr.nextInt(10);
                int tmp = ret[i];
                ret[i] = ret[j];
                ret[j] = tmp;
            }
        }
        return ret;
    }

    private boolean getRandomizeDigits() {
        return this.randomizeDigits;
    }

    private int getScreenHeight() {
        return this.screenHeight;
    }

    private int getScreenWidth() {
        return this.screenWidth;
    }

    private Drawable loadDrawable(String name) {
        return new BitmapDrawable(loadBitmap(name));
    }

    private boolean getTouchDisabled() {
        return this.touchDisabled;
    }

    /**
     * State 1 goes to 0, and both 0 and 2 go to 1, so toggling from the symbol page lands on
     * uppercase letters.
     */
    private void toggleShift() {
        if (shiftState == 1) {
            shiftState = 0;
        } else {
            shiftState = 1;
        }
        updateKeyLabels();
    }

    private void setSymbolMode() {
        shiftState = 2;
        updateKeyLabels();
    }

    private void setLowercaseMode() {
        shiftState = 0;
        updateKeyLabels();
    }

    /**
     * 为根视图下的所有子视图递归设置OnClickListener和OnLongClickListener
     *
     * @param root 根视图
     */
    private void bindClickListeners(View root) {
        // Every descendant, ViewGroups included, gets both listeners, but the root itself gets
        // neither.
        if (root != null && root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View view = group.getChildAt(i);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                bindClickListeners(view);
            }
        }
    }

    private void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    private void setTouchDisabled(boolean touchDisabled) {
        this.touchDisabled = touchDisabled;
    }

    private void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    static Bitmap loadBitmap(String name) {
        // Reads /picture/<name>.png through KeyboardLayouter's class resources;
        // BitmapFactory.decodeStream returns null when the data cannot be decoded.
        InputStream in = KeyboardLayouter.class.getResourceAsStream("/picture/" + name + ".png");
        Bitmap image = BitmapFactory.decodeStream(in);
        try {
            // The stream is closed only after decoding; an IOException on close is logged and the
            // decoded image still returned.
            in.close();
        } catch (IOException e) {
            MLog.traceError("[KeyBoardFactory:readImageMap]IOException: " + e.getMessage());
        }
        return image;
    }

    final void playClickSound() {
        AudioManager audioManager = (AudioManager)
                activity.getSystemService(Context.AUDIO_SERVICE);
        // Plays the standard key-press effect at volume 0.3.
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.3f); //仅仅是一次点击音效
    }

    /**
     * Creates the popup once; later calls return the same view and ignore the width and height
     * passed.
     */
    final NumberKeyView obtainPopupView(int width, int height) {
        if (popupView == null) {
            popupView = new NumberKeyView(activity);
            popupView.setKeyWidth(width);
            popupView.setKeyHeight(height);
        }
        return popupView;
    }

    /**
     * A press shows pressedBackground; a release or a cancelled gesture restores idleBackground.
     */
    public final void setKeyTouchBackgrounds(final View keyView, final String idleBackground, final String pressedBackground) {
        // A view holds a single OnTouchListener, so this replaces popupTouchListener set by
        // setPopupListener on the same view, and the other way round.
        keyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && keyBoard.clickSoundEnabled) {
                    //点击事件
                    playClickSound();
                }
                if (!keyBoard.keyEffectEnabled) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        keyView.setBackgroundDrawable(getDrawable(pressedBackground));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        keyView.setBackgroundDrawable(getDrawable(idleBackground));
                        break;
                    case MotionEvent.ACTION_UP:
                        keyView.setBackgroundDrawable(getDrawable(idleBackground));
                        break;
                }
                // Not consuming the event lets click and long-click handling run as usual.
                return false;
            }
        });
    }

    public final void setDoneButton(Button doneButton) {
        this.doneButton = doneButton;
    }

    public final void setShiftKey(ImageButton shiftKey) {
        this.shiftKey = shiftKey;
    }

    final void setPopupListener(KeyView keyView) {
        if (!touchDisabled)
            keyView.setOnTouchListener(popupTouchListener);
    }

    /**
     * 刷新数字键的显示，需要时打乱顺序
     */
    public final void refreshDigitKeys() {
        // Computed on the calling thread, while the labels are set through runOnUiThread, so this
        // can be called from any thread; key i gets digits[i], so digitKeys must hold at most ten
        // keys.
        int ret[] = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
        if (randomizeDigits) {
            SecureRandom sr = new SecureRandom();
            for (int i = 0; i < 10; i++) {
                int j = sr.nextInt(10);
                int tmp = ret[i];
                ret[i] = ret[j];
                ret[j] = tmp;
            }
        }
        // Copied into a final local so the Runnable can capture it.
        final int digits[] = ret;
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                for (int i = 0; i < digitKeys.size(); i++) {
                    digitKeys.get(i).setText("" + digits[i]);
                }
            }

        });
    }

    ImageButton spaceButton;

    public final void setSpaceButton(ImageButton spaceButton) {
        this.spaceButton = spaceButton;
    }

    public final ImageButton getSpaceButton() {
        return this.spaceButton;
    }

    Button symbolSwitchButton;

    public final void setSymbolSwitchButton(Button symbolSwitchButton) {
        this.symbolSwitchButton = symbolSwitchButton;
    }

    public final Button getSymbolSwitchButton() {
        return this.symbolSwitchButton;
    }

    /**
     * Expects popupView to have been created by obtainPopupView.
     */
    public final void hidePopupView() {
        if (popupView.isShown()) {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeViewImmediate(popupView);
        }
    }

    public final List<KeyView> getDigitKeys() {
        return this.digitKeys;
    }

    public final List<KeyView> getLetterKeys() {
        return this.letterKeys;
    }

    public final List<KeyView> getSymbolKeys() {
        return this.symbolKeys;
    }


    Button doneButton;

    public final Button getDoneButton() {
        return this.doneButton;
    }


    Button letterSwitchButton;

    public final void setLetterSwitchButton(Button letterSwitchButton) {
        this.letterSwitchButton = letterSwitchButton;
    }

    public final Button getLetterSwitchButton() {
        return this.letterSwitchButton;
    }

    RepeatImageButton symbolBackspaceKey;

    public final ImageButton getSymbolBackspaceKey() {
        return this.symbolBackspaceKey;
    }

    Button confirmButton;

    public final void setConfirmButton(Button confirmButton) {
        this.confirmButton = confirmButton;
    }

    public final Button getConfirmButton() {
        return this.confirmButton;
    }

    RepeatImageButton backspaceKey;

    public final ImageButton getBackspaceKey() {
        return this.backspaceKey;
    }

    @Override
    public final void dismiss() {
        // The window is dismissed first, then the keyboard listener, if any, is told.
        super.dismiss();
        if (this.keyBoard.keyboardListener != null) {
            this.keyBoard.keyboardListener.onKeyboardDismiss();
        }
    }

    public final void setSymbolBackspaceKey(RepeatImageButton symbolBackspaceKey) {
        this.symbolBackspaceKey = symbolBackspaceKey;
        // The same deleteListener instance serves both backspace keys; the argument must not be
        // null.
        this.symbolBackspaceKey.listener = deleteListener;
    }

    public final void setBackspaceKey(RepeatImageButton btnBack) {
        this.backspaceKey = btnBack;
        this.backspaceKey.listener = deleteListener;
    }

    ImageButton shiftKey;


    public final ImageButton getShiftKey() {
        return this.shiftKey;
    }

    /**
     * Only states 1 and 0 recase letters; in state 2 letter texts stay as they are and only
     * visibility and the shift image change.
     */
    public void updateKeyLabels() {
        for (int i = 0; i < letterKeys.size(); i++) {
            if (shiftState == 1) {
                letterKeys.get(i).setUppercase(true);
                letterKeys.get(i).setText((letterKeys.get(i).getKeyText()).toUpperCase());
            } else if (shiftState == 0) {
                letterKeys.get(i).setUppercase(false);
                letterKeys.get(i).setText((letterKeys.get(i).getKeyText()).toLowerCase());
            }
        }
        updateKeyVisibility();
        updateShiftImage();
    }

    public final void setRandomizeDigits(boolean randomizeDigits) {
        // Relabels the digit keys at once, reshuffling them if the flag is now true.
        this.randomizeDigits = randomizeDigits;
        refreshDigitKeys();
    }

    final Drawable getDrawable(String name) {
        // A name is decoded only when it has no cached drawable; afterwards the cached instance is
        // returned.
        if (drawableCache.get(name) == null) {
            drawableCache.put(name, new BitmapDrawable(loadBitmap(name)));
        }
        return drawableCache.get(name);
    }

    public final void resetShift() {
        shiftState = 0;
        updateKeyLabels();
    }

    /**
     * Invisible keys still take up space, so the layout does not move when the mode changes.
     * Every button field must be set before this runs.
     */
    final void updateKeyVisibility() {
        int letterPageVisibility;
        int symbolPageVisibility;
        // States 0 and 1 both show the letter page, which also holds the digit keys and the shift,
        // space and done buttons.
        if (shiftState == 2) {
            letterPageVisibility = View.INVISIBLE;
            symbolPageVisibility = View.VISIBLE;
        } else {
            letterPageVisibility = View.VISIBLE;
            symbolPageVisibility = View.INVISIBLE;
        }
        for (int i = 0; i < symbolKeys.size(); i++) {
            symbolKeys.get(i).setVisibility(symbolPageVisibility);
        }
        for (int i = 0; i < digitKeys.size(); i++) {
            digitKeys.get(i).setVisibility(letterPageVisibility);
        }
        for (int i = 0; i < letterKeys.size(); i++) {
            letterKeys.get(i).setVisibility(letterPageVisibility);
        }
        confirmButton.setVisibility(symbolPageVisibility);
        letterSwitchButton.setVisibility(symbolPageVisibility);
        symbolBackspaceKey.setVisibility(symbolPageVisibility);
        shiftKey.setVisibility(letterPageVisibility);
        backspaceKey.setVisibility(letterPageVisibility);
        doneButton.setVisibility(letterPageVisibility);
        spaceButton.setVisibility(letterPageVisibility);
        symbolSwitchButton.setVisibility(letterPageVisibility);
    }

    /**
     * x and y are offsets from the bottom-left, as computed in popupTouchListener; popupView must
     * already exist.
     */
    public final void showPopupAt(int x, int y) {

        MLog.traceInfo("[SipKeyboardView.addPop]PopImage x: " + x + " y: " + y);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.x = x;
        params.y = y;
        params.width = this.popupView.getKeyWidth();
        params.height = this.popupView.getKeyHeight();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.format = PixelFormat.RGBA_8888;
        if (this.popupView.isShown()) {
            WindowManager windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.updateViewLayout(this.popupView, params);
            return;
        }
        WindowManager windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(this.popupView, params);
    }

    @Override
    public final void onClick(View v) {
        MLog.traceInfo("onClick");
        try {
            // Control ids are handled here; id 106 toggles shift, so 0 becomes 1, 1 becomes 0 and
            // 2 becomes 1, and 120 and 107 select lowercase and symbols.
            switch (v.getId()) {
                default:
                    break;
                case 100:
                case 121:
                    //delete
                    this.keyBoard.deleteCharacter();
                    break;
                case 101:
                case 122:
                    if (keyBoard.keyboardListener != null) {
                        this.keyBoard.keyboardListener.onClickDone();
                    }
                    break;
                case 102:
                    //clear
                    this.keyBoard.clearAll();
                    break;
                case 120:
                    this.shiftState = 0;
                    updateKeyLabels();
                    break;
                case 107:
                    this.shiftState = 2;
                    updateKeyLabels();
                    break;
                case 106:
                    if (this.shiftState == 1) {
                        shiftState = 0;
                    } else {
                        shiftState = 1;
                    }
                    updateKeyLabels();
                    break;
            }
            // Runs after the switch for any id in this range; such a KeyView is a character key
            // whose text is offered to the listener.
            if ((991 <= v.getId()) && (v.getId() <= KeyboardConstants.maxKeyId)) {
                SipKeyBoard keyBoard = this.keyBoard;
                if (v instanceof KeyView) {
                    String text = ((KeyView) v).getKeyText();
                    // With no keyboard listener nothing takes the character.
                    if (keyBoard.keyboardListener != null && keyBoard.keyboardListener.onInsertCharacters(text)) {
                        // The cryptor sees the character only after the listener accepts it, and
                        // inputLength counts accepted characters whether or not a cryptor is
                        // present.
                        if (keyBoard.cryptorAvailable) {
                            JniResult result = SipCryptorJni.InsertCharacter(keyBoard.cryptor.handle, text);
                            if (result.getErrorCode() != 0) {
                                // This exception is caught below, so inputLength is not increased
                                // for a character the cryptor rejected.
                                throw new CodeException(result.getErrorCode(), "error in SipCryptor.InsertCharacter()");
                            }
                        }
                        keyBoard.inputLength++;
                    }
                }
            }

        } catch (CodeException e) {
            // Failures from delete, clear or the cryptor are logged and swallowed.
            MLog.traceInfo("error in SipKeyboardView.onClick() CodeException:" + e.getCode() + ":" + e.getMessage());
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        MLog.traceInfo("LongClick");
        // Only the two backspace ids on a RepeatImageButton start repeating, passing 100 to
        // startRepeat; returning true consumes the long press, so no click follows on release.
        if (v instanceof RepeatImageButton) {
            switch (v.getId()) {
                case 100:
                case 121:
                    ((RepeatImageButton) v).startRepeat(100);
                    return true;
            }
        }
        return false;
    }
}
