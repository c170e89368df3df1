/*
 * Shared base for the keyboard builders. create picks the concrete builder for the keyboard type
 * and runs initLayoutParams and then scaleLayoutParams. buildKeyboard then makes a fresh
 * RelativeLayout with a background view and calls the subclass's createButtons,
 * setButtonBackgrounds and layoutKeys in that order. Sizes begin as design values for a 640×432
 * keyboard and are multiplied by a scale taken from the real display. keyboardContext must be
 * assigned before buildKeyboard, since every view helper here fetches its background through it.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.lorvatix.mobile.log.MLog;

public abstract class KeyboardLayouter {

    Activity activity;

    boolean isHorizontal = false;
    
    RelativeLayout keyboardLayout;

    /**
     * Design keyboard size. scaleLayoutParams replaces screenWidth with the real display width but
     * only multiplies screenHeight by scale.
     */
    int screenWidth = 640;

    int screenHeight = 432;

    float scale = 1.0f;
    
    int defaultKeyHeight = 68;

    int horizontalMargin;

    int verticalMargin;
    
    int specialKeyWidth;
    
    int backspaceKeyWidth;

    /**
     * Copies defaultKeyHeight at construction, before scaling; scaleLayoutParams copies it again
     * afterwards.
     */
    int doneButtonHeight = defaultKeyHeight;

    int deleteButtonHeight = defaultKeyHeight;

    int doneTextSize = 1;
    
    private String titleText;

    private String hintText;

    SipKeyboardView keyboardContext = null;

    int currentIndex;

    KeyboardLayouter(Activity activity) {
        this.activity = activity;
    }

    abstract void createButtons();

    abstract void setButtonBackgrounds();

    abstract void layoutKeys();

    /**
     * The background view is added first, so views added later are drawn above it. createButtons
     * must run before layoutKeys, which adds the buttons it made.
     */
    final RelativeLayout buildKeyboard() {

        keyboardLayout = new RelativeLayout(activity);
        View keyboardBackground = new View(activity);
        LayoutParams bg_params = new LayoutParams(screenWidth, screenHeight);
        bg_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bg_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        keyboardBackground.setBackgroundDrawable(keyboardContext.getDrawable("backgroud_keyboard"));
        keyboardLayout.addView(keyboardBackground, bg_params);


        createButtons();
        setButtonBackgrounds();
        layoutKeys();
        return keyboardLayout;
    }


    abstract int getRowCount();

    abstract int getKeyWidth();

    abstract int getKeyHeight();

    abstract int getColumnCount();


    /**
     * Returns the display's width in pixels in its current orientation.
     */
    public final int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    public final int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    // Grows the text size until the text no longer fits in width/ratio by height/ratio; the result,
    // in sp, is the last size that fit
    final int computeTextSize(int width, int height, String text, float ratio) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = metrics.scaledDensity;
        int textSize = 3;
        Rect bounds = new Rect();
        Paint paint = new Paint();
        // bounds starts empty, so the first pass always runs; -bounds.top is the text's height
        // above the baseline. The loop exits only after measuring a size that overflows, leaving
        // textSize one past that size.
        while (-bounds.top <= height / ratio && bounds.right <= width / ratio) {
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            textSize++;
        }
        // If size 40 overflows, textSize is 41 on exit and 39 is kept. At a scaledDensity of 2.0
        // the result is 19, since the callers pass it to setTextSize, which takes sp.
        textSize = textSize - 2;
        return (int) (textSize / density);
    }

    void initLayoutParams() {
        isHorizontal = getScreenHeight() < getScreenWidth();

        // Splits the height the rows leave over into a margin above and below each row; with five
        // rows of 68 this is (432 − 340)/5/2 = 9, truncating at each division. These are design
        // values that scaleLayoutParams then multiplies.
        verticalMargin = (screenHeight - getRowCount() * getKeyHeight()) / getRowCount() / 2;
        horizontalMargin = (screenWidth - getColumnCount() * getKeyWidth()) / getColumnCount() / 2;
        MLog
                .traceInfo("[KeyboardLayouter.initKeyBoardLayoutParams]isHorizontal: "
                        + isHorizontal
                        + " margin_key_vertical: "
                        + verticalMargin
                        + " margin_key_horiaonal: " + horizontalMargin);

    }

    protected void scaleLayoutParams() {
        // Both branches divide the display's shorter side by the 640 design width; for example, a
        // portrait screen 1080 wide gives 1.6875. scale must be computed before screenWidth is
        // overwritten below.
        if (isHorizontal) {
            scale = getScreenHeight() / (float) screenWidth;
        } else {
            scale = getScreenWidth() / (float) screenWidth;
        }

        screenWidth = getScreenWidth();

        defaultKeyHeight = (int) (defaultKeyHeight * scale);

        // The keyboard height follows the scale rather than the display: 432 × 1.6875 gives 729.
        screenHeight = (int) (screenHeight * scale);

        horizontalMargin = (int) (horizontalMargin * scale);

        verticalMargin = (int) (verticalMargin * scale);

        // Recopied because the earlier copies were taken from the unscaled height.
        doneButtonHeight = defaultKeyHeight;

        deleteButtonHeight = defaultKeyHeight;
    }

    /**
     * The view helpers set the id that layout rules refer to and a background from
     * keyboardContext; only the two image-button helpers also clear the padding.
     */
    final RepeatImageButton createRepeatButton(Context context, int id, String backgroundKey) {
        RepeatImageButton btn = new RepeatImageButton(context);
        btn.setId(id);
        btn.setBackgroundDrawable(keyboardContext.getDrawable(backgroundKey));
        btn.setPadding(0, 0, 0, 0);
        return btn;
    }

    final KeyView createKeyButton(char text, int id, String backgroundKey) {
        KeyView btn = new KeyView(activity);
        btn.setText(String.valueOf(text));
        btn.setId(id);
        btn.setBackgroundDrawable(keyboardContext.getDrawable(backgroundKey));
        return btn;
    }

    final ImageButton createImageButton(Context context, int id, String backgroundKey) {
        ImageButton btn = new ImageButton(context);
        btn.setId(id);
        btn.setBackgroundDrawable(keyboardContext.getDrawable(backgroundKey));
        btn.setPadding(0, 0, 0, 0);
        return btn;
    }

    /**
     * initLayoutParams must run first, because scaleLayoutParams multiplies the values it
     * computes.
     */
    static KeyboardLayouter create(Activity activity, SipKeyBoard.SIPKeyboardType keyboardType) {
        KeyboardLayouter factory = null;
        if (keyboardType == SipKeyBoard.SIPKeyboardType.NUMBER_KEYBOARD) {
            factory = new NumberKeyboardFactory(activity);

        } else {
            factory = new CompleteKeyboardLayouter(activity);
        }
        factory.initLayoutParams();
        factory.scaleLayoutParams();
        return factory;
    }

    // Fits the bitmap into the given box, then shrinks it by ratio
    static void setScaledImage(ImageButton button, Bitmap bm, float max_width, float max_height, float ratio) {
        int bitmap_width = bm.getWidth();
        int bitmap_height = bm.getHeight();
        float width_ratio = max_width / bitmap_width;
        float height_ratio = max_height / bitmap_height;

        // Taking the smaller ratio keeps both sides inside the box. A 40×20 bitmap in an 86×68 box
        // gives ratios 2.15 and 3.4, so 2.15 × 0.5 = 1.075 and a 43×21 image.
        float base_ratio = width_ratio > height_ratio ? height_ratio : width_ratio;
        float scale_ratio = base_ratio * ratio;
        bitmap_width = (int) (bitmap_width * scale_ratio);
        bitmap_height = (int) (bitmap_height * scale_ratio);
        bm = Bitmap.createScaledBitmap(bm, bitmap_width, bitmap_height, true);
        button.setImageBitmap(bm);
    }

    private void setupBackground() {
        keyboardLayout = new RelativeLayout(activity);
        View keyboardBackground = new View(activity);
        LayoutParams bg_params = new LayoutParams(screenWidth, screenHeight);
        bg_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bg_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        keyboardBackground.setBackgroundDrawable(keyboardContext.getDrawable("backgroud_keyboard"));
        keyboardLayout.addView(keyboardBackground, bg_params);
    }

    private void playClickSound() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.3f);
    }

}
