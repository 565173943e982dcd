package com.fennevio.mk.bleconfigapp;

/** The callbacks that BleManager is typed with; no member is called. */
public interface BleManagerCallbacks {
}
