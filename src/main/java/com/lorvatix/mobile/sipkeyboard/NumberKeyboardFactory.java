/*
 * Builds a numeric keypad of three columns and four rows into keyboardLayout: backspace, 0 and
 * done along the bottom, with digits 1 to 9 in three rows above. createButtons makes the backspace
 * (id 100) and done (id 101) buttons and hands them to keyboardContext. layoutKeys adds those same
 * buttons, so createButtons has to run first. Digit keys get id 991 plus the digit, and each is
 * placed by RelativeLayout rules on those ids. initLayoutParams and scaleLayoutParams give
 * backspace and done the digit key width so the columns line up.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorvatix.mobile.log.MLog;

import java.util.ArrayList;
import java.util.List;

public final class NumberKeyboardFactory extends KeyboardLayouter {
  /**
   * Unscaled digit key width in pixels, multiplied by scale in scaleLayoutParams; the constructor
   * sets the matching height, 86.
   */
  private int keyWidth = 188;
  private int columnCount = 3;
  private int rowCount = 4;
  /**
   * Every digit key placed by a layout pass; nothing here clears it, so each pass appends ten more
   * views.
   */
  private List<KeyView> keys = new ArrayList();

  NumberKeyboardFactory(Activity activity) {
    super(activity);
    defaultKeyHeight = 86;
  }

  private RelativeLayout.LayoutParams createKeyLayoutParams() {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth, defaultKeyHeight);
    params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
    return params;
  }

  /**
   * Builds the same arrangement as layoutKeys, with identical ids and rules.
   */
  private void layoutNumberKeys() {
    RelativeLayout.LayoutParams backspaceParams = createKeyLayoutParams();
    // Backspace sits at the bottom-left.
    backspaceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    backspaceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    keyboardLayout.addView(keyboardContext.backspaceKey, backspaceParams);
    KeyView zeroKey = createKey('0', 991);
    RelativeLayout.LayoutParams zeroParams = createKeyLayoutParams();
    zeroParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // Id 100 is the backspace button made in createButtons, so that button
    // must already carry its id.
    zeroParams.addRule(RelativeLayout.RIGHT_OF, 100);
    keys.add(zeroKey);
    keyboardLayout.addView(zeroKey, zeroParams);
    RelativeLayout.LayoutParams doneParams = createKeyLayoutParams();
    doneParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // 991 is the 0 key, so done sits to its right in the bottom row.
    doneParams.addRule(RelativeLayout.RIGHT_OF, 991);
    keyboardLayout.addView(keyboardContext.doneButton, doneParams);
    for (int i = 1; i < 10; i++) {
      int keyId = i + 991;
      KeyView digitKey = createKey((char) (48 + i), keyId);
      RelativeLayout.LayoutParams digitParams = createKeyLayoutParams();
      // each digit sits above the key three higher; 7, 8 and 9 sit above the "0" row
      int belowDigit;
      if (i + 3 > 9) {
        belowDigit = 0;
      } else {
        belowDigit = i + 3;
      }
      // For example, digit 4 (id 995) sits above id 998 (digit 7), and digit 7
      // sits above id 991 ("0").
      digitParams.addRule(RelativeLayout.ABOVE, belowDigit + 991);
      // Digits 1, 4 and 7 start a row at the left edge; the others sit right of the previous
      // digit, e.g. 5 (id 996) right of 4 (id 995).
      if (i % 3 == 1) {
        digitParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else {
        digitParams.addRule(RelativeLayout.RIGHT_OF, keyId - 1);
      }
      keys.add(digitKey);
      keyboardLayout.addView(digitKey, digitParams);
    }
  }

  /**
   * Creates a key with the normal number background, passes the normal and pressed background
   * names through setKeyTouchBackgrounds, and registers it in keyboardContext.digitKeys.
   */
  private KeyView createKey(char keyChar, int keyId) {
    KeyView keyView = super.createKeyButton(keyChar, keyId, "backgroud_key_num");
    keyboardContext.setKeyTouchBackgrounds(keyView, "backgroud_key_num", "backgroud_key_num_pressed");
    keyboardContext.digitKeys.add(keyView);
    return keyView;
  }

  @Override
  final int getRowCount() {
    // Three digit rows plus the bottom row.
    return this.rowCount;
  }

  @Override
  final void layoutKeys() {
    MLog.traceInfo(" NumberKeyBoardFactory.layoutKeys()  called!");
    RelativeLayout.LayoutParams backspaceParams = createKeyLayoutParams();
    backspaceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    backspaceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    keyboardLayout.addView(this.keyboardContext.backspaceKey, backspaceParams);
    KeyView zeroKey = createKey('0', 991);
    RelativeLayout.LayoutParams zeroParams = createKeyLayoutParams();
    zeroParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    zeroParams.addRule(RelativeLayout.RIGHT_OF, 100);
    this.keys.add(zeroKey);
    this.keyboardLayout.addView(zeroKey, zeroParams);
    RelativeLayout.LayoutParams doneParams = createKeyLayoutParams();
    doneParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    doneParams.addRule(RelativeLayout.RIGHT_OF, 991);
    this.keyboardLayout.addView(this.keyboardContext.doneButton, doneParams);
    for (int i = 1; i < 10; i++) {
      int keyId = i + 991;
      // 48 is the character code of '0', so i = 3 yields '3' with id 994.
      KeyView digitKey = createKey((char) (48 + i), keyId);
      RelativeLayout.LayoutParams digitParams = createKeyLayoutParams();
      // each digit sits above the key three higher; 7, 8 and 9 sit above the "0" row
      int belowDigit;
      if (i + 3 > 9) {
        belowDigit = 0;
      } else {
        belowDigit = i + 3;
      }
      // Rows chain upwards: 7, 8 and 9 sit above id 991 in the bottom row, 4 to 6 above 7 to 9,
      // and 1 to 3 above 4 to 6.
      digitParams.addRule(RelativeLayout.ABOVE, belowDigit + 991);
      if (i % 3 == 1) {
        digitParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else {
        digitParams.addRule(RelativeLayout.RIGHT_OF, keyId - 1);
      }
      this.keys.add(digitKey);
      this.keyboardLayout.addView(digitKey, digitParams);
    }
  }

  @Override
  final void initLayoutParams() {
    super.initLayoutParams();
    // Backspace and the special key take the digit width so the bottom row matches the columns
    // above.
    specialKeyWidth = keyWidth;
    backspaceKeyWidth = specialKeyWidth;
  }

  @Override
  protected final void scaleLayoutParams() {
    super.scaleLayoutParams();
    // For example, scale 0.5 turns 188 into 94, and all three widths then share this value.
    keyWidth = ((int) (keyWidth * scale));
    backspaceKeyWidth = keyWidth;
    specialKeyWidth = keyWidth;
    doneButtonHeight = defaultKeyHeight;
    deleteButtonHeight = defaultKeyHeight;
    computeTextSize(keyWidth, defaultKeyHeight, "9", 3.4F);
    // createButtons reads this later for the done button, so the button only gets the scaled size
    // if this runs first.
    doneTextSize = computeTextSize(specialKeyWidth, doneButtonHeight, "完成", 2.3F);
  }

  @Override
  final void createButtons() {
    RepeatImageButton deleteButton = createRepeatButton(this.activity, 100, "background_num_del");
    setScaledImage(deleteButton, keyboardContext.loadBitmap("image_num_del"), this.backspaceKeyWidth, this.deleteButtonHeight, 0.5F);
    this.keyboardContext.setBackspaceKey(deleteButton);
    Button doneButton = new Button(this.activity);
    doneButton.setTextSize(this.doneTextSize);
    doneButton.setText("完成");
    doneButton.setId(101);
    doneButton.setTextColor(Color.WHITE);
    doneButton.setBackgroundDrawable(this.keyboardContext.getDrawable("background_num_del"));
    doneButton.setPadding(0, 0, 0, 0);
    this.keyboardContext.doneButton = doneButton;
  }

  @Override
  final void setButtonBackgrounds() {
    // Done and backspace share the same normal and pressed backgrounds.
    keyboardContext.setKeyTouchBackgrounds(this.keyboardContext.doneButton, "background_num_del", "background_num_del_pressed");
    this.keyboardContext.setKeyTouchBackgrounds(this.keyboardContext.backspaceKey, "background_num_del", "background_num_del_pressed");
  }

  @Override
  public final int getKeyWidth() {
    return this.keyWidth;
  }

  @Override
  public final int getColumnCount() {
    return this.columnCount;
  }

  @Override
  public final int getKeyHeight() {
    return this.defaultKeyHeight;
  }
}
