/*
 * Parses and rebuilds the hex-string property frames exchanged with a BLE device. Each frame is a
 * one-byte command, a length in short or 0x81/0x82 long form, then tag-length-value parameters.
 * ExtractParameters is the parser every other method starts from. GetProperties rewrites one tag's
 * value and re-frames the whole set, AssemblySetConfiguration and AssemblyExitConfigMode build A5
 * set frames, and getConfiguration and updateBleProperties map between parameters and
 * ConfigurationParameters fields. The static mCmd is shared by all instances: each parse that
 * passes the size checks records the frame's command, and GetProperties reuses it as the prefix of
 * the frame it builds.
 */
package com.fennevio.mk.bleconfigapp;

import com.fennevio.mk.bleconfigapp.utils.ByteUtils;
import com.fennevio.mk.bleconfigapp.utils.HexUtils;

import java.util.ArrayList;

public class BleProperties {

    public static final String GET_PROPERTIES = "A4";
    public static final String SET_CONFIGURATION = "A5";
    public static final String GET_PROPERTIES2 = "AC";
    
    /**
     * Counted in hex characters, not bytes: 10 characters is 5 bytes, and shorter inputs are
     * returned unchanged or answered with A500.
     */
    public static final int MIN_PROPERTIES_SIZE = 10;
    
    // This is the current command used to get the properties, it can be
    // "A4" or it can be "AC"
    private static String mCmd = GET_PROPERTIES;

    public static final String TAG = "BleProperties";
    
    /**
     * Returns an empty list when the input is empty, shorter than three bytes, has a zero or
     * oversized length, or carries a command other than A4 or AC. A zero tag, or a length above
     * the frame size, also discards everything parsed so far.
     */
    public ArrayList<ExtendedParameter> ExtractParameters(String strProperties) throws IllegalArgumentException {
        int idx = 0;
        byte tag;
        int len;
        int frameSize = 0;
        
        ArrayList<ExtendedParameter> list = new ArrayList<ExtendedParameter>();

        try {
            list.clear();
            byte[] prop = HexUtils.toBytes(strProperties);
            //  If properties is null
            if (prop == null || prop.length <= 0) {
                return list;
            }
            //  A frame needs at least 3 bytes
            if (prop.length < 3) {
                return list;
            }
            //  Check frame size
            if (prop[1]==(byte)0x82) {
                //  2 bytes al principio
                frameSize = (prop[2] & 0xFF)<<8 | prop[3] & 0xFF;
                // This header is the command, 0x82 and two length bytes, so data starts at byte 4.
                // For example, A4 82 01 2C gives frameSize 0x012C = 300.
                idx = idx + 4;
            }
            else if (prop[1]==(byte)0x81) {
                //  1 bytes al principio
                frameSize = prop[2] & 0xFF;
                idx = idx + 3;
            }
            else {
                //  0 bytes al principio
                frameSize = prop[1] & 0xFF;
                // Short form: the second byte is the length itself. For example, A4 10 gives 16
                // data bytes starting at byte 2.
                idx = idx + 2;
            }
            //  Check frame size. 0 don't is valid
            if (frameSize == 0 || frameSize > prop.length - idx) {
                DebugLogger.loge("Properties.ExtractParameters", "Wrong size " + String.format("%d!=%d", frameSize, prop.length));
                return list;
            }
            // Recorded before the command check, so a frame with any other command still
            // overwrites the shared mCmd.
            mCmd = strProperties.substring(0, 2);
            //  Check command. Is not a get command?
            if (!mCmd.equals(GET_PROPERTIES) && !mCmd.equals(GET_PROPERTIES2)) {
                return list;
            }
            
            // The data ends frameSize bytes after the header, whatever its length form. A read
            // past the end throws and the catch returns whatever was parsed up to that point.
            final int end = idx + frameSize;
            while (idx < end) {
                // Each parameter is one tag byte, one length byte (0-255 after masking) and that
                // many value bytes.
                tag = prop[idx++];
                //  Get Length
                len = prop[idx++] & 0xFF;
                //  If tag is zero the frame is invalid
                if (tag == (byte)0x00) {
                    list.clear();
                    break;
                }
                //  Check if length is valid
                if (len > frameSize) {
                    list.clear();
                    break;
                }
                //  get value
                byte [] value = new byte[len];
                System.arraycopy(prop, idx, value, 0, value.length);
                idx = idx + len;
                
                //  add to the list
                ExtendedParameter parameter = new ExtendedParameter(tag, HexUtils.toHex(value, 0, value.length,""), mCmd);
                list.add(parameter);
            }
        } catch (Exception e) {
        }
        
        
        return list;
    }

