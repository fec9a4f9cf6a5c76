/*
 * Runs the main screen and is the hub between the user, the BLE service and the upload server.
 * onCreate fills the views, restores the user code and shows the connection state from Constants.
 * It then attaches the presenter, registers on EventBus and binds BleService, in that order.
 * Scanning and binding go through BleBindPresenter, which fills the list through setBleList, and
 * choosing a row rebinds the service. Bus events update the connection label, the waveform chart
 * and the reading. The latest reading is kept in reading for upload, which posts it as JSON, and
 * onDestroy undoes what onCreate set up.
 */
package com.evronia.aimo1.ui.activity

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evronia.aimo1.Constants
import com.evronia.aimo1.EcgLineChart
import com.evronia.aimo1.R
import com.evronia.aimo1.SpO2Service
import com.evronia.aimo1.event.BleConnEvent
import com.evronia.aimo1.mvp.contract.BleBindContract
import com.evronia.aimo1.mvp.model.bean.BleBindBean
import com.evronia.aimo1.mvp.model.bean.RealTimeBean
import com.evronia.aimo1.mvp.model.bean.RealTimeDataBean
import com.evronia.aimo1.mvp.presenter.BleBindPresenter
import com.evronia.aimo1.service.BleService
import com.evronia.aimo1.utils.SpUtils
import com.vise.baseble.ViseBle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The launcher and main screen: binds the oximeter and keeps BleService bound, shows its readings
 * and waveform, uploads readings, and opens the other screens.
 */
class MainActivity : AppCompatActivity(), BleBindContract.View {
    /**
     * SpUtils uses the same file, so the user code and bound device sit beside the language and
     * upload mode.
     */
    private val CONFIG_FILE_NAME = "SPO2_CONFIG"
    private val CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    private val UPLOAD_MODE = "UPLOAD_MODE"
    // HomeActivity's page names for the stored language codes.
    private val PAGE_LANGUAGES = mapOf("EN" to "en", "TW" to "tw", "CN" to "cn", "JP" to "ja")
    private lateinit var settings: SharedPreferences
    /**
     * Created with the activity but only given its view in onCreate, which happens before any
     * button or row can be clicked.
     */
    private val presenter = BleBindPresenter()
    private lateinit var ecgLineChart: EcgLineChart

    lateinit var et_user_code: EditText
    lateinit var tv_conn_state: TextView
    lateinit var tv_reading: TextView
    lateinit var tv_upload_state: TextView
    lateinit var lv_devices: ListView
    /**
     * The latest type-2 reading from the bus; it is null until the first arrives, and upload
     * returns early while it is null.
     */
    var reading: RealTimeDataBean? = null

