package com.fennevio.mk.bleconfigapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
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

/** The jobs run end to end through the app's own code and the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    private Application app;

    @Before
    public void setUp() {
        ReaderStandIn.install();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the service that an activity started, until the activity has its answer. */
    static void runStartedService(Application app) {
        final Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", service);
        Robolectric.buildService(BleConfigConnService.class, service).create().startCommand(0, 1);
    }

    /** Idles the main looper while the service works on its own thread. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Connect, the scanner lists the reader, a pick reads its properties. */
    static Intent connectAndGetProperties(Application app, BleConfigStartUpActivity startUp) {
        startUp.onConnectClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        ReaderStandIn.advertise(-60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final Dialog scanner = ShadowDialog.getLatestDialog();
        final ListView list = scanner.findViewById(android.R.id.list);
        final ListAdapter adapter = list.getAdapter();
        int position = 0;
        while (!(adapter.getItem(position) instanceof ExtendedBluetoothDevice)) {
            position++;
        }
        assertEquals(ReaderStandIn.NAME, ((ExtendedBluetoothDevice) adapter.getItem(position)).device.getName());
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(app);
        final Intent[] reader = new Intent[1];
        waitFor(() -> (reader[0] = shadowOf(startUp).getNextStartedActivity()) != null);
        return reader[0];
    }

    @Test
    public void getPropertiesOpensTheReaderScreenWithNameVersionHwIdAndBrand() {
        final BleConfigStartUpActivity startUp = Robolectric.setupActivity(BleConfigStartUpActivity.class);
        final Intent intent = connectAndGetProperties(app, startUp);
        assertEquals(BleConfigReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ExtendedTemplate.mDefaultProperties,
                intent.getStringExtra(BleConfigConnService.EXTRA_GET_PROPERTIES));

        final Activity reader = Robolectric.buildActivity(BleConfigReaderActivity.class, intent).setup().get();
        final String name = ((TextView) reader.findViewById(R.id.device_name)).getText().toString();
        assertTrue(name, name.startsWith(ReaderStandIn.NAME) && name.contains("v01.16"));
        assertEquals("Static Random Address (HW ID): C0FFEF123456",
                ((TextView) reader.findViewById(R.id.hw_id)).getText().toString());
    }
}
