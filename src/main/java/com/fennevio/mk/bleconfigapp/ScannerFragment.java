/*
 * Shows a dialog listing Bluetooth LE devices: bonded devices first, then devices found by a timed
 * scan whose advertisement data passes a parser check against a UUID prefix. getInstance puts the
 * filter UUID into the arguments, onCreate reads it back, creates the scanner and reads the bonded
 * set, and onCreateDialog builds the list, adds the bonded entries and starts the first scan. Scan
 * results come in through updateScannedDevice and are posted to the UI thread before they touch
 * the adapter. Picking an item stops the scan, cancels the dialog and hands the device and its
 * UUID to the host activity, which must implement OnDeviceSelectedListener.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Dialog fragment that shows a list of devices that can be connected to.
 */
public class ScannerFragment extends DialogFragment implements BleScanner.OnBleDevicesScannerListener {
    /**
     * This class communicates with a parent activity to provide the result to it
     */
    public interface OnDeviceSelectedListener {
        /**
         * Receives the chosen device and the UUID string the parser extracted; for bonded entries
         * the uuid is null because they are created without one.
         */
        public void onDeviceSelected(BluetoothDevice device, String uuid);
        public boolean isBLEEnabled();
        public void onResumeActivity();
    }
    private static final String PARAM_UUID = "param_uuid";
    /**
     * Milliseconds; each startScan posts a stopScan to run this long afterwards.
     */
    private static final long SCAN_DURATION = 10 * 1000; // 10 seconds
    private final static String TAG = "ScannerFragment";
    private static ArrayList<ExtendedUuid> mUuids;
    /**
     * Placeholder signal strength for bonded entries until a scan result reports their real RSSI.
     */
    static final int NO_RSSI = -1000;
    private static final boolean DEVICE_IS_BONDED = true;
    private static final boolean DEVICE_NOT_BONDED = false;
    private OnDeviceSelectedListener mDeviceSelectedListener;
    private Set<BluetoothDevice> mDevices;
    private DeviceListAdapter mAdapter;
    private UUID mUuidPrefix;
    private BleScanner mBleScanner;
    private Handler mHandler = new Handler();
    private Button mScanButton;
    /**
     * Decides what the single button does: true means it cancels the dialog, false means it starts
     * a new scan.
     */
    private boolean mIsScanning = false;

