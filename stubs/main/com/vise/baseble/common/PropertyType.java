// Stand-in for the BLE library com.vise.baseble (not served by any registry): see README.
package com.vise.baseble.common;

/** What a channel is bound for. */
public enum PropertyType {
    PROPERTY_READ,
    PROPERTY_WRITE,
    PROPERTY_NOTIFY,
    PROPERTY_INDICATE
}
