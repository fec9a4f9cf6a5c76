// Stand-in for the BLE library com.vise.baseble (not served by any registry): see README.
package com.vise.baseble.exception;

import com.vise.baseble.common.BleExceptionCode;

public class BleException extends Exception {
    private final BleExceptionCode code;

    public BleException(BleExceptionCode code, String description) {
        super(code + ": " + description);
        this.code = code;
    }

    public BleExceptionCode getCode() {
        return code;
    }
}
