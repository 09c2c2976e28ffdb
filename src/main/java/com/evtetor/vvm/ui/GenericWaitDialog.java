package com.evtetor.vvm.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * a generic dialog with an title, text in modal state
 * to be dismissed programmatically
 */
public class GenericWaitDialog extends DialogFragment {
	/**
	 * Name of the title resource id
	 */
	public static final String ARG_TITLE = "titel";
	/**
	 * Name of the message resource id
	 */
	public static final String ARG_MESSAGE = "msg";
	/**
	 * Indeterminate and not cancelable, so only a call from code closes it. Its title key is
	 * "titel", not "title" as in GenericDialog, so argument bundles are not interchangeable.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String msg = getActivity().getString(getArguments().getInt(ARG_MESSAGE));
		ProgressDialog dlg = new ProgressDialog(getActivity()); 
		dlg.setTitle(getArguments().getInt(ARG_TITLE));
		dlg.setMessage(msg);
		dlg.setIndeterminate(true);
		// on the fragment, which hands it to the dialog when the dialog is shown
		setCancelable(false);
		return dlg;
	}
	
}
