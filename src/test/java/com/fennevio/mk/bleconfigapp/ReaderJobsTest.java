/*
 * Robolectric tests that drive the app's screens and BleConfigConnService through whole jobs
 * against ReaderStandIn. They cover scanning, property reads, configuration writes, leaving config
 * mode, firmware upload and cancel, and the error toasts. Each job follows the same order: a UI
 * action makes the activity start the service, runStartedService runs that start command by hand,
 * and waitFor idles the main looper until a toast, a started activity or the session-end
 * preference shows the result. ScreensTest also uses the static helpers.
 */
package com.fennevio.mk.bleconfigapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennevio.mk.bleconfigapp.utils.ByteUtils;
import com.fennevio.mk.bleconfigapp.utils.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The jobs run end to end through the app's own code and the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        ReaderStandIn.install();
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager is one per process: drop it, with the receivers that earlier
        // tests' activities left registered.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field set to null, the next getInstance call builds a new manager that
        // has no receivers.
        instance.set(null, null);
    }

    /** Runs the service that an activity started, until the activity has its answer. */
    static void runStartedService(Application app) {
        final Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", service);
        // Robolectric does not run a started service on its own, so the intent is given to a new
        // service instance built here, always with startId 1.
        Robolectric.buildService(BleConfigConnService.class, service).create().startCommand(0, 1);
    }

    /** Idles the main looper while the service works on its own thread. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        // The deadline is 30 seconds of real time. Each round advances main-looper time by 50 ms,
        // which delivers posted and delayed tasks, and then sleeps 50 ms of real time so the
        // worker can progress.
        final long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of quietly ending the wait.
                throw new AssertionError(e);
            }
        }
    }

    /** Connect, the scanner lists the reader, a pick reads its properties. */
    static Intent connectAndGetProperties(Application app, BleConfigStartUpActivity startUp) {
        startUp.onConnectClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The advertisement is sent after the idle, once the scan started by the click is running.
        // The 100 ms idle that follows lets the scanner dialog list it.
        ReaderStandIn.advertise(-60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final Dialog scanner = ShadowDialog.getLatestDialog();
        final ListView list = scanner.findViewById(android.R.id.list);
        final ListAdapter adapter = list.getAdapter();
        // The scanner adapter may hold rows other than devices, so the loop finds the first
        // ExtendedBluetoothDevice row. If there is none, the loop runs past the end of the
        // adapter.
        int position = 0;
        while (!(adapter.getItem(position) instanceof ExtendedBluetoothDevice)) {
            position++;
        }
        assertEquals(ReaderStandIn.NAME, ((ExtendedBluetoothDevice) adapter.getItem(position)).device.getName());
        // Picking the device makes the start-up screen start the service for the property read,
        // which runStartedService then runs.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(app);
        // A one-slot array lets the lambda store the intent, since a lambda can capture only
        // effectively final locals.
        final Intent[] reader = new Intent[1];
        // The service's answer shows as the start-up screen starting the reader screen, and that
        // intent is returned.
        waitFor(() -> (reader[0] = shadowOf(startUp).getNextStartedActivity()) != null);
        return reader[0];
    }

    @Test
    public void anAdvertisementWithAnotherServiceAfterTheReadersKeepsTheReadersBrand() throws Exception {
        // SERVICE without dashes has 32 hex digits. Keeping the first 26 and appending BRAND puts
        // the brand in place of the last six digits.
        final String reader = ReaderStandIn.SERVICE.toString().replace("-", "").substring(0, 26) + ReaderStandIn.BRAND;
        // Each UUID is reversed into the little-endian byte order in which advertising data
        // carries 128-bit UUIDs. The reader's UUID comes first and a second service follows, 32
        // bytes in all.
        final byte[] services = HexUtils.toBytes(ByteUtils.convertLeBe(reader)
                + ByteUtils.convertLeBe("0000180F00001000800000805F9B34FB"));
        // The AD structure is a length byte that counts the type byte plus the data, 33 here, then
        // type 0x07, the complete list of 128-bit service UUIDs.
        final byte[] record = new byte[2 + services.length];
        record[0] = (byte) (1 + services.length);
        record[1] = 0x07;
        System.arraycopy(services, 0, record, 2, services.length);
        final ScannerServiceParser parser = new ScannerServiceParser();
        parser.decodeDeviceAdvData(record, ReaderStandIn.SERVICE, null);
        assertTrue(parser.isValidSensor());
        // The parser must report the reader's brand and not a value taken from the service listed
        // after it.
        assertEquals(ReaderStandIn.BRAND, parser.getUUID());
    }

    @Test
    public void aScanThatEndsLeavesNoTaskBehind() {
        final BleConfigStartUpActivity startUp = Robolectric.setupActivity(BleConfigStartUpActivity.class);
        startUp.onConnectClicked(null);
        // Eleven seconds of looper time let the scan run out. After that the dialog button reads
        // scan again, and a next task time of zero means nothing is left scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(app.getString(R.string.scanner_action_scan),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.action_cancel)).getText().toString());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void getPropertiesOpensTheReaderScreenWithNameVersionHwIdAndBrand() {
        final BleConfigStartUpActivity startUp = Robolectric.setupActivity(BleConfigStartUpActivity.class);
        final Intent intent = connectAndGetProperties(app, startUp);
        assertEquals(BleConfigReaderActivity.class.getName(), intent.getComponent().getClassName());
        // The properties read over the connection arrive as a string extra and must equal
        // ExtendedTemplate.mDefaultProperties.
        assertEquals(ExtendedTemplate.mDefaultProperties,
                intent.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES));

        // The reader screen is built from that same intent, so its name line and HW ID show what
        // the service read, including version v01.16.
        final Activity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, intent).setup().get();
        final String name = ((TextView) reader.findViewById(R.id.device_name)).getText().toString();
        assertTrue(name, name.startsWith(ReaderStandIn.NAME) && name.contains("v01.16"));
        assertEquals("Static Random Address (HW ID): C0FFEF123456",
                ((TextView) reader.findViewById(R.id.hw_id)).getText().toString());
    }

    /**
     * Builds a reader-screen intent straight from ReaderStandIn's address, name and both property
     * strings, so these tests skip the scan.
     */
    static Intent readerIntent(Application app) {
        final Intent intent = new Intent(app, BleConfigReaderActivity.class);
        intent.putExtra(BleConfigConnService.EXTRA_DEVICE_ADDRESS, ReaderStandIn.ADDRESS);
        intent.putExtra(BleConfigConnService.EXTRA_DEVICE_NAME, ReaderStandIn.NAME);
        intent.putExtra(BleConfigConnService.EXTRA_GET_PROPERTIES, ReaderStandIn.properties);
        intent.putExtra(BleConfigConnService.EXTRA_GET_PROPERTIES2, ReaderStandIn.properties2);
        return intent;
    }

    private void awaitToast(String text) {
        // Passes once the latest toast has exactly this text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void setConfigurationWritesTheBrandPickedInTheUuidPicker() {
        final BleConfigReaderActivity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, readerIntent(app)).setup().get();
        reader.findViewById(R.id.action_set_properties).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // select_uuid opens the UUID list, and row 1, which is not the OEM entry, is picked;
        // picking it closes the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.select_uuid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView uuids = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        uuids.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The last shown dialog is the dismissed UUID list, so the parameters dialog is the one
        // shown before it.
        final Dialog dialog = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        dialog.findViewById(R.id.apply_changes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Applying leads to two service runs: first the set job, whose toast is awaited, then a
        // property read that refreshes the name line, which must end with the picked brand.
        runStartedService(app);
        awaitToast(app.getString(R.string.dfu_status_set_properties_msg));
        runStartedService(app);
        awaitToast(app.getString(R.string.dfu_status_get_properties_msg));
        final String name = ((TextView) reader.findViewById(R.id.device_name)).getText().toString();
        assertTrue(name, name.endsWith(" - Assa"));
    }

    @Test
    public void configModeOffReadsThenSendsTheExitMessage() {
        // Config mode off is two runs in a fixed order: the properties are read first, then the
        // exit message is sent.
        final BleConfigReaderActivity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, readerIntent(app)).setup().get();
        reader.findViewById(R.id.action_turn_off_admin_mode).performClick();
        runStartedService(app);
        awaitToast(app.getString(R.string.dfu_status_get_properties_msg));
        runStartedService(app);
        awaitToast(app.getString(R.string.dfu_status_config_mode_off));
    }

    /** A firmware image of a header and blocks of 64 bytes, picked on the reader screen. */
    private BleConfigReaderActivity readerWithImage(byte[] image) throws java.io.IOException {
        // Fills the given zeroed array as a 16-byte header plus payload, writes it to a file and
        // opens the reader screen with it. Each payload byte is set to its own index, so a
        // misplaced block changes the compared image.
        image[0] = 16;
        image[13] = 64;
        for (int i = 16; i < image.length; i++) {
            image[i] = (byte) i;
        }
        final java.io.File file = new java.io.File(app.getFilesDir(), "reader.bin");
        java.nio.file.Files.write(file.toPath(), image);
        final BleConfigReaderActivity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, readerIntent(app)).setup().get();
        // onActivityResult is called directly with request code 1 and a file Uri, in place of a
        // picker returning one.
        reader.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        assertEquals("reader.bin", ((TextView) reader.findViewById(R.id.file_name)).getText().toString());
        return reader;
    }

    @Test
    public void firmwareUploadSendsTheImageBlockByBlock() throws Exception {
        // 16 + 150 bytes are expected to go as four blocks whose concatenation is the whole image.
        // With 64-byte blocks, that means the header goes alone and the payload goes as 64, 64 and
        // 22 bytes.
        final byte[] image = new byte[16 + 150];
        final BleConfigReaderActivity reader = readerWithImage(image);
        reader.findViewById(R.id.action_upload).performClick();
        runStartedService(app);
        awaitToast(app.getString(R.string.dfu_status_completed_msg));
        assertEquals(4, ReaderStandIn.firmware.size());
        final java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
        for (byte[] block : ReaderStandIn.firmware) {
            sent.write(block);
        }
        assertTrue(java.util.Arrays.equals(image, sent.toByteArray()));
    }

    private void awaitSessionEnd() {
        // Waits until the service sets PREFS_DFU_IN_PROGRESS to false; while the flag is unset,
        // the default of true keeps it waiting. The idle afterwards runs main-thread work posted
        // at the end of the session.
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(BleConfigConnService.PREFS_DFU_IN_PROGRESS, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCancelledUploadLeavesTheServiceFreeForTheNextRead() throws Exception {
        // Thirty payload blocks, so the upload is still running when the cancel question is
        // answered.
        final BleConfigReaderActivity reader = readerWithImage(new byte[16 + 64 * 30]);
        reader.findViewById(R.id.action_upload).performClick();
        // The controller is kept so the next job can be given to this same service instance.
        final ServiceController<BleConfigConnService> service = Robolectric.buildService(
                BleConfigConnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> ReaderStandIn.firmware.size() > 1);
        // A second click on upload while an upload is running brings up the cancel question, and
        // OK aborts the upload.
        reader.findViewById(R.id.action_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSessionEnd();
        // The abort took effect before all 30 blocks were sent.
        assertTrue(ReaderStandIn.firmware.size() < 30);

        reader.findViewById(R.id.action_turn_off_admin_mode).performClick();
        // The second start command, with startId 2, goes to the same instance. A successful read
        // shows that the cancelled session released the service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitToast(app.getString(R.string.dfu_status_get_properties_msg));
    }

    @Test
    public void aReaderThatRefusesNotificationsEndsTheSessionWithThatError() {
        final BleConfigReaderActivity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, readerIntent(app)).setup().get();
        ReaderStandIn.refuseNotifications = true;
        reader.findViewById(R.id.action_turn_off_admin_mode).performClick();
        runStartedService(app);
        awaitSessionEnd();
        // Error toasts take the form "Get properties failed: " followed by GattError.parse(code)
        // and the code in brackets.
        assertEquals("Get properties failed: " + GattError.parse(BleConfigConnService.ERROR_SUBSCRIBE_NOTIFICATION)
                + " (" + BleConfigConnService.ERROR_SUBSCRIBE_NOTIFICATION + ")", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFirmwareStreamResetToItsMarkReadsTheHeaderAgain() throws Exception {
        final byte[] image = new byte[40];
        image[0] = 16;
        image[13] = 4;
        final FWInputStream in = new FWInputStream(new java.io.ByteArrayInputStream(image));
        in.mark(image.length);
        in.readHeader();
        in.reset();
        assertEquals(40, in.sizeInBytes());
        assertEquals(16, in.readHeader().length);
    }

    @Test
    public void anActiveTemplateIsOfferedAndWrittenToTheReader() {
        // The template is the reader's current configuration with only mUUIDbase changed. It is
        // stored as Lobby in the properties file and selected through TEMPLATE_NAME.
        final ConfigurationParameters configuration = new BleProperties().getConfiguration(ReaderStandIn.properties);
        configuration.mUUIDbase = "000001";
        final java.util.Properties templates = new java.util.Properties();
        templates.setProperty("Lobby", configuration.getProperties());
        BleConfigStartUpActivity.saveProperties(app.getFilesDir().getPath() + "/BleConfigApp.properties", templates);
        // commit() writes synchronously, so the screen built next reads the selection.
        app.getSharedPreferences("TEMPLATE_PROPERTIES", 0).edit().putString("TEMPLATE_NAME", "Lobby").commit();

        final BleConfigReaderActivity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, readerIntent(app)).setup().get();
        // Opening the reader screen offers the active template at once, with a message that ends
        // in the quoted template name.
        final android.app.AlertDialog offer = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(offer).getMessage().toString().endsWith("\"Lobby\""));
        offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(app);
        awaitToast(app.getString(R.string.dfu_status_set_properties_msg));
        // The written base is read back from ReaderStandIn.properties, which the set job changed.
        assertEquals("000001", new BleProperties().getConfiguration(ReaderStandIn.properties).mUUIDbase);
    }

    @Test
    public void aReaderThatRefusesGivesTheEndOfTransactionToast() {
        // The refusal is set before the start-up screen connects, so it applies to the property
        // read that the pick triggers.
        ReaderStandIn.refuseStatus = BleConfigConnService.MESSAGE_EOT_SAM_REJECTED;
        final BleConfigStartUpActivity startUp = Robolectric.setupActivity(BleConfigStartUpActivity.class);
        connectAndGetProperties(app, startUp);
        assertEquals("Get properties failed: End of transaction (SAM REJECTED)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReaderThatDropsTheConnectionGivesTheGattErrorToast() {
        final BleConfigReaderActivity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, readerIntent(app)).setup().get();
        // The toast is awaited until one exists and is then checked against the same format with
        // code 133.
        ReaderStandIn.dropStatus = 133;
        reader.findViewById(R.id.action_turn_off_admin_mode).performClick();
        runStartedService(app);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Get properties failed: " + GattError.parse(133) + " (133)", ShadowToast.getTextOfLatestToast());
    }
}
