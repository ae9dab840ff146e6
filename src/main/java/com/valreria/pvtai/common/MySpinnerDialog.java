/*
 * Builds a plain Dialog whose only content is an indeterminate ProgressBar. The caller shows and
 * dismisses it through the usual DialogFragment methods.
 */
package com.valreria.pvtai.common;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A small indeterminate progress spinner shown while something loads.
 */
public class MySpinnerDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(new ProgressBar(requireContext()));
        return dialog;
    }
}
