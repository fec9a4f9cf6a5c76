/*
 * Hosts a web page in a WebView, picked from the uid, lang and his intent extras, and labels its
 * two buttons in the language stored in the SPO2_CONFIG preferences. An inline WebViewClient ties
 * page loads to the UI: a page start shows a spinner dialog, and a page finish hides it, removes
 * the loading overlay and shows the share button only on the lastPageUrl address. Four kinds of
 * TLS error are allowed through only when chkSSLCNCert finds the server certificate's SHA-256 hash
 * among its pinned values. The share button fetches a record through SpO2Service and passes a text
 * summary to the system share chooser, and the main-page button returns to MainActivity. On stop
 * and on destroy, entries in the files and cache directories older than the call time are deleted.
 */
package com.evronia.aimo1.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.evronia.aimo1.R
import com.evronia.aimo1.SpO2Service

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivity : AppCompatActivity() {
    lateinit var btn_main_page: Button
    lateinit var btn_share_page: Button
    /**
     * Holds the spinner from the latest page start; hideLoadingDialog dismisses it but leaves the
     * reference set.
     */
    var loadingDialog: Dialog? = null

    private lateinit var settings: SharedPreferences
    private lateinit var settingsEditor: SharedPreferences.Editor
    private val CONFIG_FILE_NAME = "SPO2_CONFIG"
    /**
     * Preference key for the stored language code, which onCreate reads as EN, TW, CN or JP.
     */
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    lateinit var loadView: View
    /**
     * Set in onCreate from the stored preference rather than from the lang extra, and later
     * chooses the share text and link in GetLastData.
     */
    var language = "en"  //en,tw,cn,ja
    /**
     * Taken from the uid0 extra and passed as the lookup key to GetLastData.
     */
    var idno = ""
    /**
     * Taken from the uid extra and appended to the links placed in the shared text.
     */
    var enUser = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        btn_main_page = findViewById(R.id.btn_main_page);
        btn_share_page = findViewById(R.id.btn_share_page);

        btn_main_page.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))
        btn_share_page.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD))

        //設定SharedPreferences
        settings = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE)
        settingsEditor = settings.edit()
        // A missing key reads as EN, and any value outside the four handled codes falls through to
        // the English else branch; Japanese labels get 8 dip, Chinese 14 dip and English 10 dip.
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            language = "en"
            btn_share_page.setText(R.string.share_en)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);

            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            language = "tw"
            btn_share_page.setText(R.string.share)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

            btn_main_page.setText(R.string.mainpage_tw)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            language = "cn"
            btn_share_page.setText(R.string.share)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

            btn_main_page.setText(R.string.mainpage_cn)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            language = "ja"
            btn_share_page.setText(R.string.share_jp)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8f);
            btn_main_page.setText(R.string.mainpage_jp)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8f);
        }
        else{
            language = "en"
            btn_share_page.setText(R.string.share_en)
            btn_share_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);

            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
        }

        // 接收傳入的串接參數
        var uid = intent.getStringExtra("uid")
        // toString turns a missing extra into the text "null", which matches no language branch
        // below, so English is chosen.
        var lang : String  = intent.getStringExtra("lang").toString()
        var his : String   = intent.getStringExtra("his").toString()

        enUser  = uid.toString()
        idno    = intent.getStringExtra("uid0").toString()

        var webView: WebView = findViewById(R.id.webview1);
        // Overlay added over the WebView until the first page finishes loading.
        loadView =View.inflate(this@HomeActivity, R.layout.activity_load, null)

        var webSetting = webView.getSettings()
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSetting.javaScriptEnabled = true
        webSetting.displayZoomControls = false
        webSetting.setSupportZoom(true) // 支援縮放

        webSetting.builtInZoomControls = true
        webSetting.domStorageEnabled = true // 開啟 DOM storage API功能
        webSetting.useWideViewPort = true // 將圖片調整到適合webValue的大小 //可設定WebView推薦使用的窗口。設定HTML的view，特別是metaviewport標籤。
        webSetting.loadWithOverviewMode = true
        webSetting.loadsImagesAutomatically = true // 支持自動加載圖片
        val metrics = resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        val xdpi = metrics.xdpi
        val ydpi = metrics.ydpi
        // Dividing pixels by dots per inch gives the physical size in inches.
        val width = screenWidth / xdpi
        val height = screenHeight / ydpi
        /** 計算螢幕拖良線  */
        if (Math.sqrt(Math.pow(width.toDouble(), 2.0) + Math.pow(height.toDouble(), 2.0)) >= 7.0) {
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING //WebView渲染字型尺寸
        } else {
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL //WebView渲染字型尺寸
        }
        // https
        webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.addView(loadView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        webView.setWebViewClient(object: WebViewClient(){
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // The non-null assertion throws if the platform passes a null error; only these
                // four error kinds reach the pinned-hash check.
                if (
                    error!!.primaryError == SslError.SSL_INVALID ||
                    error.primaryError == SslError.SSL_UNTRUSTED ||
                    error.primaryError == SslError.SSL_EXPIRED ||
                    error.primaryError == SslError.SSL_DATE_INVALID) {
                        if (chkSSLCNCert(error.certificate)) {
                            // Proceeding lets the page load despite the error, because the
                            // certificate hash matched a pinned value.
                            handler!!.proceed();
                        } else {
                            handler!!.cancel();
                            return
                        }
                } else {
                    // Every other error kind, such as a hostname mismatch, cancels the load.
                    handler?.cancel()
                }
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (url != null) {
                    // Any address containing splist_test hides the share button as soon as loading
                    // starts.
                    if ("splist_test" in  url) {
                        btn_share_page.visibility = View.GONE
                    }
                }

                //loadingDialog

                showLoadingDialog();

            }
            //當網頁結束自動載入
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Only en and ja get their own page here; every other lang value, including the
                // "null" text, is compared against the Sim page.
                var lastPageUrl = if (lang == "en") {
                    "https://www.health-portal.example/Eng/spi_e_last.aspx?username1=$uid"
                }
                else  {
                    if (lang == "ja") {
                        "https://www.health-portal.example/Jap/spi_j_last.aspx?username1=$uid"
                    }
                    else {
                        "https://www.health-portal.example/Sim/spi_s_last.aspx?username1=$uid"
                    }
                }
                if (url != null) {
                    // An exact string match is needed, so a changed query string leaves the share
                    // button hidden.
                    if (url == lastPageUrl) {
                        btn_share_page.visibility = View.VISIBLE
                    } else {
                        btn_share_page.visibility = View.GONE
                    }
                }
                //loadingDialog
                hideLoadingDialog()
                // Removes the overlay added in onCreate so the finished page is visible.
                view!!.removeView(loadView);
            }
            //設定點開別的網頁時是否需要再開新的WebView
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    // Schemes other than http and https are handed to whatever app handles them
                    // through an ACTION_VIEW intent.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        // Let the OS handle non-http(s) links
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent) //看好到底要不要打開其他APP
                        return true
                    }
                } catch (e: Exception) {
                    // If no app can open the link, startActivity throws, and returning true keeps
                    // the WebView from trying to load it.
                    return true
                }
                // Web links are loaded in this same WebView instead of a browser, and true reports
                // that the load was handled here.
                view.loadUrl(url)
                return true
            }
        })
        var url = "https://www.health-portal.example/Eng/splist_test_e.aspx?username1=$uid"
        // his equal to 1 opens the list page, and anything else opens the last-result page in the
        // same language folder.
        if (his == "1") {
            // contains tests whether lang is a substring of the literal, so tw, cn or a single
            // letter such as w picks the Sim folder.
            url = if ( ("tw".contains(lang)) || ("cn".contains(lang)) ) {
                "https://www.health-portal.example/Sim/splist_test_s.aspx?username1=$uid"
            } else if (("ja".contains(lang)) ){
                "https://www.health-portal.example/Jap/splist_test_j.aspx?username1=$uid"
            } else {
                "https://www.health-portal.example/Eng/splist_test_e.aspx?username1=$uid"
            }
        }
        else {
            url = if ( ("tw".contains(lang)) || ("cn".contains(lang)) ) {
                "https://www.health-portal.example/Sim/spi_s_last.aspx?username1=$uid"
            } else if (("ja".contains(lang)) ){
                "https://www.health-portal.example/Jap/spi_j_last.aspx?username1=$uid"
            } else {
                "https://www.health-portal.example/Eng/spi_e_last.aspx?username1=$uid"
            }
        }
        webView.loadUrl(url)

        btn_main_page.setOnClickListener {
            // The yellow background shows the tap during the 500 ms delay before MainActivity
            // starts and this activity finishes.
            btn_main_page.setBackgroundColor(Color.YELLOW)
            btn_main_page.postDelayed({
                var intent = Intent()
                intent.setClass(this@HomeActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }, 500)
        }

        btn_share_page.setOnClickListener {
            GetLastData(idno)
        }
    }

    // Accepts the certificate only if its SHA-256 hash matches one of the pinned hashes
    internal fun chkSSLCNCert(cert: SslCertificate): Boolean {
        // Each of the three arrays holds 32 bytes, the length of a SHA-256 digest, so only a full
        // digest can match.
        var certHashLocal = byteArrayOf(
            0x26.toByte(),0x3e.toByte(),0x94.toByte(),0x2c.toByte(),0x27.toByte(),0x3a.toByte(),0x01.toByte(),0x3c.toByte(),
            0x3d.toByte(),0x20.toByte(),0xd1.toByte(),0x36.toByte(),0xd1.toByte(),0xbb.toByte(),0x94.toByte(),0x61.toByte(),
            0x0a.toByte(),0x1b.toByte(),0xc3.toByte(),0x57.toByte(),0xb4.toByte(),0xde.toByte(),0xb3.toByte(),0xbb.toByte(),
            0xc5.toByte(),0x20.toByte(),0x5f.toByte(),0xb3.toByte(),0x80.toByte(),0x87.toByte(),0xa5.toByte(),0xc9.toByte()
        )
        var certHashLocal2 = byteArrayOf(
            0xd6.toByte(),  0x83.toByte(),  0x1B.toByte(),  0xA4.toByte(),  0x36.toByte(),
            0x07.toByte(),  0xF5.toByte(),  0xAC.toByte(),  0x19.toByte(),  0x77.toByte(),
            0x8D.toByte(),  0x62.toByte(),  0x75.toByte(),  0x31.toByte(),  0x56.toByte(),
            0x2A.toByte(),  0xF5.toByte(),  0x51.toByte(),  0x45.toByte(),  0xF1.toByte(),
            0x91.toByte(),  0xCA.toByte(),  0xB5.toByte(),  0xEF.toByte(),  0xAF.toByte(),
            0xA0.toByte(),  0xE0.toByte(),  0x00.toByte(),  0x54.toByte(),  0x42.toByte(),
            0xB3.toByte(),  0x02.toByte()
        )
        var certHashLocal3 = byteArrayOf(
            0xCB.toByte(), 0x3C.toByte(), 0xCB.toByte(), 0xB7.toByte(), 0x60.toByte(),
            0x31.toByte(), 0xE5.toByte(), 0xE0.toByte(), 0x13.toByte(), 0x8F.toByte(),
            0x8D.toByte(), 0xD3.toByte(), 0x9A.toByte(), 0x23.toByte(), 0xF9.toByte(),
            0xDE.toByte(), 0x47.toByte(), 0xFF.toByte(), 0xC3.toByte(), 0x5E.toByte(),
            0x43.toByte(), 0xC1.toByte(), 0x14.toByte(), 0x4C.toByte(), 0xEA.toByte(),
            0x27.toByte(), 0xD4.toByte(), 0x6A.toByte(), 0x5A.toByte(), 0xB1.toByte(),
            0xCB.toByte(), 0x5F.toByte()
        )

        // saveState stores the certificate's DER encoding under the x509-certificate key of the
        // returned Bundle; without it the method returns false.
        var bundle = SslCertificate.saveState(cert)
        var bytes = bundle.getByteArray("x509-certificate")
        if (bytes != null) {
            try {
                val certFactory = CertificateFactory.getInstance("x.509")
                // The bytes are parsed and re-encoded so the hash covers the whole certificate,
                // not just its public key.
                val x509Cert = certFactory.generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
                val messageDigest = MessageDigest.getInstance("SHA-256")
                var certHash = messageDigest.digest(x509Cert.encoded)
                if (Arrays.equals(certHash, certHashLocal)) {
                    return true
                } else if (Arrays.equals(certHash, certHashLocal2)) {
                    return true
                } else if (Arrays.equals(certHash, certHashLocal3)) {
                    return true
                }
            } catch (t: Exception) {
            }

        }
        // A missing encoding, a parse or digest exception, or a hash matching none of the three
        // arrays all end here and reject the certificate.
        return false
    }

    fun showLoadingDialog() {
        // Each page start builds a new dialog, so the one an earlier start showed is dismissed first.
        hideLoadingDialog()
        loadingDialog = Dialog(this)
        // requestFeature must run before content is set on the window, or the framework throws.
        loadingDialog?.getWindow()?.requestFeature(Window.FEATURE_NO_TITLE)
        loadingDialog?.setCancelable(true)
        val loadingView = RelativeLayout(this)
        loadingView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        // The spinner is 200 by 200 pixels, not dp, so it looks smaller on denser screens.
        val layoutParams = RelativeLayout.LayoutParams(200, 200)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        loadingView.addView(progressBar, layoutParams)
        loadingDialog?.getWindow()?.setContentView(loadingView, loadingView.layoutParams)
        // The transparent background leaves only the spinner visible over the page.
        loadingDialog?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loadingDialog?.show()
    }

    fun hideLoadingDialog() {
        if (null != loadingDialog) {
            // hide runs before dismiss, and the null check keeps the first page start from
            // touching a dialog that does not yet exist.
            loadingDialog?.hide()
            loadingDialog?.dismiss()
        }
    }


    fun GetLastData(idno: String) {
        // The request is built fresh on each tap and runs asynchronously through enqueue, so the
        // tap returns at once.
        val api = SpO2Service.create(this)

        api.GetLastData(idno).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // string reads the whole body once; a null body leaves str null, so the request
                // ends with no share sheet.
                val str = response.body()?.string()
                if (str != null) try {
                    Log.d("json",str)
                    val json = JSONObject(str)
                    // getString throws JSONException when any of the four fields is missing, which
                    // sends the call to onFailure.
                    val idno0 = json.getString("idno")
                    val spo2 = json.getString("spo2")
                    val pulse = json.getString("pulse")
                    val checkin = json.getString("createdate")

                    val url0: String = "https://www.health-portal.example/Eng/spi_e_last.aspx?username1=" + enUser
                    var title = "Share"
                    // Example: idno X1, createdate value D, spo2 98 and pulse 72 give five lines:
                    // X1, D, SpO2:98, Pulse:72 and the English link.
                    var body = "${idno0}\n${checkin}\nSpO2:${spo2}\nPulse:${pulse}\n${url0}"

                    if (language == "en") {
                        body = "${idno0}\n${checkin}\nSpO2:${spo2}\nPulse:${pulse}\n${url0}"
                        title = "Share"
                    }
                    else if (language == "tw") {
                        // tw and cn both link to the Sim page and differ only in the pulse label's
                        // characters.
                        val url1: String = "https://www.health-portal.example/Sim/spi_s_last.aspx?username1=" + enUser
                        body = "${idno0}\n${checkin}\n血氧:${spo2}\n脈率:${pulse}\n${url1}"
                        title = "分享"
                    }
                    else if (language == "cn") {
                        val url1: String = "https://www.health-portal.example/Sim/spi_s_last.aspx?username1=" + enUser
                        body = "${idno0}\n${checkin}\n血氧:${spo2}\n脉率:${pulse}\n${url1}"
                        title = "分享"
                    }
                    else if (language == "ja") {
                        val url1: String = "https://www.health-portal.example/Jap/spi_j_last.aspx?username1=" + enUser
                        body = "${idno0}\n${checkin}\n血中酸素:${spo2}\n脈拍数:${pulse}\n${url1}"
                        title = "分かち合う"
                    }

                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "text/plain" //設型別

                    share.putExtra(Intent.EXTRA_TEXT, body)
                    // The chooser lets the user pick the app that receives the plain text, with
                    // title as its heading.
                    startActivity(Intent.createChooser(share, title))
                } catch (e: JSONException) {
                    // A body that is not JSON, or a record without one of the fields, is a failure.
                    onFailure(call, e)
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

            }
        })
    }
    override fun onStop() {
        super.onStop()

        // Finalization and garbage collection are requested before the directories are cleared.
        Runtime.getRuntime().runFinalization()
        Runtime.getRuntime().gc()

        //刪除files目錄裡的檔案內容（資料夾）
        clearCacheFolder(this.filesDir, System.currentTimeMillis())

        //刪除cache裡已快取的檔案內容（資料夾）
        clearCacheFolder(this.cacheDir, System.currentTimeMillis())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs the same cleanup as onStop, so it happens again when the activity is destroyed.
        Runtime.getRuntime().runFinalization()
        Runtime.getRuntime().gc()

        //刪除files目錄裡的檔案內容（資料夾）
        clearCacheFolder(this.filesDir, System.currentTimeMillis())

        //刪除cache裡已快取的檔案內容（資料夾）
        clearCacheFolder(this.cacheDir, System.currentTimeMillis())
    }

    /**
     * Walks dir depth first and deletes each entry older than curTime, returning how many entries
     * were deleted at all levels.
     */
    private fun clearCacheFolder(dir: File?, curTime: Long): Int {
        var deletedFiles = 0
        if (dir != null && dir.isDirectory) {
            try {
                // A null from listFiles makes this loop throw, which the catch below logs, and the
                // count gathered so far is returned.
                for (child in dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory) {
                        // Children go first because File.delete fails on a directory that still
                        // has entries.
                        deletedFiles += clearCacheFolder(child, curTime)
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < curTime) {
                        if (child.delete()) {
                            // Example: a folder holding a.txt and sub/b.txt, all older than
                            // curTime, counts b.txt, sub and a.txt, returning 3.
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return deletedFiles
    }
}
