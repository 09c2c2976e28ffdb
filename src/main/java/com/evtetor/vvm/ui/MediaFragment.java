/*
 * Gives media fragments one helper that shows PlaybackFragment's error dialog on the UI thread,
 * passing the given error code under "errMsg".
 */
package com.evtetor.vvm.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class MediaFragment extends SherlockFragment {

    public void showErrorOnUiThread(final int err) {
        // getActivity() must be non-null here, so the fragment has to be attached when this is
        // called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlaybackFragment.ErrorDialog ed = new PlaybackFragment.ErrorDialog();
                Bundle args = new Bundle();
                args.putInt("errMsg", err);
                ed.setArguments(args);
                ed.show(getFragmentManager(), "errMsgDlg");
            }
        });
    }

}
