/*
 * Robolectric tests of the screens around the reader jobs. They cover the splash hand-off, the
 * Bluetooth and location checks that gate the connect button, the About dialog, the file-browser
 * list, and the OEM UUID editor and UUID list rows. The reader-screen tests open that screen
 * through ReaderJobsTest.readerIntent, so no scan is needed.
 */
package com.fennevio.mk.bleconfigapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start-up checks and the dialogs of the two screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() {
        ReaderStandIn.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void splashLeadsToTheStartUpScreen() {
        final Activity splash = Robolectric.setupActivity(BleConfigSplashActivity.class);
        // The splash starts nothing at once. Within 1000 ms of looper time it starts the start-up
        // screen and finishes itself.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(BleConfigStartUpActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        final Activity startUp = Robolectric.setupActivity(BleConfigStartUpActivity.class);
        // When the start-up screen is set up with no changes, connect is enabled.
        assertTrue(startUp.findViewById(R.id.action_connect).isEnabled());
    }

    @Test
    public void bluetoothOffOrNoLocationPermissionKeepsConnectDisabled() {
        // With Bluetooth off, the screen asks the system to enable it and keeps connect disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity startUp = Robolectric.setupActivity(BleConfigStartUpActivity.class);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(startUp).getNextStartedActivityForResult().intent.getAction());
        assertFalse(startUp.findViewById(R.id.action_connect).isEnabled());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on but coarse location denied, the screen requests that permission and
        // still keeps connect disabled.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startUp = Robolectric.setupActivity(BleConfigStartUpActivity.class);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(startUp).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(startUp.findViewById(R.id.action_connect).isEnabled());
    }

    @Test
    public void aboutShowsTheAboutText() {
        final Activity startUp = Robolectric.setupActivity(BleConfigStartUpActivity.class);
        // The About menu item shows a dialog whose message is exactly dfu_about_text.
        shadowOf(startUp).clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dfu_about_text),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void withoutAFilePickerTheFileBrowserAppsAreOffered() {
        final BleConfigReaderActivity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, ReaderJobsTest.readerIntent(app)).setup().get();
        reader.findViewById(R.id.action_select_file).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView apps = dialog.findViewById(android.R.id.list);
        final String[] names = app.getResources().getStringArray(R.array.dfu_app_file_browser);
        // The list has one row for each entry of dfu_app_file_browser, and row 2 shows names[2].
        assertEquals(names.length, apps.getAdapter().getCount());
        assertEquals(names[2], ((TextView) apps.getAdapter().getView(2, null, apps)).getText().toString());
        // Checking row 2 and pressing OK starts an activity whose data is entry 2 of
        // dfu_app_file_browser_action, so the two arrays must stay in the same order.
        apps.setItemChecked(2, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getResources().getStringArray(R.array.dfu_app_file_browser_action)[2],
                shadowOf(reader).getNextStartedActivity().getData().toString());
    }

    @Test
    public void anOemUuidMustBeHexAboveTheKnownBrands() {
        final BleConfigReaderActivity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, ReaderJobsTest.readerIntent(app)).setup().get();
        reader.findViewById(R.id.action_set_properties).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog parameters = ShadowDialog.getLatestDialog();
        // Position 3 of the UUID list is the OEM entry. Each pass opens the list, enters a value
        // in the OEM editor and saves it.
        for (String entered : new String[] {"01", "1A"}) {
            parameters.findViewById(R.id.select_uuid).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            final ListView uuids = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
            uuids.performItemClick(null, 3, 3);
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog edit = ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.edit_message)).setText(entered);
            edit.findViewById(R.id.action_save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The latest toast must be oem_wrong_value, while the value shown must come from 1A.
        assertEquals(app.getString(R.string.oem_wrong_value), ShadowToast.getTextOfLatestToast());
        // An accepted value is shown zero-padded to six digits inside angle brackets, with OEM as
        // the name.
        assertEquals("<00001A>", ((TextView) parameters.findViewById(R.id.uuidValue)).getText().toString());
        assertEquals("OEM", ((TextView) parameters.findViewById(R.id.uuidName)).getText().toString());
    }

    @Test
    public void aRecycledUuidRowShowsNoValueForTheOemEntry() {
        final BleConfigReaderActivity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, ReaderJobsTest.readerIntent(app)).setup().get();
        reader.findViewById(R.id.action_set_properties).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_uuid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView uuids = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The row built for position 1 is passed as convertView for position 3, so the OEM row
        // must clear the value text left by the brand row.
        final android.view.View row = uuids.getAdapter().getView(3, uuids.getAdapter().getView(1, null, uuids), uuids);
        assertEquals(ExtendedUuid.OEM_APP_LABEL.getName(), ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.value)).getText().toString());
    }
}
