/*
 * STAND-IN for the BLE reader, which cannot be had here. It plugs into Robolectric's Bluetooth
 * shadows: turns the adapter on, advertises the reader to the running scans, and (through the
 * Gatt shadow below, named in robolectric.properties) answers the app's GATT calls on its own
 * thread, speaking the ProtocolV1 fragment protocol: it sends the properties it holds, keeps the
 * values of a set-configuration message, and takes a firmware image block by block.
 */
package com.fennevio.mk.bleconfigapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import com.fennevio.mk.bleconfigapp.fragment.ProtocolV1Fragment;
import com.fennevio.mk.bleconfigapp.fragment.ProtocolV1FragmentFactory;
import com.fennevio.mk.bleconfigapp.fragment.ProtocolV1ReceiveBuffer;
import com.fennevio.mk.bleconfigapp.utils.ByteUtils;
import com.fennevio.mk.bleconfigapp.utils.HexUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReaderStandIn {
    public static final String ADDRESS = "C0:FF:EE:12:34:56";
    public static final String NAME = "Reader";
    /** Brand part of the advertised service UUID (ExtendedUuid "HID"). */
    public static final String BRAND = "000002";
    static final UUID SERVICE = UUID.fromString("00009800-0000-1000-8000-00177A000000");
    static final UUID PACKET = UUID.fromString("0000AA00-0000-1000-8000-00177A000000");
    static final UUID NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The properties the reader holds (GET_PROPERTIES answer), firmware version 1.16, HW ID. */
    public static String properties;
    public static String properties2 = "AC0C" + "80020110" + "8106" + "563412EFFFC0";
    /** End-of-transaction status that the reader answers a session with; 1 is success. */
    public static byte refuseStatus = 1;
    /** GATT status of a connection that the reader drops at once; 0 keeps it. */
    public static int dropStatus = 0;
    /** Whether the reader refuses the subscription to its notifications. */
    public static boolean refuseNotifications;
    /** Blocks of the last firmware image taken, header block first. */
    public static final List<byte[]> firmware = new ArrayList<>();

    private static final ExecutorService RADIO = Executors.newSingleThreadExecutor();

    /** Bluetooth on, BLE supported, location granted, and the reader back to its first state. */
    public static void install() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        properties = ExtendedTemplate.mDefaultProperties;
        refuseStatus = 1;
        dropStatus = 0;
        refuseNotifications = false;
        firmware.clear();
    }

    /** Hands one advertisement to every running LE scan. */
    public static void advertise(int rssi) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        final byte[] uuid = HexUtils.toBytes(ByteUtils.convertLeBe(
                SERVICE.toString().replace("-", "").substring(0, 26) + BRAND));
        final byte[] name = NAME.getBytes();
        final ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(1 + uuid.length);
        record.write(0x07);
        record.write(uuid, 0, uuid.length);
        record.write(1 + name.length);
        record.write(0x09);
        record.write(name, 0, name.length);
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The GATT side of the reader: each call is answered later on the reader's own thread. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;
        private BluetoothGattCallback callback;
        private BluetoothGattService service;
        private final ProtocolV1ReceiveBuffer received = new ProtocolV1ReceiveBuffer();
        private boolean firmwareMode;

        @Override
        public void setGattCallback(BluetoothGattCallback callback) {
            super.setGattCallback(callback);
            this.callback = callback;
            final int status = dropStatus;
            RADIO.execute(() -> callback.onConnectionStateChange(gatt, status,
                    status == 0 ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED));
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            final BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(PACKET,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            packet.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(packet);
            RADIO.execute(() -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Implementation
        @Override
        protected List<BluetoothGattService> getServices() {
            final List<BluetoothGattService> services = new ArrayList<>();
            services.add(service);
            return services;
        }

        @Implementation
        @Override
        protected BluetoothGattService getService(UUID uuid) {
            return service != null && service.getUuid().equals(uuid) ? service : null;
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            return true;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            if (refuseNotifications) {
                return false;
            }
            RADIO.execute(() -> {
                callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
                pause();
                // Subscribed: the reader asks for the first message, or refuses the session.
                notify(refuseStatus == 1 ? new byte[] {(byte) 0xE3} : new byte[] {(byte) 0xE1, refuseStatus});
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue().clone();
            RADIO.execute(() -> {
                callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                take(value);
            });
            return true;
        }

        @Implementation
        @Override
        protected void disconnect() {
            RADIO.execute(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }

        @Implementation
        @Override
        protected void close() {
        }

        /** One fragment written by the app. */
        private void take(byte[] value) {
            switch (value[0] & 0xFF) {
                case 0xE2: // firmware mode
                    firmwareMode = true;
                    firmware.clear();
                    return;
                case 0xE5: // configuration mode
                    firmwareMode = false;
                    return;
                case 0xE4: // end of image
                    notify(new byte[] {(byte) 0xE1, 0x01});
                    return;
            }
            received.fragmentReceived(ProtocolV1Fragment.parseFragment(value));
            if (!received.isFullApduReceived()) {
                return;
            }
            final byte[] apdu = received.processApduAndResetBuffer();
            pause();
            if (firmwareMode) {
                firmware.add(apdu);
                notify(new byte[] {(byte) 0xE3});
            } else if ((apdu[0] & 0xFF) == 0x84) {
                answer(properties);
            } else if ((apdu[0] & 0xFF) == 0x8C) {
                answer(properties2);
            } else if ((apdu[0] & 0xFF) == 0xA5) {
                properties = merge(properties, HexUtils.toHex(apdu));
                notify(new byte[] {(byte) 0xE3});
            }
        }

        private void answer(String frame) {
            for (ProtocolV1Fragment fragment : ProtocolV1FragmentFactory.createFragmentsForApdu(HexUtils.toBytes(frame))) {
                notify(fragment.toBytes());
            }
        }

        private void notify(byte[] value) {
            final BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(PACKET, 0, 0);
            notified.setValue(value);
            callback.onCharacteristicChanged(gatt, notified);
        }

        private static void pause() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Each tag-length-value of a set frame replaces the value under the same tag. */
    static String merge(String held, String set) {
        final byte[] frame = HexUtils.toBytes(held);
        final int start = (frame[1] & 0xFF) == 0x81 ? 3 : 2;
        final byte[] changes = HexUtils.toBytes(set);
        for (int i = (changes[1] & 0xFF) == 0x81 ? 3 : 2; i + 1 < changes.length; i += 2 + (changes[i + 1] & 0xFF)) {
            for (int j = start; j + 1 < frame.length; j += 2 + (frame[j + 1] & 0xFF)) {
                if (frame[j] == changes[i] && frame[j + 1] == changes[i + 1]) {
                    System.arraycopy(changes, i + 2, frame, j + 2, changes[i + 1] & 0xFF);
                }
            }
        }
        return HexUtils.toHex(frame);
    }
}
