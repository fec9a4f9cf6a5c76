/*
 * Shared app-wide values in a companion object: fixed mode codes and name strings, default maxima
 * for SpO2, PR, RP and PI, and mutable thresholds and connection and mode state that any code can
 * change.
 */
package com.evronia.aimo1

class Constants private constructor() {
    companion object {
        //方式
        val WATCH_MODE = 0
        val FINGER_MODE = 1
        val HAND_MODE = 2
        //方式2
        val FINGERNAME = "FSRK-"
        val HANDNAME = "Oximeter PRO"

        var isbleconn = false // false表示当前未连接上BLE  true：已连接上
        var mMode = -1    //获取方式Mode(选择蓝牙用)

        val DEFAULT_MAX_SPO = 127
        val DEFAULT_MAX_PR = 250
        val DEFAULT_MAX_RP = 70
        val DEFAULT_MAX_PI = 30

        var THRESHOLD_MAX_SPO = 100
        var THRESHOLD_MAX_PR = 250
        var THRESHOLD_MAX_RP = 40
        var THRESHOLD_MAX_PI = 30

        val OXIMETER_TYPE_1 = "ffff7"
        val OXIMETER_TYPE_2 = "ffff6"
    }
}
