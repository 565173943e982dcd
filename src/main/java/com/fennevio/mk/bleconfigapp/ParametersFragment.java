/*
 * Shows an editor dialog for a configuration held as a properties string, and returns the edited
 * string to the hosting activity. The arguments bundle supplies default and current properties and
 * a template name. onCreateDialog calls setGui, which finds the widgets and wires their listeners,
 * and then setCurrentConfiguration, which parses the string through BleProperties into
 * mConfiguration and loads it into those widgets, so that order is required. After each change a
 * handler edits mConfiguration and calls update(), which rebuilds mCurrentProperties and refreshes
 * the template label and the apply button. Apply hands the string to
 * OnParametersListener.setConfiguration; any other close ends in onSetCurrentProperties from
 * onDestroyView.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevio.mk.bleconfigapp.utils.HexUtils;

/**
 * EditFragment reports a confirmed value through onSave because openOemEditDialog registers this
 * fragment as its listener; UuidFragment also receives this fragment in showDialog.
 */
public class ParametersFragment extends DialogFragment implements EditFragment.OnEditListener {

    // ==========================================================================================================================================================================
    // Constants
    // ==========================================================================================================================================================================

    public enum DIRECTION {
        /**
         * Picks which way setRangeParameter steps through a range table, and which of the two step
         * buttons it may disable afterwards.
         */
        UP, DOWN
    }


    /**
     * Bundle keys under which getInstance stores the three arguments that onCreate reads back.
     */
    private static final String DEFAULT_PROPERTIES = "DEFAULT PROPERTIES";
    private static final String CURRENT_PROPERTIES = "CURRENT PROPERTIES";
    private static final String TEMPLATE_NAME      = "TEMPLATE NAME";
    /**
     * Log tag passed to DebugLogger by the operation-mode and update() messages.
     */
    private static final String TAG                = "ParametersFragment";

    // Get an instance of ParametersFragment
    public static ParametersFragment getInstance(Context context, String strDefaultProperties, String strCurrentProperties, String strTemplateName) {
        // Null property strings become "" so that the equals calls in update() and in the apply
        // handler always have a string to compare. The template name is stored unchanged, but
        // setGui and update() call isEmpty on it when the template label is used, so it must not
        // be null in those modes. The context parameter is not read.
        ParametersFragment fragment = new ParametersFragment();
        Bundle args = new Bundle();
        if (strCurrentProperties == null)      {strCurrentProperties = "";}
        if (strDefaultProperties == null)      {strDefaultProperties = "";}
        args.putString(DEFAULT_PROPERTIES, strDefaultProperties);
        args.putString(CURRENT_PROPERTIES, strCurrentProperties);
        args.putString(TEMPLATE_NAME, strTemplateName);
        fragment.setArguments(args);
        return fragment;
    }

    // ==========================================================================================================================================================================
    // Callback interface: all activities containing this fragment must implement the interface
    // ==========================================================================================================================================================================
    public interface OnParametersListener {
        /**
         * Called from onDestroyView whenever the dialog closes without Apply, because
         * mSetCurrentProperties is still true then.
         */
        void onSetCurrentProperties();
        /**
         * Receives the full serialized properties string when Apply or Save is accepted.
         */
        void setConfiguration(String properties);
    }
    /**
     * Assigned in onAttach and used only by the apply handler and onDestroyView.
     */
    private OnParametersListener mParametersListener;

