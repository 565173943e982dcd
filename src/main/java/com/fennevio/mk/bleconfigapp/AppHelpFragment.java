/*
 * Builds an alert dialog titled with the app name whose message is the string resource id that
 * getInstance stores in the fragment's arguments, so the id is still there when the fragment is
 * re-created; OK only closes it.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Shows the text of a string resource, e.g. the About text. */
public class AppHelpFragment extends DialogFragment {
    private static final String ARG_TEXT = "ARG_TEXT";

    /**
     * aboutResId must be a string resource id, because onCreateDialog hands it to setMessage as a
     * resource.
     */
    public static AppHelpFragment getInstance(final int aboutResId) {
        final AppHelpFragment fragment = new AppHelpFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_TEXT, aboutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                .setMessage(getArguments().getInt(ARG_TEXT)).setPositiveButton(R.string.alert_dialog_ok, null).create();
    }
}
