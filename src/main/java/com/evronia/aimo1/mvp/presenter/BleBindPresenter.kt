/*
 * Runs device binding: startscan passes each scan result through Rx onto the main thread, keeps
 * matching devices once per address and shows them in the view. binddevice stops scanning and
 * saves the picked device's mac and mode, and BleService later reads that mac to connect. The list
 * and the address set are never cleared here.
 */
package com.evronia.aimo1.mvp.presenter

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.evronia.aimo1.Constants
import com.evronia.aimo1.base.BasePresenter
import com.evronia.aimo1.mvp.contract.BleBindContract
import com.evronia.aimo1.mvp.model.BleBindModel
import com.evronia.aimo1.mvp.model.bean.BleBindBean
import com.evronia.aimo1.utils.SpUtils
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BleBindPresenter : BasePresenter<BleBindContract.View>(), BleBindContract.Presenter {

    private val TAG = "BleBindModel"

    private val bleModel: BleBindModel by lazy { BleBindModel() }

    private var devices: ArrayList<BleBindBean>? = ArrayList()
    /**
     * Addresses already handled, in insertion order; add returning false is what filters out
     * repeated scan reports.
     */
    private var deviceSet: MutableSet<String>? = LinkedHashSet()

    private var count = 0

    override fun stopscan() {
        bleModel.stopScan()
    }

    override fun binddevice(position: Int, context: Context) {

        if (devices != null) {

            bleModel.stopScan()

            // position must index into devices, and the chosen entry must have a mac.
            SpUtils.put(context, SpUtils.DEVICE_MAC, devices!![position].mac!!)

            // The length check guards substring(0, 5), which throws on names shorter than five
            // characters; such names, e.g. a four-letter one, fall through to watch mode.
            if (devices!![position].name!!.length>4&&devices!![position].name!!.substring(0,5) == Constants.FINGERNAME) {
                Constants.mMode = Constants.FINGER_MODE
                SpUtils.put(context, SpUtils.DEVICE_MODE, Constants.FINGER_MODE)
            }else{
                SpUtils.put(context, SpUtils.DEVICE_MODE, Constants.WATCH_MODE)
            }

        }

    }

    override fun startscan() {

        checkViewAttached()

        bleModel.getDeviceList()

        // Each scan result gets its own Observable that emits at most one device and never
        // completes.
        bleModel.setOnScanListListener { device ->

            Observable.create(ObservableOnSubscribe<BluetoothDevice> { t ->
                if (device != null) {
                    t.onNext(device.getDevice())
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ bluetoothDevice ->

                        try {
                            // Reading the name can throw SecurityException when Bluetooth
                            // permission is missing; the catch below drops that device silently.
                            val name = bluetoothDevice?.name
                            val address = bluetoothDevice?.address
                            if (deviceSet?.add(address!!)!!) {

                                if (name != null && name.contains("FSRK")) {

                                    devices?.add(BleBindBean(name, address!!,0))

                                    if (devices != null && mRootView != null) {
                                        mRootView!!.setBleList(devices)
                                    }
                                } else {
                                    // Reached once per new address whose name is null or lacks the
                                    // marker, so several unrelated nearby devices each trigger an
                                    // error.
                                    mRootView!!.showError("NotFound", 0)
                                }
                            }
                        } catch (e: SecurityException) {
                        }

                    })

        }

        bleModel.setOnScanStateListListener { it!! }

    }
}
