package com.evtetor.vvm.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

/**
 * Non-cancelable progress dialog that is retained across configuration changes. After state is
 * saved, dismissal is deferred to the next onResume.
 */
public final class ProgressDialogFragment extends DialogFragment {

    /** parameters of the progress dialog **/
    private int resourceId;
    private int progressStyle;
    private int titleId;

    // dismiss state flags
    private volatile boolean dismissOnPause;
    private volatile boolean dismissOnResume;
    private volatile boolean isDismissable;

    public final static String TAG_PROGRESS = "progress";
    private DialogInterface.OnDismissListener onDismissListener;

    public ProgressDialogFragment() {
    }

    /**
     * Fields are not put in an arguments bundle; retaining the instance keeps them across a
     * rotation, and the saved state brings them back after the process was killed. The public
     * no-argument constructor leaves them all zero.
     */
    private ProgressDialogFragment(int style, int titleId, int messageresourceId, boolean dismissOnPause) {
        setRetainInstance(true);
        progressStyle = style;
        resourceId = messageresourceId;
        this.dismissOnPause = dismissOnPause;
        this.titleId = titleId;
    }

    public static ProgressDialogFragment create(int style, int titleId, int messageresourceId, boolean dismissOnPause) {
        return new ProgressDialogFragment(style, titleId, messageresourceId, dismissOnPause);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            progressStyle = savedInstanceState.getInt("progressStyle", progressStyle);
            titleId = savedInstanceState.getInt("titleId", titleId);
            resourceId = savedInstanceState.getInt("resourceId", resourceId);
        }
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setProgressStyle(progressStyle);
        dialog.setTitle(titleId);
        dialog.setMessage(getActivity().getResources().getString(resourceId));
        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // detach the dismiss listener from the retained dialog
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    public void updateMessage(int messageId ) {
        resourceId = messageId;
        ((ProgressDialog) getDialog()).setMessage(getResources().getString(messageId));
    }
    
    public void updateTitle(int titleId ) {
        this.titleId = titleId;
        ((ProgressDialog) getDialog()).setTitle(titleId);
    }

    /**
     * isDismissable stays false until the first onResume, so earlier calls are deferred. The toast
     * is shown only when dismissing directly, not on the deferred path.
     */
    public void dismissWithToast(int toastId) {
        if (isDismissable) {
            dismiss();
            Toast.makeText(getActivity(), toastId, Toast.LENGTH_LONG).show();
        } else {
            // delay dismissing until we resume the activity
            dismissOnResume = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("progressStyle", progressStyle);
        outState.putInt("titleId", titleId);
        outState.putInt("resourceId", resourceId);
        // after the state is saved the dialog must not be dismissed directly
        isDismissable = false;
        // Dialogs created with dismissOnPause are closed as soon as state is saved, by a removal
        // that may come after the saved state.
        if(dismissOnPause) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // once resumed the dialog can be dismissed again; apply a delayed dismiss
        isDismissable = true;
        if (dismissOnResume) {
            dismiss();
        }

    }
}