    // ==========================================================================================================================================================================
    // Fragment - Overridden methods
    // ==========================================================================================================================================================================
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Activity hosting holds a listener
            mParametersListener = (OnParametersListener) activity;
        } catch (ClassCastException e) {
            // Turns a host that lacks the interface into a failure at attach time, with the
            // activity named in the message, rather than at the first callback.
            throw new ClassCastException(activity.toString()+" must implement OnParametersListener");
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // During creation, if arguments have been supplied to the fragment then parse those out
    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getInstance always sets both property keys, so these reads return strings and not null
        // for fragments created through it.
        mDefaultProperties = args.getString(DEFAULT_PROPERTIES);
        mCurrentProperties = args.getString(CURRENT_PROPERTIES);
        // Snapshot of the properties as they were when the dialog opened; update() compares
        // against it to decide whether a known template name can still be shown.
        mCurrentPropertiesOnStart = mCurrentProperties;
        mTemplateName = args.getString(TEMPLATE_NAME);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Before destroying the fragment, notify the main application
    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroyView() {
        // The flag starts true and only the apply handler clears it, so closing by back or by any
        // other path still tells the host to restore its current properties.
        if (mSetCurrentProperties) {
            mParametersListener.onSetCurrentProperties();
        }
        super.onDestroyView();
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // This method builds and returns the actual dialog box shown by the fragment
    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // check the mode of operation in order to know the main activity from which ParametersFragment is called
        if (getActivity().getLocalClassName().equals("BleConfigStartUpActivity")) {
            // Edit-template mode is chosen only when the host's local class name is exactly
            // "BleConfigStartUpActivity". It keeps the template label visible, relabels Apply as
            // Save, keeps Apply enabled and lets Apply send unchanged properties.
            mEditTemplateFlag = true;
        }

        // Build the dialog and load the current configuration into it
        final Dialog dialog = setGui();
        // Must follow setGui, because it writes into the widgets and reads the button fields that
        // setGui assigns.
        setCurrentConfiguration();

        return dialog;
    }


    // ==========================================================================================================================================================================
    // Fields
    // ==========================================================================================================================================================================
    private TextView               mTextViewUUIDName;
    private TextView               mTextViewUUIDValue;

    private Button                 mSelectButton;
    private Button                 mApplyChangesButton;
    private CheckBox               mCheckButtonTapIn;
    private TextView               mTextViewTapIn;
    private CheckBox               mCheckButtonTwistAndGo;
    private TextView               mTextViewTwistAndGo;
    private CheckBox               mCheckButtonHCE;
    private TextView               mTextViewHCE;
    private TextView               mTextViewTwistAndGoRange;
    private Button                 mTwistAndGoRangeDown;
    private Button                 mTwistAndGoRangeUp;
    private TextView               mTextViewTapRange;
    private Button                 mTapRangeDown;
    private Button                 mTapRangeUp;
    private TextView               mTextViewTransmitPower;
    private Button                 mTransmitPowerRangeDown;
    private Button                 mTransmitPowerRangeUp;
    /**
     * Converts between the properties string and ConfigurationParameters in both directions:
     * getConfiguration on load, updateBleProperties on every update().
     */
    private BleProperties          mBleProperties      = new BleProperties();
    /**
     * Parsed configuration that every handler edits. Its range fields hold a signed byte as two
     * hex digits, such as "F4" for -12.
     */
    private ConfigurationParameters mConfiguration;
    private String                 mDefaultProperties;
    private String                 mCurrentProperties;
    private String                 mCurrentPropertiesOnStart;
    /**
     * False while setCurrentConfiguration ticks the checkboxes, so their change listeners do not
     * call updateOperationMode and update() on a half-loaded configuration.
     */
    private boolean                mInitConfigurationFlag;

    /**** Template manager parameters start *********************************************/
    private TextView               mTextViewTemplateName;
    private String                 mTemplateName;
    /**
     * Set in onCreateDialog only; once true it stays true for this instance.
     */
    private boolean                mEditTemplateFlag  = false;
    /**
     * Set in setGui when the shared preferences hold a non-empty template name; it turns on the
     * template label logic in update().
     */
    private boolean                mTemplateModeFlag  = false;
    /**
     * Cleared by Apply just before the dialog is cancelled, so onDestroyView skips
     * onSetCurrentProperties.
     */
    private boolean                mSetCurrentProperties = true;
    /**** Template manager parameters end ***********************************************/

    // ==========================================================================================================================================================================
    // Range parameters
    // ==========================================================================================================================================================================
    private String updateRangeParameter(Button buttonUp, Button buttonDown, TextView textView, byte[] table, String value) {
        // Loads a stored hex value into a range row and returns it after clamping to the smallest
        // and largest table entries. A null value comes back as null and leaves the widgets
        // untouched. This method only ever disables buttons and never enables them. Example: "F4"
        // becomes -12. If the table spans -20 to +4, it shows "-12 dBm" and returns "F4"; "7F"
        // (127) is clamped to 4, shown as "+4 dBm" and returned as "04".
        String currentValue = value;
        if (currentValue != null) {
            // Parsing gives 0 to 255 and the cast reinterprets 0x80 to 0xFF as negative: "F4" =
            // 244 becomes -12. A value longer than two hex digits keeps only its low byte.
            byte   byteValue = (byte)Integer.parseInt(currentValue,16);
            byte   minimum = table[0];
            byte   maximum = table[0];
            // Scans the whole table for its extremes, so entry order does not matter. The table
            // must be non-empty, since table[0] is read before the loop.
            for (int index = 0; index < table.length ; index++) {
                if (maximum < table[index]) {
                    maximum =  table[index];
                }
                if (minimum > table[index]) {
                    minimum =  table[index];
                }
            }
            // Clamping uses only the extremes, so a value between two entries is kept as it is and
            // not moved to the nearest entry.
            if (byteValue > maximum) {
                byteValue = maximum;
            } else if (byteValue < minimum) {
                byteValue = minimum;
            }
            // Positive values get an explicit "+" and zero gets none, for example "+4 dBm", "0
            // dBm", "-12 dBm". setRangeParameter strips exactly this format when it reads the
            // value back.
            currentValue = String.format("%d dBm",byteValue);
            if (byteValue > 0) {
                currentValue = "+"+currentValue;
            }
            textView.setText(currentValue);
            // ParameterDefinition.getUp returning the same value is treated as already being at
            // the top of the table, so the up button is disabled. getDown is checked the same way
            // for the down button.
            if (ParameterDefinition.getUp(byteValue,table) == byteValue ) {
                buttonUp.setEnabled(false );
            }
            if (ParameterDefinition.getDown(byteValue,table)== byteValue) {
                buttonDown.setEnabled(false );
            }
            // Formatting a byte with %02X gives its unsigned two's-complement form, so -12 goes
            // back to "F4" and matches the stored encoding.
            currentValue = String.format("%02X",byteValue);
        }
        return currentValue;
    }

    /**
     * Steps a range row by one table position. The current value is recovered from the text shown
     * in the row and not from mConfiguration. The method returns the new value as two hex digits,
     * which the caller stores in mConfiguration.
     */
    private String setRangeParameter(DIRECTION direction, Button buttonUp, Button buttonDown, TextView textView, byte[] table) {
        String currentValue = null;
        // Moving away from one end always leaves room to come back, so the opposite button is
        // re-enabled before the step.
        if (direction == DIRECTION.DOWN) {
            buttonUp.setEnabled(true);
        } else {
            buttonDown.setEnabled(true);
        }
        currentValue = textView.getText().toString();
        // Undoes the display format: "+4 dBm" becomes "4" and "-12 dBm" becomes "-12";
        // Byte.parseByte reads it and %02X gives "04" or "F4". The text must still be in the form
        // updateRangeParameter or this method writes, or parseByte throws.
        String hexValue  = String.format("%02X",Byte.parseByte(currentValue.trim().replace(" dBm","").replace("+","")));
        // Back to a signed byte: "F4" = 244 becomes -12, the same value parsed above, now in the
        // form getUp and getDown take.
        byte   byteValue = (byte)Integer.parseInt(hexValue,16);
        if (direction == DIRECTION.DOWN) {
            byteValue = ParameterDefinition.getDown(byteValue,table);
        } else {
            byteValue = ParameterDefinition.getUp(byteValue,table);
        }
        currentValue = String.format("%d dBm",byteValue);
        if (byteValue > 0) {
            currentValue = "+"+currentValue;
        }
        textView.setText(currentValue);
        // Only the button for the direction just moved can have reached an end, so only that one
        // is checked and possibly disabled.
        if (direction == DIRECTION.DOWN) {
            if (ParameterDefinition.getDown(byteValue,table) == byteValue ) {
                buttonDown.setEnabled(false );
            }
        }
        if (direction == DIRECTION.UP) {
            if (ParameterDefinition.getUp(byteValue,table) == byteValue ) {
                buttonUp.setEnabled(false );
            }
        }
        currentValue = String.format("%02X",byteValue);
        return currentValue;
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Build dialog box
    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public Dialog setGui() {
        // Open ble presence configuration dialog
        LayoutInflater  inflater      = LayoutInflater.from(getActivity());
        // Builds the dialog from the layout, finds every widget and attaches all listeners;
        // mConfiguration is not loaded yet, so no value is shown here.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View parametersDialog  = inflater.inflate(R.layout.fragment_presence_parameters, null);
        builder.setTitle(R.string.presence_title);
        final AlertDialog dialog = builder.setView(parametersDialog).create();
        // Keeps a stray touch from closing the dialog, since any close other than Apply also
        // triggers onSetCurrentProperties in onDestroyView.
        dialog.setCanceledOnTouchOutside(false);

        // Retrieve template parameters (name) from shared preferences
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(BleConfigStartUpActivity.TEMPLATE_PROPERTIES, Context.MODE_PRIVATE);
        // Template mode depends on the stored preference alone, not on the template name argument.
        if (!pref.getString(BleConfigStartUpActivity.TEMPLATE_NAME, "").isEmpty()) {
            mTemplateModeFlag = true;
        }

        /**** Template Manager parameters start *********************************************/
        mTextViewTemplateName = (TextView)parametersDialog.findViewById(R.id.template_name);
        // The label shows in template mode or in edit-template mode; otherwise it is removed from
        // the layout with GONE.
        if (!mTemplateModeFlag && !mEditTemplateFlag) {
            // the template label should not be displayed
            mTextViewTemplateName.setVisibility(View.GONE);
        } else {
            mTextViewTemplateName.setVisibility(View.VISIBLE);
            // An empty name means the configuration matches no known template, so the
            // readers-configuration string is shown in place of a name.
            if (mTemplateName.isEmpty()) {
                // the current template is unknown
                mTextViewTemplateName.setText(R.string.template_readers_configuration);
            } else {
                // the current template is known, display its name
                mTextViewTemplateName.setText("<" + mTemplateName + ">");
            }
        }
        /**** Template Manager parameters end ***********************************************/

        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // set UUID
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        mTextViewUUIDName = (TextView)parametersDialog.findViewById(R.id.uuidName);
        mTextViewUUIDValue = (TextView)parametersDialog.findViewById(R.id.uuidValue);

        mSelectButton  = (Button)parametersDialog.findViewById(R.id.select_uuid);
        // Opens the UuidFragment chooser through showDialog; the switch acts only on this button's
        // own id.
        mSelectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.select_uuid:
                        showDialog();
                        break;
                    default:
                        break;
                }
            }
        });


        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Tap check button
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        mCheckButtonTapIn = (CheckBox)parametersDialog.findViewById(R.id.chkTapIn);
        // The change listener fires for programmatic setChecked as well as for taps, hence the
        // check of mInitConfigurationFlag.
        mCheckButtonTapIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton group, boolean value) {
                if (mInitConfigurationFlag == true) {
                    updateOperationMode();
                }
            }
        });
        // Tapping the label toggles the checkbox, and setChecked then triggers the checkbox
        // listener above, so a label tap also rewrites the operation mode.
        mTextViewTapIn = (TextView)parametersDialog.findViewById(R.id.tapInLabel);
        mTextViewTapIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tapInLabel:
                        if (mCheckButtonTapIn.isChecked())  mCheckButtonTapIn.setChecked(false);
                        else                                 mCheckButtonTapIn.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        });

        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Twist and Go check button
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        mCheckButtonTwistAndGo = (CheckBox)parametersDialog.findViewById(R.id.chkTwistAndGo);
        // Same pattern as the tap checkbox: changes rewrite the operation-mode byte only after the
        // initial load.
        mCheckButtonTwistAndGo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton group, boolean value) {
                if (mInitConfigurationFlag == true) {
                    updateOperationMode();
                }
            }
        });
        // Label toggles the twist-and-go checkbox, reaching updateOperationMode through its change
        // listener.
        mTextViewTwistAndGo = (TextView)parametersDialog.findViewById(R.id.twistAndGoLabel);
        mTextViewTwistAndGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.twistAndGoLabel:
                        if (mCheckButtonTwistAndGo.isChecked())  mCheckButtonTwistAndGo.setChecked(false);
                        else                                     mCheckButtonTwistAndGo.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        });

        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // HCE check button
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        mCheckButtonHCE = (CheckBox)parametersDialog.findViewById(R.id.chkHCE);
        // HCE checkbox; updateOperationMode stores it inverted, with the bit set when the box is
        // unchecked.
        mCheckButtonHCE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton group, boolean value) {
                if (mInitConfigurationFlag == true) {
                    updateOperationMode();
                }
            }
        });
        // Label toggles the HCE checkbox, reaching updateOperationMode through its change
        // listener.
        mTextViewHCE = (TextView)parametersDialog.findViewById(R.id.hce);
        mTextViewHCE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.hce:
                        if (mCheckButtonHCE.isChecked())  mCheckButtonHCE.setChecked(false);
                        else                              mCheckButtonHCE.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        });
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // tap range value
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        mTextViewTapRange = (TextView)parametersDialog.findViewById(R.id.tapRangeValue);
        // Each step handler stores the hex returned by setRangeParameter back in mConfiguration
        // before update() re-serializes it, so the display and the configuration stay in step.
        mTapRangeDown     = (Button) parametersDialog.findViewById(R.id.tapRangeDown);
        mTapRangeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tapRangeDown:
                        mConfiguration.mTapRange = setRangeParameter(DIRECTION.DOWN, mTapRangeUp,mTapRangeDown,mTextViewTapRange, ParameterDefinition.mTapRangeDataTable);
                        update();
                        break;
                    default:
                        break;
                }
            }
        });
        // Up step for tap range; setRangeParameter re-enables the down button and may disable this
        // one at the top of the table.
        mTapRangeUp = (Button) parametersDialog.findViewById(R.id.tapRangeUp);
        mTapRangeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tapRangeUp:
                        mConfiguration.mTapRange = setRangeParameter(DIRECTION.UP, mTapRangeUp,mTapRangeDown,mTextViewTapRange, ParameterDefinition.mTapRangeDataTable);
                        update();
                        break;
                    default:
                        break;
                }
            }
        });
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Twist and go range value
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        mTextViewTwistAndGoRange = (TextView)parametersDialog.findViewById(R.id.twistAndGoRangeValue);
        // Twist-and-go range uses its own table but the same step and store pattern as tap range.
        mTwistAndGoRangeDown     = (Button) parametersDialog.findViewById(R.id.twistAndGoRangeDown);
        mTwistAndGoRangeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.twistAndGoRangeDown:
                        mConfiguration.mTwistAndGoRange = setRangeParameter(DIRECTION.DOWN, mTwistAndGoRangeUp,mTwistAndGoRangeDown,mTextViewTwistAndGoRange, ParameterDefinition.mTwistAndGoRangeDataTable);
                        update();
                        break;
                    default:
                        break;
                }
            }
        });
        mTwistAndGoRangeUp = (Button) parametersDialog.findViewById(R.id.twistAndGoRangeUp);
        mTwistAndGoRangeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.twistAndGoRangeUp:
                        mConfiguration.mTwistAndGoRange = setRangeParameter(DIRECTION.UP, mTwistAndGoRangeUp,mTwistAndGoRangeDown,mTextViewTwistAndGoRange,  ParameterDefinition.mTwistAndGoRangeDataTable);
                        update();
                        break;
                    default:
                        break;
                }
            }
        });
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Transmit power range value
        // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        mTextViewTransmitPower = (TextView)parametersDialog.findViewById(R.id.transmitPowerRangeValue);
        // Transmit power steps are written to mTransmitPower, which setCurrentConfiguration first
        // copies from mTxPower.
        mTransmitPowerRangeDown     = (Button) parametersDialog.findViewById(R.id.transmitPowerRangeDown);
        mTransmitPowerRangeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.transmitPowerRangeDown:
                        mConfiguration.mTransmitPower = setRangeParameter(DIRECTION.DOWN, mTransmitPowerRangeUp,mTransmitPowerRangeDown,mTextViewTransmitPower,  ParameterDefinition.mTxPowerDataTable);
                        update();
                        break;
                    default:
                        break;
                }
            }
        });
        mTransmitPowerRangeUp = (Button) parametersDialog.findViewById(R.id.transmitPowerRangeUp);
        mTransmitPowerRangeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.transmitPowerRangeUp:
                        mConfiguration.mTransmitPower = setRangeParameter(DIRECTION.UP, mTransmitPowerRangeUp,mTransmitPowerRangeDown,mTextViewTransmitPower,  ParameterDefinition.mTxPowerDataTable);
                        update();
                        break;
                    default:
                        break;
                }
            }
        });
        mApplyChangesButton  = (Button)parametersDialog.findViewById(R.id.apply_changes);

        // In edit-template mode the same button reads Save.
        if (mEditTemplateFlag == true) {
            mApplyChangesButton.setText(R.string.presence_action_save);
        }

        mApplyChangesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.apply_changes:
                        // Acts under the same condition that update() uses to enable the button:
                        // the properties differ from the defaults, or a template is being edited.
                        // Otherwise the click does nothing.
                        if (!mDefaultProperties.equals(mCurrentProperties) || mEditTemplateFlag == true) {
                            mParametersListener.setConfiguration(mCurrentProperties);
                            // Cleared before cancel so that onDestroyView, which runs as the
                            // dialog closes, does not also call onSetCurrentProperties.
                            mSetCurrentProperties = false;
                            dialog.cancel();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return dialog;
    }

    private void updateApplicationBrand() {
        // Any brand containing OEM_PREFIX is shown as the bare prefix; the UUID base itself always
        // appears in angle brackets in the value field.
        String appBrand = ExtendedUuid.getAppBrand(mConfiguration.mUUIDbase);
        if (appBrand.contains(ExtendedUuid.OEM_PREFIX)) {
            mTextViewUUIDName.setText(ExtendedUuid.OEM_PREFIX);
        } else {
            mTextViewUUIDName.setText(appBrand);
        }
        mTextViewUUIDValue.setText("<" + mConfiguration.mUUIDbase + ">");
    }

    /**
     * Accepts only six-character strings that parse as hex, for example "00A1F3"; "A1F3" (too
     * short) and "00G000" (not hex) are ignored with no message. An accepted value replaces the
     * UUID base and is re-serialized through update().
     */
    public void updateUuid(String uuid) {
        if (uuid.length() ==  "000001".length()) {
            try {
                Long.parseLong(uuid,16);
            } catch (NumberFormatException ex) {
                return;
            }
            mConfiguration.mUUIDbase = uuid;
            update();
        }
    }

    //OperationMode
    public void updateOperationMode(){
        // Bits 0 (tap), 1 (twist and go) and 7 (HCE off) of the first byte are cleared, then set
        // again from the checkboxes. Other bits are carried over. Example:
        // 0x83 with tap off, twist and go on and HCE off becomes 0x82.
        byte[] operationMode = HexUtils.toBytes(mConfiguration.mOperationMode);
        // Only the first byte of the decoded mode string is read and changed.
        operationMode[0] = (byte)(operationMode[0] & (byte)(~ParameterDefinition.TapBitField));
        operationMode[0] = (byte)(operationMode[0] & (byte)(~ParameterDefinition.TwistAndGoBitField));
        operationMode[0] = (byte)(operationMode[0] & (byte)(~ParameterDefinition.HceBitField));
        if (!mCheckButtonHCE.isChecked()) {
            operationMode[0] = (byte)(ParameterDefinition.HceBitField | operationMode[0]);
            DebugLogger.logi(TAG, "HceBitField = 0, HCE mode off");
        }
        if (mCheckButtonTapIn.isChecked()) {
            operationMode[0] = (byte)(ParameterDefinition.TapBitField | operationMode[0]);
            DebugLogger.logi(TAG, "TapBitField = 1, Tap mode on");
        }
        if (mCheckButtonTwistAndGo.isChecked()){
            operationMode[0] = (byte)(ParameterDefinition.TwistAndGoBitField | operationMode[0]);
            DebugLogger.logi(TAG, "TwistAndGoBitField = 1, Twist And Go mode on");
        }
        mConfiguration.mOperationMode = HexUtils.toHex(operationMode , 0, 1, "");
        // Re-serializes so mCurrentProperties, the template label and the apply button reflect the
        // new bits.
        update();
    }


    /**
     * Parses mCurrentProperties into mConfiguration and pushes each value into its widget. Range
     * values are clamped on the way in, so a stored value outside its table is corrected before
     * the first update().
     */
    public void setCurrentConfiguration() {
        // Turns off the checkbox listeners until every checkbox has been set from the stored bits.
        mInitConfigurationFlag = false;
        mConfiguration = mBleProperties.getConfiguration(mCurrentProperties);
        updateApplicationBrand();

        //Tap Range
        mConfiguration.mTapRange = updateRangeParameter(mTapRangeUp,mTapRangeDown,mTextViewTapRange,  ParameterDefinition.mTapRangeDataTable, mConfiguration.mTapRange);

        //Twist and Go Range
        mConfiguration.mTwistAndGoRange = updateRangeParameter(mTwistAndGoRangeUp,mTwistAndGoRangeDown,mTextViewTwistAndGoRange,  ParameterDefinition.mTwistAndGoRangeDataTable, mConfiguration.mTwistAndGoRange);

        //Operation Mode (bit 7 set means HCE off)
        byte[] operationMode = HexUtils.toBytes(mConfiguration.mOperationMode);
        // The HCE bit is inverted: a clear bit ticks the box. Checkboxes are only ever set to true
        // here, so a bit that is off relies on the box starting unchecked in the freshly built
        // dialog.
        if ((operationMode[0] & ParameterDefinition.HceBitField) != ParameterDefinition.HceBitField) {
            mCheckButtonHCE.setChecked(true);
            DebugLogger.logi(TAG, "HceBitField = 0, HCE mode on");
        }
        if ((operationMode[0] & ParameterDefinition.TwistAndGoBitField) == ParameterDefinition.TwistAndGoBitField) {
            mCheckButtonTwistAndGo.setChecked(true);
            DebugLogger.logi(TAG, "TwistAndGoBitField = 1, Twist And Go mode on");
        }
        if ((operationMode[0] & ParameterDefinition.TapBitField) == ParameterDefinition.TapBitField) {
            mCheckButtonTapIn.setChecked(true);
            DebugLogger.logi(TAG, "TapBitField = 1, Tap mode on");
        }
        // Re-arms the checkbox listeners; user changes from here on rewrite the operation mode.
        mInitConfigurationFlag = true;

        //Transmit Power
        if (!mConfiguration.mTxPower.equals(mConfiguration.mTransmitPower))  {
            mConfiguration.mTransmitPower  = mConfiguration.mTxPower;
        }
        mConfiguration.mTransmitPower = updateRangeParameter(mTransmitPowerRangeUp,mTransmitPowerRangeDown,mTextViewTransmitPower,  ParameterDefinition.mTxPowerDataTable, mConfiguration.mTransmitPower);

        // Writes back any clamped or copied values and sets the label and apply button for the
        // loaded state.
        update();
    }



    /**
     * Rebuilds mCurrentProperties from mConfiguration and then updates the brand fields, the
     * template label and the apply button from the result.
     */
    public void update() {
        // Create properties
        mCurrentProperties = mBleProperties.updateBleProperties(mCurrentProperties, mConfiguration);
        updateApplicationBrand();
        // The label tracks changes only in template mode outside edit-template mode; in
        // edit-template mode it keeps what setGui showed.
        if (mTemplateModeFlag == true && mEditTemplateFlag == false) {
            // check if back to default values set and update template name display field
            DebugLogger.logi(TAG,"(1)mCurrentProperties   = "+mCurrentProperties);
            DebugLogger.logi(TAG, "(1)mDefaultProperties   = " + mDefaultProperties);
            if (mTemplateName.isEmpty()) {
                // unknown template
                if (mCurrentProperties.equals(mDefaultProperties)) {
                    mTextViewTemplateName.setText(R.string.template_readers_configuration);
                } else {
                    mTextViewTemplateName.setText(R.string.template_new_configuration);
                }
            } else {
                // known template
                if (mCurrentPropertiesOnStart.equals(mCurrentProperties)) {
                    // configuration did not change
                    mTextViewTemplateName.setText("<" + mTemplateName + ">");
                } else {
                    // configuration did change
                    if (mCurrentProperties.equals(mDefaultProperties)) {
                        mTextViewTemplateName.setText(R.string.template_readers_configuration);
                    } else {
                        mTextViewTemplateName.setText(R.string.template_new_configuration);
                    }
                }
            }
        }
        // Outside edit-template mode, Apply is enabled only when the properties differ from the
        // defaults, which matches the condition in the apply handler.
        if (mCurrentProperties.equals(mDefaultProperties) && mEditTemplateFlag == false) {
            mApplyChangesButton.setEnabled(false);
        } else {
            mApplyChangesButton.setEnabled(true);
        }
    }
    /** Open as Dialog entering an UUID */
    public void openOemEditDialog() {
        // Opens a hex EditFragment sized for six characters, with this fragment as listener so the
        // entry comes back through onSave.
        EditFragment dialog = EditFragment.getInstance( getString(R.string.oem_edit_title),
                                                        getString(R.string.oem_edit_subtitle),
                      EditFragment.HEX_TYPE,
                        "000002".length(),
                        "",
                        "000002");
        dialog.setObjectListener(this);
        dialog.show(getActivity().getSupportFragmentManager(), "fragment_edit_parameters");
    }

    private void showToast(int stringId) {
        Toast toast = Toast.makeText(getActivity(),stringId, Toast.LENGTH_LONG);
        // Centred on screen and shifted 300 pixels down.
        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER,0,300);
        toast.show();
    }

    @Override
    public void onSave(String uuid,String mask) {
        try {
            // Values are compared as hex numbers and only a value strictly greater than the mask
            // is accepted: "000002" against mask "000002" shows the error toast. Accepted values
            // are left-padded with zeros to six characters, so "A1F3" becomes "00A1F3" before
            // updateUuid. A value longer than six characters is left as it is and dropped there.
            // Input that is not hex throws NumberFormatException and is ignored with no message.
            if (Long.parseLong(uuid,16) > Long.parseLong(mask,16)) { // check if the value entered is greater than the base value
                updateUuid(String.format("%6s", uuid).replace(" ","0"));
            } else {
                showToast(R.string.oem_wrong_value);
            }
        } catch (NumberFormatException ex) {
        }
    }

    @Override
    public void showDialog() {
        // UuidFragment receives this fragment through getInstance and is shown with the host
        // activity's fragment manager, not as a child of this dialog.
        DialogFragment uuidFragment = UuidFragment.getInstance(this);
        uuidFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }
}
