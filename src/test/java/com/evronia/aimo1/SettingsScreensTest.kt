/*
 * Opens the language and upload-mode screens from the main screen's buttons. It checks what each
 * screen stores in SPO2_CONFIG and which screen it starts next. openFromMain asserts that the
 * click asked for the expected screen, then starts it with that same intent.
 */
package com.evronia.aimo1

import android.app.Activity
import android.content.Intent
import com.evronia.aimo1.ui.activity.LangActivity
import com.evronia.aimo1.ui.activity.MainActivity
import com.evronia.aimo1.ui.activity.UploadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /** Clicks the main screen's button and starts the activity it asked for. */
    private fun <T : Activity> openFromMain(button: Int, screen: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(button).performClick()
        val intent: Intent = shadowOf(main).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    @Test
    fun choosingTwStoresItRelabelsAndTheUploadScreenReadsIt() {
        val lang = openFromMain(R.id.btn_lang, LangActivity::class.java)
        // Index 1 is expected to store "TW", and waitFor lets the selection listener run first.
        lang.spinner2.setSelection(1)
        waitFor { settings().getString("CURRENT_LANGUAGE", "") == "TW" }
        assertEquals(app.getString(R.string.save_setting), lang.btn_threshold.text.toString())
        lang.btn_threshold.performClick()
        // Saving starts the main screen again.
        assertEquals(MainActivity::class.java.name, shadowOf(lang).nextStartedActivity.component!!.className)

        // A fresh main screen; the upload screen must read the stored TW and label its buttons
        // with the TW strings.
        val upload = openFromMain(R.id.btn_upload_mode, UploadActivity::class.java)
        assertEquals(app.getString(R.string.autoupload_tw), upload.btnAutoUpload.text.toString())
        assertEquals(app.getString(R.string.mainpage_tw), upload.btn_main_page.text.toString())
    }

    @Test
    fun manualUploadStoresOneAndGoesBackToTheMainScreen() {
        val upload = openFromMain(R.id.btn_upload_mode, UploadActivity::class.java)
        upload.btnManualUpload.performClick()
        // "1" is the manual mode that MainActivity checks before uploading.
        assertEquals("1", settings().getString("UPLOAD_MODE", ""))
        assertEquals(MainActivity::class.java.name, shadowOf(upload).nextStartedActivity.component!!.className)
        // The upload screen finishes itself after starting the main screen, so it does not stay on
        // the back stack.
        assertTrue(upload.isFinishing)
    }
}
