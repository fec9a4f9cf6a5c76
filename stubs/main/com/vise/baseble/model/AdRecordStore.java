// Stand-in for the BLE library com.vise.baseble (not served by any registry): see README.
package com.vise.baseble.model;

import java.nio.charset.StandardCharsets;

/** The local names that an advert carries; a name the advert lacks is empty. */
public class AdRecordStore {
    private static final int TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int TYPE_LOCAL_NAME_COMPLETE = 0x09;

    public String mLocalNameShort = "";
    public String mLocalNameComplete = "";

    /** Reads the advert's records: each is a length byte, then a type byte and length - 1 data bytes. */
    public AdRecordStore(byte[] advert) {
        int i = 0;
        while (advert != null && i + 1 < advert.length && advert[i] > 0) {
            int length = advert[i] & 0xff;
            int end = Math.min(i + 1 + length, advert.length);
            String value = new String(advert, i + 2, Math.max(end - i - 2, 0), StandardCharsets.UTF_8);
            int type = advert[i + 1] & 0xff;
            if (type == TYPE_LOCAL_NAME_SHORT) {
                mLocalNameShort = value;
            } else if (type == TYPE_LOCAL_NAME_COMPLETE) {
                mLocalNameComplete = value;
            }
            i = end;
        }
    }
}