    public static String GetCurrentCmd() {
        return mCmd;
    }
    
    /**
     * Re-encodes the frame with the value of every parameter whose tag equals tag replaced by
     * strValue (hex). A null or empty strValue keeps all old values. Parameters keep their parsed
     * order. The prefix is whichever of A4 or AC the parse inside this call stored in mCmd. Input
     * under 10 characters is returned unchanged.
     */
    public String GetProperties(String strProperties, byte tag, String strValue) {
        ArrayList<ExtendedParameter> paramList = ExtractParameters(strProperties);
        String data = strProperties;
        String len;
        String frame;
        
        if (strProperties.length() >= MIN_PROPERTIES_SIZE) {
            data = "";

            for (int i = 0; i < paramList.size(); i++) {
                ExtendedParameter param = paramList.get(i);
                if (param.getTag() == tag && strValue!=null && !strValue.isEmpty()) { 
                    //  add new value
                    data = data + String.format("%02X", tag) + String.format("%02X", (byte)(strValue.length()/2)) + strValue;
                }
                else {
                    //  add old value
                    data = data + String.format("%02X", param.getTag()) + String.format("%02X", (byte)(param.getValue().length()/2)) + param.getValue();
                }
            }
            // Length encoding: up to 0x7F bytes uses one byte. 0x80-0xFF uses 81 plus one byte, so
            // 200 bytes gives 81C8. 0x100-0xFFFE uses 82 plus two bytes, so 300 bytes gives
            // 82012C.
            len = String.format("%02X", data.length()/2); 
            //  Is bigger than 0x7F
            if (data.length()/2 > 0x7F && data.length()/2<=0xFF) {
                len = String.format("81%02X", data.length()/2);
            }
            else if (data.length()/2 > 0xFF && data.length()/2<0xFFFF) {
                len = String.format("82%02X%02X", (data.length()/2 & 0xFF00) >> 8, data.length()/2 & 0x00FF);
            }
            if (mCmd.equals(GET_PROPERTIES)) {
                frame = GET_PROPERTIES + len + data;
            }
            else {
                frame = GET_PROPERTIES2 + len + data;
            }

            return frame;
        }
        return strProperties;
    }

    /**
     * Builds an A5 frame holding only the parameters whose value differs between the current
     * properties and the last set, each with its new value. Parameters are paired by position, not
     * by tag. Returns A500 when either string is under 10 characters, the parameter counts differ,
     * or nothing changed.
     */
    public String AssemblySetConfiguration (String strProperties, String strLastSet) {
        ArrayList<ExtendedParameter> oldProperties = ExtractParameters(strProperties);
        ArrayList<ExtendedParameter> newProperties = ExtractParameters(strLastSet);
        String data = "";
        String frame;
        
        
        if (strProperties.length() < MIN_PROPERTIES_SIZE
                || strLastSet.length() < MIN_PROPERTIES_SIZE
                || oldProperties.size() != newProperties.size()) {
            return "A500";
        }
        
        for (int i=0; i<oldProperties.size(); i++) {
            ExtendedParameter newProp = newProperties.get(i);
            ExtendedParameter oldProp = oldProperties.get(i);
            
            if (!oldProp.getValue().equals(newProp.getValue())) {
                data = data + String.format("%02X", newProp.getTag()) + String.format("%02X", (byte)(newProp.getValue().length()/2)) + newProp.getValue(); 
            }
        }
            
        if (data.isEmpty()) {
            return "A500";
        }
        String len = String.format("%02X", data.length()/2); 
        //  Is bigger than 0x7F
        if (data.length()/2 > 0x7F && data.length()/2<=0xFF) {
            len = String.format("81%02X", data.length()/2);
        }
        else if (data.length()/2 > 0xFF && data.length()/2<0xFFFF) {
            len = String.format("82%02X%02X", (data.length()/2 & 0xFF00) >> 8, data.length()/2 & 0x00FF);
        }
        frame = SET_CONFIGURATION + len + data;

        return frame;
    }
    
    /**
     * Builds an A5 frame carrying only the first DEVICE_NAME parameter with its current value.
     * Returns A500 when the input is under 10 characters or has no such parameter.
     */
    public String AssemblyExitConfigMode (String strProperties) {
        ArrayList<ExtendedParameter> params = ExtractParameters(strProperties);
        String data = null;
        String frame;
        
        
        if (strProperties.length() < MIN_PROPERTIES_SIZE) {
            return "A500";
        }
        
        for (int i=0; i<params.size(); i++) {
            ExtendedParameter param = params.get(i);
            if (param.getName().equals(ParameterDefinition.DEVICE_NAME)) {
                data = String.format("%02X", param.getTag()) + String.format("%02X", (byte)(param.getValue().length()/2)) + param.getValue();
                break;
            }
        }
            
        if (data == null) {
            return "A500";
        }
        // Only the short, one-byte length form is written here.
        String len = String.format("%02X", data.length()/2); 
        frame = SET_CONFIGURATION + len + data;

        return frame;
    }

