package com.evronia.aimo1.event

/** Posted by BleService when the oximeter connects (true) or is lost (false). */
class BleConnEvent(val isConnected: Boolean)
