package com.evtetor.vvm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.prirotor.vvm.R;

/**
 * Implements an fragment dialog which is shown when any kind of login event
 * occurs which might be a failure
 */
public class LoginErrorDialog extends DialogFragment {
	/**
	 * Stores the title resource id of the error message shown
	 */
	public static final String ARG_TITLE = "title";
	
	/**
	 * Stores the text resource id of the error message shown
	 */
	public static final String ARG_MESSAGE = "msg";
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Both ids are required; a missing argument reads as 0.
		int message = args.getInt(ARG_MESSAGE);
		int title = args.getInt(ARG_TITLE);
		
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(title);
		b.setMessage(message);
		b.setIcon(R.drawable.ic_dialog_alert);
		
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				// The dialog must have been shown with the tag "errorDialog", or this lookup finds
				// nothing to dismiss.
				DialogFragment errorDialog = (DialogFragment) getFragmentManager().findFragmentByTag("errorDialog");
				errorDialog.dismiss();				
			}
			});
		return b.create();
	}
}
