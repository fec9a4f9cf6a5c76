// Stand-in for the BLE library com.vise.baseble (not served by any registry): see README.
package com.vise.baseble.callback;

import com.vise.baseble.core.DeviceMirror;
import com.vise.baseble.exception.BleException;

/** Told how a connectByMac ends: connected with services discovered, failed, or later disconnected. */
public interface IConnectCallback {
    void onConnectSuccess(DeviceMirror deviceMirror);

    void onConnectFailure(BleException exception);

    /** @param isActive true when this side asked for the disconnect */
    void onDisconnect(boolean isActive);
}
