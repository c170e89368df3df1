/*
 * Builds its layout in code: a spinner and then a text view, centred vertically, in a dialog the
 * user cannot cancel.
 */
package com.draneza.Zyecb.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal spinner with a line of text saying what is being waited for.
 */
public class WaitingDialog extends Dialog {
    private TextView roundName;

    public WaitingDialog(Context context, int theme) {
        super(context, theme);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Padding values are in pixels, so the spacing looks smaller on denser screens.
        layout.setPadding(32, 32, 32, 32);
        layout.addView(new ProgressBar(context));
        roundName = new TextView(context);
        roundName.setPadding(24, 0, 0, 0);
        layout.addView(roundName);
        setContentView(layout);
        // The back key and outside taps do not close it, so the code that shows it must also
        // dismiss it.
        setCancelable(false);
    }

    public void setRoundName(String name) {
        roundName.setText(name);
    }
}
