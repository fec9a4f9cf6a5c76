package com.evronia.aimo1.mvp.model.bean

/** A type-0 packet: ten waveform samples (bytes 2..11) and the block after them (zeros from finger devices). */
class RealTimeBean(val waveData: ByteArray, val extraData: ByteArray)
