/*
 * Represents one tagged configuration value read from a device. It looks up the value's
 * description (name, length, allowed values, editability, byte order) in the shared
 * ParameterDefinition table, chosen by which properties command produced it. Unknown tags and
 * other commands fall back to the default definition, so the getters never dereference a null
 * DefParam. setNewValue applies the checks in checkConditions and then, if the definition lists
 * allowed values, requires an exact match. The formatted display string is stored separately by
 * callers.
 */
package com.fennevio.mk.bleconfigapp;

import com.fennevio.mk.bleconfigapp.utils.HexUtils;

public class ExtendedParameter {

    // Minimum connection interval (0x0006 to 0x0C80)
    // Maximum connection interval (0x0006 to 0x0C80)
    // Connection supervision timeout (0x000A to 0x0C80)
    public static final int BLE_GAP_CP_MIN_CONN_INTVL_MAX = 3200;
    public static final int BLE_GAP_CP_MIN_CONN_INTVL_MIN = 6;
    public static final int BLE_GAP_CP_MIN_CONN_INTVL_NONE = 0xFFFF;
    public static final int BLE_GAP_CP_MAX_CONN_INTVL_MAX = 3200;
    public static final int BLE_GAP_CP_MAX_CONN_INTVL_MIN = 6;
    public static final int BLE_GAP_CP_MAX_CONN_INTVL_NONE = 0xFFFF;
    public static final int BLE_GAP_CP_SLAVE_LATENCY_MAX = 1000;
    public static final int BLE_GAP_CP_CONN_SUP_TIMEOUT_MAX = 3200;
    public static final int BLE_GAP_CP_CONN_SUP_TIMEOUT_MIN = 10;
    public static final int BLE_GAP_CP_CONN_SUP_TIMEOUT_NONE = 0xFFFF;
    /**
     * A single definition table shared by every parameter instance.
     */
    public static final ParameterDefinition DEFINES = new ParameterDefinition();
    private String value;
    private DefParam defParam;

    private String formattedValue;

    private byte tag;

    /**
     * cmd must be non-null, since equals is called on it.
     */
    public ExtendedParameter(byte tag, String value, String cmd) {
        this.tag = tag;
        this.value = value;
        this.formattedValue = "";

        // select different defines depending on cmd
        if (cmd.equals(BleProperties.GET_PROPERTIES)) {
            defParam = DEFINES.getDef(tag);
        } else if (cmd.equals(BleProperties.GET_PROPERTIES2)) {
            defParam = DEFINES.getDef2(tag);
        }

        if (defParam == null) {
            defParam = ParameterDefinition.mDefaultDefParam;
        }
    }

    public byte getTag() {
        return tag;
    }

    public String getName() {
        return defParam.getName();
    }

    public int getLength() {
        return defParam.getLength();
    }

    public String getValue() {
        return value;
    }

    public boolean isFixed() {
        return defParam.isFixed();
    }

    public boolean isEdit() {
        return defParam.isEdit();
    }

    public boolean isLittleEndian() {
        return defParam.isLittleEndian();
    }

    public boolean checkConditions(String value) {

        // The value is a hex string, and both checks below run only when the conversion yields a
        // non-null array; otherwise the value passes.
        byte[] outcommand = HexUtils.toBytes(value);

        //Check advertising data/response/device name length
        if ((getName().equals(ParameterDefinition.ADVERTISING_DATA)
                || getName().equals(ParameterDefinition.SCAN_RESPONSE_DATA)
                || getName().equals(ParameterDefinition.DEVICE_NAME)) && isFixed() && outcommand != null) {
            // Rejects a first byte not smaller than the definition's length; for example, length
            // 31 rejects 0x1F (31) and accepts 0x1E.
            if (outcommand[0] >= getLength()) return false;
            //Check advertising interval
        } else if (getName().equals(ParameterDefinition.ADV_INTERVAL) && outcommand != null) {
            // The first two bytes are read big-endian: 0x0640 gives 1600.
            int hexValue = ((outcommand[0] & 0xFF) << 8) | ((outcommand[1] & 0xFF));
            // Accepts 32 to 16384 inclusive; 0x001F (31) is rejected.
            return !(hexValue < 32 || hexValue > 16384);
        }
        return true;
    }

    /**
     * On false, the stored value is left unchanged.
     */
    public boolean setNewValue(String value) {
        if (checkConditions(value)) {
            // Check if the new value is in the values
            String[] values = defParam.getValues();

            if (values == null || values.length <= 0) {
                this.value = value;
                return true;
            }

            for (int i = 0; i < values.length; i++) {
                // This is an exact, case-sensitive string match, so "0a" does not match "0A".
                if (values[i].equals(value)) {
                    this.value = value;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * setNewValue does not touch this field, so the display form is refreshed only through this
     * setter.
     */
    public void setFormattedValue(String value) {
        this.formattedValue = value;
    }

    public String getFormattedValue() {
        return this.formattedValue;
    }
}
