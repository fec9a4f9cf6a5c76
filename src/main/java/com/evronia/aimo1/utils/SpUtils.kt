package com.evronia.aimo1.utils

import android.content.Context

/**
 * Keeps the bound device and the user's code in SPO2_CONFIG, the settings file the screens share.
 * A value is stored as an Int when it is one and as text otherwise; get reads it back by the type
 * of its default.
 */
object SpUtils {
    const val DEVICE_MAC = "DEVICE_MAC"
    const val DEVICE_MODE = "DEVICE_MODE"
    const val USER_CODE = "USER_CODE"

    private fun prefs(context: Context) = context.getSharedPreferences("SPO2_CONFIG", Context.MODE_PRIVATE)

    fun put(context: Context, key: String, value: Any) {
        val editor = prefs(context).edit()
        if (value is Int) editor.putInt(key, value) else editor.putString(key, value.toString())
        editor.commit()
    }

    fun get(context: Context, key: String, default: Any): Any =
        if (default is Int) prefs(context).getInt(key, default) else prefs(context).getString(key, default.toString())!!
}
