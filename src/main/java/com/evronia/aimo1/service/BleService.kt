/*
 * Keeps one BLE link to the device saved at binding. onCreate loads the saved mac and, if there is
 * one, starts toconnect. On success, towork records the link, broadcasts the state and picks a
 * mode from the device's advertised name, then enables notifications on that mode's
 * characteristics after a short delay. Connection state goes out through both the global
 * Constants.isbleconn flag and a BleConnEvent on EventBus, and a connect error of one kind starts
 * an immediate new attempt.
 */
package com.evronia.aimo1.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.evronia.aimo1.Constants
import com.evronia.aimo1.event.BleConnEvent
import com.evronia.aimo1.utils.BleHelpUtils
import com.evronia.aimo1.utils.SpUtils
import com.vise.baseble.ViseBle
import com.vise.baseble.callback.IConnectCallback
import com.vise.baseble.common.BleExceptionCode
import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus

class BleService : Service() {

    val TAG = "BleService"

    var mac = ""
    var usercode = ""

    private var oximeterType = ""

    /**
     * Bound clients in the same process cast the returned IBinder to this to reach the service
     * instance directly.
     */
    inner class mMBleBinder : Binder() {
        fun getService(): BleService {
            return this@BleService
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return mMBleBinder()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        mac = SpUtils.get(this, SpUtils.DEVICE_MAC, "") as String
        usercode = SpUtils.get(this, SpUtils.USER_CODE, "") as String
        // With no device bound yet the service stays idle, and nothing in this class starts a
        // connection later.
        if (mac.isEmpty()) {
            return
        }
        toconnect()
    }

    private fun towork(deviceMirror: DeviceMirror?) {
        if (deviceMirror != null) {

            this.mdeviceMirror = deviceMirror

            sendBleConn(true)

            // Same five-character prefix test as at binding, so the mode is recomputed from the
            // live device name on every connection rather than read from the stored mode.
            if (deviceMirror.bluetoothLeDevice.name.length>4&&deviceMirror.bluetoothLeDevice.name.substring(0, 5) == Constants.FINGERNAME) {
                Constants.mMode = Constants.FINGER_MODE

                val shortNameLength=deviceMirror.bluetoothLeDevice.adRecordStore.mLocalNameShort.length
                val completeNameLength=deviceMirror.bluetoothLeDevice.adRecordStore.mLocalNameComplete.length

                // A complete local name in the advertisement gives type 1, a short name alone
                // gives type 2, and neither falls back to type 1. Type 2 is therefore picked only
                // when just the short name is advertised.
                if (completeNameLength>0) {
                    oximeterType = Constants.OXIMETER_TYPE_1
                } else if (shortNameLength>0) {
                    oximeterType = Constants.OXIMETER_TYPE_2
                }else{
                    oximeterType = Constants.OXIMETER_TYPE_1
                }
            }else{
                // The hand name gives hand mode; any other name without the finger prefix is a
                // watch.
                if (deviceMirror.bluetoothLeDevice.name == Constants.HANDNAME) {
                    Constants.mMode = Constants.HAND_MODE
                } else {
                    Constants.mMode = Constants.WATCH_MODE
                }
            }

            Observable.timer(300, TimeUnit.MILLISECONDS)//延迟300毫秒
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .subscribe {

                        // Finger mode enables only the characteristic that matches oximeterType
                        // and returns, so it never reaches the hand or watch setup below.
                        if (Constants.mMode == Constants.FINGER_MODE) {
                            if (oximeterType == Constants.OXIMETER_TYPE_1) {
                                BleHelpUtils.bleNotifyFingerMode(
                                    deviceMirror, BleHelpUtils.FINGER_SERVICE_UUID,
                                    BleHelpUtils.FINGER_CHAR_UUID
                                )
                            } else if (oximeterType == Constants.OXIMETER_TYPE_2) {
                                BleHelpUtils.bleNotifyFingerMode(
                                    deviceMirror, BleHelpUtils.FINGER_SERVICE_UUID,
                                    BleHelpUtils.FINGER_CHAR_UUID_2
                                )
                            }
                            return@subscribe
                        }

                        // Hand mode uses only the hand characteristic; watch mode sets up that
                        // same characteristic and also enables the HE notification.
                        if (Constants.mMode == Constants.HAND_MODE) {
                            BleHelpUtils.bleHandMode(
                                deviceMirror, BleHelpUtils.HAND_SERVICE_UUID,
                                BleHelpUtils.HAND_CHAR_UUID
                            )
                        } else {
                            //通知
                            BleHelpUtils.bleHandMode(
                                deviceMirror, BleHelpUtils.HAND_SERVICE_UUID,
                                BleHelpUtils.HAND_CHAR_UUID
                            )
                            BleHelpUtils.bleNotifyMode(
                                deviceMirror, BleHelpUtils.HE_SERVICE_UUID,
                                BleHelpUtils.HE_CHAR_UUID
                            )
                        }


                    }

        }
    }

    private fun sendBleConn(b: Boolean) {
        // The flag is set before the event is posted, so subscribers that read Constants.isbleconn
        // see the new value.
        Constants.isbleconn = b
        Log.d(TAG, "bleconn" + b.toString())
        EventBus.getDefault().post(BleConnEvent(b))
    }

    /**
     * Last connected device; towork sets it, and a disconnect does not clear it.
     */
    private var mdeviceMirror: DeviceMirror? = null


    private fun toconnect() {

        // Runs before every attempt, including each retry from onConnectFailure.
        ViseBle.getInstance().clear()
        ViseBle.getInstance().connectByMac(mac
            , object : IConnectCallback {
            override fun onConnectSuccess(deviceMirror: DeviceMirror?) {

                towork(deviceMirror)

            }

            override fun onConnectFailure(exception: BleException?) {

                // Only CONNECT_ERR retries, at once and with no limit on attempts; other failure
                // codes post no state and end the connection effort.
                if (exception?.code == BleExceptionCode.CONNECT_ERR) {

                    if (mac.isEmpty()) {
                        return
                    }
                    sendBleConn(false)
                    toconnect()

                }

            }

            // A disconnect only reports false; no reconnect is started from here.
            override fun onDisconnect(isActive: Boolean) {

                sendBleConn(false)


            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        ViseBle.getInstance().disconnect()
    }
}
