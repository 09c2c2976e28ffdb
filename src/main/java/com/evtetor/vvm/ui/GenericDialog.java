package com.evtetor.vvm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.prirotor.vvm.R;

/**
 * a generic dialog with an title, text and an ok-button
 * the target fragment receives the result via DialogResultReceiver
 */
public class GenericDialog extends DialogFragment {
	/**
	 * receiver interface for the results
	 */
	public interface DialogResultReceiver {
		/**
		 * ok was pressed
		 */
		void onPositiveResult(int requestCode);
		
		/**
		 * cancel was pressed
		 * (if a negative button was used
		 */
		void onNegativeResult(int requestCode);
	}
	
	/**
	 * Name of the title resource id
	 */
	public static final String ARG_TITLE = "title";
	/**
	 * Name of the message resource id
	 */
	public static final String ARG_MESSAGE = "msg";
	/**
	 * Nmae of the icon resource id (optional)
	 */
	public static final String ARG_ICON = "icon";
	
	/**
	 * Name of the positive text resource id (optional)
	 */
	public static final String ARG_POSITIVE = "pos";
	
	/** 
	 * Name of the negative text resource id (optional)
	 */
	public static final String ARG_NEGATIVE = "neg";
	
	
	/**
	 * Title and message are required resource ids; the icon defaults to the alert icon and the
	 * positive text to OK. The target fragment must implement DialogResultReceiver, or the cast
	 * fails on click.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments(); 
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		
		b.setTitle(args.getInt(ARG_TITLE));
		b.setMessage(args.getInt(ARG_MESSAGE));
		b.setIcon(args.getInt(ARG_ICON, R.drawable.ic_dialog_alert));
		b.setPositiveButton(args.getInt(ARG_POSITIVE, R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((DialogResultReceiver)getTargetFragment()).onPositiveResult(getTargetRequestCode());					
			}
		
		});
		
		// A value of -1 or a missing argument means no negative button is shown.
		if (args.getInt(ARG_NEGATIVE, -1) != -1) {
			b.setNegativeButton(args.getInt(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((DialogResultReceiver)getTargetFragment()).onNegativeResult(getTargetRequestCode());					
				}
			
			});
		}
		
		return b.create();
	}
	
	@Override
	public void onDestroyView() {
		// keep a retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);		
		}
		super.onDestroyView();
	}
}
