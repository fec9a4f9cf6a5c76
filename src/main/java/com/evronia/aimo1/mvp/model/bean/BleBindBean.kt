package com.evronia.aimo1.mvp.model.bean

/** A device found by the bind scan, as the main screen lists it. */
class BleBindBean(var name: String?, var mac: String?, var state: Int) {
    override fun toString() = "$name  $mac"
}
