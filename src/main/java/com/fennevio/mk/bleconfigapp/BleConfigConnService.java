/*
 * Runs one BLE session per start intent on the IntentService worker thread: it connects to the
 * device, writes a mode fragment, and then either uploads a firmware image or reads or writes the
 * device configuration. The worker thread drives the setup in onHandleIntent and then blocks in
 * the wait helpers. The GATT callbacks, on another thread, advance the protocol by writing the
 * next fragment whenever a write completes or the device sends a notification. The two threads
 * share the connection, error, pause and abort fields and hand off through notifyAll on mLock.
 * Results leave as local progress and error broadcasts built by updateProgressNotification.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.IntentService;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fennevio.mk.bleconfigapp.fragment.ProtocolV1Fragment;
import com.fennevio.mk.bleconfigapp.fragment.ProtocolV1ReceiveBuffer;
import com.fennevio.mk.bleconfigapp.fragment.ProtocolV1TimingMonitor;
import com.fennevio.mk.bleconfigapp.fragment.ProtocolV1TransmitBuffer;
import com.fennevio.mk.bleconfigapp.utils.HexUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * Service that connects to the device over BLE and uploads firmware or reads/writes its configuration.
 * <p>
 * The start intent should contain:<br/>
 * {@link #EXTRA_DEVICE_ADDRESS},<br/>
 * {@link #EXTRA_DEVICE_NAME} and<br/>
 * {@link #EXTRA_CURRENT_OPERATION}.<br/>
 * For a firmware upload the image source is given by:<br/>
 * {@link #EXTRA_FILE_PATH} - path of the firmware file<br/>
 * {@link #EXTRA_FILE_URI} - uri of the firmware content<br/>
 * </p>
 */
public class BleConfigConnService extends IntentService {
    /**
     * Tag passed to the IntentService constructor as the worker thread name; the logging helpers
     * ignore their messages.
     */
    private static final String TAG = "BleConfigConnService";
    /**
     * Static, so it survives across service instances and intents. It holds the end time of the
     * previous session and drives the pause at the start of establishConnection.
     */
    private static long mLastBleSession = 0;

    /**
     * Local broadcast that carries pause, resume and abort requests; mDfuActionReceiver is
     * registered for it only while the service exists.
     */
    public static final String BROADCAST_ACTION = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEBROADCAST_ACTION";
    /**
     * The key to get current operation from intent
     */
    public static final String EXTRA_CURRENT_OPERATION = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_CURRENT_OPERATION";
    /**
     * Carries the configuration as a hex string: it is input for SET_CONFIG and holds the first
     * property APDU's result in the progress and error broadcasts.
     */
    public static final String EXTRA_GET_PROPERTIES = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_GET_PROPERTIES";
    public static final String EXTRA_GET_PROPERTIES2 = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_GET_PROPERTIES2";
    /**
     * The key to get the control action ({@link #ACTION_PAUSE}, {@link #ACTION_RESUME}, {@link #ACTION_ABORT})
     * from a {@link #BROADCAST_ACTION} broadcast.
     */
    public static final String EXTRA_ACTION = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_ACTION";
    /**
     * The key to get progress or error data from intent
     */
    public static final String EXTRA_DATA = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_DATA";

