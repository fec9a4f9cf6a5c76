package com.evronia.aimo1.mvp.model.bean

/** A type-2 packet: the readings SpO2, respiration rate, pulse rate and perfusion index. */
class RealTimeDataBean(val spo2: Int, val rp: Int, val pr: Int, val pi: Int)
