// Stand-in for the BLE library com.vise.baseble (not served by any registry): see README.
package com.vise.baseble.callback;

import com.vise.baseble.model.BluetoothLeDevice;

/** Gets each advert that a scan receives. */
public interface IScanCallback {
    void onDeviceFound(BluetoothLeDevice bluetoothLeDevice);
}
