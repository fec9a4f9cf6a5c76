package com.evronia.aimo1

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import com.evronia.aimo1.service.BleService
import com.evronia.aimo1.ui.activity.MainActivity
import com.evronia.aimo1.utils.BleHelpUtils
import com.evronia.aimo1.utils.SpUtils
import com.vise.baseble.ViseBle
import com.vise.baseble.callback.IConnectCallback
import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException
import java.util.UUID
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

fun settings() = app.getSharedPreferences("SPO2_CONFIG", Context.MODE_PRIVATE)

/** Runs the main looper until the condition holds, for work that other threads post to it. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("condition not met in time", condition())
}

/** An advert holding one local name record: 0x08 short, 0x09 complete. */
fun advert(type: Int, name: String) = byteArrayOf((name.length + 1).toByte(), type.toByte()) + name.toByteArray()

/**
 * Robolectric's Bluetooth shadows as one oximeter: it advertises, and once connect() is called its
 * GATT offers the finger, hand and HE services, whose characteristics it notifies.
 */
class Oximeter(val mac: String, name: String, advert: ByteArray) {
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val scanResult: ScanResult
    val device: BluetoothDevice
    val services = listOf(
        service(BleHelpUtils.FINGER_SERVICE_UUID, BleHelpUtils.FINGER_CHAR_UUID, BleHelpUtils.FINGER_CHAR_UUID_2),
        service(BleHelpUtils.HAND_SERVICE_UUID, BleHelpUtils.HAND_CHAR_UUID),
        service(BleHelpUtils.HE_SERVICE_UUID, BleHelpUtils.HE_CHAR_UUID))

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        scanResult = ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0L)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(scanResult)
    }

    private fun service(uuid: UUID, vararg characteristics: UUID) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for (c in characteristics) {
                val characteristic = BluetoothGattCharacteristic(c, 0x1a, 0x11)
                characteristic.addDescriptor(BluetoothGattDescriptor(BleHelpUtils.CCID, 0x11))
                addCharacteristic(characteristic)
            }
        }

    val scanCallbacks: Set<ScanCallback> get() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    /** Hands the advert to the scans running now. */
    fun advertise() = scanCallbacks.toList().forEach { it.onScanResult(ScanSettingsAll, scanResult) }

    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    fun connect() {
        for (service in services) {
            shadowOf(gatt).addDiscoverableService(service)
            service.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        }
        shadowOf(gatt).notifyConnection(mac)
    }

    fun disconnect() = shadowOf(gatt).notifyDisconnection(mac)

    /** Connects through the BLE library alone, for BleHelpUtils' calls. */
    fun mirror(): DeviceMirror {
        var mirror: DeviceMirror? = null
        ViseBle.getInstance().init(app)
        ViseBle.getInstance().connectByMac(mac, object : IConnectCallback {
            override fun onConnectSuccess(deviceMirror: DeviceMirror) { mirror = deviceMirror }
            override fun onConnectFailure(exception: BleException) {}
            override fun onDisconnect(isActive: Boolean) {}
        })
        connect()
        return mirror!!
    }

    fun send(service: UUID, characteristic: UUID, vararg packet: Int) {
        val c = services.first { it.uuid == service }.getCharacteristic(characteristic)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, c, packet.map { it.toByte() }.toByteArray())
    }
}

private const val ScanSettingsAll = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES

/**
 * The app with this device bound (manual upload, so no reading leaves): the main screen starts and
 * binds BleService, which Robolectric does not create, so it is created here as the system would.
 */
fun startBound(oximeter: Oximeter): MainActivity {
    SpUtils.put(app, SpUtils.DEVICE_MAC, oximeter.mac)
    settings().edit().putString("UPLOAD_MODE", "1").commit()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(shadowOf(app).boundServiceConnections.isNotEmpty())
    Robolectric.buildService(BleService::class.java).create()
    oximeter.connect()
    return main
}
