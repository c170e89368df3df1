/*
 * Shows a modal dialog telling the user that a deposit's outcome on the given card is unknown, and
 * reports the user's response to the host activity. getInstance stores the card number in the
 * fragment arguments, onCreate reads it back, and onCreateDialog inflates the layout and shows the
 * number grouped in fours when it is longer than four characters. The host must implement
 * OnDialogListener, because onAttach casts to it and throws otherwise. The acknowledge button
 * dismisses the dialog and calls onDepositKnownDialogOK, while a back-key cancel calls
 * onDepositKnownDialogCanceled.
 */
package com.draneza.Zyecb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.quavovik.minipay.lib.communication.utility.StringUtils;

public class DepositUnknownFragment extends DialogFragment {
    private static final String TAG = "DepositUnknownFragment";

    private static final String PARAM_CARD_NUMBER = "param_card_number";

    private OnDialogListener mListener;
    private String mCardNumber;

    public interface OnDialogListener {
        void onDepositKnownDialogOK();

        void onDepositKnownDialogCanceled();
    }

    /**
     * The card number travels in the arguments bundle, which the framework restores when it
     * recreates the fragment.
     */
    public static DepositUnknownFragment getInstance(Context context, String cardNumber) {
        DepositUnknownFragment instance = new DepositUnknownFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_CARD_NUMBER, cardNumber);
        instance.setArguments(args);
        return instance;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity.
            mListener = (OnDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDialogListener");
        }
    }

    /**
     * Called only for cancellation, such as the back key; touching outside is disabled, and
     * dismissing through the button does not come here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onDepositKnownDialogCanceled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mCardNumber = args.getString(PARAM_CARD_NUMBER);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_deposit_unknown, null);

        TextView cardNum = (TextView) view.findViewById(R.id.card_num);
        // A null number, or one of four characters or fewer such as "1234", leaves the layout's
        // default text in place.
        if (mCardNumber != null && mCardNumber.length() > 4) {
            cardNum.setText(StringUtils.formatStringSep(mCardNumber, 4, ' '));
        }

        // Use the Builder class for convenient dialog construction
        builder.setTitle(R.string.error_prompt);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);

        final AlertDialog dialog = builder.setView(view).create();
        // Touches outside the dialog are ignored, so only the button or the back key closes it.
        dialog.setCanceledOnTouchOutside(false);
        Button iKnownBtn = (Button) view.findViewById(R.id.btn_i_known);
        iKnownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_i_known:
                        // The dialog is dismissed before the listener runs, so the host's handler
                        // sees it already closed.
                        dialog.dismiss();
                        mListener.onDepositKnownDialogOK();
                        break;
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
