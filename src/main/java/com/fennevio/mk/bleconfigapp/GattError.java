/*
 * Turns an int code into upper-case text for messages and toasts. The service's own codes are
 * tried first. Next come codes whose bits 8 to 15 equal the remote or connection mask; these are
 * worded by a recursive call on their low byte and given a prefix. Then come the BluetoothGatt
 * status codes. Anything left is returned as UNKNOWN with its decimal value.
 */
package com.fennevio.mk.bleconfigapp;

import android.bluetooth.BluetoothGatt;

/** Words the error codes of {@link BleConfigConnService} and the GATT status codes. */
public class GattError {

    public static String parse(final int error) {
        // The service's own codes are checked before the masks and the GATT statuses, so a value
        // shared with a GATT status gets the service's wording.
        switch (error) {
            case BleConfigConnService.ERROR_DEVICE_DISCONNECTED:
                return "DEVICE DISCONNECTED";
            case BleConfigConnService.ERROR_FILE_NOT_FOUND:
                return "FILE NOT FOUND";
            case BleConfigConnService.ERROR_FILE_CLOSED:
                return "FILE CLOSED";
            case BleConfigConnService.ERROR_FILE_INVALID:
                return "FILE INVALID";
            case BleConfigConnService.ERROR_FILE_IO_EXCEPTION:
                return "FILE IO EXCEPTION";
            case BleConfigConnService.ERROR_SERVICE_DISCOVERY_NOT_STARTED:
                return "SERVICE DISCOVERY NOT STARTED";
            case BleConfigConnService.ERROR_UNSUPPORTED_DEVICE:
                return "UNSUPPORTED DEVICE";
            case BleConfigConnService.ERROR_UPLOAD_INTERRUPTED:
                return "UPLOAD INTERRUPTED";
            case BleConfigConnService.ERROR_TIMEOUT:
                return "TIMEOUT";
            case BleConfigConnService.ERROR_SUBSCRIBE_NOTIFICATION:
                return "SUBSCRIBE NOTIFICATION FAILED";
            case BleConfigConnService.ERROR_BLE:
                return "BLE ERROR";
        }
        // error & 0xff00 keeps only bits 8 to 15, so higher bits play no part in this test. The
        // recursive call gets a value below 256, and its text follows the prefix.
        if ((error & 0xff00) == BleConfigConnService.ERROR_REMOTE_MASK) {
            return "REMOTE " + parse(error & 0xff);
        }
        if ((error & 0xff00) == BleConfigConnService.ERROR_CONNECTION_MASK) {
            return "CONNECTION " + parse(error & 0xff);
        }
        // Only values that are neither service codes nor masked reach this switch. The three
        // literal cases are matched as plain numbers, with no constant.
        switch (error) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT READ NOT PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT WRITE NOT PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT INSUFFICIENT AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT REQUEST NOT SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT INVALID OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT INVALID ATTRIBUTE LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT INSUFFICIENT ENCRYPTION";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT CONNECTION CONGESTED";
            case 0x08:
                return "GATT CONN TIMEOUT";
            case 0x13:
                return "GATT CONN TERMINATE PEER USER";
            case 0x85:
                return "GATT ERROR";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT FAILURE";
            // An unmatched value still appears in the text as its decimal number, so the message
            // identifies it.
            default:
                return "UNKNOWN (" + error + ")";
        }
    }
}
