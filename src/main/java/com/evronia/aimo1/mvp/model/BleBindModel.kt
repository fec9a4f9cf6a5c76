package com.evronia.aimo1.mvp.model

import com.vise.baseble.ViseBle
import com.vise.baseble.callback.IScanCallback
import com.vise.baseble.model.BluetoothLeDevice

/** The bind scan: every advert goes to the scan list listener, and the scan state to its own. */
class BleBindModel {
    private var onScanList: ((BluetoothLeDevice?) -> Unit)? = null
    private var onScanState: ((Boolean?) -> Unit)? = null
    private val scanCallback = IScanCallback { device -> onScanList?.invoke(device) }

    fun setOnScanListListener(listener: (BluetoothLeDevice?) -> Unit) {
        onScanList = listener
    }

    fun setOnScanStateListListener(listener: (Boolean?) -> Unit) {
        onScanState = listener
    }

    fun getDeviceList() {
        ViseBle.getInstance().startScan(scanCallback)
        onScanState?.invoke(true)
    }

    fun stopScan() {
        ViseBle.getInstance().stopScan(scanCallback)
        onScanState?.invoke(false)
    }
}