    /**
     * The key to get the device address from the intent
     */
    public static final String EXTRA_DEVICE_ADDRESS = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_DEVICE_ADDRESS";
    /**
     * The key to get delay before start connection to device.
     */
    public static final String EXTRA_DELAY_BEFORE_CONNECTION = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_DELAY_FLAG";
    /**
     * The key to get file location from the intent
     */
    public static final String EXTRA_FILE_PATH = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_FILE_PATH";
    /**
     * The key to get file uri from the intent
     */
    public static final String EXTRA_FILE_URI = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_FILE_URI";
    /**
     * The key to get uri for file to be logged.
     */
    public static final String EXTRA_LOG_URI = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_LOG_URI";
    /**
     * Preference flag set to true while onHandleIntent runs its try block; the finally block
     * always clears it, including on early returns inside the try.
     */
    public static final String PREFS_DFU_IN_PROGRESS = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEPREFS_DFU_IN_PROGRESS";
    /**
     * The key to get device name from the intent
     */
    public static final String EXTRA_DEVICE_NAME = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEEXTRA_DEVICE_NAME";
    /**
     * Error broadcast. Use {@link #EXTRA_DATA} to get the error code.
     */
    public static final String BROADCAST_ERROR = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEBROADCAST_ERROR";
    /**
     * Progress broadcast. Use {@link #EXTRA_DATA} to get the progress value or one of the PROGRESS_* states.
     */
    public static final String BROADCAST_PROGRESS = "COM.FENNEVIO.MK.BLECONFIGAPP.BLEBROADCAST_PROGRESS";
    /**
     * Pauses the running operation.
     */
    public static final int ACTION_PAUSE = 0;
    /**
     * Resumes the paused operation.
     */
    public static final int ACTION_RESUME = 1;
    /**
     * Aborts the running operation.
     */
    public static final int ACTION_ABORT = 2;
    /**
     * Runs on the main thread while the worker or callback thread may be blocked on mLock. Resume
     * and abort must notify so those waits re-check their conditions; pause only sets the flag,
     * which the wait loops see on their next check.
     */
    private final BroadcastReceiver mDfuActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A broadcast with no EXTRA_ACTION is treated as a pause request.
            final int action = intent.getIntExtra(EXTRA_ACTION, ACTION_PAUSE);
            switch (action) {
                case ACTION_PAUSE:
                    mPaused = true;
                    break;
                case ACTION_RESUME:
                    mPaused = false;
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                    break;
                case ACTION_ABORT:
                    // Abort also clears the pause, so a thread parked in waitIfPaused or connect()
                    // wakes and then sees mAborted.
                    mPaused = false;
                    mAborted = true;
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                    break;
            }
        }
    };
    /**
     * Chosen per intent. In the config read it moves from GET_CONFIG1 to GET_CONFIG2 after the
     * first property APDU arrives, which changes how later notifications are handled.
     */
    private int mCurrentOperation = 0;
    // Progress states
    public static final int PROGRESS_CONNECTING = -1;
    /**
     * Progress states are negative so they never collide with the 0..100 percentages that are
     * passed through the same updateProgressNotification(int) path.
     */
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_VALIDATING = -4;
    public static final int PROGRESS_DISCONNECTING = -5;
    public static final int PROGRESS_COMPLETED = -6;
    public static final int PROGRESS_ABORTED = -7;
    public static final int PROGRESS_READY = -8;
    // Error codes
    public static final int ERROR_MASK = 256;
    /**
     * Local error codes start at ERROR_MASK (256), so any value of 256 or more is routed as an
     * error rather than as progress.
     */
    public static final int ERROR_DEVICE_DISCONNECTED = 256;
    public static final int ERROR_FILE_NOT_FOUND = 257;
    public static final int ERROR_FILE_CLOSED = 258;
    public static final int ERROR_FILE_INVALID = 259;
    public static final int ERROR_FILE_IO_EXCEPTION = 260;
    public static final int ERROR_SERVICE_DISCOVERY_NOT_STARTED = 261;
    public static final int ERROR_UNSUPPORTED_DEVICE = 262;
    public static final int ERROR_UPLOAD_INTERRUPTED = 263;
    public static final int ERROR_TIMEOUT = 264;
    public static final int ERROR_SUBSCRIBE_NOTIFICATION = 265;
    /**
     * Reported when initialize() cannot obtain the Bluetooth manager or adapter.
     */
    public static final int ERROR_BLE = 272;
    /**
     * Remote end-of-transaction errors combine this bit, ERROR_END_OF_TRANSACTION_MASK and the
     * device status byte. 1536 already contains the 512 bit, so the final code is 1536 plus the
     * status.
     */
    public static final int ERROR_REMOTE_MASK = 512;
    /**
     * OR'ed with a raw GATT status; the mask is stripped again when the error is broadcast.
     */
    public static final int ERROR_CONNECTION_MASK = 1024;
    public static final int ERROR_END_OF_TRANSACTION_MASK = 1536;
    public static final int NOTIFICATION_ID = 283;
    /**
     * Command numbers placed in the low bits of the first byte of an extension fragment, with
     * EXTENSION_TYPE shifted into the top three bits.
     */
    private static final byte END_OF_TRANSACTION = 0x01;
    private static final byte FW_UPDATE = 0x02;
    private static final byte BOOTLOADER_READY = 0x03;
    private static final byte END_OF_IMAGE = 0x04;
    private static final byte CONFIGURATION = 0x05;
    private static final byte EXTENSION_TYPE = 0x07;
    // End of transaction status codes
    public static final byte MESSAGE_EOT_UNKNOWN = 0;
    public static final byte MESSAGE_EOT_SUCCESS = 0x01;
    public static final byte MESSAGE_EOT_SAM_REJECTED = 2;
    public static final byte MESSAGE_EOT_SAM_ANTIPASS_BACK_REJECTED = 3;
    public static final byte MESSAGE_EOT_CON_TIMEOUT = 4;
    public static final byte MESSAGE_EOT_FRAGMENT_TIMEOUT = 5;
    public static final byte MESSAGE_EOT_MESSAGE_TIMEOUT = 6;
    public static final byte MESSAGE_EOT_LENGTH_ERROR = 7;
    public static final byte MESSAGE_EOT_DFU_ERROR = 8;
    public static final byte MESSAGE_EOT_FLASH_ERROR = 9;
    public static final byte MESSAGE_EOT_CONFIG_FORBIDDEN_ERROR = 10;
    // Extension fragments: extension type in the upper 3 bits, command in the lower bits
    private static final byte[] FRAGMENT_FW_UPDATE = {(byte) (EXTENSION_TYPE << 5 | FW_UPDATE)};
    /**
     * Shifting EXTENSION_TYPE left by 5 gives 224 (0xE0). FW_UPDATE, END_OF_IMAGE and
     * CONFIGURATION then make first bytes 0xE2, 0xE4 and 0xE5, and END_OF_IMAGE also carries
     * END_OF_TRANSACTION as a second byte.
     */
    private static final byte[] FRAGMENT_END_OF_IMAGE = {(byte) (EXTENSION_TYPE << 5 | END_OF_IMAGE), END_OF_TRANSACTION};
    private static final byte[] FRAGMENT_CONFIGURE_MODE = {(byte) (EXTENSION_TYPE << 5 | CONFIGURATION)};
    /**
     * Fixed request APDUs sent during a config read: the first is sent for GET_CONFIG1 and the
     * second once the first reply is complete.
     */
    private static final byte[] GET_PROPERTIES = {(byte) (128 + 4), 0x00};
    private static final byte[] GET_PROPERTIES2 = {(byte) (128 + 12), 0x00};
    /**
     * These match the same extension layout: 0xE3 is 0xE0 with BOOTLOADER_READY, and 0xE1 is 0xE0
     * with END_OF_TRANSACTION. They are compared against the first byte of each notification.
     */
    private static final int RESPONSE_DOWNLOAD_REQUEST = 0xe3;
    private static final int RESPONSE_MESSAGE_EOT = 0xe1;
    /**
     * Descriptor whose value is set to ENABLE_NOTIFICATION_VALUE and written to turn on
     * notifications from the packet characteristic.
     */
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Connection states
    public static final int STATE_CLOSED = -5;
    /**
     * All states except DISCONNECTED are negative. waitUntilDisconnected waits for DISCONNECTED
     * (0) only, and close() moves to CLOSED, which is a separate value.
     */
    public static final int STATE_DISCONNECTING = -4;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = -1;
    public static final int STATE_CONNECTED = -2;
    public static final int STATE_CONNECTED_AND_READY = -3;
    // Current operation for receving notifications
    public static final int UPLOAD_FW = 1;
    /**
     * GET_CONFIG2 is reached internally from GET_CONFIG1. onHandleIntent sends a mode fragment
     * only for UPLOAD_FW, GET_CONFIG1 and SET_CONFIG.
     */
    public static final int GET_CONFIG1 = 2;
    public static final int GET_CONFIG2 = 3;
    public static final int SET_CONFIG = 4;
    // Packet UUID for Rx/Tx
    public static final String HID_PACKET_UUID = "0000AA00-0000-1000-8000-00177A000002";
    /**
     * Fallback UUIDs used when discovery finds no service or characteristic with the matching
     * prefixes.
     */
    public static final String AA_PACKET_UUID = "0000AA00-0000-1000-8000-00177A000001";
    /**
     * onHandleIntent compares only this many leading characters of each characteristic UUID, so
     * any trailing six hex digits match.
     */
    public static final String UUID_PACKET_PREFIX = "0000AA00-0000-1000-8000-00177A";
    public static final String AA_SUFFIX = "000001";
    public static final String HID_SUFFIX = "000002";
    // Service UUID's
    public static final String HID_SERVICE_UUID = "00009800-0000-1000-8000-00177A000002";
    /**
     * Fallback service UUID; the prefix below is compared against discovered services in the same
     * way.
     */
    public static final String AA_SERVICE_UUID = "00009800-0000-1000-8000-00177A000001";
    public static final String UUID_SERVICE_PREFIX = "00009800-0000-1000-8000-00177A";
    // Characteristic write states
    public static final int STATUS_UNKNOWN = 0;
    /**
     * Only STATUS_UNKNOWN, STATUS_SUCCESS and STATUS_OPERATION_FAILED are assigned in this class;
     * UNKNOWN means a write is still in flight.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_INVALID_STATE = 2;
    public static final int STATUS_NOT_SUPPORTED = 3;
    public static final int STATUS_DATA_SIZE_EXCEEDS_LIMIT = 4;
    public static final int STATUS_CRC_ERROR = 5;
    public static final int STATUS_OPERATION_FAILED = 6;
    /**
     * Delay (in milliseconds) between the connection and the start of the service discovery.
     */
    private static final int DELAY_BEFORE_DISCOVER_SERVICES = 1500; // ms
    /**
     * Timeouts (in milliseconds) while waiting for a fragment from the device.
     */
    private static final int FRAGMENT_TIMER_TIMEOUT_1 = 5 * 1000;// ms
    /**
     * The longer timeout is used when the firmware upload mode is set; the shorter one is used for
     * every other device response.
     */
    private static final int FRAGMENT_TIMER_TIMEOUT_2 = 20 * 1000;// ms
    /**
     * Limits both connection attempts in establishConnection and write retries in
     * onCharacteristicWrite.
     */
    private static final byte MAX_ATTEMPTS = 3;
    /**
     * The minimum delay (in milliseconds) between two connections.
     */
    private static final int DELAY_BEFORE_NEXT_CONNECTION = 3 * 1000; // ms
    /**
     * Time interval (in milliseconds) between connection attempts.
     */
    private static final int DELAY_BEFORE_NEXT_ATTEMPT = 1 * 1000; // ms
    /**
     * Timeouts handed to mTimingMonitor while waiting for the connection to complete and for a
     * disconnect callback.
     */
    private static final int FRAGMENT_TIMER_CONNECT = 10 * 1000; // ms
    private static final int DISCONNECT_TIMER_TIMEOUT = 2 * 1000; // ms
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the GATT object from the latest connect(); the callbacks and setup code use it rather
     * than their gatt parameter.
     */
    private BluetoothGatt mBluetoothGatt;// Bluetooth GATT interface
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * For SET_CONFIG this holds the hex to write and is cleared once sent. For a config read it
     * collects the reply to the first property APDU, and mProperties2 collects the second.
     */
    private String mProperties;
    private String mProperties2;
    /**
     * Written by the worker thread and by GATT callbacks. Wait loops re-read it under mLock after
     * each notifyAll.
     */
    private int mConnectionState;
    /**
     * Zero means no error. Any non-zero value ends waits, stops notification handling, and becomes
     * the reported error at the end of onHandleIntent.
     */
    private int mErrorState;
    private UUID mServiceUUID;
    private UUID mPacketUUID;
    /**
     * Taken from FWInputStream.sizeInBytes() and used as the denominator for percentage progress.
     */
    private int mImageSizeInBytes;
    // Input stream
    private FWInputStream mInputStream;
    // Current state of transmission
    private int mBytesSent;
    /**
     * Set by the action receiver and polled by connect() and waitIfPaused(); the GATT callback
     * thread blocks while it is true.
     */
    private boolean mPaused;
    private boolean mAborted;
    /**
     * Reset to UNKNOWN by writePacket before each write and set by the write callback or by
     * outside code through setCharacteristicWriteState; waitCharacteristicWriteStatus waits on it.
     */
    private int mCharacteristicWriteStatus;
    /**
     * True only inside setBleModeSubscribeNotifications. While set, a completed write returns
     * early from onCharacteristicWrite instead of driving the protocol onward.
     */
    private boolean mSetBLEMode;
    /**
     * Doubles as a flag and a timeout in milliseconds. When non-zero, the next successful write
     * arms a fragment timer of that length; receiving a response resets it to zero.
     */
    private int mExpectFragment = 0;
    /**
     * Single monitor for all handoffs between the worker thread, the GATT callback thread and the
     * action receiver.
     */
    private final Object mLock = new Object();
    /**
     * Reusable block buffer for firmware reads. Null means the header has not been read yet, so
     * onHandleIntent resets it for every intent.
     */
    private byte[] mBuffer = null;
    // Fragment and APDU handling - content transport buffers
    private byte[] mCurrentFragment = null;
    /**
     * Counts consecutive failed writes of mCurrentFragment and is cleared by any successful write.
     */
    private byte mAttempt = 0;
    /**
     * Transmit buffer splits an APDU into fragments for sending; receive buffer reassembles
     * incoming fragments into an APDU.
     */
    private final ProtocolV1TransmitBuffer mTransmitBuffer = new ProtocolV1TransmitBuffer();
    private final ProtocolV1ReceiveBuffer mReceiveBuffer = new ProtocolV1ReceiveBuffer();
    // Timing monitor handling
    private ProtocolV1TimingMonitor mTimingMonitor = null;

    /**
     * IntentService runs onHandleIntent for queued intents one at a time on a single worker thread
     * named by TAG.
     */
    public BleConfigConnService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only broadcasts from within this process, so control
        // requests must come from the app itself.
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(mDfuActionReceiver, makeIntentFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(mDfuActionReceiver);
    }

    /**
     * Establish the BLE connection between device and application.
     * After successful connection to device services will be discovered.
     *
     * @param deviceAddress the device address to which the connection has to be established
     * @return true if connected and services discovered
     */
    private boolean establishConnection(final String deviceAddress) {
        // Spaces sessions at least DELAY_BEFORE_NEXT_CONNECTION apart. For example, if the last
        // session ended 1000 ms ago, it sleeps 2000 ms. A negative gap, when the clock moved
        // backwards, skips the pause.
        final long currentTime = System.currentTimeMillis();
        final long timeFromLastConnection = currentTime - mLastBleSession;
        if (timeFromLastConnection >= 0 && timeFromLastConnection < DELAY_BEFORE_NEXT_CONNECTION) {
            logi("[establishConnection] : Delay before next connection...");
            delay(DELAY_BEFORE_NEXT_CONNECTION - timeFromLastConnection);
        }

        int attempt = 0;
        logi("[establishConnection] : Connecting to DFU target...");
        BluetoothGatt gatt;
        // Retry the connection a few times before giving up
        do {
            // Cleared each attempt so a failed attempt's error does not stop the next connect()
            // wait at once.
            mErrorState = 0;
            // This method also waits for the service discovery right after connection
            gatt = connect(deviceAddress);

            // Connected with services discovered, or aborted, ends the retries; in both cases the
            // gatt stays open for the checks below.
            if (mAborted || mConnectionState == STATE_CONNECTED_AND_READY)
                break;
            // With MAX_ATTEMPTS of 3, the post-increment lets attempt values 0, 1 and 2 retry and
            // breaks at 3, so connect() runs at most four times.
            if (attempt++ >= MAX_ATTEMPTS)
                break;
            // A failed attempt's GATT is refreshed and closed before retrying so each try starts
            // with a fresh connectGatt.
            refreshDeviceCache(gatt);
            close(gatt);
            delay(DELAY_BEFORE_NEXT_ATTEMPT);
        } while (true);

        // The checks run in priority order: an error code wins over an abort, which wins over a
        // plain not-ready state. Each case reports once and tears the connection down through
        // finish(gatt).
        if (mErrorState != 0) {
            loge("[establishConnection] : An error occurred while connecting to the device");
            updateProgressNotification(mErrorState);
            finish(gatt);
        } else if (mAborted) {
            logi("[establishConnection] : Upload aborted");
            updateProgressNotification(PROGRESS_ABORTED);
            finish(gatt);
        } else if (mConnectionState != STATE_CONNECTED_AND_READY) {
            loge("[establishConnection] : Not connected and ready state");
            updateProgressNotification(ERROR_DEVICE_DISCONNECTED);
            finish(gatt);
        } else {
            logi("[establishConnection] : Connected. Services discovered");
            return true;
        }
        return false;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The prefs editor is created before any early return, but the in-progress flag is written
        // only inside the try, so the finally block always clears what it set.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();

        // initialize() fails when the Bluetooth manager or adapter is unavailable; nothing else
        // has been set up at this point, so it simply returns.
        if (!initialize()) {
            sendErrorBroadcast(ERROR_BLE);
            return;
        }

        final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final String name = intent.getStringExtra(EXTRA_DEVICE_NAME);
        final String path = intent.getStringExtra(EXTRA_FILE_PATH);
        final Uri uri = intent.getParcelableExtra(EXTRA_FILE_URI);
        final int delay = intent.getIntExtra(EXTRA_DELAY_BEFORE_CONNECTION, 0);
        // A missing extra defaults to UPLOAD_FW, so only an explicit 0 reaches the error below.
        mCurrentOperation = intent.getIntExtra(EXTRA_CURRENT_OPERATION, UPLOAD_FW);
        if (mCurrentOperation == 0) {
            loge("[onHandleIntent] : Current operation has not been defined");
            return;
        }
        // Per-intent protocol state is reset here because the service object and its fields are
        // reused across queued intents.
        FWInputStream fwis = null;
        mErrorState = 0;
        mAttempt = 0;
        mCurrentFragment = null;
        mBuffer = null;
        mExpectFragment = 0;
        mAborted = false;
        mPaused = false;
        // A new timing monitor per intent; finish(gatt) or the finally block closes it.
        mTimingMonitor = new ProtocolV1TimingMonitor();
        // For SET_CONFIG this string is the hex-encoded configuration APDU later decoded by
        // HexUtils.toBytes.
        mProperties = intent.getStringExtra(EXTRA_GET_PROPERTIES);
        mDeviceAddress = address;
        mDeviceName = name;
        mConnectionState = STATE_DISCONNECTED;
        logi(String.format("[onHandleIntent] : mCurrentOperation = %d", mCurrentOperation));
        // Start from the fixed UUIDs; the discovery loop below replaces them when it finds
        // matching prefixes.
        mServiceUUID = UUID.fromString(AA_SERVICE_UUID);
        mPacketUUID = UUID.fromString(AA_PACKET_UUID);
        logi("[onHandleIntent] : Starting DFU service");

        try {
            editor.putBoolean(PREFS_DFU_IN_PROGRESS, true);
            editor.commit();

            updateProgressNotification(PROGRESS_CONNECTING);

            // Open input stream
            if (mCurrentOperation == UPLOAD_FW) {
                // A Uri takes precedence over a path when both are supplied. A missing file is
                // reported as ERROR_FILE_NOT_FOUND, and a failure while sizing the file as
                // ERROR_FILE_CLOSED.
                try {
                    logi("[onHandleIntent] : Opening file...");

                    if (uri != null) {
                        fwis = openInputStream(uri);
                    } else {
                        fwis = openInputStream(path);
                    }
                    // The stream is stored in mInputStream so the GATT callbacks can read packets
                    // and test available() for the end of the image.
                    mImageSizeInBytes = fwis.sizeInBytes();

                    mInputStream = fwis;
                    mBytesSent = 0;
                    logi("[onHandleIntent] : Image file opened (" + mImageSizeInBytes + " bytes)");
                } catch (final FileNotFoundException e) {
                    loge("[onHandleIntent] : An exception occured while opening file", e);
                    sendErrorBroadcast(ERROR_FILE_NOT_FOUND);
                    return;
                } catch (final IOException e) {
                    loge("[onHandleIntent] : An exception occured while calculating file size", e);
                    sendErrorBroadcast(ERROR_FILE_CLOSED);
                    return;
                }
            }
            //delay some operations if is the case
            delay(delay);

            // Establish connection with device
            if (!establishConnection(address)) {
                // establishConnection has already reported the failure and closed the GATT when it
                // returns false.
                return;
            }

            // Obtain dynamic service uuid
            List<BluetoothGattService> servicesList = mBluetoothGatt.getServices();
            // Every service whose first 30 characters match the prefix overwrites mServiceUUID, so
            // the last match wins. The inner break stops at the first matching characteristic of
            // that service only.
            for (int j = 0; j < servicesList.size(); j++) {
                UUID currentServiceUUID = servicesList.get(j).getUuid();
                // UUID.toString() yields lowercase hex, so it is upper-cased to compare against
                // the uppercase prefix.
                String serviceStrippedUUID = currentServiceUUID.toString().substring(0, UUID_SERVICE_PREFIX.length()).toUpperCase();
                if (UUID_SERVICE_PREFIX.equals(serviceStrippedUUID)) {
                    logi("[onHandleIntent] : service uuid = " + currentServiceUUID.toString());
                    mServiceUUID = currentServiceUUID;
                    List<BluetoothGattCharacteristic> charList = servicesList.get(j).getCharacteristics();
                    for (int i = 0; i < charList.size(); i++) {
                        currentServiceUUID = charList.get(i).getUuid();
                        serviceStrippedUUID = currentServiceUUID.toString().substring(0, UUID_PACKET_PREFIX.length()).toUpperCase();
                        if (UUID_PACKET_PREFIX.equals(serviceStrippedUUID)) {
                            logi("[onHandleIntent] : characteristic uuid = " + currentServiceUUID.toString());
                            // Check for packet characteristic uuid
                            mPacketUUID = currentServiceUUID;
                            break;
                        }
                    }
                }
            }

            // Obtain the device firmware service
            BluetoothGattService dfuService = mBluetoothGatt.getService(mServiceUUID);
            // The service or characteristic can still be missing when the fallback UUIDs stay in
            // place and the device lacks them.
            if (dfuService == null) {
                loge("Device has no required service");
                updateProgressNotification(ERROR_UNSUPPORTED_DEVICE);
                finish(mBluetoothGatt);
                return;
            }
            // Obtain DFU Packet characteristic
            BluetoothGattCharacteristic packetCharacteristic = dfuService.getCharacteristic(mPacketUUID);
            if (packetCharacteristic == null) {
                loge("Error during getting packet characteristic");
                updateProgressNotification(ERROR_UNSUPPORTED_DEVICE);
                finish(mBluetoothGatt);
                return;
            }

            logi("[onHandleIntent] : mCurrentOperation = " + mCurrentOperation);
            // Only setup happens here. Once the mode fragment and notification descriptor are
            // written, the GATT callbacks drive the rest of the exchange and this thread just
            // waits.
            if (mCurrentOperation == UPLOAD_FW) {
                updateProgressNotification(PROGRESS_STARTING);
                if (!setBleModeSubscribeNotifications(FRAGMENT_FW_UPDATE, packetCharacteristic, FRAGMENT_TIMER_TIMEOUT_2)) {
                    finish(mBluetoothGatt, ERROR_SUBSCRIBE_NOTIFICATION);
                    return;
                }
            } else if (mCurrentOperation == GET_CONFIG1 ||
                    mCurrentOperation == SET_CONFIG) {
                // A fresh read clears both result strings, so a read that fails early broadcasts
                // empty properties rather than stale ones.
                if (mCurrentOperation == GET_CONFIG1) {
                    mProperties = "";
                    mProperties2 = "";
                }

                updateProgressNotification(PROGRESS_READY);
                // Config modes allow FRAGMENT_TIMER_TIMEOUT_1 (5 s) for the device's first
                // response, against 20 s for firmware mode.
                if (!setBleModeSubscribeNotifications(FRAGMENT_CONFIGURE_MODE, packetCharacteristic, FRAGMENT_TIMER_TIMEOUT_1)) {
                    finish(mBluetoothGatt, ERROR_SUBSCRIBE_NOTIFICATION);
                    return;
                }
            }

            // Success is signalled by a disconnect, started by the callbacks after the final
            // exchange, so this thread blocks until the state reaches DISCONNECTED or the session
            // is aborted.
            logi("[onHandleIntent] : Waiting for disconnecting...");
            // Wait until the device disconnects
            waitUntilDisconnected();

            logi("[onHandleIntent] : finished");
            // Cleanup is needed in case of abort or disconnect in result of an error.
            if (mAborted) {
                // Abort is checked first, so an aborted session is reported as aborted even if an
                // error was also recorded.
                finish(mBluetoothGatt, PROGRESS_ABORTED);
            } else if (mErrorState != 0) {
                finish(mBluetoothGatt, mErrorState);
            } else {
                // No error and no abort: the disconnect came after a successful exchange, so the
                // GATT is refreshed and closed without reporting PROGRESS_DISCONNECTING.
                logi("[onHandleIntent] : Disconnected by remote device");
                refreshDeviceCache(mBluetoothGatt);
                close(mBluetoothGatt);

                // An upload counts as complete only when the stream was read to its end; a
                // disconnect with bytes left is reported as ERROR_UPLOAD_INTERRUPTED.
                if (mCurrentOperation == UPLOAD_FW && mInputStream.available() != 0) {
                    updateProgressNotification(ERROR_UPLOAD_INTERRUPTED);
                } else {
                    updateProgressNotification(PROGRESS_COMPLETED);
                }
            }
        } finally {

            // Runs on every exit from the try, including the early returns after a failed
            // connection or a missing service. It also records the session end for the next
            // connection's spacing.
            try {
                editor.putBoolean(PREFS_DFU_IN_PROGRESS, false);
                editor.commit();
                if (mInputStream != null) {
                    mInputStream.close();
                    mInputStream = null;
                }
                if (mTimingMonitor != null) {
                    mTimingMonitor.close();
                    mTimingMonitor = null;
                }
                if (fwis != null)
                    fwis.close();
                mLastBleSession = System.currentTimeMillis();
            } catch (final IOException e) {
                loge("[onHandleIntent] : " + e.toString());
            }
        }
    }

    /**
     * Sends the mode fragment and enables the notifications on the packet characteristic.
     *
     * @param fragment             the mode fragment to send
     * @param packetCharacteristic the characteristic the fragment is written to
     * @param delay                timeout (in milliseconds) for the device response
     * @return true if the notifications were enabled
     */
    boolean setBleModeSubscribeNotifications(final byte[] fragment, final BluetoothGattCharacteristic packetCharacteristic, int delay) {
        // Returns the result of the last step attempted: setting the descriptor value, writing the
        // mode fragment, or starting the descriptor write.
        boolean sent = false;
        // check if we can send
        if (mBluetoothGatt == null || fragment.length == 0)
            return false;

        // Obtain the device config service
        BluetoothGattService deviceConfigService = mBluetoothGatt.getService(mServiceUUID);
        // Obtain the packet characteristic
        BluetoothGattCharacteristic characteristic = deviceConfigService.getCharacteristic(mPacketUUID);
        // Enable notifications
        if (characteristic != null && mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            //Get the notification descriptor
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

            // Notifications are enabled locally first; the descriptor value is only set in memory
            // here and is written to the device after the mode fragment goes out.
            if (descriptor == null) {
                loge("[setBLEMode] : NotificationCharacteristic failed");
            } else if (!(sent = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))) {
                loge("[setBLEMode] : Set value failed");
            } else {
                // write packet to send
                mCurrentFragment = fragment;
                // Mark that the mode is being set
                mSetBLEMode = true;
                // The mode fragment becomes mCurrentFragment so a failed write is retried with the
                // same bytes by onCharacteristicWrite.
                sent = writePacket(mBluetoothGatt, packetCharacteristic, mCurrentFragment, mCurrentFragment.length);
                // Wait until packet is pushed
                if (sent) {
                    // Arms a 5 s timer for the mode fragment write unless a response timer is
                    // already pending.
                    if (mExpectFragment == 0 &&
                            mConnectionState == STATE_CONNECTED_AND_READY) {
                        mTimingMonitor.expectFragment(FRAGMENT_TIMER_TIMEOUT_1, this, mBluetoothGatt,
                                ERROR_TIMEOUT);
                    }
                    // Blocks this worker thread until the write callback sets a status, or the
                    // connection leaves the ready state, or an error or abort occurs.
                    waitCharacteristicWriteStatus();

                    // The descriptor is written only after the mode fragment write succeeded.
                    // onDescriptorWrite only wakes waiters, so its completion is not awaited here.
                    if (mCharacteristicWriteStatus == STATUS_SUCCESS) {
                        sent = mBluetoothGatt.writeDescriptor(descriptor);
                        logi("[setBLEMode] : Write descriptor (" + sent + ")");
                        if (sent) {
                            logi("[setBLEMode] : Enabled characteristic notifications for " + mPacketUUID);

                            // The caller's delay is the timeout for the device's first
                            // notification after notifications are on: 20 s for an upload, 5 s for
                            // configuration.
                            if (mExpectFragment == 0 && mConnectionState == STATE_CONNECTED_AND_READY) {
                                mTimingMonitor.expectFragment(delay, this, mBluetoothGatt, ERROR_TIMEOUT);
                            }
                        }
                    }
                }
                // Cleared on every path after the write attempt so later write completions drive
                // the protocol again.
                mSetBLEMode = false;
            }
        } else {
            loge("[setBLEMode] : Set characteristic notification failed");
        }
        return sent;
    }

    /**
     * Opens the firmware input stream from a file.
     *
     * @param path path to the firmware file.
     * @return an input stream with the firmware to upload
     * @throws java.io.FileNotFoundException thrown if binary file was not found
     * @throws java.io.IOException           thrown if the stream could not be prepared
     */
    private FWInputStream openInputStream(final String path) throws FileNotFoundException, IOException {
        // Prepare input stream
        final InputStream rin = new FileInputStream(path);
        // Both overloads wrap the raw stream in FWInputStream, which supplies the size, header and
        // block reads used during the upload.
        return new FWInputStream(rin);
    }

    /**
     * Opens the firmware input stream from a content uri.
     *
     * @param stream the URI to the file stream.
     * @return an input stream with the firmware to upload
     * @throws java.io.FileNotFoundException thrown if binary file was not found
     * @throws java.io.IOException           thrown if the stream could not be prepared
     */
    private FWInputStream openInputStream(final Uri stream) throws FileNotFoundException, IOException {
        // Prepare input stream
        final InputStream rin = getContentResolver().openInputStream(stream);
        return new FWInputStream(rin);
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return a {@link BluetoothGatt}. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    private BluetoothGatt connect(final String address) {
        // Set before connectGatt so the wait loop below starts waiting at once, even if a callback
        // arrives before the loop is entered.
        mConnectionState = STATE_CONNECTING;
        logi("[connect] : Connecting to the device...");

		/*
         * We have got the address. Let's connect to it
		 */
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so a direct connection attempt is made; mGattCallback receives its
        // results on another thread.
        final BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
        // Stored at once because onConnectionStateChange calls discoverServices on mBluetoothGatt,
        // not on its gatt argument.
        mBluetoothGatt = gatt;

        // We have to wait now until the GATT Server is connected (state = STATE_CONNECTED_AND_READY)
        mTimingMonitor.expectConnection(FRAGMENT_TIMER_CONNECT, this);
        try {
            synchronized (mLock) {
                // By operator precedence, this waits while the state is CONNECTING or CONNECTED
                // with no error and no abort, or whenever the session is paused. It ends on READY
                // after service discovery, DISCONNECTED, an error code, or an abort.
                while ((mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED) && mErrorState == 0 && !mAborted || mPaused) {
                    mLock.wait();
                }
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
        // The connection wait is reported to the timing monitor whatever the outcome; the caller
        // reads the result from mConnectionState and mErrorState.
        mTimingMonitor.connection();
        return gatt;
    }

    /**
     * Reports the error itself and closes the GATT without waiting for the disconnect callback.
     * Unlike finish(gatt), it leaves the timing monitor and the session timestamp to the caller's
     * finally block.
     */
    public void finish(final BluetoothGatt gatt, final int error) {
        terminateConnection(gatt);

        // Notify user about error
        updateProgressNotification(error);

        // Close the device
        refreshDeviceCache(gatt);
        close(gatt);
    }

    /**
     * Used by establishConnection and after setup failures. It waits for the disconnect to finish
     * before closing, then releases the timing monitor and records the session end time.
     */
    public void finish(final BluetoothGatt gatt) {
        terminateConnection(gatt);
        waitUntilDisconnected();

        // Close the device
        refreshDeviceCache(gatt);
        close(gatt);
        if (mTimingMonitor != null) {
            mTimingMonitor.close();
            mTimingMonitor = null;
        }

        mLastBleSession = System.currentTimeMillis();
    }

    /**
     * Reports {@link #PROGRESS_DISCONNECTING} and disconnects from the device if still connected.
     *
     * @param gatt          the GATT device
     */
    public void terminateConnection(final BluetoothGatt gatt) {
        // A GATT that is already disconnected skips both the progress report and the disconnect
        // call.
        if (mConnectionState != STATE_DISCONNECTED) {
            updateProgressNotification(PROGRESS_DISCONNECTING);

            // Disconnect from the device
            disconnect(gatt);
            logi("[terminateConnection] : Disconnected");
        }
    }

    /**
     * Disconnects from the device.
     */
    private void disconnect(final BluetoothGatt gatt) {
        if (mConnectionState != STATE_DISCONNECTED) {
            // Set before gatt.disconnect() so the wait loops and the check below can tell whether
            // the callback has already answered.
            mConnectionState = STATE_DISCONNECTING;
            logi("[disconnect] : Disconnecting from the device...");
            gatt.disconnect();

            // Wait for callback
            if (mConnectionState == STATE_DISCONNECTING)
                mTimingMonitor.expectConnection(DISCONNECT_TIMER_TIMEOUT, this);
        }
    }

    /**
     * Sleeps this thread for given amount of millis
     *
     * @param millis time to sleep
     */
    private void delay(final long millis) {
        // Zero or negative values return at once. An interrupt ends the sleep early and is
        // ignored.
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (final InterruptedException e) { /* do nothing */ }
        }
    }


    /**
     * Locks the thread until the characteristic write completes, the connection changes, an error occurs or the operation is aborted.
     */
    private void waitCharacteristicWriteStatus() {
        try {
            synchronized (mLock) {
                // Also returns when the connection leaves CONNECTED_AND_READY, so callers must
                // check mCharacteristicWriteStatus rather than assume success.
                while (mConnectionState == STATE_CONNECTED_AND_READY && mCharacteristicWriteStatus == STATUS_UNKNOWN && !mAborted && mErrorState == 0) {
                    mLock.wait();
                }
                // Called while still holding mLock, on every way out of the wait loop except an
                // interrupt.
                mTimingMonitor.fragmentReceived();
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
    }

    /**
     * Locks the thread until the status to {@link #STATE_DISCONNECTED}.
     */
    private void waitUntilDisconnected() {
        try {
            synchronized (mLock) {
                // An abort also ends the wait, so the caller must check mAborted before treating
                // the session as finished.
                while (mConnectionState != STATE_DISCONNECTED && !mAborted) {
                    mLock.wait();
                }
                mTimingMonitor.connection();
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
    }

    /**
     * Close the GATT Client.
     */
    private void close(final BluetoothGatt gatt) {
        logi("[close] : Cleaning up...");

        gatt.close();
        // CLOSED differs from DISCONNECTED, so close() does not satisfy waitUntilDisconnected;
        // callers close only after the wait or when they do not wait.
        mConnectionState = STATE_CLOSED;
    }

    /**
     * Refreshes the device cache.
     */
    private void refreshDeviceCache(final BluetoothGatt gatt) {
        try {
			/*
			 * The refresh() method in BluetoothGatt class is hidden, so it is called using reflection.
			 */
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                final boolean success = (Boolean) refresh.invoke(gatt);
                logi("[refreshDeviceCache] : Refreshing result: " + success);
            }
        } catch (final Exception e) {
            loge("[refreshDeviceCache] : An exception occured while refreshing device", e);
        }
    }

    /**
     * Writes the first size bytes of the buffer to the characteristic.
     */
    private boolean writePacket(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] buffer, final int size) {
        // Reset before the write so a waiter only wakes for the callback of this write, not the
        // previous one.
        setCharacteristicWriteState(STATUS_UNKNOWN);

        byte[] locbuffer = buffer;
        // Copy only the requested number of bytes if the buffer is larger
        if (buffer.length != size) {
            // Copies just the first size bytes when the buffer is longer; for example, a 20-byte
            // buffer with size 12 sends 12 bytes. Every caller in this class passes the full
            // length, so the copy is skipped.
            locbuffer = new byte[size];
            System.arraycopy(buffer, 0, locbuffer, 0, size);
        }
        // Set the packet to characteristic
        boolean result = characteristic.setValue(locbuffer);
        if (!result) {
            loge("[writePacket] : Set value failed");
        } else {
            // Write the characteristic
            result = gatt.writeCharacteristic(characteristic);
            if (!result) {
                loge("[writePacket] : Write  characteristic failed");
            }
        }
        return result;
    }

    /**
     * Blocks while the operation is paused.
     */
    private void waitIfPaused() {
        // Called on the GATT callback thread, so a pause holds up further callbacks until a resume
        // or abort calls notifyAll on mLock.
        synchronized (mLock) {
            try {
                while (mPaused) {
                    mLock.wait();
                }
            } catch (final InterruptedException e) {
                loge("Sleeping interrupted", e);
            }
        }
    }

    /**
     * Called then new portion of data has been uploaded.
     */
    private void updateProgressNotification() {
        // Float arithmetic. For example, 512 bytes sent of a 2048-byte image gives 25.
        final int progress = (int) (100.0f * mBytesSent / mImageSizeInBytes);
        // A value is reported only when the whole percentage changes. Reports stop once the byte
        // count passes the image size, because mBytesSent counts whole fragments.
        if (mLastProgress != progress && mImageSizeInBytes >= mBytesSent) {
            mLastProgress = progress;
            updateProgressNotification(progress);
        }
    }

    /**
     * Starts at -1 so the first computed percentage, even 0, differs from it and is reported.
     */
    private int mLastProgress = -1;

    /**
     * Updates the notification and broadcast with specified progress text. See other PROGRESS_* parameters. If state is greater than 0 it means % of progress.
     *
     * @param progress current state or absolute progress in procent (0-99)
     */
    private void updateProgressNotification(final int progress) {
        final String deviceName = mDeviceName;

        final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.stat_dfu);

        final Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_upload).setOnlyAlertOnce(true).setLargeIcon(largeIcon);
        // Picks the notification text for each negative PROGRESS_* state. The default case splits
        // what is left into errors (256 and up) and upload percentages.
        switch (progress) {
            case PROGRESS_CONNECTING:
                builder.setOngoing(true).setContentTitle(getString(R.string.dfu_status_connecting))
                        .setContentText(getString(R.string.dfu_status_connecting_msg, deviceName)).setProgress(100, 0, true);
                break;
            case PROGRESS_STARTING:
                builder.setOngoing(true).setContentTitle(getString(R.string.dfu_status_starting))
                        .setContentText(getString(R.string.dfu_status_starting_msg, deviceName)).setProgress(100, 0, true);
                break;
            case PROGRESS_READY:
                builder.setOngoing(true).setContentTitle(getString(R.string.dfu_status_ready))
                        .setContentText(getString(R.string.dfu_status_ready, deviceName)).setProgress(100, 0, true);
                break;
            case PROGRESS_VALIDATING:
                builder.setOngoing(true).setContentTitle(getString(R.string.dfu_status_validating))
                        .setContentText(getString(R.string.dfu_status_validating_msg, deviceName)).setProgress(100, 0, true);
                break;
            case PROGRESS_DISCONNECTING:
                builder.setOngoing(true).setContentTitle(getString(R.string.dfu_status_disconnecting))
                        .setContentText(getString(R.string.dfu_status_disconnecting_msg, deviceName)).setProgress(100, 0, true);
                break;
            case PROGRESS_COMPLETED:
                if (mCurrentOperation == UPLOAD_FW) {
                    builder.setOngoing(false).setContentTitle(getString(R.string.dfu_status_completed))
                            .setContentText(getString(R.string.dfu_status_completed_msg)).setAutoCancel(true);
                } else {
                    // GET_CONFIG2 is included because a finished read ends in that state after
                    // switching from GET_CONFIG1.
                    if (mCurrentOperation == GET_CONFIG1 || mCurrentOperation ==GET_CONFIG2) {
                        builder.setOngoing(false).setContentTitle(getString(R.string.dfu_status_completed))
                                .setContentText(getString(R.string.dfu_status_get_properties_msg)).setAutoCancel(true);

                    } else {
                        builder.setOngoing(false).setContentTitle(getString(R.string.dfu_status_completed))
                                .setContentText(getString(R.string.dfu_status_set_properties_msg)).setAutoCancel(true);
                    }
                }
                break;
            case PROGRESS_ABORTED:
                builder.setOngoing(false).setContentTitle(getString(R.string.dfu_status_abored))
                        .setContentText(getString(R.string.dfu_status_aborted_msg)).setAutoCancel(true);
                break;
            // case ERROR_* errors

            default:
                if (progress >= ERROR_MASK) {
                    builder.setOngoing(false).setContentTitle(getString(R.string.dfu_status_error))
                            .setContentText(getString(R.string.dfu_status_error_msg)).setAutoCancel(true);
                } else {
                    builder.setOngoing(true).setContentTitle(getString(R.string.dfu_status_uploading))
                            .setContentText(getString(R.string.dfu_status_uploading_msg, deviceName)).setProgress(100, progress, false);
                }
                break;

        }

        // Values below ERROR_MASK, both negative states and percentages, go out as progress. For
        // example, ERROR_CONNECTION_MASK with status 8 is 1032; masked with 0xff00 it gives 1024,
        // so 8 is broadcast. A remote code such as 1540 has 0x600 in that byte and is sent
        // unchanged.
        if (progress < ERROR_MASK) {
            sendProgressBroadcast(progress);
        } else if ((progress & 0xff00) == ERROR_CONNECTION_MASK) {
            sendErrorBroadcast(progress & ~ERROR_CONNECTION_MASK);
        } else {
            sendErrorBroadcast(progress);
        }
    }

    /**
     * Sends the broadcast with current progress state.
     *
     * @param state the progress state
     */
    private void sendProgressBroadcast(final int state) {
        final Intent broadcast = new Intent(BROADCAST_PROGRESS);
        broadcast.putExtra(EXTRA_CURRENT_OPERATION, mCurrentOperation);
        // Property strings are attached only to the completion of a config operation; upload
        // progress never carries them.
        if(mCurrentOperation != UPLOAD_FW && state == PROGRESS_COMPLETED) {
            broadcast.putExtra(EXTRA_GET_PROPERTIES, mProperties);
            broadcast.putExtra(EXTRA_GET_PROPERTIES2, mProperties2);
        }
        broadcast.putExtra(EXTRA_DATA, state);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Sends error message to all receivers.
     *
     * @param error the error number, one of the ERROR_* codes
     */
    private void sendErrorBroadcast(final int error) {
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        // Both property strings are always attached, so an error on SET_CONFIG carries whatever
        // remains of the config hex, or an empty string once it was sent.
        broadcast.putExtra(EXTRA_GET_PROPERTIES, mProperties);
        broadcast.putExtra(EXTRA_GET_PROPERTIES2, mProperties2);
        broadcast.putExtra(EXTRA_CURRENT_OPERATION, mCurrentOperation);
        // Strips the connection mask so receivers get the raw GATT status: 1024 with status 133 is
        // 1157, which is sent as 133.
        if ((error & 0xff00) == ERROR_CONNECTION_MASK) {
            broadcast.putExtra(EXTRA_DATA, error & ~ERROR_CONNECTION_MASK);
        } else {
            broadcast.putExtra(EXTRA_DATA, error);
        }
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Initialize Bluetooth interface. Gets Bluetooth Adapter and returns false if the Bluetooth manager or adapter is not available.
     */
    private boolean initialize() {
        // The manager is cached on the service across intents, but the adapter is fetched again on
        // every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                loge("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            loge("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Creates the intent filter for broadcast receiver registration.
     *
     * @return the intent filter
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION);
        return intentFilter;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Runs on a Bluetooth binder thread, not the worker thread. Every path except a successful
        // discovery start ends with notifyAll so connect() and the other waits re-check state.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            logi("[onConnectionStateChange] : " + String.format("status = %d", status));

            // A non-success status is recorded as an error whatever the new state is, which ends
            // both the connect wait and the write wait.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    logi("[onConnectionStateChange] : Connected to GATT server");
                    // CONNECTED keeps connect() waiting; only onServicesDiscovered moves it to
                    // CONNECTED_AND_READY.
                    mConnectionState = STATE_CONNECTED;

                    // Attempts to discover services after successful connection.
                    delay(DELAY_BEFORE_DISCOVER_SERVICES);
                    // The 1500 ms sleep runs on this callback thread. The call uses
                    // mBluetoothGatt, which connect() set before any callback could arrive.
                    final boolean success = mBluetoothGatt.discoverServices();
                    logi("[onConnectionStateChange] : Attempting to start service discovery..." + (success ? "succeed" : "failed"));

                    // Returns without notifying because the waiting thread has nothing to do until
                    // onServicesDiscovered fires.
                    if (success)
                        return;

                    // Service discovery could not be started
                    mErrorState = ERROR_SERVICE_DISCOVERY_NOT_STARTED;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    logi("[onConnectionStateChange] : Disconnected from GATT server");
                    mConnectionState = STATE_DISCONNECTED;
                }
            } else {
                loge("Connection state change error: " + status + " newState: " + newState);
                // For example, status 133 becomes 1024 | 133 = 1157.
                mErrorState = ERROR_CONNECTION_MASK | status;
            }

            // Notify waiting thread
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logi("[onServicesDiscovered] : Services discovered");

                // READY is the state that ends the wait in connect() successfully.
                mConnectionState = STATE_CONNECTED_AND_READY;
            } else {
                loge("[onServicesDiscovered] : Service discovery error: " + status);
                mErrorState = ERROR_CONNECTION_MASK | status;
            }

            // Notify waiting thread
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor
                descriptor, final int status) {
            // Notify waiting thread
            synchronized (mLock) {
                // Does not record the status; it only wakes any thread waiting on mLock.
                mLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // After each write completes, this either retries the same fragment, sends the APDU's
            // next fragment, or arms a timer for the device's reply.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logi("[onCharacteristicWrite] : GATT_SUCCESS");
                mAttempt = 0;

                // Arms the response timer once a write that expects a reply has gone out, such as
                // a property request or END_OF_IMAGE.
                if (mExpectFragment != 0) {
                    mTimingMonitor.expectFragment(mExpectFragment, BleConfigConnService.this, gatt, ERROR_TIMEOUT);
                }
                setCharacteristicWriteState(STATUS_SUCCESS);
                // During mode setup the worker thread handles what comes next, so the upload and
                // config logic below is skipped.
                if (mSetBLEMode) {
                    return;
                }
            } else {
                // Each failure raises mAttempt and falls through to resend below. The failure seen
                // with mAttempt already at 4 becomes an error, so a fragment is resent at most
                // four times.
                if (mAttempt > MAX_ATTEMPTS) {
                    loge("[onCharacteristicWrite] : Characteristic write error: " + status + " attempt: " + mAttempt);
                    mErrorState = ERROR_CONNECTION_MASK | status;
                    setCharacteristicWriteState(STATUS_OPERATION_FAILED);
                    if (mSetBLEMode) {
                        return;
                    }
                } else {
                    loge("[onCharacteristicWrite] : GATT_FAILED " + status);
                    mAttempt++;
                }
            }

            // Only writes to the packet characteristic with no error recorded continue the
            // protocol; others fall through to the notify.
            if (mErrorState == 0 && mPacketUUID.equals(characteristic.getUuid())) {
                // first of all see if operation procedure was interrupted
                waitIfPaused();
                // On abort no further fragment is written. Waking the worker lets
                // waitUntilDisconnected see mAborted and return.
                if (mAborted) {
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                    return;
                }

                // Non-zero means this write failed and is under its retry limit, so the same
                // fragment is resent.
                if (mAttempt > 0) {
                    //re-send last fragment
                    writePacket(gatt, characteristic, mCurrentFragment, mCurrentFragment.length);
                } else if (mCurrentOperation == UPLOAD_FW) {

                    // Once the whole APDU is out and no timer is armed, waits up to 5 s for the
                    // device's next request. mBytesSent > 0 keeps this from firing after the mode
                    // fragment.
                    if (mExpectFragment == 0 && mBytesSent > 0 && mTransmitBuffer.allFragmentsSent()) {
                        // Wait for the device response
                        mTimingMonitor.expectFragment(FRAGMENT_TIMER_TIMEOUT_1, BleConfigConnService.this, gatt, ERROR_TIMEOUT);
                    } else if (!mTransmitBuffer.allFragmentsSent()) {
                        logi("[onCharacteristicWrite] : sending next fragment");
                        // prepare next fragment to be sent
                        mCurrentFragment = mTransmitBuffer.nextFragment().toBytes();
                        writePacket(gatt, characteristic, mCurrentFragment, mCurrentFragment.length);
                        // Counts fragment bytes, not image bytes, which feeds the percentage in
                        // updateProgressNotification().
                        mBytesSent += mCurrentFragment.length;
                        updateProgressNotification();
                    }
                } else if(mCurrentOperation == SET_CONFIG) {
                    // An empty mProperties means the config APDU was already queued, so this is
                    // its last fragment and a reply is awaited.
                    if (mExpectFragment == 0 && mProperties.length() == 0 && mTransmitBuffer.allFragmentsSent()) {
                        mTimingMonitor.expectFragment(FRAGMENT_TIMER_TIMEOUT_1, BleConfigConnService.this, gatt, ERROR_TIMEOUT);
                    } else if (!mTransmitBuffer.allFragmentsSent()) {
                        logi("[onCharacteristicWrite] : sending next fragment");
                        // prepare next fragment to be sent
                        mCurrentFragment = mTransmitBuffer.nextFragment().toBytes();
                        writePacket(gatt, characteristic, mCurrentFragment, mCurrentFragment.length);
                        mBytesSent += mCurrentFragment.length;
                        updateProgressNotification();
                    }
                }
            }
            // Notify waiting thread
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The first byte, read unsigned, picks the message type. Any value that is neither
            // 0xE1 nor 0xE3 is treated as an APDU fragment.
            final int responseType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            final byte[] value = characteristic.getValue();

            logi(String.format("[onCharacteristicChanged] : responseType = %02X", responseType));
            // Looked up fresh on each notification using the UUIDs chosen during discovery.
            final BluetoothGattCharacteristic packetCharacteristic = gatt.getService(mServiceUUID)
                            .getCharacteristic(mPacketUUID);

            switch (responseType) {
                case RESPONSE_MESSAGE_EOT:
                    logi("[onCharacteristicChanged] : End of transaction");
                    // Any response counts as the awaited fragment and clears the pending
                    // expectation.
                    mTimingMonitor.fragmentReceived();
                    mExpectFragment = 0;
                    byte msgStatus = 0;
                    // The status is read only from a two-byte message; any other length leaves it
                    // as MESSAGE_EOT_UNKNOWN (0).
                    if (value.length == 2)
                        msgStatus = value[1];
                    if (mCurrentOperation == UPLOAD_FW) {
                        // An upload succeeds only when the image stream is exhausted and the
                        // device reports success; then a plain disconnect lets onHandleIntent
                        // report completion.
                        if (mInputStream.available() == 0 && msgStatus == MESSAGE_EOT_SUCCESS) {
                            disconnect(gatt);
                        } else {
						    // For example, status 9 becomes 1536 | 512 | 9 = 1545. The recorded
						    // error makes onHandleIntent report it after the disconnect.
						    mErrorState = ERROR_REMOTE_MASK | ERROR_END_OF_TRANSACTION_MASK | msgStatus;
                            terminateConnection(gatt);
                        }
                    } else {
                        if (msgStatus == MESSAGE_EOT_SUCCESS) {
                            disconnect(gatt);
                        } else {
						    mErrorState = ERROR_REMOTE_MASK | ERROR_END_OF_TRANSACTION_MASK | msgStatus;
                            terminateConnection(gatt);
                        }
                    }
                    break;
                // The device asks for the next APDU. What is sent depends on the operation and on
                // whether the current APDU is finished.
                case RESPONSE_DOWNLOAD_REQUEST:
                    mTimingMonitor.fragmentReceived();
                    mExpectFragment = 0;
                    try {
                        // check for abort or pause
                        waitIfPaused();
                        if (mAborted) {
                            break;
                        }
                        if (mCurrentOperation == UPLOAD_FW) {
                            logi("[onCharacteristicChanged] : Bootloader ready to upload new version of firmware");
                            // A new block is read only after every fragment of the previous APDU
                            // went out; otherwise the rest of that APDU is sent.
                            if (mTransmitBuffer.allFragmentsSent()) {
                                // if there is still something to read
                                if (mInputStream.available() > 0) {
                                    logi("[onCharacteristicChanged] : Data available");
                                    final byte[] buffer;
                                    // The first request of an upload gets the file header. That
                                    // read also sets the block size used to allocate mBuffer for
                                    // the data packets after it.
                                    if (mBuffer == null) {
                                        buffer = mInputStream.readHeader();
                                        mBuffer = new byte[mInputStream.getBlockSize()];
                                    } else {
                                        // readPacket fills the shared block buffer, and the result
                                        // is trimmed to the bytes actually read before being
                                        // wrapped in an APDU.
                                        final int size = mInputStream.readPacket(mBuffer);
                                        buffer = new byte[size];
                                        System.arraycopy(mBuffer, 0, buffer, 0, buffer.length);
                                    }
                                    // Only readHeader can leave buffer null here; that ends the
                                    // upload as an invalid file.
                                    if (buffer != null) {
                                        mTransmitBuffer.prepareNextApdu(buffer);
                                        mCurrentFragment = mTransmitBuffer.nextFragment().toBytes();
                                        writePacket(gatt, packetCharacteristic, mCurrentFragment, mCurrentFragment.length);
                                        mBytesSent += mCurrentFragment.length;
                                        updateProgressNotification();
                                    } else {
                                        loge("[onCharacteristicChanged] : ERROR_FILE_INVALID");
                                        mErrorState = ERROR_FILE_INVALID;
                                        terminateConnection(gatt);
                                    }
                                } else {
                                    // Image completed, notify remote device
                                    mExpectFragment = FRAGMENT_TIMER_TIMEOUT_1;
                                    // Setting mExpectFragment makes the completed write arm a 5 s
                                    // timer for the device's end-of-transaction reply.
                                    mCurrentFragment = FRAGMENT_END_OF_IMAGE;
                                    writePacket(gatt, packetCharacteristic, mCurrentFragment, mCurrentFragment.length);
                                }
                            } else {
                                // send the rest of the fragments of the APDU
                                mCurrentFragment = mTransmitBuffer.nextFragment().toBytes();
                                writePacket(gatt, characteristic, mCurrentFragment, mCurrentFragment.length);
                                mBytesSent += mCurrentFragment.length;
                                updateProgressNotification();
                            }
                        } else if (mCurrentOperation == GET_CONFIG1) {
                            // First step of a config read: request the first property APDU. The
                            // reply comes back as fragments handled in the default case.
                            mTransmitBuffer.prepareNextApdu(GET_PROPERTIES);

                            mCurrentFragment = mTransmitBuffer.nextFragment().toBytes();
                            loge("[onCharacteristicChanged] : " + HexUtils.toHex(mCurrentFragment, 0, mCurrentFragment.length, ""));

                            // The reply timer is armed only when this write completes, in
                            // onCharacteristicWrite.
                            mExpectFragment = FRAGMENT_TIMER_TIMEOUT_1;
                            writePacket(gatt, packetCharacteristic, mCurrentFragment, mCurrentFragment.length);
                            // release receive buffer
                            mReceiveBuffer.processApduAndResetBuffer();
                        } else if (mCurrentOperation == SET_CONFIG) {
                            // The first request gets the decoded config APDU and clears
                            // mProperties. The next request finds it empty and ends the session
                            // with a disconnect, which onHandleIntent reports as completed.
                            if (mProperties.length() > 0) {
                                mTransmitBuffer.prepareNextApdu(HexUtils.toBytes(mProperties));
                                mCurrentFragment = mTransmitBuffer.nextFragment().toBytes();
                                loge("[onCharacteristicChanged] : " + HexUtils.toHex(mCurrentFragment, 0, mCurrentFragment.length, ""));
                                writePacket(gatt, packetCharacteristic, mCurrentFragment, mCurrentFragment.length);
                                mProperties = "";
                            } else {
                                disconnect(gatt);
                            }
                        }
                    } catch (final IOException e) {
                        loge("Error while reading the input stream", e);
                        mErrorState = ERROR_FILE_IO_EXCEPTION;
                        terminateConnection(gatt);
                    }

                    break;
                default:
                    // Fragments are collected only during a config read with no error recorded.
                    // Other operations ignore unexpected first bytes.
                    if ((mCurrentOperation == GET_CONFIG1 || mCurrentOperation == GET_CONFIG2) &&
                            mErrorState == 0) {
                        mTimingMonitor.fragmentReceived();
                        mExpectFragment = 0;
                        logi("[onCharacteristicChanged] : " + HexUtils.toHex(value, 0, value.length, ""));
                        // APDU fragments handling
                        final ProtocolV1Fragment fragment = ProtocolV1Fragment.parseFragment(value);
                        // Fragments build up in the receive buffer until isFullApduReceived
                        // reports a whole APDU.
                        mReceiveBuffer.fragmentReceived(fragment);
                        // fragment received, check if APDU can be created
                        if (mCurrentOperation == GET_CONFIG1 && mReceiveBuffer.isFullApduReceived()) {
                            // get APDU data and prepare received buffer
                            final byte[] data = mReceiveBuffer.processApduAndResetBuffer();
                            logi("[onCharacteristicChanged] : " + HexUtils.toHex(data, 0, data.length, ""));
                            mProperties = HexUtils.toHex(data, 0, data.length, "");
                            // Switching the operation here means the next full APDU is treated as
                            // the second property reply.
                            mCurrentOperation = GET_CONFIG2;
                            mTransmitBuffer.prepareNextApdu(GET_PROPERTIES2);

                            mCurrentFragment = mTransmitBuffer.nextFragment().toBytes();
                            loge("[onCharacteristicChanged] : " + HexUtils.toHex(mCurrentFragment, 0, mCurrentFragment.length, ""));

                            mExpectFragment = FRAGMENT_TIMER_TIMEOUT_1;
                            writePacket(gatt, packetCharacteristic, mCurrentFragment, mCurrentFragment.length);
                            // release receive buffer
                            mReceiveBuffer.processApduAndResetBuffer();
                        } else if (mCurrentOperation == GET_CONFIG2 && mReceiveBuffer.isFullApduReceived()) {
                            // get APDU data and prepare received buffer
                            final byte[] data = mReceiveBuffer.processApduAndResetBuffer();
                            logi("[onCharacteristicChanged] : " + HexUtils.toHex(data, 0, data.length, ""));
                            // The second reply completes the read. The disconnect lets
                            // onHandleIntent broadcast completion with both property strings.
                            mProperties2 = HexUtils.toHex(data, 0, data.length, "");
                            disconnect(gatt);
                        } else {
                            // Partial APDU: a 5 s timer for the next fragment is armed unless an
                            // expectation is already pending.
                            if (mExpectFragment == 0) {
                                // add receive APDU timeout
                                mTimingMonitor.expectFragment(FRAGMENT_TIMER_TIMEOUT_1, BleConfigConnService.this, gatt, ERROR_TIMEOUT);
                            }
                            // else do nothing, there is timeout set
                        }
                    }
                    break;
            }
            // Notify waiting thread
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }
    };

    /**
     * The logging helpers have empty bodies, so every logi and loge call has no effect.
     */
    private void logi(final String message) {
    }

    private void loge(final String message) {
    }

    private void loge(final String message, final Throwable e) {
    }

    /**
     * Public, so code outside this class holding a reference to the service can end write waits.
     * Setting the value and notifying under mLock keeps a waiter from missing the change.
     */
    public void setCharacteristicWriteState(final int status) {
        synchronized (mLock) {
            mCharacteristicWriteStatus = status;
            mLock.notifyAll();
        }

    }

    /**
     * Used like setCharacteristicWriteState to change the connection state and wake connect() or
     * waitUntilDisconnected.
     */
    public void setConnectionState(final int state) {
        synchronized (mLock) {
            mConnectionState = state;
            mLock.notifyAll();
        }
    }

    /**
     * Any non-zero error ends the connect and write waits and stops notification handling.
     */
    public void setError(final int error) {
        synchronized (mLock) {
            mErrorState = error;
            mLock.notifyAll();
        }
    }
}
