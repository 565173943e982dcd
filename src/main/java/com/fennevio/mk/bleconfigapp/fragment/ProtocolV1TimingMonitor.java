/*
 * Runs protocol timeouts on its own handler thread, which the constructor starts so the Handler
 * can bind to its looper. At most one connection timer and one fragment timer can be pending at a
 * time. The expect methods schedule them, and connection and fragmentReceived cancel them. An
 * expired connection timer sets the service's connection state to 0, and an expired fragment timer
 * reports its error code and terminates the GATT connection. close cancels both timers and quits
 * the thread.
 */
package com.fennevio.mk.bleconfigapp.fragment;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;

import com.fennevio.mk.bleconfigapp.BleConfigConnService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolV1TimingMonitor extends HandlerThread {
    private final Handler handler;
    private ProtocolTimer connectionTimer;
    private ProtocolTimer fragmentTimer;
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolV1TimingMonitor.class);
    private static final String CONNECTION_TIMER_TYPE = "Connection timer";
    private static final String FRAGMENT_TIMER_TYPE = "Fragment timer";

    public ProtocolV1TimingMonitor() {
        super("BLEProtocolTimingMonitor");
        // start must come before getLooper, which waits until the thread has created its looper.
        this.start();
        this.handler = new Handler(this.getLooper());
    }

    public synchronized void expectConnection(int timeout, BleConfigConnService dfuService) {
        // The field is cleared only by connection(), not when the timer fires, so after an expiry
        // another expectConnection throws until connection() is called.
        if (this.connectionTimer != null) {
            throw new IllegalStateException("Connection timer already running");
        }
        this.connectionTimer = new ProtocolTimer(CONNECTION_TIMER_TYPE, dfuService, null, 0);
        LOGGER.debug("Scheduling connection timer {}", this.connectionTimer.hashCode());
        // postDelayed takes the timeout in milliseconds, and the timer then runs on this monitor's
        // thread.
        this.handler.postDelayed(this.connectionTimer, timeout);
    }

    public synchronized void expectFragment(int timeout, BleConfigConnService dfuService, BluetoothGatt gatt, int errorCode) {
        if (this.fragmentTimer != null) {
            throw new IllegalStateException("Fragment timer already running");
        }
        this.fragmentTimer = new ProtocolTimer(FRAGMENT_TIMER_TYPE, dfuService, gatt, errorCode);
        LOGGER.debug("Scheduling fragment timer {}", this.fragmentTimer.hashCode());
        this.handler.postDelayed(this.fragmentTimer, timeout);
    }

    public synchronized void connection() {
        if (this.connectionTimer != null) {
            LOGGER.debug("Removing callback for fragment timer: {}", this.connectionTimer.hashCode());
            this.handler.removeCallbacks(this.connectionTimer);
            this.connectionTimer = null;
        }
    }

    public synchronized void fragmentReceived() {
        if (this.fragmentTimer != null) {
            LOGGER.debug("Removing callback for fragment timer: {}", this.fragmentTimer.hashCode());
            this.handler.removeCallbacks(this.fragmentTimer);
            this.fragmentTimer = null;
        }
    }

    public void close() {
        // Not synchronized itself; each cancel call takes the monitor lock separately before quit
        // stops the looper.
        this.fragmentReceived();
        this.connection();
        LOGGER.debug("Closing timing monitor, all pending timers canceled");
        this.quit();
    }

    private static final class ProtocolTimer
    implements Runnable {
        private final String type;
        private final BleConfigConnService dfuService;
        private final BluetoothGatt gatt;
        private final int error;

        private ProtocolTimer(String type, BleConfigConnService dfuService, BluetoothGatt gatt, int error) {
            this.type = type;
            this.dfuService = dfuService;
            this.gatt = gatt;
            this.error = error;
        }

        public void run() {
            LOGGER.warn("Protocol timer {} expired, type: {}", this.hashCode(), this.type);
            // The kind of timer is told apart by comparing the type string with the monitor's
            // constants, so only those two strings trigger an action.
            if (this.type.equals(ProtocolV1TimingMonitor.CONNECTION_TIMER_TYPE)) {
                this.dfuService.setConnectionState(0);
            } else if (this.type.equals(ProtocolV1TimingMonitor.FRAGMENT_TIMER_TYPE)) {
                this.dfuService.setError(this.error);
                this.dfuService.terminateConnection(this.gatt);
            }
        }
    }

}
