// Stand-in for the BLE library com.vise.baseble (not served by any registry): see README.
package com.vise.baseble.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/** A device that a scan found, with the advert it sent. */
public class BluetoothLeDevice {
    private final BluetoothDevice device;
    private final AdRecordStore adRecordStore;

    public BluetoothLeDevice(ScanResult result) {
        this.device = result.getDevice();
        this.adRecordStore = new AdRecordStore(result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public AdRecordStore getAdRecordStore() {
        return adRecordStore;
    }
}