    @Override
    public void updateScannedDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results without an address or name are dropped before parsing, so unnamed advertisers
        // never reach the list.
        if (device == null || device.getAddress() == null || device.getName() == null)
            return;
        // Runs before the parser check, so a bonded device seen in the scan gets its RSSI
        // refreshed even if its advertisement is rejected.
        this.updateBondedDevice(device, rssi);
        String uuid = null;
        ScannerServiceParser scannerServiceParser = ScannerServiceParser.getParser();
        try {
            // Decodes scanRecord against mUuidPrefix and mUuids; the device is listed only when
            // the parser reports a valid sensor, and it is listed with the UUID the parser found.
            scannerServiceParser.decodeDeviceAdvData(scanRecord, mUuidPrefix, mUuids);
            if (scannerServiceParser.isValidSensor()) {
                uuid = scannerServiceParser.getUUID();
                this.addDevice(device, rssi, DEVICE_NOT_BONDED, uuid);
            }
        } catch (Exception e) {
            // Any exception from decoding is logged and that one result is ignored, so a malformed
            // packet does not break the callback.
            DebugLogger.loge(TAG, "Invalid data in Advertisement packet " + e.toString());
        }
    }

    @Override
    public boolean isBLEEnabled() {
        // Returns false while no activity is attached, so the scanner treats Bluetooth as off in
        // that case.
        return mDeviceSelectedListener != null ? mDeviceSelectedListener.isBLEEnabled() : false;
    }
    @Override
    public void finish() {
        // Reuses the teardown path, which stops the scan and tells the activity to resume.
        this.onDestroyView();
    }

    public static ScannerFragment getInstance(Context context, UUID filterUuid) {
        final ScannerFragment fragment = new ScannerFragment();

        final Bundle args = new Bundle();
        // The filter UUID is kept in the arguments bundle so it survives when the system recreates
        // the fragment.
        args.putParcelable(PARAM_UUID, new ParcelUuid(filterUuid));

        fragment.setArguments(args);
        return fragment;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mDeviceSelectedListener = (OnDeviceSelectedListener) activity;
        } catch (final ClassCastException e) {
            // The host activity must implement the listener; a failed cast is rethrown with a
            // clearer message.
            throw new ClassCastException(activity.toString() + " must implement OnDeviceSelectedListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments built by getInstance; without them this line or the next one throws.
        final ParcelUuid pu = getArguments().getParcelable(PARAM_UUID);
        mUuidPrefix = pu.getUuid();
        mBleScanner = new BleScanner(this);
        // The bonded set is read only once here; addBondedDevices shows it when the dialog is
        // built.
        mDevices = mBleScanner.getBondedDevices();
    }
    @Override
    public void onDestroyView() {
        stopScan();
        // Runs whenever the dialog view is torn down, including after an item is selected.
        mDeviceSelectedListener.onResumeActivity();
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.fragment_device_selection, null);
        final ListView listview = (ListView) dialogView.findViewById(android.R.id.list);
        listview.setEmptyView(dialogView.findViewById(android.R.id.empty));
        mAdapter = new DeviceListAdapter(getActivity(), mUuids);
        listview.setAdapter(mAdapter);

        builder.setTitle(R.string.scanner_title);
        final AlertDialog dialog = builder.setView(dialogView).create();
        // Outside taps do not close the dialog, so it closes only through the button or by picking
        // an item.
        dialog.setCanceledOnTouchOutside(false);

        // Set item click listener
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan is stopped before the activity is notified, so no further results are
                // posted into the adapter.
                stopScan();
                dialog.cancel();
                // ... and notify the parent's activity
                mDeviceSelectedListener.onDeviceSelected(
                        ((ExtendedBluetoothDevice) mAdapter.getItem(position)).device,
                        ((ExtendedBluetoothDevice) mAdapter.getItem(position)).uuid);
            }
        });

        mScanButton = (Button) dialogView.findViewById(R.id.action_cancel);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                if (id == R.id.action_cancel) {
                    // While a scan runs the button reads cancel and closes the dialog; after the
                    // timed stop it reads scan and starts another round.
                    if (mIsScanning)
                        dialog.cancel();
                    else
                        startScan();
                }
            }
        });

        // Bonded devices are added before the scan starts, so they appear at once with NO_RSSI.
        addBondedDevices();

        startScan();
        return dialog;
    }
    private void startScan() {
        if (mBleScanner != null) {
            // Each round begins by clearing the adapter through clearDevices.
            mAdapter.clearDevices();

            mIsScanning = true;
            mBleScanner.startScan();
            mScanButton.setText(R.string.scanner_action_cancel);

            // Stop scanning automatically after the scan duration
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 10 000 ms this restores the button label and marks scanning as
                    // finished.
                    stopScan();
                }
            }, SCAN_DURATION);
        }
    }
    private void stopScan() {
        if (mBleScanner != null) {
            mScanButton.setText(R.string.scanner_action_scan);
            mBleScanner.stopScan(false);
            mIsScanning = false;
        }
    }
    private void addBondedDevices() {
        if (mDevices != null) {
            for (final BluetoothDevice device : mDevices) {
                    // Bonded entries start with NO_RSSI and no UUID; updateBondedDevice fills in
                    // their RSSI later.
                    mAdapter.addBondedDevice(
                            new ExtendedBluetoothDevice(device, NO_RSSI, DEVICE_IS_BONDED, null));
            }
        }
    }

    private void addDevice(final BluetoothDevice device, final int rssi, final boolean isBonded,
            final String uuid) {
        // Scanner callbacks may arrive off the UI thread, so adapter changes are posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.addOrUpdateDevice(new ExtendedBluetoothDevice(device, rssi, isBonded, uuid));
            }
        });
    }
    private void updateBondedDevice(final BluetoothDevice device, final int rssi) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bonded entry is matched by hardware address, not by object identity.
                mAdapter.updateRssiOfBondedDevice(device.getAddress(), rssi);
            }
        });
    }
}
