/*
 * Drives scanning, binding and connecting through the real main screen and BleService against the
 * Oximeter built on Robolectric's shadows in TestSupport. Each test sets up the advert and the
 * saved MAC it needs. It then feeds adverts, GATT callbacks or packets and checks the device list,
 * the saved settings, the connection label and the readings. closeDevice clears the BLE library
 * after each test, so no connection carries over into the next.
 */
package com.evronia.aimo1

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.view.View
import com.evronia.aimo1.service.BleService
import com.evronia.aimo1.ui.activity.MainActivity
import com.evronia.aimo1.utils.BleHelpUtils
import com.evronia.aimo1.utils.SpUtils
import com.vise.baseble.ViseBle
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BleBindConnectTest {
    private val fingerMac = "00:11:22:33:44:01"

    @After
    fun closeDevice() = ViseBle.getInstance().clear()

    @Test
    fun scanListsFsrkDevicesAndChoosingOneSavesIt() {
        val finger = Oximeter(fingerMac, "FSRK-0001", advert(0x09, "FSRK"))
        val other = Oximeter("00:11:22:33:44:02", "Band", advert(0x09, "Band"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_scan).performClick()
        finger.advertise()
        // The non-FSRK device advertises twice, yet the test expects one list row and exactly one
        // "NotFound" toast.
        other.advertise()
        other.advertise()
        // Scan results reach the screen through the main looper, which waitFor keeps idling until
        // both conditions hold.
        waitFor { main.lv_devices.adapter?.count == 1 && ShadowToast.shownToastCount() == 1 }
        assertEquals("NotFound", ShadowToast.getTextOfLatestToast())

        // Row 0 is the FSRK device, the only row in the list.
        main.lv_devices.performItemClick(null, 0, 0)
        assertEquals(fingerMac, SpUtils.get(app, SpUtils.DEVICE_MAC, ""))
        assertEquals(Constants.FINGER_MODE, SpUtils.get(app, SpUtils.DEVICE_MODE, -1))
        // Binding ends the scan, so no scan callback remains registered.
        assertTrue(finger.scanCallbacks.isEmpty())
        // Runs the queued work so the rebinding is recorded before the started services are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        // bound at the start, and anew for the new device
        assertEquals(2, generateSequence { shadowOf(app).nextStartedService }.count { it.component!!.className == BleService::class.java.name })
    }

    @Test
    fun boundDeviceConnectsNotifiesAndDisconnects() {
        val finger = Oximeter(fingerMac, "FSRK-0001", advert(0x09, "FSRK"))
        val main = startBound(finger)
        // startBound has already connected the device, so the label reads connected without
        // waiting.
        assertEquals(app.getString(R.string.main_connected), main.tv_conn_state.text.toString())
        waitFor {
            // A finger type-2 packet (0xAA, then type 2, then the readings), sent again on each
            // poll until the reading text appears.
            finger.send(BleHelpUtils.FINGER_SERVICE_UUID, BleHelpUtils.FINGER_CHAR_UUID, 0xAA, 2, 16, 97, 5, 72, 0, 0)
            main.tv_reading.text.isNotEmpty()
        }
        finger.disconnect()
        assertEquals(app.getString(R.string.main_disconnected), main.tv_conn_state.text.toString())
    }

    @Test
    fun aShortLocalNameAloneMeansTheSecondFingerCharacteristic() {
        // 0x08 is the short-name record type; with no complete name present, readings are expected
        // on FINGER_CHAR_UUID_2.
        val finger = Oximeter(fingerMac, "FSRK-0001", advert(0x08, "FSRK"))
        val main = startBound(finger)
        waitFor {
            finger.send(BleHelpUtils.FINGER_SERVICE_UUID, BleHelpUtils.FINGER_CHAR_UUID_2, 0xAA, 2, 16, 97, 5, 72, 0, 0)
            main.tv_reading.text.isNotEmpty()
        }
    }

    @Test
    fun onlyAConnectErrorRetriesAndNoMacConnectsNothing() {
        val finger = Oximeter(fingerMac, "FSRK-0001", advert(0x09, "FSRK"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Robolectric.buildService(BleService::class.java).create()
        // With no saved MAC, creating the service starts no scan and opens no GATT.
        assertTrue(finger.scanCallbacks.isEmpty())
        assertTrue(shadowOf(finger.device).bluetoothGatts.isEmpty())

        SpUtils.put(app, SpUtils.DEVICE_MAC, fingerMac)
        Robolectric.buildService(BleService::class.java).create()
        // A GATT_FAILURE while connecting must lead to a second GATT on the same device, that is,
        // one retry.
        shadowOf(finger.gatt).gattCallback.onConnectionStateChange(finger.gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(2, shadowOf(finger.device).bluetoothGatts.size)

        // A MAC that no device has makes the service scan for it, and that scan must be gone once
        // CONNECT_SCAN_TIMEOUT_MS has passed on the looper.
        SpUtils.put(app, SpUtils.DEVICE_MAC, "00:11:22:33:44:99")
        Robolectric.buildService(BleService::class.java).create()
        assertEquals(1, finger.scanCallbacks.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViseBle.CONNECT_SCAN_TIMEOUT_MS))
        assertTrue(finger.scanCallbacks.isEmpty())
    }

    @Test
    fun bleWriteDataReachesTheCharacteristic() {
        val finger = Oximeter(fingerMac, "FSRK-0001", advert(0x09, "FSRK"))
        // Uses a mirror connected through the library alone, with no activity or service running.
        BleHelpUtils.bleWriteData(finger.mirror(), byteArrayOf(1, 2, 3), BleHelpUtils.FINGER_SERVICE_UUID, BleHelpUtils.FINGER_CHAR_UUID)
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(finger.gatt).latestWrittenBytes)
    }
}
