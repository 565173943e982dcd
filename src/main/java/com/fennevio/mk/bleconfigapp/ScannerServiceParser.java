package com.fennevio.mk.bleconfigapp;

import com.fennevio.mk.bleconfigapp.utils.ByteUtils;
import com.fennevio.mk.bleconfigapp.utils.HexUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Parses BLE advertisement data as length/type/value fields and records whether a 128-bit service
 * UUID begins with the requested prefix.
 */
public class ScannerServiceParser {
    private final String TAG = "ScannerServiceParser";
    private int packetLength = 0;
    private String uuid;
    private static ScannerServiceParser mParserInstance = null;
    private String mUuidPrefix;
    private ArrayList<ExtendedUuid> mRequestedUuids;

    // Advertisement data types for 128-bit service UUID lists
    private static final int SERVICES_COMPLETE_LIST_128_BIT = 0x07;
    private static final int SERVICES_MORE_AVAILABLE_128_BIT = 0x06;
    private boolean mIsValidSensor = false;

    public ScannerServiceParser() {
        // Empty constructor
    }

    public static synchronized ScannerServiceParser getParser() {
        if (mParserInstance == null) {
            mParserInstance = new ScannerServiceParser();
        }
        return mParserInstance;
    }

    /**
     *
     * @return whether a matching service UUID was found
     */
    public boolean isValidSensor() {
        return mIsValidSensor;
    }

    /**
     *
     * @return last 3 bytes of the matching service UUID as hex
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * Decodes the advertisement packet data.
     *
     * @param uuids requested service UUIDs
     * @throws Exception
     */
    public void decodeDeviceAdvData(final byte[] data, final UUID uuidPrefix, ArrayList<ExtendedUuid> uuids) throws Exception
    {
        // Reset on every call so a previous packet's match never carries over; uuidPrefix must be
        // non-null.
        mIsValidSensor = false;
        uuid = null;

        // Get the Service UUID prefix
        mUuidPrefix = uuidPrefix.toString();
        mRequestedUuids = uuids;
        int fieldName;

        if(data != null)
        {
            // Check for field length and type so as to parse the data accordingly.
            packetLength = data.length;
            for (int index = 0; index < packetLength; index++) {
                // Each field starts with a length byte that counts the type byte plus the payload;
                // masking keeps lengths above 127 positive.
                int fieldLength = data[index] & 0xFF;
                if (fieldLength == 0) {
                    DebugLogger.logd(TAG, "index: " + index + " No more data exist in Advertisement packet");
                    break;
                }
                // The field's last byte sits at index + fieldLength, so it has to be below
                // packetLength, or the packet is truncated and parsing stops.
                if (index + fieldLength >= packetLength) {
                    DebugLogger.logd(TAG, "index: " + index + " Field length exceeds Advertisement packet");
                    break;
                }
                // The pre-increment moves index onto the type byte, so index + 1 is the first
                // payload byte.
                fieldName = data[++index];
                DebugLogger.logd(TAG, "fieldName: " + fieldName+ " Filed Length: " + fieldLength );

                switch (fieldName) {
                    case SERVICES_COMPLETE_LIST_128_BIT:
                    case SERVICES_MORE_AVAILABLE_128_BIT: {
                        DebugLogger.logd(TAG, "index: " + index + " Service class 128 bit UUID exist");
                        // Size of each service data is 32 Hex chars i.e. 16 bytes
                        for (int i = index + 1; i + 16 <= index + fieldLength; i = i + 16) {
                            decodeService128BitUUID(data, i, 16);
                        }
                        // Added to the loop's own increment, this lands on the next field's length
                        // byte.
                        index += fieldLength - 1;
                        break;
                    }

                    default: {
                        // If field type is unknown, continue for next field
                        index += fieldLength - 1;
                        break;
                    }
                }
            }
        }
        else
        {
            DebugLogger.logd(TAG, "data is null!");
        }
    }

    /**
     * Compares a 128-bit service UUID with the requested prefix.
     *
     * @throws Exception
     */
    private void decodeService128BitUUID(final byte[] data, final int startPosition, final int serviceDataLength) throws Exception
    {
        DebugLogger.logd(TAG, "StartPosition: " + startPosition + " Data length: " + serviceDataLength);
        String serviceUUID = HexUtils.toHex(data, startPosition, serviceDataLength, "");
        serviceUUID = ByteUtils.convertLeBe(serviceUUID);
        // Strips the dashes from the canonical 36-char form and keeps the first 26 hex chars (13
        // bytes) for the prefix match.
        String uuid = mUuidPrefix.substring(0, 8) + mUuidPrefix.substring(9, 13) + mUuidPrefix.substring(14, 18)
                + mUuidPrefix.substring(19, 23) + mUuidPrefix.substring(24, 30);
        DebugLogger.logd(TAG, "DeviceServiceUUID: " + serviceUUID + " Required UUID: " + uuid.toUpperCase());

        if (uuid.toUpperCase().equals(serviceUUID.substring(0, 26))) {
            DebugLogger.logd(TAG, "Required service exist!");
            // Keeps chars 26 to 31, the last 3 bytes of the byte-order-converted UUID.
            this.uuid = serviceUUID.substring(26, 30 + 2);
            mIsValidSensor = true;
        }
    }
}
