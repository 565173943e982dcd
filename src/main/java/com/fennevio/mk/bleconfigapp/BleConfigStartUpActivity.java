/*
 * Serves as the main screen. It checks Bluetooth LE support, adapter state and location
 * permission, lets the user scan for and pick a device, then starts BleConfigConnService to read
 * that device's properties. Progress and errors come back as local broadcasts handled by
 * mBLEReceiver, which is registered only between onResume and onPause. mCurrentOperation is set
 * when the service is started and again by each broadcast, and it decides how error codes are
 * worded; a completion or error then opens BleConfigReaderActivity with the returned data. A
 * separate path manages configuration templates through the template, parameters, edit and confirm
 * dialogs, storing each template as a name-to-value entry in a properties file under
 * getFilesDir().
 */
package com.fennevio.mk.bleconfigapp;

import android.Manifest;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

public class BleConfigStartUpActivity extends FragmentActivity implements
            ScannerFragment.OnDeviceSelectedListener,
            ParametersFragment.OnParametersListener,
            TemplateFragment.OnTemplateListener,
            EditFragment.OnEditListener {

    private final static String TAG = "BleConfigStartUpActivity";
    public final static String EXTRA_CURRENT_OPERATION = "EXTRA_CURRENT_OPERATION";
    public final static String EXTRA_GET_PROPERTIES = "EXTRA_GET_PROPERTIES";
    public final static String EXTRA_LOG_URI = "EXTRA_LOG_URI";
    public final static String EXTRA_PROGRESS= "EXTRA_PROGRESS";
    public final static String EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS";
    public final static String EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
    public final static String TEMPLATE_PROPERTIES = "TEMPLATE_PROPERTIES";
    public final static String TEMPLATE_NAME = "TEMPLATE_NAME";
    /**
     * Holds only the file name. onCreate, onSave and saveTemplate each append it to getFilesDir()
     * to build the same absolute path, so renaming it means a previously written file is no longer
     * read.
     */
    public static final String mPropertiesFile = "BleConfigApp.properties";

    private final static byte REQUEST_ACCESS_COARSE_LOCATION = 1;
    /**
     * Request code for the system enable-Bluetooth prompt opened by showBLEDialog;
     * onActivityResult matches it to re-enable the connect button.
     */
    static final int REQUEST_ENABLE_BT = 2;
    /**
     * Selects the wording of error messages: 1 upload, 2 get properties, 3 get properties 2, any
     * other value set configuration, and 0 for no recorded operation. GetProperties and every
     * broadcast in mBLEReceiver write it, and clearUI resets it to 0.
     */
    private int mCurrentOperation = 0;

    private Button mConnectButton;
    private Button mTemplatesButton;
    private TextView mDeviceNameView;
    private TextView mDeviceAddressView;
    private TextView mTemplateNameView;
    private TextView mVersionView;
    private TextView mTextPercentage;
    private TextView mTextUploading;
    private ProgressBar mProgressBar;
    /**
     * Last device picked in the scanner dialog. GetProperties refuses to run while it is null, and
     * onResume resets the labels but keeps this reference.
     */
    private BluetoothDevice mSelectedDevice;
    private BleProperties mBleProperties = new BleProperties();	// Used to parse template properties
    /**
     * Set when a stored template is picked and cleared after a successful save. setConfiguration
     * uses its name, or the default text when it is null, to prefill the edit dialog.
     */
    private ExtendedTemplate mSelectedTemplate;
    /**
     * Gates scanning in onConnectClicked. It becomes true once ACCESS_COARSE_LOCATION is held, or
     * when the API level predates runtime permissions.
     */
    private boolean mCoarseLocationEnabled;

    /**
     * Handles only the location request. An empty grantResults array, which the platform delivers
     * when a request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCoarseLocationEnabled = true;
                }
                else {
                    mCoarseLocationEnabled = false;
                }
                // The button is re-enabled whether or not the permission was granted, so after a
                // denial the user can press Connect and onConnectClicked asks again.
                mConnectButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Load main Layout and set up GUI components. */
        setContentView(R.layout.ble_config_start_up_activity);
        // Views must be bound first, because showBLEDialog and requestPermissions below disable
        // mConnectButton.
        setGUI();

        isBLESupported();
        // The permission is requested here only when Bluetooth is already on. Otherwise the enable
        // prompt runs, and the permission is requested later from onConnectClicked.
        if (!isBLEEnabled()) {
            showBLEDialog();
        }
        else
        {
            requestPermissions();
        }

        showTemplateName();

        try {
            // The versionName is shown with a leading "v". If the lookup throws, the label keeps
            // its layout text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            mVersionView.setText("v" + version);

        } catch (PackageManager.NameNotFoundException e)
        {

        }

        // Create an empty properties file if none can be loaded.
        String propertiesPath = getFilesDir().getPath() + "/" + mPropertiesFile;
        DebugLogger.logi(TAG, propertiesPath);
        // loadProperties returns null for a missing or unreadable file. Writing an empty file here
        // lets onSave load it later instead of reporting "Saved failed".
        Properties prop = loadProperties(propertiesPath);
        if (null == prop) {
            saveProperties(propertiesPath,null);
        }
    }

    private void requestPermissions()
    {
        // The flag starts as not granted, so a pending or denied request leaves scanning blocked.
        mCoarseLocationEnabled = false;
        // Below API 23, permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this,
                                                  Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                  REQUEST_ACCESS_COARSE_LOCATION);
                // Connect stays disabled until onRequestPermissionsResult answers, which prevents
                // a scan before the user decides.
                mConnectButton.setEnabled(false);
            }
            else
            {
                mCoarseLocationEnabled = true;
            }
        }
        else {
            mCoarseLocationEnabled = true;
        }
    }

    /* ============================ Update GUI components ============================ */

    /** Bind GUI elements. */
    private void setGUI() {
        final ActionBar actionBar = getActionBar();
        actionBar.hide();

        // Load labels and buttons handlers.
        mDeviceNameView = (TextView) findViewById(R.id.device_name);
        mDeviceAddressView = (TextView) findViewById(R.id.device_address);
        mTemplateNameView = (TextView) findViewById(R.id.template_name);
        mVersionView = (TextView) findViewById(R.id.version);

        // Set up buttons and progress bar.
        mConnectButton = (Button) findViewById(R.id.action_connect);
        mTemplatesButton = (Button) findViewById(R.id.action_templates);
        mTextPercentage = (TextView) findViewById(R.id.textviewProgress);
        mTextUploading = (TextView) findViewById(R.id.textviewUploading);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);
    }

    /** Order the progress bar to adapt its progress according to the received progress. */
    private void updateProgressBar(int progress, boolean error) {
        // Negative values are status codes shown with an indeterminate bar, except
        // PROGRESS_COMPLETED, which resets the screen through clearUI. Any other value is drawn as
        // progress when error is false; for example, 40 sets the bar to 40 and fills the
        // percentage text from R.string.progress. When error is true, the value is an error code
        // passed to showErrorMessage.
        switch (progress) {
            case BleConfigConnService.PROGRESS_CONNECTING:
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_connecting);
                break;
            case BleConfigConnService.PROGRESS_STARTING:
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_starting);
                break;
            case BleConfigConnService.PROGRESS_VALIDATING:
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_validating);
                break;
            case BleConfigConnService.PROGRESS_DISCONNECTING:
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_disconnecting);
                break;
            case BleConfigConnService.PROGRESS_COMPLETED:
                mTextPercentage.setText(R.string.dfu_status_completed);
                clearUI();
                break;
            case BleConfigConnService.PROGRESS_READY:
                mProgressBar.setIndeterminate(true);
                mTextPercentage.setText(R.string.dfu_status_ready);
                break;
            default:
                mProgressBar.setIndeterminate(false);
                if (error) {
                    showErrorMessage(progress);
                }
                else {
                    mProgressBar.setProgress(progress);
                    mTextPercentage.setText(getString(R.string.progress, progress));
                }
        }
    }

    /** Show error message dialog. */
    private void showErrorMessage(final int code) {
        // err starts as the raw code and is narrowed only in the end-of-transaction branch, so the
        // other branch prints the unchanged code.
        int err = code;
        mProgressBar.setVisibility(View.INVISIBLE);
        mTextPercentage.setVisibility(View.INVISIBLE);
        mTextUploading.setVisibility(View.INVISIBLE);

        /* If error is an end-of-transaction status from the reader, parse the error accordingly. */
        if (mCurrentOperation != 0 &&
            (err & 0xff00) == BleConfigConnService.ERROR_END_OF_TRANSACTION_MASK) {
            // While an operation is recorded, a code of the form 0x06nn is treated as a reader
            // status and only its low byte is kept. For example, code 0x0602 (1538) during a
            // properties read gives err 2 and the toast "Get properties failed: End of transaction
            // (SAM REJECTED)".
            err &= 0xff;
            String msg;

            /* Add context to error message */
            if (mCurrentOperation == BleConfigConnService.UPLOAD_FW) {
                msg = "Upload failed: End of transaction ";
            }
            else if (mCurrentOperation == BleConfigConnService.GET_CONFIG1)
            {
                msg = "Get properties failed: End of transaction ";
            }
            else if (mCurrentOperation == BleConfigConnService.GET_CONFIG2)
            {
                msg = "Get properties 2 failed: End of transaction ";
            }
            else
            {
                msg = "Set configuration failed: End of transaction ";
            }

            // Low bytes without a case are shown as their decimal value; for example, 0x060B gives
            // "(11)".
            switch (err) {
                case BleConfigConnService.MESSAGE_EOT_UNKNOWN:
                    msg += "(UNKNOWN)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_SUCCESS:
                    msg += "(SUCCESS)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_SAM_REJECTED:
                    msg += "(SAM REJECTED)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_SAM_ANTIPASS_BACK_REJECTED:
                    msg += "(SAM ANTIPASS BACK REJECTED)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_CON_TIMEOUT:
                    msg += "(CON TIMEOUT)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_FRAGMENT_TIMEOUT:
                    msg += "(FRAGMENT TIMEOUT)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_MESSAGE_TIMEOUT:
                    msg += "(MESSAGE TIMEOUT)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_LENGTH_ERROR:
                    msg += "(LENGTH ERROR)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_DFU_ERROR:
                    msg += "(DFU ERROR)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_FLASH_ERROR:
                    msg += "(FALSH ERROR)";
                    break;
                case BleConfigConnService.MESSAGE_EOT_CONFIG_FORBIDDEN_ERROR:
                    msg += "(CONFIG FORBIDDEN ERROR)";
                    break;
                default:
                    msg += "(" + err + ")";
            }
            showToast(msg);
        }
        else {
            // Codes outside the 0x06nn form, and any code while mCurrentOperation is 0, are worded
            // through GattError.parse. An operation other than an upload or a properties read is
            // reported as a set-configuration failure.
            if (mCurrentOperation == BleConfigConnService.UPLOAD_FW) {
                showToast("Upload failed: " + GattError.parse(code) + " (" + err + ")");
            }
            else if (mCurrentOperation == BleConfigConnService.GET_CONFIG1) {
                showToast("Get properties failed: " + GattError.parse(code) + " (" + err + ")");
            }
            else if (mCurrentOperation == BleConfigConnService.GET_CONFIG2) {
                showToast("Get properties 2 failed: " + GattError.parse(code) + " (" + err + ")");
            }
            else {
                showToast("Set configuration failed: " + GattError.parse(code) + " (" + err + ")");
            }
        }
        // Runs after the toast is queued. clearUI re-enables both buttons and resets
        // mCurrentOperation to 0, and the device labels return to their defaults.
        clearUI();
        mDeviceNameView.setText(R.string.dfu_default_name);
        mDeviceAddressView.setText("");
    }

    /* ============================ BR Methods ============================ */

    /** Filters for the progress and error broadcasts of the service. */
    private static IntentFilter makeIntentFilter() {
        // Matches only the progress and error actions. onReceive tells them apart by action
        // string, so a new broadcast type must be added both here and there.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleConfigConnService.BROADCAST_PROGRESS);
        intentFilter.addAction(BleConfigConnService.BROADCAST_ERROR);
        return intentFilter;
    }

    /** BroadcastReceiver that receives progress and error updates of the service. */
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A broadcast without the operation extra is treated as an upload. The value is
            // stored before updateProgressBar runs so that showErrorMessage words the error for
            // this operation.
            mCurrentOperation = intent.getIntExtra(BleConfigConnService.EXTRA_CURRENT_OPERATION,
                                                   BleConfigConnService.UPLOAD_FW);

            boolean finish = false;

            /* The progress broadcast is triggered every time the status of the executed operation
            changes. */
            if (BleConfigConnService.BROADCAST_PROGRESS.equals(action)) {
                int progress = intent.getIntExtra(BleConfigConnService.EXTRA_DATA, 0);
                updateProgressBar(progress, false);
                // updateProgressBar has already cleared the UI for the completed status.
                if(progress == BleConfigConnService.PROGRESS_COMPLETED) {
                    finish = true;
                }
            }
            /* The error broadcast is triggered when an error occurs. */
            else if (BleConfigConnService.BROADCAST_ERROR.equals(action)) {
                // Get the error code
                int error = intent.getIntExtra(BleConfigConnService.EXTRA_DATA, 0);
                updateProgressBar(error, true);
                // Every error also opens the reader screen, carrying whatever property strings the
                // broadcast holds; getStringExtra gives null for any that are absent.
                finish = true;

                /* Close the notification generated by service after .2 second*/
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Runs 200 ms later on the main thread and cancels the service's
                        // notification, under the id it was posted with.
                        manager.cancel(BleConfigConnService.NOTIFICATION_ID);
                    }
                }, 200);
            }

            if (finish)
            {
                // Run the reader handler
                final Intent formIntent = new Intent(BleConfigStartUpActivity.this,
                                                     BleConfigReaderActivity.class);
                // The property strings are copied across under the same keys, so
                // BleConfigReaderActivity receives them exactly as the broadcast delivered them.
                formIntent.putExtra(BleConfigConnService.EXTRA_GET_PROPERTIES,intent.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES));
                formIntent.putExtra(BleConfigConnService.EXTRA_GET_PROPERTIES2,intent.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES2));
                // mSelectedDevice must be non-null here. onDeviceSelected sets it before
                // GetProperties starts the service.
                formIntent.putExtra(BleConfigConnService.EXTRA_DEVICE_ADDRESS, mSelectedDevice.getAddress());
                formIntent.putExtra(BleConfigConnService.EXTRA_DEVICE_NAME, mSelectedDevice.getName());
                startActivity(formIntent);
            }
        }
    };

    /* ============================ Activity Methods ============================ */

    @Override
    protected void onResume() {
        super.onResume();

        // Register BLE receiver
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered only while resumed and removed in onPause, so broadcasts sent
        // while another activity is on top are not received here.
        manager.registerReceiver(mBLEReceiver, makeIntentFilter());

        // Reset device labels
        mDeviceNameView.setText(R.string.dfu_default_name);
        // Only the labels are reset; mSelectedDevice keeps the previous device.
        mDeviceAddressView.setText("");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // If an operation is in progress, notify the service that the activity is pausing
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        final Intent pauseAction = new Intent(BleConfigConnService.BROADCAST_ACTION);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This activity only reads the in-progress flag from default shared preferences and never
        // writes it.
        final boolean inProgress = preferences.getBoolean(BleConfigConnService.PREFS_DFU_IN_PROGRESS, false);
        if (inProgress) {
            pauseAction.putExtra(BleConfigConnService.EXTRA_ACTION, BleConfigConnService.ACTION_ABORT);
            manager.sendBroadcast(pauseAction);
        }
        // Pairs with registerReceiver in onResume.
        manager.unregisterReceiver(mBLEReceiver);
    }

    /* ============================ Helper Methods ============================ */

    /** Closes the activity if BLE is not supported. */
    private void isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast(R.string.no_ble);
            finish();
        }
    }

    /** Returns true if BLE is enabled, false otherwise. */
    @Override
    public boolean isBLEEnabled() {
        // Returns false with a toast when either the manager or its adapter is missing, so a
        // device without an adapter gets the same message as a service failure.
        final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        if (manager == null) {
            showToast(R.string.dfu_ble_service_error_msg);
            return false;
        }

        final BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null) {
            showToast(R.string.dfu_ble_service_error_msg);
            return false;
        }

        return adapter != null && adapter.isEnabled();
    }

    /** Open dialog that suggests enabling BLE. */
    private void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The result arrives in onActivityResult under REQUEST_ENABLE_BT, and Connect stays
        // disabled until then.
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        mConnectButton.setEnabled(false);
    }

    /**
     * Show Toast message using a centered title.
     */
    public void showToast(int stringId) {
        Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT );
        // Centered with a 50-pixel downward offset; showToastOnBottom uses 800 to place its
        // message lower.
        toast.setGravity(Gravity.CENTER,0,50);
        toast.show();
    }

    /**
     * Show Toast message using a centered title.
     */
    public void showToast(String string) {
        Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT );
        toast.setGravity(Gravity.CENTER,0,50);
        toast.show();
    }

    /**
     * Show Toast message centered and shifted towards the bottom.
     */
    public void showToastOnBottom(String string) {
        Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT );
        toast.setGravity(Gravity.CENTER,0,800);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // wait 1000 ms
                try {
                    // Connect is re-enabled after a fixed 1000 ms pause whatever resultCode says.
                    // A refused prompt therefore still allows a press of Connect, which calls
                    // isBLEEnabled again.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                mConnectButton.setEnabled(true);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /** Shows device scanning dialog. */
    private void showDeviceScanningDialog() {

        // Build the service UUID from a template, replacing its last six characters.
        final String deviceUuidTemplate = "00009800-0000-1000-8000-00177A000001";
        final int deviceUuidRateLength = 6;
        // The template is 36 characters long, so the substring keeps the first 30, and appending
        // six zeros gives 00009800-0000-1000-8000-00177A000000.
        String newDeviceUuid = deviceUuidTemplate.substring(0, deviceUuidTemplate.length() - deviceUuidRateLength);
        newDeviceUuid += "000000";

        final UUID serviceUuid = UUID.fromString(newDeviceUuid);
        // ScannerFragment receives this activity as its listener along with the UUID, and the
        // chosen device comes back through onDeviceSelected.
        final ScannerFragment dialog = ScannerFragment.getInstance(this, serviceUuid);
        dialog.show(getSupportFragmentManager(), "scan_fragment");
    }

    /** Shows template dialog. */
    public void showTemplateDialog() {
        // This activity is the TemplateFragment listener, so choices come back through
        // onTemplateSelected or onTemplateCreate.
        final TemplateFragment dialog = TemplateFragment.getInstance(this);
        dialog.show(getSupportFragmentManager(), "template_fragment");
    }

    /* ============================ Menu Handlers ============================ */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_about:
                final AppHelpFragment fragment = AppHelpFragment.getInstance(R.string.dfu_about_text);
                fragment.show(getSupportFragmentManager(), "help_fragment");
                break;
        }

        // Returns true for every item, unknown ids included, so no selection reaches the
        // superclass.
        return true;
    }

    /* ============================ Button Handlers ============================ */

    public void GetProperties() {
        // The method is public, so it guards against being called before any device is chosen.
        if (mSelectedDevice == null) {
            showToast(R.string.select_device_required);
            return;
        }

        /* Show GetProperties GUI. */
        showGui(BleConfigConnService.GET_CONFIG1);

        /* Start GetPropertiesService */
        final Intent service = new Intent(this, BleConfigConnService.class);
        service.putExtra(BleConfigConnService.EXTRA_DEVICE_ADDRESS, mSelectedDevice.getAddress());
        service.putExtra(BleConfigConnService.EXTRA_DEVICE_NAME, mSelectedDevice.getName());
        service.putExtra(BleConfigConnService.EXTRA_CURRENT_OPERATION, BleConfigConnService.GET_CONFIG1);
        service.putExtra(BleConfigConnService.EXTRA_GET_PROPERTIES, "");
        // Kept in step with the operation value sent to the service.
        mCurrentOperation = BleConfigConnService.GET_CONFIG1;

        // The service reports back through the broadcasts handled by mBLEReceiver. The buttons
        // stay disabled by showGui until a completed status or an error arrives.
        startService(service);
    }

    public void onConnectClicked(View view) {
        // Before selecting device, user must enable Bluetooth
        if (!isBLEEnabled()) {
            showBLEDialog();
        }
        else if (!mCoarseLocationEnabled) {
            // Location must be granted before scanning, so this asks again and returns without
            // opening the scanner.
            requestPermissions();
        }
        else
        {
            // Before selecting device, let's check for a DFU in progress
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            final boolean inProgress = preferences.getBoolean(BleConfigConnService.PREFS_DFU_IN_PROGRESS, false);

            // Skip scanning while a transfer is in progress for the selected device.
            if (mSelectedDevice != null && inProgress) {
                // When a device is already selected and the in-progress flag is set, the click
                // does nothing, so no new scan starts during a transfer.
                return;
            }

            showDeviceScanningDialog();
        }
    }

    public void onLoadConfigurationClicked(View view) {
        showTemplateDialog();
    }

    /* ============================ Callbacks ============================ */

    /**Update GUI components to reflect current process status. */
    private void showGui(int operation) {
        // Update progress bar.
        mProgressBar.setVisibility(View.VISIBLE);
        // Shows the progress widgets and disables both buttons so that no second operation or
        // template edit can start. The label is the same for every operation value.
        mTextPercentage.setVisibility(View.VISIBLE);

        // Update GUI label.
        mTextUploading.setText(R.string.dfu_get_configuring_label);
        mTextUploading.setVisibility(View.VISIBLE);

        // Disable user interactions.
        mConnectButton.setEnabled(false);
        mTemplatesButton.setEnabled(false);
    }

    /**Show clean GUI without current process information. */
    private void clearUI() {
        // Set progress bar and corresponding text visibility.
        mProgressBar.setVisibility(View.INVISIBLE);
        // Reverses showGui and resets mCurrentOperation to 0, so later errors are no longer tied
        // to the finished operation.
        mTextPercentage.setVisibility(View.INVISIBLE);
        mTextUploading.setVisibility(View.INVISIBLE);

        // Enable user interactions.
        mConnectButton.setEnabled(true);
        mTemplatesButton.setEnabled(true);

        // Reset current operation identifier.
        mCurrentOperation = 0;
    }

    /* ============================ Handler Calls ============================ */

    /** Display the name and address of the selected device and read its properties. */
    @Override
    public void onDeviceSelected(BluetoothDevice device, final String uuid) {
        // The device is stored before anything else, because GetProperties and the receiver both
        // read mSelectedDevice.
        mSelectedDevice = device;
        if (uuid == null) {
            mDeviceNameView.setText(device.getName());
        }
        else {
            // A non-null uuid appends " - " and the result of ExtendedUuid.getAppBrand to the
            // name.
            mDeviceNameView.setText(device.getName() + " - " + ExtendedUuid.getAppBrand(uuid));
        }

        mDeviceAddressView.setText(device.getAddress());
        // Selecting a device immediately starts the get-properties operation.
        GetProperties();
    }

    /**
     *Load a ParametersFragment using the selected template properties and template name.
     */
    @Override
    public void onTemplateSelected(ExtendedTemplate template) {
        // Remembered so that a later setConfiguration prefills the edit dialog with this
        // template's name.
        mSelectedTemplate = template;
        // The same property string is passed for both property arguments of
        // ParametersFragment.getInstance.
        final ParametersFragment dialog = ParametersFragment.getInstance(this,
                                                                         template.properties,
                                                                         template.properties,
                                                                         mSelectedTemplate.name);
        dialog.show(getSupportFragmentManager(), "fragment_presence_parameters");
    }

    /**
     *Load a ParametersFragment using default template properties.
     */
    @Override
    public void onTemplateCreate() {
            // A fixed property string used to start a new template; it is passed to the fragment
            // unchanged.
            String defaultProperties = "A481C181100200007A17000080001000000000000082201802010611070200007A170000800010000000980000020AFC0000000000000083200E050853656F7307FF2E011301D8B6000000000000000000000000000000000084200453656F73000000000000000000000000000000000000000000000000000000850298008602AA00870200A088020006890200308A0200008B0201908C04000026668D04000080008E04000100008F04000080009001FC910100920100930400000000940400040001";
        // The call has the same shape as in onTemplateSelected, but the name is the new-template
        // label and mSelectedTemplate is left as it was.
        final ParametersFragment dialog = ParametersFragment.getInstance(this,
                                                                         defaultProperties,
                                                                         defaultProperties,
                                                                         getString(R.string.template_new_template_label));
        dialog.show(getSupportFragmentManager(), "fragment_presence_parameters");

    }

    /**
     *Load EditFragment using the specified properties.
     */
    @Override
    public void setConfiguration(String properties) {
        final EditFragment dialog;

        // With no selected template the name field gets the default text. The input type and the
        // length of 40 are passed the same way in both branches.
        if (mSelectedTemplate == null) {
            dialog = EditFragment.getInstance(getString(R.string.template_edit_title),
                                                        getString(R.string.template_edit_subtitle),
                                                        InputType.TYPE_CLASS_TEXT,
                                                        40,
                                                        getString(R.string.template_edit_default_text),
                                                        properties);
        }
        else {
            dialog = EditFragment.getInstance(getString(R.string.template_edit_title),
                                                        getString(R.string.template_edit_subtitle),
                                                        InputType.TYPE_CLASS_TEXT,
                                                        40,
                                                        mSelectedTemplate.name,
                                                        properties);
        }
        dialog.show(getSupportFragmentManager(), "fragment_edit_parameters");
    }

    /** Load TemplatedFragment. */
    @Override
    public void onSetCurrentProperties () {
        showTemplateDialog();
    }

    /** Load ParameterFragment*/
    @Override
    public void showDialog() {
        onTemplateCreate();
    }

    /** Ask for confirmation if a template with this name already exists,
     *  otherwise save the template with its properties. */
    @Override
    public void onSave(String name, String properties) {
        String propertiesPath = getFilesDir().getPath() + "/" + mPropertiesFile;
        // A null result means the file could not be read, and nothing is saved.
        Properties prop = loadProperties(propertiesPath);

        if (null != prop) {
            Enumeration<?> list = prop.propertyNames();

            while (list.hasMoreElements()) {
                String nextPropertyName = list.nextElement().toString();

                // Names are compared exactly and case-sensitively, so "Door" and "door" are kept
                // as separate templates.
                if (name.equals(nextPropertyName)) {
                    ExtendedTemplate et = new ExtendedTemplate(name, properties);
                    // On a duplicate name, the new template and the loaded Properties go to
                    // ConfirmFragment, and this method returns without writing.
                    final DialogFragment newFragment = ConfirmFragment.newInstance(ConfirmFragment.OVERWRITE_CMD,
                                                                                   getString(R.string.overwrite_dialog_title),
                                                                                   getString(R.string.overwrite_dialog_message),
                                                                                   et,
                                                                                   prop);
                    newFragment.show(getSupportFragmentManager(), "dialog");
                    return;
                }
            }
            // A name not yet in the file goes straight to saveTemplate.
            saveTemplate(prop,name,properties);
        }
        else {
            showToastOnBottom("Saved failed");
        }
    }

    @Override
    public void onResumeActivity () {
    }

    public static Properties loadProperties(String propertiesPath) {
        // Returns null rather than an empty object when reading fails, so callers can tell a
        // missing or unreadable file from an empty one.
        Properties prop = new Properties();

        try (FileInputStream in = new FileInputStream(propertiesPath)) {
            prop.load(in);

        } catch (IOException ex) {
            ex.printStackTrace();
            prop = null;
        }
        return prop;
    }

    public static boolean saveProperties(String propertiesPath, Properties properties) {
        boolean saved = false;
        // A null set is replaced by an empty one, which is how onCreate creates the initial file.
        if(null == properties) {
            properties = new Properties();
        }

        try {
            FileOutputStream fos = new FileOutputStream(propertiesPath);
            properties.store(fos, null);
            fos.close();
            // Reached only when both store and close finish without an IOException. saveTemplate
            // shows its success toast only in that case.
            saved = true;

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return saved;
    }

    /** Take the new template name and associate it with its properties,
     *  then save the template to the properties file. */
    public void saveTemplate(Properties prop, String name, String properties) {
        String propertiesPath = getFilesDir().getPath() + "/" + mPropertiesFile;

        if (null != prop) {
            // The raw string is parsed by BleProperties. A null result means nothing is stored and
            // no message is shown.
            ConfigurationParameters cp = mBleProperties.getConfiguration(properties);
            if (null != cp) {
                // The stored value comes from cp.getProperties(), and setProperty replaces any
                // entry that already has this name.
                prop.setProperty(name,cp.getProperties());
                if (BleConfigStartUpActivity.saveProperties(propertiesPath,prop)) {
                    // Clearing the selection makes the next edit dialog start from the default
                    // text.
                    mSelectedTemplate = null;
                    showToastOnBottom("Saved successfully");
                }
            }
        }
        // The template list is shown again whether or not the save succeeded.
        showTemplateDialog();
    }

    public void showTemplateName() {
        SharedPreferences settings = getApplicationContext().getSharedPreferences(TEMPLATE_PROPERTIES, Context.MODE_PRIVATE);
        // Reads the name stored under TEMPLATE_NAME in the TEMPLATE_PROPERTIES preferences; a
        // missing entry reads as empty.
        String text = settings.getString(TEMPLATE_NAME, "");

        if (text.isEmpty()) {
            mTemplateNameView.setText("");
        }
        else {
            // A stored name such as Lobby is shown as <Lobby>.
            mTemplateNameView.setText("<" + text + ">");
        }
    }
}