    /**
     * Reads settings from fixed hex-character offsets. The UUID base comes from the first 3 bytes.
     * Operation mode, tap range and twist-and-go come from bytes 12, 13 and 14 of the scan
     * response data. Transmit power comes from byte 24 of the advertising data, and TX power is
     * the whole value. Fields whose parameter is absent stay null. A value shorter than its offset
     * throws StringIndexOutOfBoundsException out of this method.
     */
    public ConfigurationParameters getConfiguration(String strProperties) {
        ConfigurationParameters config = new ConfigurationParameters();
        ArrayList<ExtendedParameter> params = ExtractParameters(strProperties);
        
        //  Find the values of the parameters
        for (int i=0; i<params.size(); i++) {
            ExtendedParameter param = params.get(i);
            //  UUID Base
            if (param.getName().equals(ParameterDefinition.UUID_BASE)) {
                config.mUUIDbase = ByteUtils.convertLeBe(param.getValue().substring(0, 6).toUpperCase());
            }
            //  Scan Response Data. Read Twist & Go and Tap Range
            else if (param.getName().equals(ParameterDefinition.SCAN_RESPONSE_DATA)) {
                config.mTapRange = param.getValue().substring(26, 28).toUpperCase();
                config.mTwistAndGoRange = param.getValue().substring(28, 30).toUpperCase();
                config.mOperationMode = param.getValue().substring(24, 26).toUpperCase();
            }
            //  Advertising Data. Read Transmit Power
            else if (param.getName().equals(ParameterDefinition.ADVERTISING_DATA)) {
                config.mTransmitPower = param.getValue().substring(48, 50).toUpperCase();
            }
            //  TX Power
            else if (param.getName().equals(ParameterDefinition.TX_POWER)) {
                config.mTxPower = param.getValue();
            }
        }
        return config;
    }

    //  strProperties is the device properties
    //  properties is the configuration
    public String updateBleProperties(String strProperties, ConfigurationParameters properties) {

        // Writes the configuration back by calling GetProperties once per matching parameter, each
        // call reparsing the string the previous one returned. The offsets match getConfiguration.
        // The list comes from the original string, so tags and old values are the ones read before
        // any rewrite.
        ArrayList<ExtendedParameter> params = ExtractParameters(strProperties);
        
        for (int i=0; i<params.size(); i++) {
            ExtendedParameter param = params.get(i);
            //  UUID Base
            if (param.getName().equals(ParameterDefinition.UUID_BASE)) {
                // Keeps hex characters 6-31 (bytes 3-15) of the old value after the new base; any
                // bytes past byte 15 are not carried over.
                String val = ByteUtils.convertLeBe(properties.mUUIDbase) + param.getValue().substring(6, 32);
                strProperties = GetProperties(strProperties, param.getTag(), val);
            }
            //  Scan Response Data. Write Operation Mode, Tap Range and Twist & Go
            else if (param.getName().equals(ParameterDefinition.SCAN_RESPONSE_DATA)) {
                String val = param.getValue().substring(0,24) + properties.mOperationMode + properties.mTapRange + properties.mTwistAndGoRange + param.getValue().substring(30);
                strProperties = GetProperties(strProperties, param.getTag(), val);
            }
            //  Advertising Data. Write UUID Base and Transmit Power
            else if (param.getName().equals(ParameterDefinition.ADVERTISING_DATA)) {
                // The UUID base replaces bytes 6-8 and the transmit power replaces byte 24; the
                // rest of the old value is kept.
                String val = param.getValue().substring(0,12) + ByteUtils.convertLeBe(properties.mUUIDbase) + 
                        param.getValue().substring(18,48) + properties.mTransmitPower + param.getValue().substring(50); 
                strProperties = GetProperties(strProperties, param.getTag(), val);
            }
            //  TX Power
            else if (param.getName().equals(ParameterDefinition.TX_POWER)) {
                // TX_POWER is written from mTransmitPower, the same value placed in the
                // advertising data.
                String val = properties.mTransmitPower; 
                strProperties = GetProperties(strProperties, param.getTag(), val);
            }
        }
        return strProperties;
    }
}
