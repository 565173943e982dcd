/*
 * Shows one previously chosen BLE reader and lets the user upload a firmware file to it, read its
 * properties, write a configuration or take it out of config mode, all through
 * BleConfigConnService. Property strings arrive first as launch extras and later in local
 * broadcasts, and showReaderData parses them into the version, hardware ID and UUID-based brand
 * shown on screen. Each action stops the scanner, locks the GUI and starts the service with an
 * operation code: 1 upload, 2 get properties, 4 set configuration. mDfuUpdateReceiver turns the
 * progress, completion and error broadcasts back into UI updates and follow-up operations, such as
 * a delayed properties read after an upload. While the activity is idle, a BleScanner feeds the
 * selected reader's signal strength into the RSSI and quality labels.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevio.mk.bleconfigapp.adapter.FileBrowserAppsAdapter;
import com.fennevio.mk.bleconfigapp.utils.ByteUtils;
import com.fennevio.mk.bleconfigapp.utils.HexUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Implements the loader callbacks that read a chosen content URI's name and size. It also receives
 * callbacks from the parameters dialog, the upload-cancel dialog and the scanner.
 */
public class BleConfigReaderActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ParametersFragment.OnParametersListener,
		UploadCancelFragment.CancelFragmentListener, BleScanner.OnBleSelectedDeviceScannerListener {



	private final static String TAG = "BleConfigReaderActivity";

	public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";
	public static final String EXTRA_LOG_URI = "EXTRA_LOG_URI";
	public static final String EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
	public static final String EXTRA_CURRENT_OPERATION = "EXTRA_CURRENT_OPERATION";
	public static final String EXTRA_GET_PROPERTIES = "EXTRA_GET_PROPERTIES";

	/**
	 * Sent to the service as the delay extra for the properties read that follows a completed
	 * upload. It is copied into mDelayBeforeConnection, used once and then reset to zero.
	 */
	public static final int DELAY_FOR_GET_PROPERTIES_AFTER_FW_UPGRADE = 12000;

	
	private static final String EXTRA_URI = "uri";

	/**
	 * Serves both as the request code for the file picker and as the id of the loader that queries
	 * the picked URI.
	 */
	private static final int SELECT_FILE_REQ = 1;

	private ProgressBar mProgressBar;
	private TextView mTextPercentage;
	private TextView mTextUploading;
	private TextView mFileNameView;
	private TextView mFileSizeView;
	private TextView mFileStatusView;
	private TextView mDeviceNameView;
	private TextView mDeviceAddressView;
	private TextView mTemplateNameView;
	private TextView mRssiTextView;
	private TextView mQualityTextView;
	private TextView mHwIdView;

	private Button mSelectFileButton;
	private Button mUploadButton;
	private Button mSetConfigurationButton;
	private Button mConfigModeOffButton;

	/**
	 * mGetProperties holds the reader's properties string, mGetProperties2 a second block used
	 * only for version and hardware ID, and mDelayBeforeConnection a one-shot delay for the next
	 * service start.
	 */
	private String mGetProperties;		private String mGetProperties2;  private int mDelayBeforeConnection;
	/**
	 * The configuration that will be written. It starts as the reader's properties and is replaced
	 * by a template or by the parameters dialog; every properties read resets it.
	 */
	private String mCurrProperties;
	/**
	 * Empty when no template is active. Passed to the parameters dialog as its label.
	 */
	private String mCurrentTemplateName;

	private Uri mFileStreamUri;
	private String mFilePath;
	/**
	 * True once a file source is known. It is the only gate on the Upload button and on
	 * onUploadClicked.
	 */
	private boolean mStatusOk;
	private String mDeviceAddress;
	private String mDeviceName;
	private String mDeviceUUID;
	private BleScanner mBleScanner;

	/**
	 * 0 when idle, 1 upload, 2 get properties, 3 a second properties read reported by broadcasts,
	 * 4 set configuration. Every broadcast overwrites it from its operation extra, and clearUI
	 * resets it to 0.
	 */
	private int mCurrentOperation = 0;

	private BleProperties mBleProperties = new BleProperties();
	/**
	 * Set at the end of setGUI. Scanner results are ignored until then, so they never touch views
	 * that are not yet bound.
	 */
	boolean mGuiInitialized = false;


	/**
	 * These keys keep the last chosen file in default preferences, so setGUI can restore the
	 * selection on the next start.
	 */
	private static final String PREFS_FILE_URI = "COM.FENNEVIO.MK.BLECONFIGAPP.PREFS_FILE_URI";
	private static final String PREFS_FILE_PATH = "COM.FENNEVIO.MK.BLECONFIGAPP.PREFS_FILE_PATH";
	private static final String PREFS_FILE_NAME = "COM.FENNEVIO.MK.BLECONFIGAPP.PREFS_FILE_NAME";
	private static final String PREFS_FILE_SIZE = "COM.FENNEVIO.MK.BLECONFIGAPP.PREFS_FILE_SIZE";

	static final int REQUEST_ENABLE_BT = 2;
	/**
	 * When true, setConfiguration sends the exit-config message instead of a configuration, and
	 * the labels and broadcast routing change to match. clearUI resets it.
	 */
	boolean mIsConfigModeOff = false;
	
	/**
	 * The template named in preferences, resolved once in onCreate; null when none matches.
	 */
	private ExtendedTemplate activatedTemplate;
	
	/**
	 * Loads the properties file in the app's files directory, where each key is a template name
	 * and its value a properties string. Returns the entry whose key equals TEMPLATE_NAME from the
	 * "TEMPLATE_PROPERTIES" preferences, or null when the file cannot be loaded or no key matches.
	 */
	private ExtendedTemplate getPropertiesTemplate() {
		Properties propertiesTemplate = BleConfigStartUpActivity.loadProperties(getFilesDir().getPath() + "/" + BleConfigStartUpActivity.mPropertiesFile);
		if (propertiesTemplate != null) {
    		Context context = getApplicationContext();
    		SharedPreferences preferences = context.getSharedPreferences(BleConfigStartUpActivity.TEMPLATE_PROPERTIES, Context.MODE_PRIVATE);
    		String templateName = preferences.getString(BleConfigStartUpActivity.TEMPLATE_NAME, "");
	        Enumeration<?> propertyNames = propertiesTemplate.propertyNames();
	        while ( propertyNames.hasMoreElements() )
	        {
	        	String name = propertyNames.nextElement().toString();
	        	// A template object is built for every key, but only the one whose name matches is
	        	// returned.
	        	ExtendedTemplate template = new ExtendedTemplate(name, propertiesTemplate.getProperty(name));
	        	if (templateName.equals(name))
	        		return template;
	        }
		}
		return null;
	}

	/**
	 * Writes the active template's properties to the reader through setConfiguration; does nothing
	 * when no template is active.
	 */
	public void setReadersConfigurationFromTemplate() {
		if (activatedTemplate != null) {
	        setConfiguration(activatedTemplate.properties);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_config_reader_activity);

		// BLE support
		isBLESupported();
		if (!isBLEEnabled()) {
			finish();
		}

		// setGUI must come first because it binds the views that showReaderData writes into.
		setGUI();
		showReaderData(true);
		// Resolved after showReaderData so the comparison below uses mGetProperties in the form
		// GetProperties has normalized it to.
		activatedTemplate = getPropertiesTemplate();
		if (activatedTemplate != null) {
			mCurrentTemplateName = activatedTemplate.name;
			mTemplateNameView.setText("<" + mCurrentTemplateName + ">");
			// The template is merged with what the reader reports. The user is asked to confirm
			// only when the merged result differs from the reader's current properties.
			if (mGetProperties != null && !mGetProperties.isEmpty()) {
				activatedTemplate.mergeTemplateWithProperties(mGetProperties);
				if (!mGetProperties.equals(activatedTemplate.properties)) {
			        DialogFragment newFragment = ConfirmFragment.newInstance(ConfirmFragment.TEMPLATE_CONFIGURATION_CMD, 
			        		getString(R.string.template_configuration_dialog_title), 
			        		getString(R.string.template_configuration_dialog_message) + " " + String.format("\"%s\"", mCurrentTemplateName), 
			        		null, null);
			        newFragment.show(getSupportFragmentManager(), "dialog");
				}
			}
		}
		else
		{
			mCurrentTemplateName = "";
		}
		
	}
	
	/**
	 * With create true, reads the launch extras and creates the scanner. With false, it only
	 * re-renders from the current fields after a broadcast has refreshed mGetProperties and
	 * mGetProperties2.
	 */
	private void showReaderData(boolean create)
	{
		String hwId = "";
		String fwVersion = "";

		if (create) {
		    final Intent in = getIntent();
		    mGetProperties = in.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES);
		    mGetProperties2 = in.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES2);
			mDeviceAddress = in.getStringExtra(BleConfigConnService.EXTRA_DEVICE_ADDRESS);
			mDeviceName = in.getStringExtra(BleConfigConnService.EXTRA_DEVICE_NAME);
			mDeviceAddressView.setText(mDeviceAddress);
			mBleScanner = new BleScanner(this);
		}

		if (mGetProperties2 != null && !mGetProperties2.isEmpty()) {

			// The second block supplies the firmware version and hardware ID; the first block,
			// parsed below, supplies the UUID base.
			ArrayList<ExtendedParameter> parameters = mBleProperties.ExtractParameters(mGetProperties2);

			for (int i = 0; i < parameters.size(); i++) {
				ExtendedParameter parameter = parameters.get(i);

				if (parameter.getName().equals(ParameterDefinition.VERSION)) {
					byte[] value = HexUtils.toBytes(parameter.getValue());
					// Only a value of exactly two bytes is formatted, otherwise fwVersion stays
					// empty. Bytes 1 and 10 give "01.10"; the & 0xFF keeps bytes above 127 from
					// printing as negative.
					if (value.length == 2) {
						parameter.setFormattedValue(String.format("%02d.%02d", value[0] & 0xFF, value[1] & 0xFF));
						fwVersion = " v" + parameter.getFormattedValue();
					}
				}

				if (parameter.getName().equals(ParameterDefinition.STATIC_RANDOM_ADDRESS)) {
					// The hex value is passed through ByteUtils.convertLeBe before it is shown.
					hwId = ByteUtils.convertLeBe(parameter.getValue());
				}
			}
		}

		// The label is cleared when the second block is missing or has no hardware ID, so an
		// earlier value does not linger after a re-render.
		if (hwId.isEmpty()) {
			mHwIdView.setText("");
		}
		else
		{
			mHwIdView.setText("Static Random Address (HW ID): " + hwId);
		}

		// Reset on every render, so properties without a UUID Base drop the brand suffix from the
		// device name.
		mDeviceUUID = null;
		if (mGetProperties != null && mGetProperties.length() > 0) {
			// mGetProperties is replaced by the output of GetProperties before parsing. Later
			// template and dialog comparisons all use this form.
			mGetProperties = mBleProperties.GetProperties(mGetProperties, (byte)0, null);

			ArrayList<ExtendedParameter> parameters = mBleProperties.ExtractParameters(mGetProperties);

			for (int i = 0; i < parameters.size(); i++) {
				ExtendedParameter parameter = parameters.get(i);
				if (parameter.getName().equals(ParameterDefinition.UUID_BASE)) {
					mDeviceUUID = ByteUtils.convertLeBe( parameter.getValue().substring(0, 6) );
					break;
				}
			}

			// Every properties read makes the reader's own values the pending configuration again.
			mCurrProperties = mGetProperties;
			// The button label also acts as a mode flag: onSetConfigurationClicked compares the
			// text to decide between writing and reading.
			mSetConfigurationButton.setText(R.string.dfu_action_set_configuration);
		}
		else
		{

			// Without properties the button reads them first. Config-mode-off stays disabled
			// because the exit message is built from those properties.
			mSetConfigurationButton.setText(R.string.dfu_action_get_properties);
			mConfigModeOffButton.setEnabled(false);
		}

		String deviceString = mDeviceName;
		if (fwVersion != null && !fwVersion.isEmpty()) {
			deviceString += fwVersion;
		}

		if (mDeviceUUID == null) {
			mDeviceNameView.setText(deviceString);
		} else {
			// The brand comes from ExtendedUuid.getAppBrand applied to the converted UUID base.
			mDeviceNameView.setText(deviceString + " - " + ExtendedUuid.getAppBrand(mDeviceUUID));
		}
		
	}
	/**
	 * Saves only when there is a name and at least one source; a null URI is stored as "". commit
	 * writes synchronously, so the values are on disk before the method returns.
	 */
	private void saveFileDetails(Uri uri, String filePath, String fileName, long fileSize) {
        if (!fileName.isEmpty() && (filePath != null || uri != null)) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putString(PREFS_FILE_URI, uri != null ? uri.toString() : "");
            edit.putString(PREFS_FILE_PATH, filePath);
            edit.putString(PREFS_FILE_NAME, fileName);
            edit.putLong(PREFS_FILE_SIZE, fileSize);
            edit.commit();
        }
	}

	private void setGUI() {
		// Initialize action bar
		final ActionBar actionBar = getActionBar();

		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00539B")));
		actionBar.setTitle("");  
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Initialize GUI items
		mDeviceNameView = (TextView) findViewById(R.id.device_name);
		mDeviceAddressView = (TextView) findViewById(R.id.device_address);
		mTemplateNameView = (TextView) findViewById(R.id.template_name);
		mHwIdView = (TextView) findViewById(R.id.hw_id);
		
		mFileNameView = (TextView) findViewById(R.id.file_name);
		mFileSizeView = (TextView) findViewById(R.id.file_size);
		mFileStatusView = (TextView) findViewById(R.id.file_status);
		mSelectFileButton = (Button) findViewById(R.id.action_select_file);
		mUploadButton = (Button) findViewById(R.id.action_upload);
		mSetConfigurationButton = (Button) findViewById(R.id.action_set_properties);
		mConfigModeOffButton = (Button) findViewById(R.id.action_turn_off_admin_mode);
		mTextPercentage = (TextView) findViewById(R.id.textviewProgress);
		mTextUploading = (TextView) findViewById(R.id.textviewUploading);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);
		mRssiTextView = (TextView) findViewById(R.id.rssi_value);
		mQualityTextView = (TextView) findViewById(R.id.quality_value);
		mRssiTextView.setText(R.string.rssi_disabled);
		mQualityTextView.setText(" ");

		// If the activity has been started again and the previous firmware file was already selected, try to read it again from the URI provided in the shared preferences
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String fileName = preferences.getString(PREFS_FILE_NAME, "");
		String filePath = preferences.getString(PREFS_FILE_PATH, "");
		String uriString = preferences.getString(PREFS_FILE_URI, "");
		Uri uri = null;

		if (!uriString.isEmpty()) {
			uri = Uri.parse(uriString);
			if (uri != null) {
                Log.i(TAG, String.format("File Path: %s", uri.toString()));
				try {
				    // On KitKat and later, tries to take a persistable read permission on the
				    // saved URI. Any exception drops the URI, and the saved file path is then the
				    // only fallback.
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				    	final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				    	int takeFlags = intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
				    	getContentResolver().takePersistableUriPermission(uri, takeFlags);
				    }
				} catch (Exception exc) {
	                Log.i(TAG, exc.toString());
	                uri = null;
				}	
			}
		}
		
		// The selection is restored only when a name was saved and either the saved path is an
		// existing file or the URI survived the permission attempt. The size shown is the saved
		// value.
		if (!fileName.isEmpty() && (new File(filePath).isFile() || uri != null)) {
			mFileNameView.setText(fileName);
			mFileSizeView.setText(String.format("%d", preferences.getLong(PREFS_FILE_SIZE, 0)));
			mFileStatusView.setText(R.string.dfu_file_status_ok);
			// An empty saved path leaves mFilePath untouched, so only the URI is used.
			if (!filePath.isEmpty()) {
				mFilePath = filePath;	
			}
			mFileStreamUri = uri;
			mStatusOk = true;
			mUploadButton.setEnabled(mStatusOk);
		}
		
		mGuiInitialized = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-checked on every resume because Bluetooth can be switched off while the activity is
		// in the background.
		if (!isBLEEnabled()) {
			finish();
		}
		// Register for broadcast receiver to get the messages
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// Registered here and unregistered in onPause, so broadcasts are only handled while the
		// activity is in the foreground.
		broadcastManager.registerReceiver(mDfuUpdateReceiver, makeIntentFilter());
		startBleScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		final Intent pauseAction = new Intent(BleConfigConnService.BROADCAST_ACTION);
		// The in-progress flag is read from default preferences. If set, ACTION_ABORT is sent on
		// the same channel that showUploadCancelDialog uses with ACTION_PAUSE, and the UI goes
		// back to idle.
		boolean bDfuInProgress = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(BleConfigConnService.PREFS_DFU_IN_PROGRESS, false);
		if (bDfuInProgress) {
			pauseAction.putExtra(BleConfigConnService.EXTRA_ACTION, BleConfigConnService.ACTION_ABORT);
			broadcastManager.sendBroadcast(pauseAction);
			clearUI();
		}
		
		// Unregister receiver
		broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
		// Passing false leaves the RSSI labels as they are; only the scan stops.
		stopBleScan(false);
	}


	/**
	 * Only progress and error broadcasts are received, and the receiver tells them apart by
	 * action.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleConfigConnService.BROADCAST_PROGRESS);
		intentFilter.addAction(BleConfigConnService.BROADCAST_ERROR);
		return intentFilter;
	}

	/**
	 * True only when both the Bluetooth manager and its adapter exist and the adapter is enabled.
	 * A missing manager or adapter also shows a toast, while a disabled adapter returns false
	 * silently.
	 */
	@Override
	public boolean isBLEEnabled() {
		boolean bRes = false;
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			showToast(R.string.dfu_ble_service_error_msg);
		} else {
			final BluetoothAdapter adapter = bluetoothManager.getAdapter();
			if (adapter == null) {
				showToast(R.string.dfu_ble_service_error_msg);
			} else if (adapter != null && adapter.isEnabled()) {
				bRes = true;
			}
		}
		return bRes;
	}

	public void isBLESupported() {
        // BLE support
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast(R.string.no_ble);
            finish();
		}
	}

	/**
	 * Toasts are centred and pushed down by a fixed y offset. This resource-id variant uses 300
	 * and the others use 325.
	 */
	private void showToast(final int messageResId) {
		Toast toast = Toast.makeText(this, messageResId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 300);
		toast.show();
	}

	private void showToast(final String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 325);
		toast.show();
	}
	
	private void showToastLong(final String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 325);
		toast.show();
	}

	private void showToastLong(final int messageResId) {
		Toast toast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 325);
		toast.show();
	}

	/**
	 * Shows the Parameters dialog fragment.
	 */
	public void showParametersFragmentDialog() {
		// When the template's properties equal the reader's normalized properties, the dialog
		// opens under the template's name and values. Otherwise it uses whatever mCurrProperties
		// and mCurrentTemplateName hold.
		if (activatedTemplate != null) {
			if (activatedTemplate.properties.equals(mGetProperties)) {
				mCurrentTemplateName = activatedTemplate.name;
				mCurrProperties = activatedTemplate.properties;
			}
		}		

		ParametersFragment pf = ParametersFragment.getInstance(this, mGetProperties, mCurrProperties, mCurrentTemplateName);
		pf.show(getSupportFragmentManager(), "fragment_presence_parameters");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns true, so unhandled items are also reported as consumed.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_about:
				final AppHelpFragment fragment = AppHelpFragment.getInstance(R.string.dfu_about_text);
				fragment.show(getSupportFragmentManager(), "help_fragment");
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case SELECT_FILE_REQ:
				/*
				 * Select file result
				 */
				if (resultCode == RESULT_OK) {
					// Both sources are cleared first so that only the new selection's path or URI
					// is used for the upload.
					mFilePath = null;
					mFileStreamUri = null;
					mStatusOk = true;

					final Uri uri = data.getData();
					/*
					 * The URI returned from application may be in 'file' or 'content' schema. 'File' schema allows us to create a File object and read details from if
					 * directly. Data from 'Content' schema must be read by Content Provider. To do that we are using a Loader.
					 */
					if (uri.getScheme().equals("file")) {
						/*
						 * The application has returned a file in the 'file' schema. We are using a Java File class to read all the required data.
						 */
						final String path = uri.getPath();
						final File file = new File(path);
						mFilePath = path;

						mFileNameView.setText(file.getName());
						mFileSizeView.setText(getString(R.string.dfu_file_size_text, file.length()));
						mFileStatusView.setText(R.string.dfu_file_status_ok);
						mUploadButton.setEnabled(mStatusOk);
					} else {
						/*
						 * An Uri has been returned. Try to read the file name and size using Content Provider.
						 */
						mFileStreamUri = uri;
						final Bundle extras = data.getExtras();
						// A stream in EXTRA_STREAM replaces the URI used for the upload, while the
						// loader still queries the original URI for name and size.
						if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
							// The stream may also be provided in extras under the EXTRA_STREAM key.
							mFileStreamUri = extras.getParcelable(Intent.EXTRA_STREAM);
						}

						final Bundle bundle = new Bundle();
						bundle.putParcelable(EXTRA_URI, uri);
						// restartLoader, unlike initLoader, re-queries when the user picks a
						// second file under the same loader id.
						getLoaderManager().restartLoader(SELECT_FILE_REQ, bundle, this);
					}
				}
			default:
				break;
		}
	}



	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Queries every column of the picked URI; onLoadFinished then looks up columns by name.
		final Uri fileUri = args.getParcelable(EXTRA_URI);
		return new CursorLoader(this, fileUri, null, null, null, null);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Also called directly with a null loader from showTransferSuccessMessage, to clear the
		// selection after a successful upload; the loader argument is never read.
		mFileNameView.setText(null);
		mFileSizeView.setText(null);
		mFilePath = null;
		mFileStreamUri = null;
		mStatusOk = false;
		mFileStatusView.setText(R.string.dfu_file_status_no_file);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// Only the first row is read. On an empty or null cursor nothing changes.
		if (data != null && data.moveToNext()) {
			/*
			 * Here we have to check the column indexes by name as we have requested for all. The order may be different.
			 */
			final String fileName = data.getString(data.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
			// The size is read as an int.
			final int fileSize = data.getInt(data.getColumnIndex(MediaStore.MediaColumns.SIZE));
			String filePath = null;
			/* Cursor.getColumnIndex() can return -1 too... */
			final int dataIndex = data.getColumnIndex(MediaStore.MediaColumns.DATA);
			// Many providers have no DATA column. The path is then left null and the upload goes
			// through mFileStreamUri.
			if (dataIndex != -1) { 
				filePath = data.getString(dataIndex);
			}

			if (!TextUtils.isEmpty(filePath)) {
				mFilePath = filePath;
			}

			mFileNameView.setText(fileName);
			mFileSizeView.setText(getString(R.string.dfu_file_size_text, fileSize));
			mFileStatusView.setText(R.string.dfu_file_status_ok);
            if (mFileStreamUri != null) {
                Log.i(TAG, String.format("File Path: %s", mFileStreamUri.toString()));
                // Grants read permission on the chosen URI to this app's own package.
                grantUriPermission(getPackageName(), mFileStreamUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }			
			mUploadButton.setEnabled(mStatusOk);
			// Persisted so setGUI can restore this selection on the next start.
			saveFileDetails(mFileStreamUri, mFilePath, fileName, fileSize);
		}
	}

	/**
	 * The function creates Select button action. Calls Open File activity.
	 */
	public void onSelectFileClicked(final View view) {
		// Accepts any openable file type; no MIME filter is applied.
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// When no app handles GET_CONTENT, a dialog lists file-browser apps instead of opening a
		// picker.
		if (intent.resolveActivity(getPackageManager()) != null) {
			// file browser has been found on the device
			startActivityForResult(intent, SELECT_FILE_REQ);
		} else {
			final LayoutInflater inflater = getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.app_file_browser, null);

			final ListView appsList = (ListView) dialogView.findViewById(android.R.id.list);
			appsList.setAdapter(new FileBrowserAppsAdapter(this));
			appsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// The first entry is checked in advance, so OK without a tap opens the first app.
			appsList.setItemChecked(0, true);

			new AlertDialog.Builder(this).setTitle(R.string.dfu_alert_no_filebrowser_title).setView(dialogView)
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}

					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							final int pos = appsList.getCheckedItemPosition();
							if (pos >= 0) {
								// The checked position indexes dfu_app_file_browser_action, so
								// that array must list its ACTION_VIEW URIs in the same order as
								// FileBrowserAppsAdapter lists its apps.
								final String query = getResources().getStringArray(R.array.dfu_app_file_browser_action)[pos];
								final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
								startActivity(storeIntent);
							}
						}
					}).show();
		}
	}

	/**
	 * Invoked when the Upload button is pressed. Starts {@link BleConfigConnService}, which connects
	 * to the target and uploads the selected file, or shows the cancel dialog if an upload is already in progress.
	 */
	public void onUploadClicked(final View view) {
		// Nothing is uploaded until a file source is known.
		if (!mStatusOk) { 
			showToast(R.string.dfu_file_status_invalid_message);
			return;
		}					

        // When the in-progress preference is set, the same button acts as cancel and opens the
        // cancel dialog instead of starting a second upload.
        final boolean bDfuInProgress = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(BleConfigConnService.PREFS_DFU_IN_PROGRESS, false);
        if (!bDfuInProgress) {
        	// Stop BLE scanner
			stopBleScan(true);

			showGui(BleConfigConnService.UPLOAD_FW);

	         // Start service responsible for connection and uploading the file to target
	         final Intent service = new Intent(this, BleConfigConnService.class);
	         service.putExtra(BleConfigConnService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
	         service.putExtra(BleConfigConnService.EXTRA_DEVICE_NAME, mDeviceName);
	         service.putExtra(BleConfigConnService.EXTRA_FILE_PATH, mFilePath);
	         service.putExtra(BleConfigConnService.EXTRA_FILE_URI, mFileStreamUri);
	         service.putExtra(BleConfigConnService.EXTRA_CURRENT_OPERATION, BleConfigConnService.UPLOAD_FW);

	         mCurrentOperation = BleConfigConnService.UPLOAD_FW;
	         startService(service);				
        }
        else
        {
        	showUploadCancelDialog();
        }
	}

	/**
	 * Sends ACTION_PAUSE on the action channel first, then shows the dialog. onUploadCanceled is
	 * that dialog's callback.
	 */
	private void showUploadCancelDialog() {
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		final Intent pauseAction = new Intent(BleConfigConnService.BROADCAST_ACTION);
		pauseAction.putExtra(BleConfigConnService.EXTRA_ACTION, BleConfigConnService.ACTION_PAUSE);
		broadcastManager.sendBroadcast(pauseAction);

        final UploadCancelFragment fragment = UploadCancelFragment.getInstance();
        fragment.show(getSupportFragmentManager(), "BleConfigReaderActivity");		
	}

	/**
	 * The flag is set and a properties read started. When that read completes, the receiver stores
	 * the fresh properties and calls setConfiguration(null), which sends the exit message built
	 * from them.
	 */
	public void onConfigModeOffClicked(final View view) {
		mIsConfigModeOff = true;
		GetProperties();
	}
	
	public void onSetConfigurationClicked(final View view) {
		
		// The mode is chosen by the button's current label, which showReaderData sets depending on
		// whether properties are known.
		if (mSetConfigurationButton.getText().equals(getText(R.string.dfu_action_set_configuration)))
		{
			// There is nothing to write until properties have been read.
			if (mCurrProperties == null || mCurrProperties.length() <= 0)
				return;

			// When a template is active and the pending configuration differs from it, a
			// confirmation is shown first. Otherwise the parameters dialog opens directly.
			if (activatedTemplate != null && !activatedTemplate.properties.equals(mCurrProperties)) {
		        DialogFragment newFragment = ConfirmFragment.newInstance(ConfirmFragment.READER_CONFIGURATION_CMD, 
		        		getString(R.string.reader_configuration_dialog_title), 
		        		getString(R.string.reader_configuration_dialog_message), 
		        		null, null);
		        newFragment.show(getSupportFragmentManager(), "dialog");
			}
			else
			{
				showParametersFragmentDialog();
			}
		}
		else if (mSetConfigurationButton.getText().equals(getText(R.string.dfu_action_get_properties)))
		{
			GetProperties();
		}
	}

	@Override
	public void setConfiguration(String properties) {
		if (properties == null) {
			mIsConfigModeOff = true;
		}
		else
		{
			mCurrProperties = properties;
		}

		final Intent service = new Intent(this, BleConfigConnService.class);
        service.putExtra(BleConfigConnService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        service.putExtra(BleConfigConnService.EXTRA_DEVICE_NAME, mDeviceName);
        service.putExtra(BleConfigConnService.EXTRA_CURRENT_OPERATION, BleConfigConnService.SET_CONFIG);
        
        String setConfigurationMessage;
        // The exit message is built from the reader's properties alone. The configuration message
        // combines them with the pending mCurrProperties.
        if (mIsConfigModeOff) {
        	setConfigurationMessage = mBleProperties.AssemblyExitConfigMode(mGetProperties);	
        }
        else
        {
        	setConfigurationMessage = mBleProperties.AssemblySetConfiguration(mGetProperties, mCurrProperties);
        }

        service.putExtra(BleConfigConnService.EXTRA_GET_PROPERTIES, setConfigurationMessage);
        DebugLogger.loge(TAG, "SET CONFIGURATION DATA: " + setConfigurationMessage );
        // The delay is passed once and then cleared, so only the first start after an upload
        // waits.
        if (mDelayBeforeConnection > 0) {
            service.putExtra(BleConfigConnService.EXTRA_DELAY_BEFORE_CONNECTION, mDelayBeforeConnection);
            mDelayBeforeConnection = 0;
        }

        mCurrentOperation = BleConfigConnService.SET_CONFIG;

		// Scanning stops and the GUI is locked before the service starts, so no button can start a
		// second operation meanwhile.
		stopBleScan(true);
		showGui(mCurrentOperation);
        startService(service);
	}
	
	/**
	 * Starts GET_CONFIG1 with an empty properties extra. The result comes back through
	 * mDfuUpdateReceiver, which stores the new strings and re-renders.
	 */
	public void GetProperties() {
		stopBleScan(true);
		showGui(BleConfigConnService.GET_CONFIG1);


        // Start service responsible for connection 
        final Intent service = new Intent(this, BleConfigConnService.class);
        service.putExtra(BleConfigConnService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        service.putExtra(BleConfigConnService.EXTRA_DEVICE_NAME, mDeviceName);
        service.putExtra(BleConfigConnService.EXTRA_CURRENT_OPERATION, BleConfigConnService.GET_CONFIG1);
        service.putExtra(BleConfigConnService.EXTRA_GET_PROPERTIES, "");

        // Consumes the one-shot delay set after a completed upload, exactly as setConfiguration
        // does.
        if (mDelayBeforeConnection > 0) {
            service.putExtra(BleConfigConnService.EXTRA_DELAY_BEFORE_CONNECTION, mDelayBeforeConnection);
            mDelayBeforeConnection = 0;
        }

        mCurrentOperation = BleConfigConnService.GET_CONFIG1;
        startService(service);				
	}	

	
	

	/**
	 * Makes the reader's own properties the pending configuration and drops the template label.
	 */
	public void setConfigurationFromReader() {
		mCurrProperties = mGetProperties;
		mCurrentTemplateName = "";
	}
	
	/**
	 * Makes the active template's properties pending; does nothing without a template.
	 */
	public void setConfigurationFromTemplate() {
		if (activatedTemplate != null) {
			mCurrProperties = activatedTemplate.properties;
			mCurrentTemplateName = activatedTemplate.name;
		}
	}
	
	@Override
	public void onSetCurrentProperties() {
		setConfigurationFromReader();
	}
	



	/**
	 * Displays the GUI in uploading mode.
	 * @param currentOperation the operation being started
	 */
	private void showGui(int currentOperation) {
		// All action buttons are locked. During an upload the Upload button stays enabled and is
		// relabelled as cancel, which routes a press to showUploadCancelDialog while the
		// in-progress preference is set.
		mProgressBar.setVisibility(View.VISIBLE);
		mTextPercentage.setVisibility(View.VISIBLE);
		mSelectFileButton.setEnabled(false);

		mSetConfigurationButton.setEnabled(false);
		mConfigModeOffButton.setEnabled(false);


		if (currentOperation == BleConfigConnService.UPLOAD_FW) {
			mTextUploading.setVisibility(View.VISIBLE);
			mTextUploading.setText(R.string.dfu_uploading_label);
			mUploadButton.setEnabled(true);
			mUploadButton.setText(R.string.dfu_action_upload_cancel);
		} else {

			if (currentOperation == BleConfigConnService.SET_CONFIG) {

				if (mIsConfigModeOff)
					mTextUploading.setText(R.string.dfu_config_mode_off);
				else
					mTextUploading.setText(R.string.dfu_set_configuring_label);
			}
			else
				mTextUploading.setText(R.string.dfu_get_configuring_label);


			mTextUploading.setVisibility(View.VISIBLE);
			mUploadButton.setEnabled(false);
		}
	}

	/**
	 * Updates the progress bar with given progress.
	 * 
	 * @param progress
	 *            the value between 0-100 or a negative status code
	 */
	private void updateProgressBar(final int progress, final boolean error) {
		// Negative values are status codes, each shown with an indeterminate bar and its own
		// label; PROGRESS_COMPLETED is completion. Any other value is either an error code, passed
		// to showErrorMessage, or a percentage: 42 sets the bar to 42 and formats the percent text.
		switch (progress) {
		case BleConfigConnService.PROGRESS_READY:
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_status_ready);
			break;
		case BleConfigConnService.PROGRESS_CONNECTING:
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_status_connecting);
			break;
		case BleConfigConnService.PROGRESS_STARTING:
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_status_starting);
			break;
		case BleConfigConnService.PROGRESS_DISCONNECTING: // indeterminate
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_status_disconnecting);
			break;
		case BleConfigConnService.PROGRESS_VALIDATING:
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_status_validating);
			break;
		case BleConfigConnService.PROGRESS_COMPLETED: 
			mTextPercentage.setText(R.string.dfu_status_completed);
			// let's wait a bit until we cancel the notification
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showTransferSuccessMessage();

					// if this activity is still open and upload process was completed, cancel the notification
					final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					manager.cancel(BleConfigConnService.NOTIFICATION_ID);
				}
			}, 200);
			break;
		default:
			mProgressBar.setIndeterminate(false);
			if (error) {
				showErrorMessage(progress);
			} else {
				mProgressBar.setProgress(progress);
				mTextPercentage.setText(getString(R.string.progress, progress));
			}
			break;
		}
	}

	private void showSuccessMessage(int successMessageId) {

		mProgressBar.setVisibility(View.INVISIBLE);
		mTextPercentage.setVisibility(View.INVISIBLE);
		showToast(getString(successMessageId));
	} 

	private void showTransferSuccessMessage() {

		// The toast is chosen by the operation just finished. Both properties reads share one
		// message, and any other value shows none.
		if (mCurrentOperation == BleConfigConnService.UPLOAD_FW) {
			showToast(getString(R.string.dfu_status_completed_msg));
		}
		else {
			if (mCurrentOperation == BleConfigConnService.SET_CONFIG) {
				showToast(getString(R.string.dfu_status_set_properties_msg));
			}
			else {
				if (mCurrentOperation == BleConfigConnService.GET_CONFIG1 || mCurrentOperation == BleConfigConnService.GET_CONFIG2) {
					showToast(getString(R.string.dfu_status_get_properties_msg));
				}
			}
		}

		// After an upload, the file selection is cleared as well as the progress views.
		if (mCurrentOperation == BleConfigConnService.UPLOAD_FW) {
	        onLoaderReset(null);
			// and clear the status
			clearUI();
		}
	}
	@Override
	public void onUploadCanceled() {
    	// Resets the UI and restarts scanning, which the upload had stopped.
    	clearUI();
		startBleScan();
		showToast("Uploading of the firmware has been canceled.");			
	}

	private void showErrorMessage(int message) {
		
		// Codes whose second byte is 0x06 while an operation is active are treated as
		// end-of-transaction codes indexed by their low byte. All other codes go to
		// GattError.parse as they are.
		final int scanerr = 0xff00 & message;
		int error = message;
		
		mProgressBar.setVisibility(View.INVISIBLE);
		mTextPercentage.setVisibility(View.INVISIBLE);
		mTextUploading.setVisibility(View.INVISIBLE);
		if (mCurrentOperation != 0 && scanerr == BleConfigConnService.ERROR_END_OF_TRANSACTION_MASK) { 


			error = message & 0x00ff;
			String eMessage = "";  

			if (mCurrentOperation == BleConfigConnService.UPLOAD_FW) {
				eMessage = "Upload failed: ";
			}
			else {
				if (mCurrentOperation == BleConfigConnService.GET_CONFIG1) {
					eMessage = "Get properties failed: ";
				}
				else {
					if (mCurrentOperation == BleConfigConnService.GET_CONFIG2) {
						eMessage = "Get properties 2 failed: ";
					}
					else {
						if (mIsConfigModeOff) {
							eMessage = "Closing config mode failed: ";
						}
						else
							eMessage = "Set configuration failed: ";
					}
				}
			}

			eMessage += "End of transaction ";

			// Example: 0x060A during an upload or a set configuration gives low byte 10 and shows
			// the admin-card prompt as a long toast, instead of the generic text.
			if ((mCurrentOperation == BleConfigConnService.UPLOAD_FW || mCurrentOperation == BleConfigConnService.SET_CONFIG) && error == BleConfigConnService.MESSAGE_EOT_CONFIG_FORBIDDEN_ERROR) {
				eMessage = "The reader is not in config mode.\nPlease apply admin card.";
				showToastLong(eMessage);
				
			}
			else {
				
				// Example: 0x0604 during a properties read builds "Get properties failed: End of
				// transaction (CON TIMEOUT)". Unlisted low bytes are printed as decimal numbers.
				switch (error) {
				case BleConfigConnService.MESSAGE_EOT_UNKNOWN:
					eMessage += "(UNKNOWN)";
					break;
				case BleConfigConnService.MESSAGE_EOT_SUCCESS:
					eMessage += "(SUCCESS)";
					break;
				case BleConfigConnService.MESSAGE_EOT_SAM_REJECTED:
					eMessage += "(SAM REJECTED)";
					break;
				case BleConfigConnService.MESSAGE_EOT_SAM_ANTIPASS_BACK_REJECTED:
					eMessage += "(SAM ANTIPASS BACK REJECTED)";
					break;
				case BleConfigConnService.MESSAGE_EOT_CON_TIMEOUT:
					eMessage += "(CON TIMEOUT)";
					break;
				case BleConfigConnService.MESSAGE_EOT_FRAGMENT_TIMEOUT:
					eMessage += "(FRAGMENT TIMEOUT)";
					break;
				case BleConfigConnService.MESSAGE_EOT_MESSAGE_TIMEOUT:
					eMessage += "(MESSAGE TIMEOUT)";
					break;
				case BleConfigConnService.MESSAGE_EOT_LENGTH_ERROR:
					eMessage += "(LENGTH ERROR)";
					break;
				case BleConfigConnService.MESSAGE_EOT_DFU_ERROR:
					eMessage += "(DFU ERROR)";
					break;
				case BleConfigConnService.MESSAGE_EOT_FLASH_ERROR:
					eMessage += "(FALSH ERROR)";
					break;
				case BleConfigConnService.MESSAGE_EOT_CONFIG_FORBIDDEN_ERROR:
					eMessage += "(CONFIG FORBIDDEN ERROR)";
					break;
				default:
					eMessage += "(" + error + ")";
					break;
				}
				showToast(eMessage);
			}				
		}

		else {
			if (mCurrentOperation == BleConfigConnService.UPLOAD_FW) {
				showToast("Upload failed: " + GattError.parse(message) + " (" + error + ")");
			}
			else {
				if (mCurrentOperation == BleConfigConnService.GET_CONFIG1) {
					showToast("Get properties failed: " + GattError.parse(message) + " (" + error + ")");
				}
				else {
					if (mCurrentOperation == BleConfigConnService.GET_CONFIG2) {
						showToast("Get properties 2 failed: " + GattError.parse(message) + " (" + error + ")");
					}
					else {

						if (mIsConfigModeOff) {
							showToast("Closing config mode failed: " + GattError.parse(message) + " (" + error + ")");
						}
						else

							showToast("Set configuration failed: " + GattError.parse(message) + " (" + error + ")");
					}
				}
			}				
		}

		// Every error path ends idle, with buttons re-enabled and mCurrentOperation and
		// mIsConfigModeOff reset.
		clearUI();
	}

	/**
	 * Returns the screen to idle. Config-mode-off is enabled only when properties are known, and
	 * the Upload label is restored only after an upload. Because it resets mCurrentOperation and
	 * mIsConfigModeOff, callers must read those fields before calling it.
	 */
	private void clearUI() {
		mProgressBar.setVisibility(View.INVISIBLE);
		mTextPercentage.setVisibility(View.INVISIBLE);
		mTextUploading.setVisibility(View.INVISIBLE);
		mSelectFileButton.setEnabled(true);

		mSetConfigurationButton.setEnabled(true);

		if (mGetProperties != null && !mGetProperties.isEmpty())
			mConfigModeOffButton.setEnabled(true);
		else
			mConfigModeOffButton.setEnabled(false);

		mUploadButton.setEnabled(mStatusOk);				
		if (mCurrentOperation == BleConfigConnService.UPLOAD_FW)
			mUploadButton.setText(R.string.dfu_action_upload);

		mCurrentOperation = 0;	
		mIsConfigModeOff = false;
	}

	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Each broadcast overwrites mCurrentOperation from its extra, defaulting to UPLOAD_FW when
			// the extra is missing.
			int currentOperation = intent.getIntExtra(BleConfigConnService.EXTRA_CURRENT_OPERATION, BleConfigConnService.UPLOAD_FW);
			mCurrentOperation = currentOperation; 
			if (BleConfigConnService.BROADCAST_PROGRESS.equals(action)) {
				final int progress = intent.getIntExtra(BleConfigConnService.EXTRA_DATA, 0);
				// Completion is handled here instead of in updateProgressBar, because what comes
				// next depends on which operation finished.
				if (progress == BleConfigConnService.PROGRESS_COMPLETED) {

	                DebugLogger.logi("BleConfigReaderActivity", "currentOperation = " + currentOperation);
					if (currentOperation == BleConfigConnService.GET_CONFIG2 ||
							currentOperation == BleConfigConnService.SET_CONFIG ||
							currentOperation == BleConfigConnService.GET_CONFIG1) {

						// In config-off mode, a completed write means the reader has left config
						// mode, so the screen refreshes and scanning resumes. A completed read
						// stores the fresh properties and immediately sends the exit message.
						if (mIsConfigModeOff) {

							if (currentOperation != BleConfigConnService.GET_CONFIG1 &&
								mCurrentOperation != BleConfigConnService.GET_CONFIG2) {
                                showSuccessMessage(R.string.dfu_status_config_mode_off);
                                clearUI();
                                showReaderData(false);
                                startBleScan();
							}
							else
							{
								mGetProperties = intent.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES);
								mGetProperties2 = intent.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES2);
		                        showSuccessMessage(R.string.dfu_status_get_properties_msg);
		                        setConfiguration(null);  
							}

						} else {
							mGetProperties = intent.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES);
							mGetProperties2 = intent.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES2);

			        		// After a configuration write, the properties are read again so the
			        		// screen shows what the reader now holds.
			        		if (currentOperation == BleConfigConnService.SET_CONFIG) {
								showSuccessMessage(R.string.dfu_status_set_properties_msg);
								GetProperties();
							}
			        		else {
			        			if (currentOperation == BleConfigConnService.GET_CONFIG1 ||
				        			   mCurrentOperation == BleConfigConnService.GET_CONFIG2) {
			        				showSuccessMessage(R.string.dfu_status_get_properties_msg);
					                clearUI();
					                showReaderData(false);
					                startBleScan();
			        			}
			        		}
						}
					}
					else {
		                showSuccessMessage(R.string.dfu_status_completed_msg);
		                clearUI();
		        		// After an upload, the follow-up properties read is started with the
		        		// post-upgrade delay. It is set after clearUI, which does not touch this
		        		// field.
		        		mDelayBeforeConnection = DELAY_FOR_GET_PROPERTIES_AFTER_FW_UPGRADE; 
		                GetProperties();
					}
				} else {
					updateProgressBar(progress, false);
				}
			} else if (BleConfigConnService.BROADCAST_ERROR.equals(action)) {
				final int error = intent.getIntExtra(BleConfigConnService.EXTRA_DATA, 0);
				// If writing a configuration fails while one is pending, the parameters dialog
				// reopens so the user can retry. In all other cases the pending configuration
				// reverts to the reader's properties.
				if (!mIsConfigModeOff && currentOperation == BleConfigConnService.SET_CONFIG && mCurrProperties != null && mCurrProperties.length() > 0) {
					showParametersFragmentDialog();
				}
				else {
					mCurrProperties = mGetProperties;
				}

				
				updateProgressBar(error, true);
				
				
				
				// We have to wait a bit before canceling notification.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// if this activity is still open, cancel the notification
						final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						manager.cancel(BleConfigConnService.NOTIFICATION_ID);
					}
				}, 200);
				
				// Re-read with a default of 0 here, so a missing extra does not count as an upload
				// for the re-render check.
				currentOperation = intent.getIntExtra(BleConfigConnService.EXTRA_CURRENT_OPERATION, 0);
				if (currentOperation == BleConfigConnService.GET_CONFIG1 ||
						currentOperation == BleConfigConnService.GET_CONFIG2) {
					// After a failed read, re-renders from whatever properties are held, which
					// also resets the configuration button's mode.
					showReaderData(false);
				}
				
				// Scanning resumes after any error, because every operation stopped it.
				startBleScan();
			}
		}
	};

	// Handlers for BleConfigApp

	private void startBleScan() {
		// mBleScanner is created in showReaderData(true), so before that both scan helpers do
		// nothing.
		if (mBleScanner != null)
			mBleScanner.startScan();
	}

	/**
	 * True also resets the RSSI labels to their disabled text; onPause passes false and leaves
	 * them.
	 */
	private void stopBleScan(boolean bEnableItemMenu) {
		if (mBleScanner != null) {
			mBleScanner.stopScan(bEnableItemMenu);

			if (bEnableItemMenu) {
				mRssiTextView.setText(R.string.rssi_disabled);
				mQualityTextView.setText(" ");
			}
		}
	}


			
	///  BleScanner.OnBleSelectedDeviceScannerListener methods

	@Override 
	public void setRssiNoSignal() {
		mRssiTextView.setText(R.string.rssi_no_signal);
		mQualityTextView.setText(" ");		
	}

	@Override
	public void updateScannedDevice(final BluetoothDevice device, final int rssi) {
		// Posted to the UI thread because the scanner may call back on another thread, and the
		// views below must only be touched from the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stamped for every scan result, including other devices.
				mBleScanner.mCurrentUpdate = System.currentTimeMillis();
				// Only the selected reader counts, matched by both name and address, and only
				// after setGUI has bound the views.
				if (device != null && device.getName() != null && device.getAddress() != null && 
						device.getName().equals(mDeviceName) && device.getAddress().equals(mDeviceAddress) &&
						mGuiInitialized) {
					// Maps -127..+20 dBm linearly onto 0..100. Example: -70 gives 100*57/147 =
					// 38.77, truncated to 38, which is Medium. At or below 10 (about -112 dBm)
					// counts as no signal; up to 28 is weak, up to 45 medium, and above 45 good.
					int rssiPercent = (int) (100.0f * (127.0f + rssi) / (127.0f + 20.0f));



						if (rssiPercent <= ExtendedBluetoothDevice.WEAK) {
							mRssiTextView.setText(R.string.rssi_no_signal);
							mQualityTextView.setText(" ");
						}
						else {
							String quality = "(" + getString(R.string.rssi_week) + ")";
							if (rssiPercent > ExtendedBluetoothDevice.WEAK && rssiPercent <= ExtendedBluetoothDevice.MEDIUM) {
			                    quality = "(" + getString(R.string.rssi_week) + ")"; 
							}
							else {
								if (rssiPercent > ExtendedBluetoothDevice.MEDIUM && rssiPercent <= ExtendedBluetoothDevice.GOOD) {
				                    quality = "(" + getString(R.string.rssi_medium) + ")"; 
								}
								else
								{
				                    quality = "(" + getString(R.string.rssi_good) + ")";                 
								}
							}
							


							// The display changes only when the RSSI moved more than 5 dB from the
							// last value shown or the quality band changed.
							if ((Math.abs(rssi - mBleScanner.mPrevRssi) > 5) ||
									!quality.equals(mQualityTextView.getText())) {

								// Throttle display updates; skip this scan result entirely if too recent
								if (!mRssiTextView.getText().equals(getText(R.string.rssi_disabled)) && 
										!mRssiTextView.getText().equals(getText(R.string.rssi_no_signal)) &&
										(System.currentTimeMillis() - mBleScanner.mLastUpdate) < 500) {
									return;
								}
								mQualityTextView.setText(quality);
								mRssiTextView.setText(String.format("%ddBm", rssi));
								mBleScanner.mPrevRssi = rssi;
							}
						}
					



					// Set on every accepted result for the selected reader, even when the display
					// did not change. The 500 ms window therefore counts from the last accepted
					// result, not from the last visible update.
					mBleScanner.mReaderIsNotDetected = -1000;
					mBleScanner.mLastUpdate = System.currentTimeMillis();
				}
			}
		});
	}


}
