/*
 * Shows a non-cancellable, indeterminate progress dialog whose message is the login-screen text
 * formatted with a timeout taken from the fragment arguments.
 */
package com.evtetor.vvm.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.prirotor.vvm.R;

public class WaitForStatusDialog extends DialogFragment {
    
	public static final String ARG_TIMEOUT = "timeout";
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the fragment instance across configuration changes such as rotation.
        setRetainInstance(true);
        
        Bundle args = getArguments();
        // Callers must set arguments, or args is null; a bundle without ARG_TIMEOUT gives 0.
        int timeout = args.getInt(ARG_TIMEOUT);
        
        
        ProgressDialog dialog = new ProgressDialog(this.getActivity());
        
        String orignalMessage = getActivity().getString(R.string.login_screen_dialog_message);
        String newMessage = String.format(orignalMessage, timeout);
        dialog.setMessage(newMessage);
        dialog.setTitle(getActivity().getString(R.string.login_screen_dialog_title));
        dialog.setIndeterminate(true);
        
        // Set on the fragment, which passes it to the dialog, so a back press cannot dismiss it.
        this.setCancelable(false);
        
        return dialog;
    }

}
