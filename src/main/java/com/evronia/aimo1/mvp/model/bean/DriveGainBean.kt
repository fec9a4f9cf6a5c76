package com.evronia.aimo1.mvp.model.bean

/** A type-1 packet: the drive and gain settings (bytes 13 and 14 as signed numbers) and bytes 2..12. */
class DriveGainBean(val drive: String, val gain: String, val data: ByteArray)
