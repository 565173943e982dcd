/*
 * Shows the cancel question for a firmware upload. Either answer reaches the service as a local
 * broadcast of BROADCAST_ACTION with an EXTRA_ACTION code, ACTION_ABORT or ACTION_RESUME. OK also
 * calls the hosting activity through CancelFragmentListener after sending the abort.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks whether to cancel the running firmware upload, which the caller has paused. Yes aborts it
 * and tells the activity, no resumes it.
 */
public class UploadCancelFragment extends DialogFragment {

    public interface CancelFragmentListener {
        void onUploadCanceled();
    }

    private CancelFragmentListener mListener;

    public static UploadCancelFragment getInstance() {
        return new UploadCancelFragment();
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        // The context this fragment attaches to must implement CancelFragmentListener, or this
        // cast throws ClassCastException.
        mListener = (CancelFragmentListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dfu_status_uploading)
                .setMessage(R.string.dfu_upload_dialog_cancel_message).setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The abort is broadcast before the listener runs, so the service is asked
                        // to stop before the activity reacts to the cancel.
                        sendAction(BleConfigConnService.ACTION_ABORT);
                        mListener.onUploadCanceled();
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAction(BleConfigConnService.ACTION_RESUME);
                    }
                }).create();
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so it reaches only receivers registered
     * with that manager in this process.
     */
    private void sendAction(int action) {
        final Intent intent = new Intent(BleConfigConnService.BROADCAST_ACTION);
        intent.putExtra(BleConfigConnService.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
