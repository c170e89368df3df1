/*
 * Runs a repeat timer on a Handler. startRepeat arms it, each run calls the listener and posts
 * itself again, and stopRepeat clears the flag and removes the pending post. Within this class
 * only a caller of startRepeat starts the timer, while release by touch, the center or enter key,
 * or the trackball stops it.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

// Calls its listener repeatedly while pressed, until the touch or key is released
public final class RepeatImageButton extends ImageButton {

    /**
     * A Handler made this way is bound to the looper of the thread that builds the button, so
     * every run happens on that thread.
     */
    private Handler mHandler = new Handler();

    private int pendingIndex;

    private int repeatInterval = 1000;

    private boolean repeating;

    RepeatListener listener;

    public RepeatImageButton(Context context) {
        super(context);

    }

    private RepeatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private RepeatImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private final Runnable repeatRunnable = new Runnable() {

        @Override
        public final void run() {
            // Checking the flag ends the chain once stopRepeat has run; otherwise each run
            // schedules the next.
            if (repeating) {
                listener.onRepeat();
                mHandler.postDelayed(this, repeatInterval);
            }
        }
    };

    private void stopRepeat() {
        repeating = false;
        mHandler.removeCallbacks(repeatRunnable);
    }

    public final void setRepeatListener(RepeatListener repeatListener) {
        listener = repeatListener;
    }

    /**
     * Does nothing without a listener. startRepeat(100) calls onRepeat after 100 ms and then every
     * 100 ms until release. A second call while repeating posts a second chain, and stopRepeat
     * removes both.
     */
    public final void startRepeat(int interval) {
        if (listener != null) {
            repeating = true;
            repeatInterval = interval;
            mHandler.postDelayed(repeatRunnable, interval);

        }
    }

    private void startRepeatWithDefaultDelay() {
        startRepeat(1000);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the center and enter keys end the repeat on key up.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            stopRepeat();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void onTouchRelease(MotionEvent event) {
        // Either kind of release stops the repeat.
        if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
            stopRepeat();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The release check runs first, and the event is still passed on, so the default click
        // handling happens.
        onTouchRelease(event);
        return super.onTouchEvent(event);
    }

    @Override
    public final boolean onTrackballEvent(MotionEvent event) {
        onTouchRelease(event);
        return super.onTouchEvent(event);
    }

    public static abstract interface RepeatListener {

        public abstract void onRepeat();
    }
}
