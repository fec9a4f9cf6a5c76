/*
 * Pairs the bind screen with its presenter: the presenter scans, stops and binds by list position,
 * then pushes the found devices or an error back through View.
 */
package com.evronia.aimo1.mvp.contract

import android.content.Context
import com.evronia.aimo1.mvp.model.bean.BleBindBean

interface BleBindContract {
    interface View {
        /** The FSRK devices found so far. */
        fun setBleList(devices: ArrayList<BleBindBean>?)

        fun showError(msg: String, errorCode: Int)
    }

    interface Presenter {
        fun startscan()

        fun stopscan()

        fun binddevice(position: Int, context: Context)
    }
}
