/*
 * Builds the full-size keyboard inside one RelativeLayout. The layout holds an upper block of
 * ten-key rows, which fill letterKeys and digitKeys, with shift, backspace and a control row. It
 * also holds a second block whose keys fill symbolKeys, with its own switch, backspace and confirm
 * buttons. Sizes start from a 640×432 design: the base create runs initLayoutParams and then
 * scaleLayoutParams, and buildKeyboard then calls createButtons, setButtonBackgrounds and
 * layoutKeys in that order. Every key is placed by RelativeLayout rules that name other views by
 * numeric id, so the ids set in createButtons and in the layout methods form one scheme that must
 * change together.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.lorvatix.mobile.log.MLog;

public final class CompleteKeyboardLayouter extends KeyboardLayouter {

    /**
     * Design width of one key in the ten-key rows. Before scaling, getKeyWidth hands it to the
     * base margin formula, which gives (640 − 10×54)/10/2 = 5, so ten keys with 5 on each side
     * fill exactly 640.
     */
    private int baseKeyWidth = 54;

    private int columnCount = 10;

    /**
     * Popup key size handed to the popupView in layoutKeys: 108 by 162 before scaling.
     */
    private int popupWidth = baseKeyWidth * 2;

    private int popupHeight = popupWidth * 3 / 2;

    private int shiftWidth;

    /**
     * Field initializers here run after the base constructor, so this and the other height copies
     * take the unscaled defaultKeyHeight of 68; scaleLayoutParams reassigns them from the scaled
     * value.
     */
    private int shiftHeight = defaultKeyHeight;

    private int numberSwitchWidth;

    private int numberSwitchHeight = defaultKeyHeight;

    /**
     * With the 118-wide switch and done keys, the control row fills the design width: 5+118+5 +
     * 5+374+5 + 5+118+5 = 640.
     */
    private int spaceWidth = 374;

    private int spaceHeight = defaultKeyHeight;

    /**
     * Left margin of the anchor key in each row and the outer margin at the row ends, computed in
     * scaleLayoutParams.
     */
    private int startX = 0;

    /**
     * Top margin of the ten-key top row under ALIGN_PARENT_TOP, computed in scaleLayoutParams.
     */
    private int startY = 0;

    private int leftMargin;

    /**
     * Top margin of the first row built by layoutRowOne, derived in scaleLayoutParams so that
     * layoutRowFour lands on the bottom margin.
     */
    private int topMargin;

    /**
     * Half of each vertical gap in the second block. An anchor key has it as its bottom margin and
     * the key BELOW it has it as its top margin, and RelativeLayout adds both.
     */
    private int rowGap;

    /**
     * Rows in the upper block: the top row, three key rows and the control row. getRowCount
     * reports this to the base vertical margin formula.
     */
    private int letterRowCount = 5;

    private int symbolRowCount = 4;

    private int keyWidth = baseKeyWidth;
    /**
     * Height of the keys built by layoutRowOne to layoutRowFour, 10 more than defaultKeyHeight, so
     * 78 before scaling.
     */
    private int keyHeight = defaultKeyHeight + 10;

    private int largeKeyWidth;
    private int largeKeyHeight = keyHeight;

    private int doneButtonWidth;

    private int doneButtonHeight2 = keyHeight;

    private int deleteButtonWidth;

    private int deleteButtonHeight2 = keyHeight;

    /**
     * Sizes are not usable after construction alone; create runs initLayoutParams and
     * scaleLayoutParams before buildKeyboard reads them.
     */
    CompleteKeyboardLayouter(Activity act) {
        super(act);

    }

    @Override
    final void createButtons() {
        // The ids 106, 107, 108 and 120 set in this method are named by RIGHT_OF, BELOW and
        // ALIGN_BOTTOM rules in the layout methods, so changing one means changing those rules.
        // The delete icon is fit to backspaceKeyWidth by deleteButtonHeight and then halved by the
        // 0.5 ratio.
        RepeatImageButton deletebtn = createRepeatButton(activity, 100, "backgroud_key_del");
        setScaledImage(deletebtn, SipKeyboardView.loadBitmap("image_key_del"), backspaceKeyWidth,
            deleteButtonHeight, 0.5f);
        keyboardContext.setBackspaceKey(deletebtn);

        Button donebtn = new Button(activity);
        // doneTextSize is already set here because create scales before buildKeyboard calls this
        // method.
        donebtn.setTextSize(doneTextSize);
        donebtn.setText("完成");
        donebtn.setId(101);
        donebtn.setTextColor(Color.WHITE);
        donebtn.setBackgroundDrawable(keyboardContext.getDrawable("backgroud_key_done"));
        donebtn.setPadding(0, 0, 0, 0);
        keyboardContext.doneButton = donebtn;

        // Shift reuses the backspace background drawable; its icon is fit to shiftWidth by
        // shiftHeight and halved.
        ImageButton shiftButton = createImageButton(activity, 106, "backgroud_key_del");
        setScaledImage(shiftButton, SipKeyboardView.loadBitmap("image_shift_fa"), shiftWidth, shiftHeight,
                0.5f);
        keyboardContext.shiftKey = shiftButton;

        ImageButton spaceButton = createImageButton(activity, 108, "background_key_space");

        setScaledImage(spaceButton, SipKeyboardView.loadBitmap("image_space"), spaceWidth, spaceHeight,
                0.5f);
        keyboardContext.spaceButton = spaceButton;

        // The local is reused for a new Button; the first one is already held in
        // keyboardContext.doneButton, so reassigning the variable leaves it unchanged.
        donebtn = new Button(activity);
        donebtn.setTextSize(doneTextSize);
        donebtn.setText("#+=");
        donebtn.setId(107);
        donebtn.setTextColor(Color.WHITE);
        donebtn.setBackgroundDrawable(keyboardContext.getDrawable("backgroud_key_done"));
        donebtn.setPadding(0, 0, 0, 0);
        keyboardContext.symbolSwitchButton = donebtn;

        Button abcbtn = new Button(activity);
        abcbtn.setTextSize(doneTextSize);
        abcbtn.setText("abc");
        abcbtn.setId(120);
        abcbtn.setTextColor(Color.WHITE);
        abcbtn.setBackgroundDrawable(keyboardContext.getDrawable("background_symbol_abc"));
        abcbtn.setPadding(0, 0, 0, 0);
        keyboardContext.letterSwitchButton = abcbtn;

        // Backspace for the second block. It gets keyboardContext.deleteListener directly, because
        // RepeatImageButton.startRepeat does nothing while its listener is null.
        RepeatImageButton deletebtn2 = createRepeatButton(activity, 121, "background_symbol_abc");
        setScaledImage(deletebtn2, SipKeyboardView.loadBitmap("image_symbol_del"), deleteButtonWidth, deleteButtonHeight2,
                0.5f);
        keyboardContext.symbolBackspaceKey = deletebtn2;
        keyboardContext.symbolBackspaceKey.setRepeatListener(keyboardContext.deleteListener);

        // Confirm button: same label as the first done button, but with the second block's
        // background.
        donebtn = new Button(activity);
        donebtn.setTextSize(doneTextSize);
        donebtn.setText("完成");
        donebtn.setId(122);
        donebtn.setTextColor(Color.WHITE);
        donebtn.setBackgroundDrawable(keyboardContext.getDrawable("background_symbol_abc"));
        donebtn.setPadding(0, 0, 0, 0);
        keyboardContext.confirmButton = donebtn;
    }

    @Override
    final void setButtonBackgrounds() {
        keyboardContext.setKeyTouchBackgrounds(keyboardContext.backspaceKey, "backgroud_key_del", "backgroud_key_del_pressed");
        keyboardContext.setKeyTouchBackgrounds(keyboardContext.shiftKey, "backgroud_key_del", "backgroud_key_del_pressed");
        keyboardContext.setKeyTouchBackgrounds(keyboardContext.doneButton, "backgroud_key_done", "backgroud_key_done_pressed");
        keyboardContext.setKeyTouchBackgrounds(keyboardContext.symbolSwitchButton, "backgroud_key_done", "backgroud_key_done_pressed");
        keyboardContext.setKeyTouchBackgrounds(keyboardContext.letterSwitchButton, "background_symbol_abc", "background_symbol_abc_pressed");
        keyboardContext.setKeyTouchBackgrounds(keyboardContext.confirmButton, "background_symbol_abc", "background_symbol_abc_pressed");
        keyboardContext.setKeyTouchBackgrounds(keyboardContext.symbolBackspaceKey, "background_symbol_abc", "background_symbol_abc_pressed");
    }

    @Override
    public final int getKeyWidth() {
        return baseKeyWidth;
    }

    @Override
    public final int getColumnCount() {
        return columnCount;
    }

    @Override
    public final int getKeyHeight() {
        return defaultKeyHeight;
    }

    @Override
    public final int getRowCount() {
        return letterRowCount;
    }

    @Override
    final void initLayoutParams() {
        super.initLayoutParams();
        specialKeyWidth = 118;
        backspaceKeyWidth = 86;
        // Shift takes the backspace width and the number switch takes the special-key width;
        // scaleLayoutParams repeats these copies after scaling.
        shiftWidth = backspaceKeyWidth;
        numberSwitchWidth = specialKeyWidth;
        leftMargin = horizontalMargin;
        largeKeyWidth = numberSwitchWidth;
        doneButtonWidth = largeKeyWidth;
        deleteButtonWidth = largeKeyWidth;
        // Spreads the height left after the bottom margin and four rows of keyHeight over seven
        // parts: (432 − 9 − 4×78)/7 = 111/7 = 15 at design size, with the remainder of 6 going
        // into topMargin.
        rowGap = (screenHeight - verticalMargin - keyHeight * symbolRowCount) / 7;
    }

    @Override
    protected final void scaleLayoutParams() {
        // super runs first, so scale, defaultKeyHeight and both margins are already scaled here.
        // Fields that copy another size are reassigned from the scaled source instead of being
        // scaled themselves, which keeps them equal after integer truncation.
        super.scaleLayoutParams();
        popupWidth = (int) (popupWidth * scale);
        popupHeight = (int) (popupHeight * scale);
        baseKeyWidth = (int) (baseKeyWidth * scale);
        specialKeyWidth = (int) (specialKeyWidth * scale);
        backspaceKeyWidth = (int) (backspaceKeyWidth * scale);
        shiftWidth = backspaceKeyWidth;
        numberSwitchWidth = specialKeyWidth;
        spaceWidth = (int) (spaceWidth * scale);
        // The heights follow the scaled defaultKeyHeight, which super has just set.
        shiftHeight = defaultKeyHeight;
        numberSwitchHeight = defaultKeyHeight;
        spaceHeight = defaultKeyHeight;
        // keyWidth and baseKeyWidth both start at 54 and are scaled the same way, so the two
        // blocks keep equal key widths.
        keyWidth = (int) (keyWidth * scale);
        largeKeyWidth = (int) (largeKeyWidth * scale);
        doneButtonWidth = largeKeyWidth;
        deleteButtonWidth = largeKeyWidth;
        keyHeight = (int) (keyHeight * scale);
        largeKeyHeight = keyHeight;
        doneButtonHeight2 = keyHeight;
        deleteButtonHeight2 = keyHeight;
        leftMargin = (int) (leftMargin * scale);
        rowGap = (int) (rowGap * scale);
        // center the symbol rows horizontally and vertically
        startX = (screenWidth - baseKeyWidth * columnCount - horizontalMargin * columnCount * 2) / 2 + horizontalMargin;
        // At design size each row takes 68 plus two margins of 9, so (432 − 5×86)/2 + 9 = 1 + 9 =
        // 10.
        startY = (screenHeight - letterRowCount * (defaultKeyHeight + verticalMargin * 2)) / 2 + verticalMargin;
        // This equals screenHeight − verticalMargin − 4×keyHeight − 6×rowGap, which puts row four
        // on the bottom margin and makes each of the three gaps exactly two rowGaps. At design
        // size it is 432 − 9 − 312 − 90 = 21, the rows start at 21, 129, 237 and 345, and 345 + 78
        // + 9 = 432.
        topMargin = screenHeight - verticalMargin - keyHeight * symbolRowCount - rowGap * 7 + rowGap;
        computeTextSize(baseKeyWidth, defaultKeyHeight, "W", 1.8f);
        // Used as the label size of the done, "#+=", "abc" and confirm buttons. The label must fit
        // within two thirds of the special key's width and of doneButtonHeight.
        doneTextSize = computeTextSize(specialKeyWidth, doneButtonHeight, "完成", 1.5f);
        MLog.traceInfo("[CompleteKeyboardLayouter.scaleLayoutParams]margin_key_left: " + startX + " margin_key_top: " + startY);
    }

    @Override
    final void layoutKeys() {
        MLog.traceInfo(" CompleteKeyBoardFactory.layoutKeys()  called!");
        // The top row, ids 991 to 1000, goes into digitKeys. Every key sits at top margin startY
        // under ALIGN_PARENT_TOP, and each later key is chained RIGHT_OF the previous id.
        for (int i = 0; i < 10; i++) {
            KeyView key = createKey(KeyboardConstants.SYMBOL_ROW_FOUR[i], 991 + i);
            //set btn layout
            LayoutParams button_number_params = new LayoutParams(baseKeyWidth, defaultKeyHeight);
            button_number_params.setMargins(horizontalMargin, startY, horizontalMargin, verticalMargin);
            button_number_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // For the anchor key the second setMargins replaces the first, changing only its left
            // margin to startX.
            if (i == 0) {
                button_number_params.setMargins(startX, startY, horizontalMargin, verticalMargin);
                button_number_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 991 + i - 1);
            }
            keyboardContext.digitKeys.add(key);
            keyboardLayout.addView(key, button_number_params);
        }
        // Each following row's first key is BELOW the first key of the row above, so the upper
        // block chains down from id 991.
        layoutSymbolRowThree();

        layoutSymbolRowTwo();

        layoutSymbolRowOne();


        // Control row: the symbol switch (107) is pinned bottom-left, space goes RIGHT_OF 107 and
        // done goes RIGHT_OF 108, so these rules depend on the ids set in createButtons.
        LayoutParams button_switch_params = new LayoutParams(numberSwitchWidth, numberSwitchHeight);
        button_switch_params.setMargins(startX, verticalMargin, horizontalMargin, verticalMargin);
        button_switch_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        button_switch_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        keyboardLayout.addView(keyboardContext.symbolSwitchButton, button_switch_params);

        LayoutParams button_space_params = new LayoutParams(spaceWidth, spaceHeight);
        button_space_params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        button_space_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        button_space_params.addRule(RelativeLayout.RIGHT_OF, 107);
        keyboardLayout.addView(keyboardContext.spaceButton, button_space_params);

        LayoutParams button_done_params = new LayoutParams(specialKeyWidth, doneButtonHeight);
        button_done_params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        button_done_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        button_done_params.addRule(RelativeLayout.RIGHT_OF, 108);
        keyboardLayout.addView(keyboardContext.doneButton, button_done_params);

        layoutRowOne();
        layoutRowTwo();
        layoutRowThree();
        layoutRowFour();

        // The popup is built only once and kept on keyboardContext, so a later layout pass reuses
        // it and its size is set only when it is created.
        if (keyboardContext.popupView == null) {
            keyboardContext.popupView = new NumberKeyView(keyboardContext.activity);
            keyboardContext.popupView.setKeyWidth(popupWidth);
            keyboardContext.popupView.setKeyHeight(popupHeight);
        }

        // Runs last, after every key list has been filled and every view added.
        keyboardContext.updateKeyVisibility();

    }

    private void layoutRowOne() {
        // First row of the second block, ids 1027 to 1036, stored in symbolKeys. Its anchor key's
        // bottom margin of rowGap plus the top margin of the row below makes the 2×rowGap gap.
        for (int i = 0; i < 10; i++) {
            KeyView key = createKey(KeyboardConstants.ROW_ONE[i], 1027 + i);

            LayoutParams button_number_params = new LayoutParams(keyWidth, keyHeight);
            button_number_params.setMargins(leftMargin, topMargin, leftMargin, rowGap);
            button_number_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            if (i == 0) {
                // Replaces the margins above for the anchor key, giving it startX on the left.
                button_number_params.setMargins(startX, topMargin, leftMargin, rowGap);
                button_number_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 1027 + i - 1);

            }
            keyboardContext.symbolKeys.add(key);
            keyboardLayout.addView(key, button_number_params);
        }

    }

    private KeyView createKey(char keyLabel, int id) {
        KeyView key = null;
        // Ids from 1027 up to KeyboardConstants.SYMBOL_KEY_ID_LIMIT get the symbol input
        // background and all others get the letter background; for example, the top-row id 991 is
        // below the range.
        if (id >= 1027 && id <= KeyboardConstants.SYMBOL_KEY_ID_LIMIT) {
            key = createKeyButton(keyLabel, id, "background_symbol_input");
        } else {
            key = createKeyButton(keyLabel, id, "backgroud_key_letter");
        }
        // The popup touch listener is attached only while touch is not disabled.
        if (!keyboardContext.touchDisabled) {
            key.setOnTouchListener(keyboardContext.popupTouchListener);
        }
        return key;
    }

    private void layoutRowTwo() {
        // Nine keys, ids 1037 to 1045. The anchor is BELOW 1027 and indented half a key (startX +
        // 27 = 32 at design size), and the rest use ALIGN_BOTTOM 1037 with a zero bottom margin,
        // so their bottom edges match it exactly.
        for (int i = 0; i < 9; i++) {

            KeyView key = createKey(KeyboardConstants.ROW_TWO[i], 1037 + i);

            //set btn layout
            LayoutParams button_number_params = new LayoutParams(keyWidth, keyHeight);
            if (i == 0) {
                button_number_params.setMargins(startX + keyWidth / 2, rowGap, leftMargin, rowGap);
                button_number_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                button_number_params.addRule(RelativeLayout.BELOW, 1027);
            } else {
                button_number_params.setMargins(leftMargin, rowGap, leftMargin, 0);
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 1037 + i - 1);
                button_number_params.addRule(RelativeLayout.ALIGN_BOTTOM, 1037);
            }
            keyboardContext.symbolKeys.add(key);
            keyboardLayout.addView(key, button_number_params);
        }
    }

    private void layoutRowThree() {
        // Seven keys, ids 1046 to 1052, anchored BELOW 1037 with the same half-key indent and
        // bottom alignment.
        for (int i = 0; i < 7; i++) {
            KeyView key = createKey(KeyboardConstants.ROW_THREE[i], 1046 + i);

            //set btn layout
            LayoutParams button_number_params = new LayoutParams(keyWidth, keyHeight);
            if (i == 0) {
                button_number_params.setMargins(startX + keyWidth / 2, rowGap, leftMargin, rowGap);
                button_number_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                button_number_params.addRule(RelativeLayout.BELOW, 1037);
            } else {
                button_number_params.setMargins(leftMargin, rowGap, leftMargin, 0);
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 1046 + i - 1);
                button_number_params.addRule(RelativeLayout.ALIGN_BOTTOM, 1046);
            }
            keyboardContext.symbolKeys.add(key);
            keyboardLayout.addView(key, button_number_params);

        }

        // The second backspace follows the last key, 1052, and shares the row's bottom edge
        // through ALIGN_BOTTOM 1046.
        LayoutParams params = new LayoutParams(deleteButtonWidth, deleteButtonHeight2);
        params.setMargins(leftMargin, rowGap, leftMargin, 0);
        params.addRule(RelativeLayout.RIGHT_OF, 1052);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, 1046);
        keyboardLayout.addView(keyboardContext.symbolBackspaceKey, params);
    }

    private void layoutRowFour() {
        // The abc switch (120) is pinned bottom-left and anchors this row: six keys, 1053 to 1058,
        // chain RIGHT_OF it, then confirm follows 1058.
        LayoutParams params = new LayoutParams(largeKeyWidth, largeKeyHeight);
        params.setMargins(startX, rowGap, leftMargin, verticalMargin);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        keyboardLayout.addView(keyboardContext.letterSwitchButton, params);

        for (int i = 0; i < 6; i++) {
            KeyView key = createKey(KeyboardConstants.ROW_FOUR[i], 1053 + i);

            //set btn layout
            LayoutParams button_number_params = new LayoutParams(keyWidth, keyHeight);
            // All keys in this row use ALIGN_PARENT_BOTTOM with bottom margin verticalMargin, the
            // same margin topMargin was derived against.
            button_number_params.setMargins(leftMargin, rowGap, leftMargin, verticalMargin);
            if (i == 0) {
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 120);

            } else {

                button_number_params.addRule(RelativeLayout.RIGHT_OF, 1053 + i - 1);

            }
            button_number_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            keyboardContext.symbolKeys.add(key);
            keyboardLayout.addView(key, button_number_params);

        }

        params = new LayoutParams(doneButtonWidth, doneButtonHeight2);
        params.setMargins(leftMargin, rowGap, leftMargin, verticalMargin);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.RIGHT_OF, 1058);
        keyboardLayout.addView(keyboardContext.confirmButton, params);

    }

    private void layoutControlRow() {
        LayoutParams params = new LayoutParams(numberSwitchWidth, numberSwitchHeight);
        params.setMargins(startX, verticalMargin, horizontalMargin, verticalMargin);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        keyboardLayout.addView(keyboardContext.symbolSwitchButton, params);

        params = new LayoutParams(spaceWidth, spaceHeight);
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.RIGHT_OF, 107);
        keyboardLayout.addView(keyboardContext.spaceButton, params);

        params = new LayoutParams(specialKeyWidth, doneButtonHeight);
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.RIGHT_OF, 108);
        keyboardLayout.addView(keyboardContext.doneButton, params);
    }

    private void layoutSymbolRowOne() {
        // Shift (106) goes BELOW 1011, the first key of the row above, and anchors this row: keys
        // 1020 to 1026 and backspace align their bottom edges to it.
        LayoutParams shiftparams = new LayoutParams(shiftWidth, shiftHeight);
        shiftparams.setMargins(startX, verticalMargin, horizontalMargin, verticalMargin);
        shiftparams.addRule(RelativeLayout.BELOW, 1011);
        shiftparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        keyboardLayout.addView(keyboardContext.shiftKey, shiftparams);

        for (int i = 0; i < 7; i++) {
            KeyView key = createKey(KeyboardConstants.SYMBOL_ROW_ONE[i], 1020 + i);

            LayoutParams button_number_params = new LayoutParams(baseKeyWidth, defaultKeyHeight);
            button_number_params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, 0);
            button_number_params.addRule(RelativeLayout.ALIGN_BOTTOM, 106);
            if (i == 0) {
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 106);
            } else {
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 1020 + i - 1);
            }

            keyboardLayout.addView(key, button_number_params);
            keyboardContext.letterKeys.add(key);
        }

        // With startX as the right margin, the row fills the design width: 5+86+5, then seven
        // times 5+54+5, then 5+86+5, for 96 + 448 + 96 = 640.
        LayoutParams backspaceParams = new LayoutParams(backspaceKeyWidth, deleteButtonHeight);
        backspaceParams.addRule(RelativeLayout.RIGHT_OF, 1026);
        backspaceParams.setMargins(horizontalMargin, verticalMargin, startX, 0);
        backspaceParams.addRule(RelativeLayout.ALIGN_BOTTOM, 106);
        keyboardLayout.addView(keyboardContext.backspaceKey, backspaceParams);

    }

    private void layoutSymbolRowTwo() {
        // Nine keys, ids 1011 to 1019, indented half a key. The gap above is the bottom margin of
        // anchor 1001 plus this row's top margin, 9 + 9 = 18 at design size.
        for (int i = 0; i < 9; i++) {
            KeyView key = createKey(KeyboardConstants.SYMBOL_ROW_TWO[i], 1011 + i);

            LayoutParams button_number_params = new LayoutParams(baseKeyWidth, defaultKeyHeight);

            if (i == 0) {
                button_number_params.setMargins(startX + (baseKeyWidth) / 2, verticalMargin, horizontalMargin,
                        verticalMargin);
                button_number_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                button_number_params.addRule(RelativeLayout.BELOW, 1001);

            } else {
                button_number_params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, 0);
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 1011 + i - 1);
                button_number_params.addRule(RelativeLayout.ALIGN_BOTTOM, 1011);
            }

            keyboardLayout.addView(key, button_number_params);
            keyboardContext.letterKeys.add(key);
        }
    }

    private void layoutSymbolRowThree() {


        // Ten keys, ids 1001 to 1010, anchored BELOW the top row's first key, 991; like the top
        // row, they fill 640 at design size.
        for (int i = 0; i < 10; i++) {

            KeyView key = createKey(KeyboardConstants.SYMBOL_ROW_THREE[i], 1001 + i);

            LayoutParams button_number_params = new LayoutParams(baseKeyWidth, defaultKeyHeight);

            if (i == 0) {
                button_number_params.setMargins(startX, verticalMargin, horizontalMargin, verticalMargin);
                button_number_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                button_number_params.addRule(RelativeLayout.BELOW, 991);

            } else {
                button_number_params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, 0);
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 1001 + i - 1);
                button_number_params.addRule(RelativeLayout.ALIGN_BOTTOM, 1001);
            }
            keyboardLayout.addView(key, button_number_params);
            keyboardContext.letterKeys.add(key);

        }
    }

    private void layoutSymbolRowFour() {
        for (int i = 0; i < 10; i++) {
            KeyView key = createKey(KeyboardConstants.SYMBOL_ROW_FOUR[i], 991 + i);

            LayoutParams button_number_params = new LayoutParams(baseKeyWidth, defaultKeyHeight);
            button_number_params.setMargins(horizontalMargin, startY, horizontalMargin, verticalMargin);
            button_number_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            if (i == 0) {
                button_number_params.setMargins(startX, startY, horizontalMargin, verticalMargin);
                button_number_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                button_number_params.addRule(RelativeLayout.RIGHT_OF, 991 + i - 1);
            }
            keyboardContext.digitKeys.add(key);
            keyboardLayout.addView(key, button_number_params);
        }
    }

}
