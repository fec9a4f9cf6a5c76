// Stand-in for the BLE library com.vise.baseble (not served by any registry): see README.
package com.vise.baseble.common;

public enum BleExceptionCode {
    /** The GATT connection or its service discovery failed. */
    CONNECT_ERR,
    /** No advert of the device came before the scan gave up. */
    TIMEOUT,
    /** The device has no such characteristic, or refused the operation. */
    GATT_ERR
}
