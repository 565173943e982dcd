/*
 * Holds the layout rules for configuration parameters keyed by a one-byte tag, in two separate
 * tables read by getDef and getDef2. It also holds byte tables with helpers that step a value one
 * entry up or down a table. Each DefParam is built from a name, optional labels, the FIXED flag, a
 * byte count, a byte-order flag and an edit flag. Tags 0x80 to 0x82 mean different parameters
 * depending on which table is consulted, so callers must pick the matching lookup.
 */
package com.fennevio.mk.bleconfigapp;

import java.util.Hashtable;

class ParameterDefinition {
    // Shared Preferences name
    public static final String APP_UUIDS_PREF = "APP_UUIDS_PREF";

    // Parameter names
    public static final String APP_SERVICE_UUID = "Application Service UUID";
    public static final String APP_CHARACTERISTIC_UUID = "Application Characteristic UUID";
    public static final String UUID_BASE = "UUID Base";
    public static final String ADVERTISING_DATA = "Advertising Data";
    public static final String SCAN_RESPONSE_DATA = "Scan Response Data";
    public static final String DEVICE_NAME = "Device name";
    public static final String SERVICE_UUID = "Service UUID";
    public static final String CHARACTERISTIC_UUID = "Characteristic UUID";
    public static final String ADV_INTERVAL = "Adv Interval";
    public static final String MIN_CONN_INTERVAL = "Min Conn Interval";
    public static final String MAX_CONN_INTERVAL = "Max Conn Interval";
    public static final String SLAVE_LATENCY = "Slave Latency";
    public static final String CONN_SUP_TIMEOUT = "Conn Sup Timeout";
    public static final String FRAGMENT_TIMER_INTERVAL = "Fragment Timer Interval";
    public static final String MESSAGE_TIMER_INTERVAL = "Message Timer Interval";
    public static final String CONNECT_TIMER_INTERVAL = "Connect Timer Interval";
    public static final String DISCONNNECT_TIMER_INTERVAL = "Disconnect Timer Interval";
    public static final String TX_POWER = "Tx Power";
    public static final String DO_NOT_INCLUDE_PPCP = "Do Not Include PPCP";
    public static final String WATCHDOG_TIMER_INTERVAL = "Watchdog Timer Interval";
    public static final String SPI_TIMER_INTERVAL = "SPI Timer Interval";
    public static final String RANDOM_ADDRESS = "Random address";
    public static final String UNKNOWN_PARAMETER = "Unknown Parameter";

    public static final String VERSION = "Version";
    public static final String STATIC_RANDOM_ADDRESS = "Static Random Address (HW ID)";
    public static final String PROPERTY_VERSION_LIST = "Property Version List";

    // Flag values for DefParam entries
    public static final boolean BIG_ENDIAN = false;
    public static final boolean LITTLE_ENDIAN = true;
    public static final boolean VAR = false;
    public static final boolean FIXED = true;
    public static final boolean EDIT_OPTION_ON = true;
    public static final boolean EDIT_OPTION_OFF = false;

    /**
     * getUp and getDown search each table by value, so the order of a table sets the step order.
     * Only the first match counts, so a repeated entry would hide later ones.
     */
    public static final byte[] mTxPowerDataTable = {(byte) 0xe2, (byte) 0xec, (byte) 0xf0, (byte) 0xf4, (byte) 0xf8, (byte) 0xfc, (byte) 0x00, (byte) 0x04};
    /**
     * Single-bit masks, so they can be combined in one byte and tested with a bitwise AND.
     */
    public static final byte TapBitField = 0x01;
    public static final byte TwistAndGoBitField = 0x02;
    public static final byte HceBitField = (byte) 0x80;
    public static final byte[] mTapRangeDataTable = {(byte) 0xe2, (byte) 0xdf, (byte) 0xdc, (byte) 0xd8, (byte) 0xd5, (byte) 0xd2, (byte) 0xce, (byte) 0xcb, (byte) 0xc7, (byte) 0xc3, (byte) 0xc1};
    public static final byte[] mTwistAndGoRangeDataTable = {(byte) 0xd8, (byte) 0xd5, (byte) 0xd2, (byte) 0xce, (byte) 0xcb, (byte) 0xc7, (byte) 0xc3, (byte) 0xc1, (byte) 0xbf, (byte) 0xbd, (byte) 0xbb, (byte) 0xb6, (byte) 0xb0, (byte) 0xab, (byte) 0xa6, (byte) 0xa1, (byte) 0x9c, (byte) 0x97, (byte) 0x92, (byte) 0x8d, (byte) 0x88};

    /**
     * Finds the first entry equal to value and returns the one after it; the last entry, or a
     * value not in the table, comes back unchanged. With mTxPowerDataTable, 0xF0 at index 2 steps
     * to 0xF4, while 0x04 at the end stays 0x04.
     */
    public static byte getUp(byte value, byte[] data) {

        byte higher_value = value;

        for (int index = 0; index < data.length; index++) {
            if (value == data[index]) {
                if (index + 1 < data.length) {
                    higher_value = data[index + 1];
                }
                break;
            }
        }

        return higher_value;
    }

