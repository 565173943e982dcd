/*
 * Runs BLE scanning for an activity or dialog and forwards each scan hit to the listener it was
 * built with. It uses BluetoothLeScanner on Lollipop and later, and BluetoothAdapter LE scans
 * before that. startScan always stops and re-acquires the adapter first, then posts two handler
 * runnables that poll every 50 ms. One restarts scanning when it was requested but is not running.
 * The other restarts the scan each second, reports no signal after five seconds without an update,
 * and asks the listener to finish after five minutes with no reader. mLock guards the scanning
 * flags and the adapter and scanner references. If the listener reports Bluetooth off, either
 * runnable calls finish.
 */
package com.fennevio.mk.bleconfigapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BleScanner {

    private static final String TAG = "BleScanner";

    /**
     * Created on the constructing thread, so that thread needs a Looper; both runnables and all
     * their re-posts run on it.
     */
    private Handler mHandler = new Handler();
    
    private Activity mActivity;
    private OnBleSelectedDeviceScannerListener mSelectedDeviceScannerListener;
    private OnBleDevicesScannerListener mDevicesScannerListener;
    
    /**
     * Both this and mBluetoothLeScanner are nulled by every stopScan and fetched again by initBle,
     * so each startScan works on a fresh reference.
     */
    private BluetoothAdapter mBluetoothAdapter;
    // For versions < android 5.0
    private final BluetoothAdapter.LeScanCallback mLEScanCallback;
    // For versions >= android 5.0
    private final ScanCallback mScanCallback;
    private BluetoothLeScanner mBluetoothLeScanner;
    //  Scan Filter for version >= android 5.0
    private List<ScanFilter> mScanFilter;
    //  Scan setting for version >= android 5.0
    private ScanSettings mScanSettings;
    
    /**
     * True between a successful start and the next stopScan; both scan callbacks drop results
     * while it is false.
     */
    private boolean mIsScanning;
    private final Object mLock = new Object();  //  Mutex for mIsScanning and mBluetoothAdapter

    public static final long RSSI_REFRESH_INTERVAL = 500L; //mS
    public static final long INTERVAL_DURATION = 5000L; //mS
    public static final long SCANNING_INTERVAL = 1000L; //mS
    public static final long RSSI_THRESHOLD = 5L;
    public static final long NO_READER_DURATION = 300000L; //mS = 5 min

    /**
     * Set by startScan even when the scan could not start, which keeps mIsScanningRunnable
     * retrying; cleared by stopScan.
     */
    private boolean mStartScanning; /** Scan started if TRUE */
    /**
     * Set through stopScan(boolean); when true, the next successful startScan also resets
     * mLastUpdate.
     */
    private boolean isDisabled = false;
    
    /**
     * -1000 is the unset marker for mPrevRssi and mReaderIsNotDetected. mReaderIsNotDetected holds
     * when the current no-signal period began, and is reset to -1000 by every successful startScan
     * and by stopScan(true).
     */
    public long mPrevRssi = -1000L;
    public long mLastUpdate = System.currentTimeMillis();
    public long mCurrentUpdate = System.currentTimeMillis();
    public long mReaderIsNotDetected = -1000L;

    
    /**
     * Constructor
     * 
     * @param dialog
     */
    public BleScanner(DialogFragment dialog) {
        this();
        
        // This constructor does not call initBle; the adapter is fetched lazily by the first
        // startScan or getBondedDevices.
        mActivity = dialog.getActivity();
        try {
            // Only the device-list listener is set, so scan records are forwarded and
            // setRssiNoSignal never reaches anyone.
            mDevicesScannerListener = (OnBleDevicesScannerListener) dialog;
        } catch (ClassCastException e) {
            throw new ClassCastException(dialog.getActivity().toString() + " must implement OnBleDevicesScannerListener");
        }
    }

    /**
     * Constructor
     * 
     * @param activity
     */
    public BleScanner (Activity activity) {
        this();

        mActivity = activity;
        try {
            // Only the selected-device listener is set; it gets RSSI updates without scan records,
            // and it also receives no-signal reports.
            mSelectedDeviceScannerListener = (OnBleSelectedDeviceScannerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onUpdateScannedDeviceListener");
        }
        // Fetches the adapter now; a failure here is ignored, and startScan tries again.
        initBle();
    }

    /**
     *  Private Constructor
     */
    @SuppressLint("HandlerLeak")
    @SuppressWarnings("deprecation")
    private BleScanner() {
        // Chooses the scan API once from the running SDK. Exactly one of mScanCallback and
        // mLEScanCallback is non-null, and the start and stop calls rely on that.
        this.isDisabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For versions < android 5.0
            mLEScanCallback = null;
            // For versions >= android 5.0
            mScanFilter = new ArrayList<ScanFilter>();
            // The filter list stays empty, so every advertiser is reported. Low-latency mode with
            // all-matches callbacks gives a result for each advertisement seen.
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            mScanSettings = scanSettingsBuilder.build();
            
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    DebugLogger.loge(TAG, "Scan Failed: Error Code = " + String.format("%d", errorCode));
                }
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    if (results != null) {
                        DebugLogger.logi(TAG, "Batch Scan Results");
                        for (ScanResult result : results) {
                            DebugLogger.logi(TAG, result.toString());
                        }
                    }
                }
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results arriving after stopScan cleared mIsScanning are dropped.
                    if (result != null && mIsScanning) {
                        if (callbackType==ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                            updateScannedDevice(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }
                    }
                }
            };
        } 
        else {
            // For versions >= android 5.0
            mScanCallback = null;
            // For versions < android 5.0
            mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
                    if (mIsScanning) {
                        updateScannedDevice(bluetoothDevice, rssi, scanRecord);
                    }
                }
            };
        }
    }
    // Runnable for updating RSSI
    private Runnable mRssiUpdateRunnable = new Runnable() {
        // Posted by each successful startScan; it re-posts itself every 50 ms while mStartScanning
        // is true, and the chain stops once that is false. Example: while scanning, with
        // mLastUpdate 6 s old and no no-signal period running, it stores the current time in
        // mReaderIsNotDetected, calls setRssiNoSignal and resets mLastUpdate, so the next report
        // needs another 5 s.
        @SuppressWarnings("unused")
        public void run() {

            if (!isBLEEnabled()) {
                //  If ble is powered off
                synchronized (mLock) {
                    finish();
                }
            }
            else if (mStartScanning) {
                // The five-second no-update check takes precedence over the one-second restart
                // below.
                if (mIsScanning == true && (System.currentTimeMillis() - mLastUpdate) > INTERVAL_DURATION) {
                    //  Check if there is a reader for 5 min
                    if ((mReaderIsNotDetected != -1000L && System.currentTimeMillis()-mReaderIsNotDetected > NO_READER_DURATION) || !isBLEEnabled()) {
                        //  Stop scanning. If ble is powered off too
                        synchronized (mLock) {
                            finish();
                        }
                    }
                    else {
                        if (mReaderIsNotDetected==-1000L) {
                            mReaderIsNotDetected = System.currentTimeMillis();
                        }
                        setRssiNoSignal();
                        mLastUpdate = System.currentTimeMillis();
                    }
                }
                else if (mIsScanning && (System.currentTimeMillis() - mCurrentUpdate) > SCANNING_INTERVAL) {
                    // Restarts the scan once a second has passed since the last start; startScan
                    // refreshes mCurrentUpdate and sets mStartScanning again, so this chain
                    // continues.
                    startScan();
                }
                mHandler.postDelayed(this, 50);
            }
        }
    };
    //  Runnable for checking the Scanning status
    private Runnable mIsScanningRunnable = new Runnable() {
        // Posted one second after each startScan. If scanning was requested but has not begun, for
        // example because initBle failed, it calls startScan, which posts a fresh copy, so this
        // one returns without re-posting. Otherwise it keeps polling every 50 ms until stopScan
        // removes it.
        @SuppressWarnings("unused")
        public void run() {
            if (!isBLEEnabled()) {
                //  If ble is powered off
                synchronized (mLock) {
                    finish();
                }
            }
            else if (mStartScanning && !mIsScanning) {
                startScan();
                return;
            }
            mHandler.postDelayed(this, 50);             
        }
    };
    

    
    /**
     *  Notify the listener about a scanned device
     *  
     * @param bluetoothDevice: The current BLE device
     * @param rssi: The signal level of the BLE device
     * @param scanRecord: The BLE tx data
     */
    private void updateScannedDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // The selected-device listener wins when both are set; each public constructor sets only
        // one.
        if (mSelectedDeviceScannerListener != null) {
            mSelectedDeviceScannerListener.updateScannedDevice(bluetoothDevice, rssi);
        }
        else if (mDevicesScannerListener != null) {
            mDevicesScannerListener.updateScannedDevice(bluetoothDevice, rssi, scanRecord);
        }
    }
    
    /**
     * The current device has no signal
     */
    private void setRssiNoSignal() {
        if (mSelectedDeviceScannerListener != null) {
            mSelectedDeviceScannerListener.setRssiNoSignal(); 
        }
    }
    
    /**
     * Check if the Bluetooth is enabled
     * 
     * @return TRUE if bluetooth is enabled, otherwise FALSE
     */
    private boolean isBLEEnabled () {
        // With no listener, Bluetooth counts as disabled, so the runnables call finish, which then
        // does nothing.
        if (mSelectedDeviceScannerListener!= null) {
            return mSelectedDeviceScannerListener.isBLEEnabled();
        }
        else if (mDevicesScannerListener != null) {
            return mDevicesScannerListener.isBLEEnabled();
        }
        return false;
    }
    private void finish() {
        if (mSelectedDeviceScannerListener != null) {
            mSelectedDeviceScannerListener.finish(); 
        }
        else if (mDevicesScannerListener != null) {
            mDevicesScannerListener.finish();
        }
    }


    /**
     * Check if the OS ble scanner is initialized
     */
    public boolean isBleInitialized() {
        // Checks only the object the running SDK scans with: the LE scanner on Lollipop and later,
        // the adapter before it. After stopScan both are null, so this is false until initBle runs
        // again.
        if ((mBluetoothAdapter != null || Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) &&
             (mBluetoothLeScanner != null || Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)) {
            return true;
        }
        return false;
    }

    /**
     * Initialize the OS ble scanner
     */
    @SuppressWarnings("deprecation")
    private boolean initBle() {
        // Uses the same lock startScan already holds; Java monitors are reentrant, so the nested
        // call does not block. Returns false, leaving scanning off, when the service, adapter or
        // LE scanner is unavailable.
        synchronized (mLock) {
                if (!isBleInitialized()) {
                    // Initializes Bluetooth adapter.
                    final BluetoothManager bluetoothManager;
                    bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager == null) {
                        return false;
                    }
                    mBluetoothAdapter = bluetoothManager.getAdapter();

                    if (mBluetoothAdapter == null) {
                        return false;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        if (mBluetoothLeScanner == null) {
                            return false;
                        }
                        
                    }
                }
        }
        return true;
    }
    
    /**
     * Start to scanning
     */
    @SuppressWarnings("deprecation")
    public void startScan() {
        // Stopping first resets the flags and drops the adapter, so every start fetches it again
        // and registers the callback from scratch.
        stopScan();
        synchronized (mLock) {
            if (initBle()) {
                if (!mIsScanning) { 
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothLeScanner.startScan(mScanFilter, mScanSettings, mScanCallback);
                    }
                    else {
                        mBluetoothAdapter.startLeScan(mLEScanCallback);
                    }
                    mIsScanning = true;
                    
                    //  only first start is need to initialize mLastUpdate
                    if (isDisabled) {
                        isDisabled = false;
                        mLastUpdate = System.currentTimeMillis();
                    }
                    
                    // mCurrentUpdate marks this start for the one-second restart check in
                    // mRssiUpdateRunnable.
                    mCurrentUpdate = System.currentTimeMillis();
                    mReaderIsNotDetected = -1000L;

                    
                    mHandler.postDelayed(mRssiUpdateRunnable, 50);
                }
            }
            // Posted even when initBle failed, so mIsScanningRunnable retries the start one second
            // later.
            mHandler.postDelayed(mIsScanningRunnable, SCANNING_INTERVAL);
            
            mStartScanning = true;
        }
    }

    @SuppressWarnings("deprecation")
    private void stopScan() {
        synchronized (mLock) {
            // mStartScanning is cleared so both runnables stop re-posting. mRssiUpdateRunnable is
            // not removed here, but it ends its chain on its next run.
            mStartScanning = false; 
            mIsScanning = false;
            mHandler.removeCallbacks(mIsScanningRunnable);
            // Skipped when nothing is initialized, for example on a repeated stop.
            if (isBleInitialized()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                }
                else {
                    mBluetoothAdapter.stopLeScan(mLEScanCallback);
                }
                // Dropping both references forces initBle to fetch them again on the next start.
                mBluetoothAdapter = null;
                mBluetoothLeScanner = null;
            }
        }
    }
    
    /**
     * Public stop. With wasDisabled true it also clears the RSSI markers, and the stored flag
     * makes the next successful startScan reset mLastUpdate.
     */
    public void stopScan(boolean wasDisabled) {
        stopScan();
        synchronized (mLock) {
            /**
             * Reset values for the next startScan 
             */
            if (wasDisabled) {
                mPrevRssi = -1000L;
                this.mReaderIsNotDetected = -1000L;
            }
            this.isDisabled = wasDisabled;
        }
    }

    /**
     * Gets a set of currently paired devices.
     *
     * @return A set of currently paired devices.
     */
    @SuppressWarnings("deprecation")
    public Set<BluetoothDevice> getBondedDevices() {
        // Returns null when the adapter cannot be obtained.
        if (initBle()) {
            return mBluetoothAdapter.getBondedDevices();
        }
        return null;
    }

    
    /**
     * Implement functions to notify when a Bluetooth Device is updated.
     */
    public interface OnBleSelectedDeviceScannerListener {
        /**
         * Callbacks for a screen that follows one device: RSSI updates without the scan record,
         * plus a no-signal report once mLastUpdate is five seconds old.
         */
        public void updateScannedDevice(BluetoothDevice bluetoothDevice, int rssi);
        public boolean isBLEEnabled();
        public void finish();
        public void setRssiNoSignal();
    }
    public interface OnBleDevicesScannerListener {
        /**
         * Callbacks for a device list: each hit comes with its raw scan record, and no no-signal
         * report is sent.
         */
        public void updateScannedDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
        public boolean isBLEEnabled();
        public void finish();
    }

}
