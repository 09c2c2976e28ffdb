package com.evtetor.vvm.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialogs, built through its {@link Builder}.
 */
public final class VVMAlertDialog {

    private VVMAlertDialog() {
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
