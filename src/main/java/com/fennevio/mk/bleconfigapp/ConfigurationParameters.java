/*
 * Holds six device settings as hex strings and converts them to and from one 16-character string.
 * The layout is three bytes of UUID base followed by one byte each for operation mode, tap range,
 * twist-and-go range, transmit power and TX power.
 */
package com.fennevio.mk.bleconfigapp;

class ConfigurationParameters {
    public static final int PROPERTIES_LENGTH = 16;
    public String mUUIDbase;
    public String mOperationMode;
    public String mTapRange;
    public String mTwistAndGoRange;
    public String mTransmitPower;
    public String mTxPower;

    public void setConfiguration(String properties) {
        // Any other length clears every field rather than parsing part of it.
        if (properties.length()==PROPERTIES_LENGTH) {
            mUUIDbase = properties.substring(0, 6);
            mOperationMode = properties.substring(6, 8);
            mTapRange = properties.substring(8, 10);
            mTwistAndGoRange = properties.substring(10, 12);
            mTransmitPower = properties.substring(12, 14);
            mTxPower = properties.substring(14, 16);
        }
        else {
            mUUIDbase = null;
            mOperationMode = null;
            mTapRange = null;
            mTwistAndGoRange = null;
            mTransmitPower = null;
            mTxPower = null;
        }
    }

    public String getProperties() {
        String properties = "";
        // Fields that are null or the wrong width are skipped, so later fields shift left. The
        // result is then shorter than 16 characters, which setConfiguration would reject.
        if (mUUIDbase != null && mUUIDbase.length() == 6) {
            properties += mUUIDbase;
        }
        if (mOperationMode != null && mOperationMode.length() == 2) {
            properties += mOperationMode;
        }
        if (mTapRange != null && mTapRange.length() == 2) {
            properties += mTapRange;
        }
        if (mTwistAndGoRange != null && mTwistAndGoRange.length() == 2) {
            properties += mTwistAndGoRange;
        }
        if (mTransmitPower != null && mTransmitPower.length() == 2) {
            properties += mTransmitPower;
        }
        if (mTxPower != null && mTxPower.length() == 2) {
            properties += mTxPower;
        }
        return properties;
    }
}
