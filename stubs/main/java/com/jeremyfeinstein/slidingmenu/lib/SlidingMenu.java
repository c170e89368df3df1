/*
 * Stand-in (stubs/) for the SlidingMenu library, which no registry serves: a small working replacement
 * with only the members this app calls. The menu is laid over the activity's window, so findViewById
 * finds its views; showMenu/showContent show and hide it. Touch modes, shadow and fade are not drawn.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private View mMenu;
    private int mMode = LEFT;
    private int mBehindOffset;

    public SlidingMenu(Activity activity) {
        super(activity);
        setVisibility(GONE);
        setClickable(true);
    }

    /**
     * slideStyle is ignored here, while the library uses it to choose whether the whole window or
     * only the content slides.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(mMenu);
        layoutMenu();
    }

    public View getMenu() {
        return mMenu;
    }

    public void setMode(int mode) {
        mMode = mode;
        layoutMenu();
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        layoutMenu();
    }

    private void layoutMenu() {
        if (mMenu == null) {
            return;
        }
        int width = getResources().getDisplayMetrics().widthPixels - mBehindOffset;
        mMenu.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT,
                mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setFadeDegree(float degree) {
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Shows the menu at once, without the slide animation that the library's showMenu plays.
     */
    public void showMenu() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void showContent() {
        setVisibility(GONE);
    }
}
