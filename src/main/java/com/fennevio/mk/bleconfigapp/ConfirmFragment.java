/*
 * Shows an OK/Cancel confirmation whose button actions depend on the command string passed to
 * newInstance. The two Object parameters are cast per command: REMOVE_CMD expects an
 * ExtendedTemplate and a TemplateListAdapter, OVERWRITE_CMD an ExtendedTemplate and a Properties,
 * and the configuration commands use neither. The remove and overwrite commands cast the host to
 * BleConfigStartUpActivity and the configuration commands to BleConfigReaderActivity, so each
 * command must be shown from that activity.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Properties;

public class ConfirmFragment extends DialogFragment {

    public static final String OVERWRITE_CMD = "OVERWRITE TEMPLATE";
    public static final String READER_CONFIGURATION_CMD = "SET READER CONFIGURATION";
    public static final String REMOVE_CMD = "REMOVE TEMPLATE";
    public static final String TEMPLATE_CONFIGURATION_CMD = "SET TEMPLATE CONFIGURATION";
    
    /**
     * Static fields hold the arguments, so showing a second instance overwrites the first one's
     * data. They are not saved in a Bundle, so they are lost if the process is recreated; the
     * buttons then only close the dialog.
     */
    private static String mCommand;
    private static String mTitle;
    private static String mMessage;
    private static Object mParam1;
    private static Object mParam2;

    /**
     * Stores its arguments in the static fields rather than with setArguments; an unknown command
     * gives a dialog whose buttons only close it.
     */
    public static ConfirmFragment newInstance(String command, String title, String message, Object param1, Object param2) {
        ConfirmFragment frag = new ConfirmFragment();
        mCommand = command;
        mTitle = title;
        mMessage = message;
        mParam1 = param1;
        mParam2 = param2;
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(R.string.alert_dialog_ok
                        ,new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         // The four checks are independent ifs, but any one command string matches
                         // at most one of them.
                         if (REMOVE_CMD.equals(mCommand)) {
                             ExtendedTemplate et = (ExtendedTemplate)mParam1;
                             TemplateListAdapter tla = (TemplateListAdapter)mParam2;
                             BleConfigStartUpActivity activity = (BleConfigStartUpActivity)getActivity();
                             //  Load properties
                             Properties prop = BleConfigStartUpActivity.loadProperties(activity.getFilesDir().getPath()+"/"+BleConfigStartUpActivity.mPropertiesFile);
                             // The template is an entry keyed by its name in the properties file
                             // under the app's files directory. A null load reports failure
                             // without touching the list.
                             if (prop != null) {
                                 //  Update properties
                                 prop.remove(et.name); // remove
                                 //  Save properties
                                 if (BleConfigStartUpActivity.saveProperties(activity.getFilesDir().getPath()+"/"+BleConfigStartUpActivity.mPropertiesFile, prop)) {
                                     // The adapter entry is removed only after the file was saved,
                                     // so the list keeps showing the template when the save fails.
                                     tla.removeTemplate(et);
                                     activity.showToastOnBottom("Removed successfully");
                                 }
                                 else {
                                     activity.showToastOnBottom("Removed failed");
                                 }
                             }
                             else {
                                 activity.showToastOnBottom("Removed failed");
                             }
                         }
                         if (OVERWRITE_CMD.equals(mCommand)) {
                             ExtendedTemplate et = (ExtendedTemplate)mParam1;
                             // Here mParam2 is the Properties object the caller loaded, not an
                             // adapter as in REMOVE_CMD.
                             Properties prop = (Properties)mParam2;
                             BleConfigStartUpActivity activity = (BleConfigStartUpActivity)getActivity();
                             activity.saveTemplate(prop, et.name, et.properties);
                         }
                         if (READER_CONFIGURATION_CMD.equals(mCommand)) {
                             BleConfigReaderActivity activity = (BleConfigReaderActivity)getActivity();
                             // Both answers to this question end in the parameters dialog; OK
                             // fills it from the reader's configuration, Cancel from the
                             // template's.
                             activity.setConfigurationFromReader();
                             activity.showParametersFragmentDialog();
                         }
                         if (TEMPLATE_CONFIGURATION_CMD.equals(mCommand)) {
                             BleConfigReaderActivity activity = (BleConfigReaderActivity)getActivity();
                             activity.setReadersConfigurationFromTemplate();
                         }
                     }
                })
                .setNegativeButton(R.string.alert_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         // Declining an overwrite returns to the template dialog; declining a
                         // removal or a template configuration just closes the dialog.
                         if (OVERWRITE_CMD.equals(mCommand)) {
                             BleConfigStartUpActivity activity = (BleConfigStartUpActivity)getActivity();
                             activity.showTemplateDialog();
                         }
                         if (READER_CONFIGURATION_CMD.equals(mCommand)) {
                             BleConfigReaderActivity activity = (BleConfigReaderActivity)getActivity();
                             activity.setConfigurationFromTemplate();
                             activity.showParametersFragmentDialog();
                         }
                     }
                });
        AlertDialog dialog = builder.create();
        // A stray touch outside the dialog cannot dismiss it and skip the choice.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
