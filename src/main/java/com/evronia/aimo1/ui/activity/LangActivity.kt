/*
 * Lets the user pick the interface language from a spinner and keeps it as a two-letter code under
 * CURRENT_LANGUAGE in the SPO2_CONFIG preferences file, which UploadActivity also reads. onCreate
 * binds the views and then calls openOrCreateConfigFile. That method reads the stored code, sets
 * the spinner position and the button labels and sizes to match it, and then attaches the listener
 * that commits each new choice. Both buttons only return to MainActivity and close this page.
 */
package com.evronia.aimo1.ui.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import com.evronia.aimo1.R

class LangActivity : AppCompatActivity() {
    lateinit var btn_main_page: Button
    lateinit var btn_threshold: Button
    lateinit var spinner2: Spinner
    /**
     * Same preferences file name as UploadActivity, so the language chosen here decides the labels
     * shown there.
     */
    private val CONFIG_FILE_NAME = "SPO2_CONFIG"
    private lateinit var settings: SharedPreferences
    /**
     * Key whose value is one of EN, TW, CN or JP.
     */
    private var CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    private lateinit var settingsEditor: SharedPreferences.Editor
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lang)
        btn_main_page = findViewById(R.id.btn_main_page)
        btn_threshold = findViewById(R.id.btn_threshold)
        spinner2 = findViewById(R.id.spinner2)
        // This must come after the findViewById calls above, because the method styles the buttons
        // and fills the spinner.
        this.openOrCreateConfigFile()

        // This button stores nothing itself: the spinner listener has already committed the
        // choice, so a click only returns to MainActivity.
        btn_threshold.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        btn_main_page.setOnClickListener {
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
     * The spinner listener is attached only after the spinner has been filled and given its
     * position.
     */
    private fun openOrCreateConfigFile() {
        btn_threshold.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD));
        btn_main_page.setTypeface(Typeface.create("DFKai-SB", Typeface.BOLD));
        settings = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE)
        // A single editor is kept for the activity's lifetime and reused by every commit in the
        // listener below.
        settingsEditor = settings.edit()

        // The listener maps spinner positions to codes by index, so the lang_list entries are
        // taken to be in the order EN, TW, CN, JP.
        val list = resources.getStringArray(R.array.lang_list)
        val adapter = ArrayAdapter(this, R.layout.custom_spinner_item, list)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner2.adapter = adapter


        // A missing key reads as EN, so on first launch this branch runs and commits EN, creating
        // the entry that later reads find.
        if (settings.getString(CURRENT_LANGUAGE, "EN") == "EN") {
            this.settingsEditor.putString(CURRENT_LANGUAGE,"EN")
            this.settingsEditor.commit()
            spinner2.setSelection(0)
            btn_threshold.setText(R.string.save_setting_en)
            btn_main_page.setText(R.string.mainpage_en)
            // The main-page text size depends on the language: 18 dip for EN, 20 for TW and CN,
            // and 12 for JP.
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "TW") {
            spinner2.setSelection(1)
            btn_threshold.setText(R.string.save_setting)
            btn_main_page.setText(R.string.mainpage_tw)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "CN") {
            spinner2.setSelection(2)
            btn_threshold.setText(R.string.save_setting_cn)
            btn_main_page.setText(R.string.mainpage_cn)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)

        } else if (settings.getString(CURRENT_LANGUAGE, "EN") == "JP") {
            spinner2.setSelection(3)
            btn_threshold.setText(R.string.save_setting_jp)
            btn_main_page.setText(R.string.mainpage_jp)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)

        } else {
            // Any other stored code shows the English layout but leaves the stored value as it is.
            spinner2.setSelection(0)
            btn_threshold.setText(R.string.save_setting_en)
            btn_main_page.setText(R.string.mainpage_en)
            btn_main_page.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)

        }


        // Each selection is committed at once, so it is kept even when the user leaves through the
        // main-page button. Only btn_threshold is relabelled here; btn_main_page keeps the label
        // it was given when the page opened.
        spinner2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override  fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Example: the third entry has position 2, which stores CN and shows
                // save_setting_cn.
                when (position) {
                    0 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "EN")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_en)
                    }
                    1 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "TW")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting)

                    }
                    2 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "CN")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_cn)

                    }
                    3 -> {
                        settingsEditor.putString(CURRENT_LANGUAGE, "JP")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_jp)

                    }
                    else -> {
                        // A position outside 0..3 is stored as EN.
                        settingsEditor.putString(CURRENT_LANGUAGE, "EN")
                        settingsEditor.commit()
                        btn_threshold.setText(R.string.save_setting_en)


                    }
                }


            }

            // Clearing the selection leaves the stored language unchanged.
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }


    }
}
