/*
 * Pairs a BluetoothDevice with its latest RSSI, a bonded flag, an optional uuid string and a
 * strongest-signal marker kept by DeviceListAdapter. Equality compares device addresses, which
 * lets list lookups merge repeated scan results for one device.
 */
package com.fennevio.mk.bleconfigapp;

import android.bluetooth.BluetoothDevice;

public class ExtendedBluetoothDevice {

    /**
     * Signal thresholds in percent of the -127..20 dBm range, used by DeviceListAdapter and the
     * reader screen.
     */
    public static final int WEAK = 10;
    public static final int MEDIUM = 28;
    public static final int GOOD = 45;
    // Wraps a BluetoothDevice together with its RSSI
    public BluetoothDevice device;
    public int rssi;
    public boolean isBonded;
    public String uuid;
    /**
     * Written by DeviceListAdapter.rssiMax and read when binding a row, where it selects bold
     * text.
     */
    public boolean isMax;

    public ExtendedBluetoothDevice(final BluetoothDevice device, final int rssi, final boolean isBonded, final String uuid) {
        this.device = device;
        this.rssi = rssi;
        this.isBonded = isBonded;
        this.uuid = uuid;
        this.isMax = false;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof ExtendedBluetoothDevice) {
            final ExtendedBluetoothDevice e = (ExtendedBluetoothDevice) o;
            return device.getAddress().equals(e.device.getAddress());
        }
        return super.equals(o);
    }

    /**
     * A probe for ArrayList.indexOf and contains: the list calls equals on the probe, so it
     * matches a device against a plain address string.
     */
    public static class AddressComparator {
        public String address;

        @Override
        public boolean equals(final Object o) {
            if (o instanceof ExtendedBluetoothDevice) {
                final ExtendedBluetoothDevice e = (ExtendedBluetoothDevice) o;
                // address must be set before the lookup; a null address throws here.
                return address.equals(e.device.getAddress());
            }
            return super.equals(o);
        }
    }
}
