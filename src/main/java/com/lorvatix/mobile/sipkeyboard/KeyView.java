/*
 * Draws one text string on an image-backed key, centred horizontally, with its size and baseline
 * derived from the view height. A size change sets the text size and x position, then recomputes
 * the baseline through the overridable computeTextBaseline. setText stores the string, recomputes
 * the baseline and requests a redraw.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

class KeyView extends ImageView {
  private static final String UPPER_SAMPLE = "W";
  private static final String LOWER_SAMPLE = "w";
  private static float ASPECT_RATIO = 1.5F;
  protected float textX;
  private float textY;
  protected boolean uppercase;
  protected int viewWidth;
  protected int viewHeight;
  private String text;
  protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  KeyView(Context context) {
    super(context);
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.CENTER);
    updateText("W");
  }

  private boolean isUppercase() {
    return uppercase;
  }

  private void resetPaint() {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.CENTER);
    updateText("W");
  }

  private void setBold(boolean bold) {
    if (paint != null) {
      paint.setFakeBoldText(bold);
    }
  }

  private void updateText(String newText) {
    text = newText;
    updateTextBaseline();
    invalidate();
  }

  protected float computeTextBaseline() {
    Rect bounds = new Rect();
    // The height comes from a sample letter rather than the key's own text, so keys of equal
    // height and case get the same baseline whatever character they show.
    paint.getTextBounds(uppercase ? UPPER_SAMPLE : LOWER_SAMPLE, 0, 1, bounds);
    int textHeight = Math.abs(bounds.height());
    // Integer maths centres the sample glyph vertically: with height 90 and glyph height 40, (90 -
    // 40) / 2 = 25, giving a baseline at 65.
    return viewHeight - (viewHeight - textHeight) / 2;
  }

  final String getKeyText() {
    return text;
  }

  protected final void updateTextBaseline() {
    textY = computeTextBaseline();
  }

  /**
   * Only stores the flag; it affects placement the next time the baseline is recomputed, such as
   * on setText or a size change.
   */
  final void setUppercase(boolean uppercase) {
    this.uppercase = uppercase;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawText(text, textX, textY, paint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    // Caps the height at 1.5 times the width: width 100 with a 200 pixel offer measures 100 by
    // 150, while a 120 offer stays 120.
    int maxHeight = (int) (width * ASPECT_RATIO);
    if (maxHeight < height)
      height = maxHeight;
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    viewWidth = width;
    viewHeight = height;
    paint.setTextSize(2 * height / 3);
    textX = (width / 2);
    updateTextBaseline();
  }

  final void setText(String newText) {
    updateText(newText);
  }
}