    /**
     * Both callbacks are empty: nothing is read from the binder, and the binding serves only to
     * have BIND_AUTO_CREATE create BleService and keep it while this activity is bound.
     */
    private val bleConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        et_user_code = findViewById(R.id.et_user_code)
        tv_conn_state = findViewById(R.id.tv_conn_state)
        tv_reading = findViewById(R.id.tv_reading)
        tv_upload_state = findViewById(R.id.tv_upload_state)
        lv_devices = findViewById(R.id.lv_devices)
        ecgLineChart = EcgLineChart(findViewById(R.id.lc_ecg))
        settings = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE)
        // This is the code saved by onPause, or empty on first run. The cast holds because the
        // default is a String, so SpUtils reads text.
        et_user_code.setText(SpUtils.get(this, SpUtils.USER_CODE, "") as String)
        // Called directly, before the bus registration below, so the label is right even if no
        // event ever arrives.
        onBleConn(BleConnEvent(Constants.isbleconn))

        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 1)
        ViseBle.getInstance().init(this)
        // Attached before the listeners below are set, so the presenter has its view by the first
        // scan click.
        presenter.attachView(this)
        EventBus.getDefault().register(this)
        bindService(Intent(this, BleService::class.java), bleConnection, Context.BIND_AUTO_CREATE)

        findViewById<Button>(R.id.btn_scan).setOnClickListener { presenter.startscan() }
        // position indexes the list last passed to setBleList; BleBindConnectTest expects
        // binddevice to store that row's MAC and mode before the rebind.
        lv_devices.setOnItemClickListener { _, _, position, _ ->
            presenter.binddevice(position, this)
            // A new BleService reads the new DEVICE_MAC and connects to it.
            unbindService(bleConnection)
            bindService(Intent(this, BleService::class.java), bleConnection, Context.BIND_AUTO_CREATE)
        }
        findViewById<Button>(R.id.btn_upload).setOnClickListener { upload() }
        // his "0" opens the last-reading page and "1" the history page, as RecordsTest checks.
        findViewById<Button>(R.id.btn_last).setOnClickListener { openHome("0") }
        findViewById<Button>(R.id.btn_history).setOnClickListener { openHome("1") }
        findViewById<Button>(R.id.btn_lang).setOnClickListener { startActivity(Intent(this, LangActivity::class.java)) }
        findViewById<Button>(R.id.btn_upload_mode).setOnClickListener { startActivity(Intent(this, UploadActivity::class.java)) }
    }

    override fun setBleList(devices: ArrayList<BleBindBean>?) {
        // A null list shows as an empty one. Rows display BleBindBean.toString: the name, two
        // spaces, then the MAC.
        lv_devices.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, devices ?: ArrayList())
    }

    override fun showError(msg: String, errorCode: Int) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBleConn(event: BleConnEvent) {
        tv_conn_state.setText(if (event.isConnected) R.string.main_connected else R.string.main_disconnected)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRealTime(bean: RealTimeBean) {
        // Bytes convert as signed values, so a sample byte of 0xC8 reaches the chart as -56, not
        // 200.
        ecgLineChart.addPoint32(bean.waveData.map { it.toInt() })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRealTimeData(bean: RealTimeDataBean) {
        reading = bean
        // The format arguments go in the order SpO2, pulse rate, respiration rate, then perfusion
        // index; LiveReadingsTest builds the expected text from 97, 72, 16, 5.
        tv_reading.text = getString(R.string.main_reading, bean.spo2, bean.pr, bean.rp, bean.pi)
        // "0" is automatic upload, "1" manual (UploadActivity); automatic until one is chosen.
        if (settings.getString(UPLOAD_MODE, "0") == "0") {
            upload()
        }
    }

    private fun openHome(his: String) {
        val code = et_user_code.text.toString()
        // uid and uid0 both carry the typed code. For lang, a stored "JP" becomes "ja", and any
        // code missing from the map falls back to "en".
        startActivity(Intent(this, HomeActivity::class.java)
            .putExtra("uid", code)
            .putExtra("uid0", code)
            .putExtra("lang", PAGE_LANGUAGES[settings.getString(CURRENT_LANGUAGE, "EN")] ?: "en")
            .putExtra("his", his))
    }

    private fun upload() {
        val bean = reading ?: return
        // Only SpO2 and pulse are sent, and the user code is read when the upload runs, not when
        // the reading arrived.
        val json = JSONObject()
            .put("idno", et_user_code.text.toString())
            .put("spo2", bean.spo2)
            .put("pulse", bean.pr)
            .put("createdate", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        // Retrofit's enqueue sends without blocking this thread. Both callbacks go through
        // showUploadState, which moves to the UI thread whatever thread they run on.
        SpO2Service.create(this).CreateSpow1(RequestBody.create(MediaType.parse("application/json"), json.toString()))
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // A reply with a status outside 200..299 shows as failed, the same as a
                    // network error.
                    showUploadState(if (response.isSuccessful) R.string.upload_ok else R.string.upload_failed)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showUploadState(R.string.upload_failed)
                }
            })
    }

    private fun showUploadState(text: Int) = runOnUiThread { tv_upload_state.setText(text) }

    override fun onPause() {
        super.onPause()
        // Saved on every pause, so onCreate can restore the code after a restart.
        SpUtils.put(this, SpUtils.USER_CODE, et_user_code.text.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scan is stopped while the presenter still has its view, then the view, service
        // binding and bus registration are released.
        presenter.stopscan()
        presenter.detachView()
        unbindService(bleConnection)
        EventBus.getDefault().unregister(this)
    }
}
