// Stand-in for the BLE library com.vise.baseble (not served by any registry): see README.
package com.vise.baseble;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.callback.IScanCallback;
import com.vise.baseble.common.BleExceptionCode;
import com.vise.baseble.core.DeviceMirror;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Scans, and connects one device at a time by its address, over android.bluetooth. */
public class ViseBle {
    /** How long connectByMac scans for the device before it fails with TIMEOUT. */
    public static final long CONNECT_SCAN_TIMEOUT_MS = 10000;

    private static final ViseBle INSTANCE = new ViseBle();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<IScanCallback, ScanCallback> scans = new ConcurrentHashMap<>();
    private Context context;
    private IScanCallback connectScan;
    private Runnable connectTimeout;
    private DeviceMirror deviceMirror;

    public static ViseBle getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private BluetoothLeScanner scanner() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
    }

    public void startScan(final IScanCallback callback) {
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                callback.onDeviceFound(new BluetoothLeDevice(result));
            }
        };
        scans.put(callback, scanCallback);
        scanner().startScan(scanCallback);
    }

    public void stopScan(IScanCallback callback) {
        ScanCallback scanCallback = scans.remove(callback);
        if (scanCallback != null) {
            scanner().stopScan(scanCallback);
        }
    }

    /** Scans until the device with this address advertises, then connects to it and discovers its services. */
    public synchronized void connectByMac(final String mac, final IConnectCallback callback) {
        connectTimeout = () -> {
            clear();
            callback.onConnectFailure(new BleException(BleExceptionCode.TIMEOUT, "no advert from " + mac));
        };
        connectScan = device -> {
            if (!device.getDevice().getAddress().equalsIgnoreCase(mac)) {
                return;
            }
            synchronized (this) {
                clear();
                deviceMirror = new DeviceMirror(device, callback);
                deviceMirror.connect(context);
            }
        };
        handler.postDelayed(connectTimeout, CONNECT_SCAN_TIMEOUT_MS);
        startScan(connectScan);
    }

    /** Ends a connect that is still scanning, and closes the connected device. */
    public synchronized void clear() {
        stopConnectScan();
        if (deviceMirror != null) {
            deviceMirror.clear();
            deviceMirror = null;
        }
    }

    /** Ends a connect that is still scanning, and disconnects the connected device. */
    public synchronized void disconnect() {
        stopConnectScan();
        if (deviceMirror != null) {
            deviceMirror.disconnect();
        }
    }

    private void stopConnectScan() {
        if (connectScan != null) {
            stopScan(connectScan);
            handler.removeCallbacks(connectTimeout);
            connectScan = null;
        }
    }
}
