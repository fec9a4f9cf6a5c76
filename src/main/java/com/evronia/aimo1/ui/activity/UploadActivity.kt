/*
 * Lets the user choose between automatic and manual upload. The choice is stored as the string "0"
 * or "1" under UPLOAD_MODE in the SPO2_CONFIG preferences, and the activity then returns to
 * MainActivity. The button labels and sizes follow the language code that LangActivity writes
 * under CURRENT_LANGUAGE. The preferences are opened in onCreate before openOrCreateConfigFile
 * runs, because that method reads them.
 */
package com.evronia.aimo1.ui.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.evronia.aimo1.R

class UploadActivity : AppCompatActivity() {

    private val CONFIG_FILE_NAME = "SPO2_CONFIG"
    private lateinit var settings: SharedPreferences
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    /**
     * Stored values: "0" for automatic, "1" for manual, both kept as strings rather than numbers.
     */
    private var UPLOAD_MODE = "UPLOAD_MODE"
    private lateinit var settingsEditor: SharedPreferences.Editor

    lateinit var btnAutoUpload: Button
    lateinit var btnManualUpload: Button
    lateinit var btn_main_page:Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)

        btnAutoUpload = findViewById(R.id.btnAutoUpload)
        btnManualUpload = findViewById(R.id.btnManualUpload)
        btn_main_page =  findViewById(R.id.btn_main_page);

        // Must come before openOrCreateConfigFile, which reads the language from these
        // preferences.
        settings = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE)
        settingsEditor = settings.edit()
        openOrCreateConfigFile()

        btnAutoUpload.setOnClickListener {
            // commit writes synchronously, so the new mode is already stored when MainActivity is
            // started on the next line.
            settingsEditor.putString(UPLOAD_MODE, "0")
            settingsEditor.commit()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        btnManualUpload.setOnClickListener {
            settingsEditor.putString(UPLOAD_MODE, "1")
            settingsEditor.commit()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        btn_main_page.setOnClickListener{
            // Briefly highlight the button before leaving the page
            btn_main_page.setBackgroundColor(Color.YELLOW)
            // The switch to MainActivity is posted 200 ms later, so the highlight is drawn first.
            btn_main_page.postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, 200)
        }
    }

    /**
     * This method creates nothing. It only sets the font, labels and sizes of the three buttons
     * from the stored language code, and uses English when the key is missing or holds an unknown
     * code.
     */
    private fun openOrCreateConfigFile() {
        btnAutoUpload.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD));
        btnManualUpload.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD));
        btn_main_page.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD));
        // The upload buttons use 20 dip for EN and JP and 30 dip for TW and CN; the main-page
        // button uses 18, 20, 20 and 12 dip, the same sizes as in LangActivity.
        if (settings.getString(CURRENT_LANGUAGE, "EN")=="EN") {
            btnAutoUpload.setText(R.string.autoupload_en)
            btnManualUpload.setText(R.string.manualupload_en)
            btnAutoUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
            btnManualUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        }else if(settings.getString(CURRENT_LANGUAGE, "EN")=="TW"){
            btnAutoUpload.setText(R.string.autoupload_tw)
            btnManualUpload.setText(R.string.manualupload_tw)
            btnAutoUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30F);
            btnManualUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30F);
            btn_main_page.setText(R.string.mainpage_tw)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
        }else if(settings.getString(CURRENT_LANGUAGE, "EN")=="CN"){
            btnAutoUpload.setText(R.string.autoupload_cn)
            btnManualUpload.setText(R.string.manualupload_cn)
            btnAutoUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30F);
            btnManualUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30F);
            btn_main_page.setText(R.string.mainpage_cn)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
        }else if(settings.getString(CURRENT_LANGUAGE, "EN")=="JP"){
            btnAutoUpload.setText(R.string.autoupload_jp)
            btnManualUpload.setText(R.string.manualupload_jp)
            btnAutoUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
            btnManualUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
            btn_main_page.setText(R.string.mainpage_jp)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
        }else{
            // The fallback repeats the English branch exactly, so an unrecognised code looks the
            // same as EN.
            btnAutoUpload.setText(R.string.autoupload_en)
            btnManualUpload.setText(R.string.manualupload_en)
            btnAutoUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
            btnManualUpload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        }
    }
}
