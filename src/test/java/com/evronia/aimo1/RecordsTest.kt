/*
 * Runs the upload and records-portal flows against RecordsApiServer, a local server whose address
 * is written into the settings before each test, so every upload reaches it. Tests type a user
 * code on a fresh main screen and post readings on the bus. They open HomeActivity with the very
 * intent the main screen's buttons start. Then they check what the server stored, which page
 * loads, the share text, link handling, file clean-up and certificate refusal.
 */
package com.evronia.aimo1

import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import com.evronia.aimo1.mvp.model.bean.RealTimeDataBean
import com.evronia.aimo1.ui.activity.HomeActivity
import com.evronia.aimo1.ui.activity.MainActivity
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import recordsapi.RecordsApiServer

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    private lateinit var server: RecordsApiServer

    @Before
    fun startServer() {
        server = RecordsApiServer()
        // Written under SpO2Service.BASE_URL before any activity starts, so uploads in every test
        // go to this server.
        settings().edit().putString(SpO2Service.BASE_URL, server.baseUrl()).commit()
    }

    @After
    fun stopServer() = server.close()

    private fun mainWithCode(code: String): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Set after setup, so it replaces the code restored from settings; upload and openHome
        // read the field when they run.
        main.et_user_code.setText(code)
        return main
    }

    /** Opens the records portal from the main screen's button. */
    private fun openHome(main: MainActivity, button: Int): ActivityController<HomeActivity> {
        main.findViewById<View>(button).performClick()
        // Takes the intent the click started, then clears the app's record of started activities,
        // so later checks see only what HomeActivity starts.
        val intent = shadowOf(main).nextStartedActivity
        shadowOf(app).clearNextStartedActivities()
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
    }

    @Test
    fun theUploadButtonSendsTheReadingInManualMode() {
        // Manual mode keeps the posted reading but sends nothing until the upload button is
        // pressed.
        settings().edit().putString("UPLOAD_MODE", "1").commit()
        val main = mainWithCode("A123")
        EventBus.getDefault().post(RealTimeDataBean(97, 16, 72, 5))
        assertTrue(main.tv_upload_state.text.isEmpty())
        main.findViewById<View>(R.id.btn_upload).performClick()
        // The upload reply comes back asynchronously, so the test waits for the label to change.
        waitFor { main.tv_upload_state.text.toString() == app.getString(R.string.upload_ok) }
        val reading = server.lastReading("A123")
        // The server must hold the pulse taken from pr (72), not the respiration value 16.
        assertEquals(listOf(97, 72), listOf(reading.getInt("spo2"), reading.getInt("pulse")))
    }

    @Test
    fun theShareButtonSharesTheLastReadingInTheStoredLanguage() {
        // TW sets the share text's language, and automatic mode makes posting the reading upload
        // it at once.
        settings().edit().putString("CURRENT_LANGUAGE", "TW").putString("UPLOAD_MODE", "0").commit()
        val main = mainWithCode("B456")
        EventBus.getDefault().post(RealTimeDataBean(95, 16, 80, 5))
        // Waits until the server holds the reading, since the next test shows that nothing is
        // shared without a stored one.
        waitFor { server.lastReading("B456") != null }
        val home = openHome(main, R.id.btn_last).get()
        home.btn_share_page.performClick()
        var chooser: Intent? = null
        // Sharing goes through a chooser, so the text sits in the intent carried as EXTRA_INTENT.
        waitFor { chooser = shadowOf(home).nextStartedActivity; chooser != null }
        val text = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text starts with the user code and carries SpO2 95 and pulse 80 under the TW labels.
        assertTrue(text, text.startsWith("B456\n") && "血氧:95\n脈率:80\n" in text)
        assertTrue(text, text.endsWith("/Sim/spi_s_last.aspx?username1=B456"))
    }

    @Test
    fun nothingIsSharedWithoutAStoredReading() {
        val home = openHome(mainWithCode("C789"), R.id.btn_last).get()
        home.btn_share_page.performClick()
        // Sleeps, then idles the looper once, so any late reply has been handled before checking
        // that nothing started.
        Thread.sleep(500)
        waitFor { true }
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun pagesFollowHisAndLangAndOnlyTheLastReadingPageSharesIt() {
        // JP maps to the "ja" page language.
        settings().edit().putString("CURRENT_LANGUAGE", "JP").commit()
        val main = mainWithCode("D1")
        val history = openHome(main, R.id.btn_history).get()
        val webView = history.findViewById<WebView>(R.id.webview1)
        // his "1" with lang "ja" loads the Japanese history page for user D1.
        assertEquals("https://www.health-portal.example/Jap/splist_test_j.aspx?username1=D1", shadowOf(webView).lastLoadedUrl)
        // two starts (a redirect) before the page finishes leave no spinner behind
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://www.health-portal.example/", null)
        shadowOf(webView).webViewClient.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // The history page keeps the share button hidden after loading.
        assertEquals(View.GONE, history.btn_share_page.visibility)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        // The same main screen, now through the last-reading button, which sends his "0".
        val last = openHome(main, R.id.btn_last).get()
        val lastView = last.findViewById<WebView>(R.id.webview1)
        assertEquals("https://www.health-portal.example/Jap/spi_j_last.aspx?username1=D1", shadowOf(lastView).lastLoadedUrl)
        shadowOf(lastView).webViewClient.onPageFinished(lastView, shadowOf(lastView).lastLoadedUrl)
        assertEquals(View.VISIBLE, last.btn_share_page.visibility)
    }

    @Test
    fun otherSchemesGoToOtherAppsAndStoppingClearsFiles() {
        val controller = openHome(mainWithCode("F1"), R.id.btn_last)
        val webView = controller.get().findViewById<WebView>(R.id.webview1)
        // A tel: link is not loaded in the WebView: true is returned, and the link is handed to
        // another app as ACTION_VIEW.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "tel:123"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).nextStartedActivity.action)
        // An old page.html in filesDir, with a modification time one second after the epoch.
        val old = java.io.File(app.filesDir, "page.html").apply { writeText("x"); setLastModified(1000) }
        // Pausing and stopping the activity must delete that old file.
        controller.pause().stop()
        assertTrue(!old.exists())
    }

    @Test
    fun aCertificateThatIsNotPinnedIsRefused() {
        val home = openHome(mainWithCode("E1"), R.id.btn_last).get()
        val webView = home.findViewById<WebView>(R.id.webview1)
        // Builds an X.509 certificate from UNPINNED, a certificate made for this test.
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getMimeDecoder().decode(UNPINNED))) as X509Certificate
        var answer = ""
        // Records which of the two answers the WebView client gives.
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate(certificate), "https://www.health-portal.example/")
        // A certificate outside the pinned set must get cancel, never proceed.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, error)
        assertEquals("cancel", answer)
    }
}

/** A self-signed certificate made for this test; its hash is none of the pinned ones. */
private val UNPINNED = """
MIIBezCCASGgAwIBAgIUSX8tsZDRbmF7AI6YbtVvDWwKX9AwCgYIKoZIzj0EAwIw
EzERMA8GA1UEAwwIdW5waW5uZWQwHhcNMjYxMjE3MjE1MzMxWhcNMzYxMjE0MjE1
MzMxWjATMREwDwYDVQQDDAh1bnBpbm5lZDBZMBMGByqGSM49AgEGCCqGSM49AwEH
A0IABDjdvbssaHEHLPV181/u4lJl/pSvD1nRV+cXFzlIQZYJfy0oUddieHB2ofQd
JMaAe5iP1dtNbVNhcVXVMn/4aN2jUzBRMB0GA1UdDgQWBBSW6Z5Zftkj4aRFEexW
A3HAIty+ZzAfBgNVHSMEGDAWgBSW6Z5Zftkj4aRFEexWA3HAIty+ZzAPBgNVHRMB
Af8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQCoF4zbmbDTVYYBQ2YTH/039fsI
lXUxl+M9BgETpPclSgIgNZHJBNTLGIPADvk1l2zNU5lg/RSnWDXXAu6D2YudWP4=
"""
