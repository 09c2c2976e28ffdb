/*
 * Lists phone numbers in a dialog and either calls the tapped number through a CallStarter or
 * opens an SMS compose screen for it. Callers pick a mode with createCallDialog or
 * createReplyDialog, then must set arguments holding ARG_PHONENUMBERS before showing.
 * onCreateDialog reads those numbers and picks the list handler by type. The instance is retained,
 * so type and the CallStarter last across rotation.
 */
package com.evtetor.vvm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import nl.prirotor.vvm.R;

public final class NumberSelectionDialogFragment extends DialogFragment {

    private static final String TAG = "number_selection";

    public static final String ARG_FROM = "from";
    public static final String ARG_PHONENUMBERS = "numbers";
    public static final String DIALOG_REPLY = "rplyDlg";
    public static final String DIALOG_CALL = "call";

    private static final int TYPE_REPLY = 0;
    private static final int TYPE_CALL = 1;

    static final String SMS_PROTOCOL = "smsto";

    /**
     * Kept only in fields, not arguments. The public constructor leaves it at 0, which is
     * TYPE_REPLY.
     */
    private int type;
    private CallStarter fragment;

    public NumberSelectionDialogFragment() {
    }

    private NumberSelectionDialogFragment(int type) {
        this.type = type;
        setRetainInstance(true);
    }

    /**
     * The CallStarter is kept in a field, which only survives rotation because the instance is
     * retained.
     */
    public static NumberSelectionDialogFragment createCallDialog(CallStarter fragment) {
        NumberSelectionDialogFragment dialog = new NumberSelectionDialogFragment(TYPE_CALL);
        dialog.fragment = fragment;
        return dialog;
    }

    public static NumberSelectionDialogFragment createReplyDialog() {
        return new NumberSelectionDialogFragment(TYPE_REPLY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] phoneNumberArray = getArguments().getStringArray(ARG_PHONENUMBERS);

        switch (type) {
        case TYPE_REPLY:
            createReplyDialog(builder, phoneNumberArray);
            break;
        case TYPE_CALL:
            createCallDialog(builder, phoneNumberArray);
            break;
        default:
            Log.w(TAG, "Unknown dialog type " + type);
        }
        return builder.create();
    }

    private void createCallDialog(AlertDialog.Builder builder, final String[] phoneNumberArray) {
        builder.setTitle(R.string.playback_call_title);
        builder.setItems(phoneNumberArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped index picks the number from the same array shown in the list.
                fragment.call(phoneNumberArray[item]);
            }
        });
    }

    private void createReplyDialog(AlertDialog.Builder builder, final String[] phoneNumberArray) {
        builder.setTitle(R.string.sms_mms);
        builder.setItems(phoneNumberArray, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // An "smsto" URI with ACTION_SENDTO opens a messaging app addressed to that
                // number.
                final Uri smsto = Uri.fromParts(SMS_PROTOCOL, phoneNumberArray[item], null);
                final Intent reply = new Intent(Intent.ACTION_SENDTO, smsto);
                startActivity(reply);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss listener of the retained dialog so a configuration change does not
        // dismiss and remove the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }
}