    /**
     * Mirror of getUp: returns the entry before the first match, so the first entry, or a value
     * not in the table, comes back as given. In mTxPowerDataTable, 0xE2 stays 0xE2 and 0x00 steps
     * down to 0xFC.
     */
    public static byte getDown(byte value, byte[] data) {

        byte lower_value = value;

        for (int index = 0; index < data.length; index++) {
            if (value == data[index]) {
                if (index - 1 >= 0) {
                    lower_value = data[index - 1];
                }
                break;
            }
        }

        return lower_value;
    }

    /**
     * Shared entry describing an unnamed parameter with no labels and zero length.
     */
    public static final DefParam mDefaultDefParam = new DefParam(UNKNOWN_PARAMETER, null, FIXED, (byte) 0, VAR, EDIT_OPTION_OFF);

    /**
     * Keys are boxed Bytes, and tags above 0x7F are stored as negative bytes through the casts.
     * Callers must pass the same signed byte value for a lookup to hit.
     */
    private Hashtable<Byte, DefParam> mDefinition;
    // Definitions looked up through getDef2
    private Hashtable<Byte, DefParam> mDefinition2;

    public ParameterDefinition() {
        mDefinition = new Hashtable<>();
        mDefinition2 = new Hashtable<>();
        mDefinition.put((byte) 0x00, new DefParam(APP_SERVICE_UUID, null, FIXED, (byte) 13, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x01, new DefParam(APP_CHARACTERISTIC_UUID, null, FIXED, (byte) 13, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x81, new DefParam(UUID_BASE, null, FIXED, (byte) 16, LITTLE_ENDIAN, EDIT_OPTION_ON));
        mDefinition.put((byte) 0x82, new DefParam(ADVERTISING_DATA, null, FIXED, (byte) 32, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x83, new DefParam(SCAN_RESPONSE_DATA, null, FIXED, (byte) 32, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x84, new DefParam(DEVICE_NAME, null, FIXED, (byte) 32, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x85, new DefParam(SERVICE_UUID, null, FIXED, (byte) 2, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x86, new DefParam(CHARACTERISTIC_UUID, null, FIXED, (byte) 2, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x87, new DefParam(ADV_INTERVAL, null, FIXED, (byte) 2, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x88, new DefParam(MIN_CONN_INTERVAL, null, FIXED, (byte) 2, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x89, new DefParam(MAX_CONN_INTERVAL, null, FIXED, (byte) 2, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x8a, new DefParam(SLAVE_LATENCY, null, FIXED, (byte) 2, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x8b, new DefParam(CONN_SUP_TIMEOUT, null, FIXED, (byte) 2, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x8c, new DefParam(FRAGMENT_TIMER_INTERVAL, null, FIXED, (byte) 4, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x8d, new DefParam(MESSAGE_TIMER_INTERVAL, null, FIXED, (byte) 4, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x8e, new DefParam(CONNECT_TIMER_INTERVAL, null, FIXED, (byte) 4, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x8f, new DefParam(DISCONNNECT_TIMER_INTERVAL, null, FIXED, (byte) 4, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        // The labels match the bytes of mTxPowerDataTable in the same order, so an index into one
        // lines up with the other.
        mDefinition.put((byte) 0x90, new DefParam(TX_POWER, new String[]{"E2", "EC", "F0", "F4", "F8", "FC", "00", "04"}, FIXED, (byte) 1, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x91, new DefParam(DO_NOT_INCLUDE_PPCP, null, FIXED, (byte) 1, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x92, new DefParam(RANDOM_ADDRESS, null, FIXED, (byte) 1, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x93, new DefParam(WATCHDOG_TIMER_INTERVAL, null, FIXED, (byte) 4, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition.put((byte) 0x94, new DefParam(SPI_TIMER_INTERVAL, null, FIXED, (byte) 4, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        // The second table repeats tags 0x00 and 0x01 but gives 0x80 to 0x82 different names,
        // lengths and byte order. For example, 0x81 here is a 6-byte big-endian editable entry,
        // while the first table maps it to a 16-byte little-endian UUID base.
        mDefinition2.put((byte) 0x00, new DefParam(APP_SERVICE_UUID, null, FIXED, (byte) 13, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition2.put((byte) 0x01, new DefParam(APP_CHARACTERISTIC_UUID, null, FIXED, (byte) 13, LITTLE_ENDIAN, EDIT_OPTION_OFF));
        mDefinition2.put((byte) 0x80, new DefParam(VERSION, null, FIXED, (byte) 2, BIG_ENDIAN, EDIT_OPTION_OFF));
        mDefinition2.put((byte) 0x81, new DefParam(STATIC_RANDOM_ADDRESS, null, FIXED, (byte) 6, BIG_ENDIAN, EDIT_OPTION_ON));
        mDefinition2.put((byte) 0x82, new DefParam(PROPERTY_VERSION_LIST, null, FIXED, (byte) 21, BIG_ENDIAN, EDIT_OPTION_OFF));
    }

    /**
     * Returns null for a tag missing from the first table, such as 0x80, which only the second
     * table holds.
     */
    public DefParam getDef(byte tag) {
        return mDefinition.get(tag);
    }

    /**
     * Returns null for any tag other than 0x00, 0x01 and 0x80 to 0x82.
     */
    public DefParam getDef2(byte tag) {
        return mDefinition2.get(tag);
    }
}
