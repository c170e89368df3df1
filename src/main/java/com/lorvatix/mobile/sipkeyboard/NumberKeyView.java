/*
 * Digit-key variant of KeyView that sizes its text at half the height and centres the sample glyph
 * within the top two thirds of the key. It also exposes its stored size through getters and
 * setters.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Rect;

final class NumberKeyView extends KeyView {
  private static final String UPPER_SAMPLE = "W";
  private static final String LOWER_SAMPLE = "w";

  NumberKeyView(Context context) {
    super(context);
  }

  final int getKeyWidth() {
    return viewWidth;
  }

  final int getKeyHeight() {
    return viewHeight;
  }

  @Override
  protected final float computeTextBaseline() {
    Rect bounds = new Rect();
    paint.getTextBounds(uppercase ? UPPER_SAMPLE : LOWER_SAMPLE, 0, 1, bounds);
    int textHeight = Math.abs(bounds.height());
    // With height 90 and glyph height 30, 60 - (60 - 30) / 2 = 45.
    return 2 * viewHeight / 3 - (2 * viewHeight / 3 - textHeight) / 2;
  }

  final void setKeyWidth(int width) {
    viewWidth = width;
  }

  final void setKeyHeight(int height) {
    viewHeight = height;
  }

  @Override
  protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    viewWidth = width;
    viewHeight = height;
    paint.setTextSize(height / 2);
    textX = (width / 2);
    updateTextBaseline();
  }
}
