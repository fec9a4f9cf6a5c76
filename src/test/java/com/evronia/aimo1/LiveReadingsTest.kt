/*
 * Checks how notified packets become bus events, screen readings and chart points. One test
 * registers this class on EventBus to collect everything the handlers post, and close unregisters
 * it and clears the BLE library. The end-to-end tests go through startBound and the main screen.
 * The chart test drives EcgLineChart on a bare LineChart.
 */
package com.evronia.aimo1

import com.evronia.aimo1.mvp.model.bean.RealTimeDataBean
import com.evronia.aimo1.utils.BleHelpUtils
import com.github.mikephil.charting.charts.LineChart
import com.vise.baseble.ViseBle
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveReadingsTest {
    private val finger = BleHelpUtils.FINGER_SERVICE_UUID
    private val fingerChar = BleHelpUtils.FINGER_CHAR_UUID
    /**
     * Every event posted while this test is registered, in the order posted.
     */
    private val events = ArrayList<Any>()

    @Subscribe
    fun onEvent(event: Any) {
        events.add(event)
    }

    @After
    fun close() {
        EventBus.getDefault().unregister(this)
        ViseBle.getInstance().clear()
    }

    @Test
    fun packetsFromTheConnectedDeviceShowAsReadingsAndWaveform() {
        val oximeter = Oximeter("00:11:22:33:44:01", "FSRK-0001", advert(0x09, "FSRK"))
        val main = startBound(oximeter)
        waitFor {
            // Pairs are swapped on decoding: 16,97 gives SpO2 97 and respiration 16, and 5,72
            // gives pulse 72 and perfusion index 5.
            oximeter.send(finger, fingerChar, 0xAA, 2, 16, 97, 5, 72, 0, 0)
            main.tv_reading.text.isNotEmpty()
        }
        assertEquals(app.getString(R.string.main_reading, 97, 72, 16, 5), main.tv_reading.text.toString())
        assertEquals(72, main.reading!!.pr)

        // A type-0 packet: its ten samples, 10 to 100, must become ten chart entries, the last at
        // 100.
        oximeter.send(finger, fingerChar, 0xAA, 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100)
        val line = main.findViewById<LineChart>(R.id.lc_ecg).data.dataSets[0]
        assertEquals(10, line.entryCount)
        assertEquals(100f, line.getEntryForIndex(9).y)
    }

    @Test
    fun handlersPostOnlyWellFormedPackets() {
        val oximeter = Oximeter("00:11:22:33:44:01", "FSRK-0001", advert(0x09, "FSRK"))
        val mirror = oximeter.mirror()
        EventBus.getDefault().register(this)
        BleHelpUtils.bleNotifyFingerMode(mirror, finger, fingerChar)
        // finger type 2: exactly 8 bytes, each pair swapped
        oximeter.send(finger, fingerChar, 0, 2, 16, 97, 5, 72, 0)
        oximeter.send(finger, fingerChar, 0, 2, 16, 97, 5, 72, 0, 0, 0)
        oximeter.send(finger, fingerChar, 0, 2, 16, 97, 5, 72, 0, 0)
        // single() fails unless the 8-byte packet alone posted a reading, so the 7- and 9-byte
        // ones were dropped.
        val reading = events.single() as RealTimeDataBean
        assertEquals(listOf(97, 16, 72, 5), listOf(reading.spo2, reading.rp, reading.pr, reading.pi))
        // a type byte of 0x80 or more, and a finger type 0 shorter than 12 bytes
        events.clear()
        // The length is right, but type byte 0x82 makes the handler ignore the packet.
        oximeter.send(finger, fingerChar, 0, 0x82, 16, 97, 5, 72, 0, 0)
        // A finger type-0 packet of 11 bytes, one short of the 12 needed.
        oximeter.send(finger, fingerChar, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9)
        assertTrue(events.isEmpty())
        // hand type 2: the third value gains 250 for each unit of byte 7
        BleHelpUtils.bleHandMode(mirror, BleHelpUtils.HAND_SERVICE_UUID, BleHelpUtils.HAND_CHAR_UUID)
        // Byte 7 is 1 and the third value is 20, so the pulse becomes 20 + 250 × 1 = 270.
        oximeter.send(BleHelpUtils.HAND_SERVICE_UUID, BleHelpUtils.HAND_CHAR_UUID, 0, 2, 97, 16, 20, 5, 0, 1)
        assertEquals(270, (events.single() as RealTimeDataBean).pr)
    }

    @Test
    fun aNameWithNeitherPrefixConnectsAsAWatchOnTheHeCharacteristic() {
        val oximeter = Oximeter("00:11:22:33:44:03", "Watch-7", advert(0x09, "Watch-7"))
        val main = startBound(oximeter)
        waitFor {
            // A reading on the HE characteristic, which only a device connected as a watch is
            // expected to notify.
            oximeter.send(BleHelpUtils.HE_SERVICE_UUID, BleHelpUtils.HE_CHAR_UUID, 0, 2, 97, 16, 72, 5)
            main.tv_reading.text.isNotEmpty()
        }
        assertEquals(Constants.WATCH_MODE, Constants.mMode)
    }

    @Test
    fun theChartStartsANewPageEvery200PointsWithItsSecondsMovedOn() {
        val view = LineChart(app)
        val chart = EcgLineChart(view)
        // The first 200 points fill a page, so the page restarts and holds only the 201st point,
        // at x 0.
        chart.addPoint32(List(201) { it })
        assertEquals(1, view.data.dataSets[0].entryCount)
        assertEquals(0f, chart.mPoint[0].x)
        // The asserted labels fit (x + 200 × finished pages) / 50 seconds: (50 + 200) / 50 gives
        // 5s here, and after 1001 points (50 + 1000) / 50 gives 21s.
        assertEquals("5s", view.xAxis.valueFormatter.getFormattedValue(50f, view.xAxis))
        chart.addPoint32(List(800) { it })
        assertEquals("21s", view.xAxis.valueFormatter.getFormattedValue(50f, view.xAxis))
    }
}
