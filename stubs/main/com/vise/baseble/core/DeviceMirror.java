// Stand-in for the BLE library com.vise.baseble (not served by any registry): see README.
package com.vise.baseble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import com.vise.baseble.callback.IBleCallback;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.common.BleExceptionCode;
import com.vise.baseble.common.PropertyType;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One device over android.bluetooth: connects its GATT and discovers its services, binds channels
 * to their characteristics, turns on notification or indication, writes, reads, and hands each
 * characteristic change to the listener registered for its channel.
 */
public class DeviceMirror {
    private final BluetoothLeDevice bluetoothLeDevice;
    private final IConnectCallback connectCallback;
    private BluetoothGatt bluetoothGatt;
    private volatile boolean connected;
    private volatile boolean activeDisconnect;
    private final Map<PropertyType, BluetoothGattChannel> channels = new ConcurrentHashMap<>();
    private final Map<PropertyType, IBleCallback> callbacks = new ConcurrentHashMap<>();
    private final Map<String, BluetoothGattChannel> notifyChannels = new ConcurrentHashMap<>();
    private final Map<String, IBleCallback> notifyListeners = new ConcurrentHashMap<>();
    private byte[] written = new byte[0];

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (connected) {
                connected = false;
                connectCallback.onDisconnect(activeDisconnect);
            } else if (!activeDisconnect) {
                connectCallback.onConnectFailure(new BleException(BleExceptionCode.CONNECT_ERR, "status " + status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                connectCallback.onConnectSuccess(DeviceMirror.this);
            } else {
                connectCallback.onConnectFailure(new BleException(BleExceptionCode.CONNECT_ERR, "discovery status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            for (Map.Entry<String, BluetoothGattChannel> entry : notifyChannels.entrySet()) {
                IBleCallback listener = notifyListeners.get(entry.getKey());
                if (listener != null && characteristic.equals(entry.getValue().getCharacteristic())) {
                    listener.onSuccess(value, entry.getValue(), bluetoothLeDevice);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            deliver(PropertyType.PROPERTY_WRITE, written, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            deliver(PropertyType.PROPERTY_READ, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }
    };

    public DeviceMirror(BluetoothLeDevice bluetoothLeDevice, IConnectCallback connectCallback) {
        this.bluetoothLeDevice = bluetoothLeDevice;
        this.connectCallback = connectCallback;
    }

    /**
     * Connects once, with no timeout or retry, unlike the library, whose connect is timed out and
     * retried as its configuration sets.
     */
    public void connect(Context context) {
        bluetoothGatt = bluetoothLeDevice.getDevice().connectGatt(context, false, gattCallback);
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public BluetoothLeDevice getBluetoothLeDevice() {
        return bluetoothLeDevice;
    }

    /** Binds the channel for its property type; onFailure when the device lacks its characteristic. */
    public void bindChannel(IBleCallback callback, BluetoothGattChannel channel) {
        if (channel.getCharacteristic() == null) {
            callback.onFailure(new BleException(BleExceptionCode.GATT_ERR, "no characteristic " + channel.getGattInfoKey()));
            return;
        }
        channels.put(channel.getPropertyType(), channel);
        callbacks.put(channel.getPropertyType(), callback);
    }

    /** Turns on notification (or indication) for the bound channel, and writes its descriptor where it names one. */
    public void registerNotify(boolean isIndication) {
        BluetoothGattChannel channel = channels.get(isIndication ? PropertyType.PROPERTY_INDICATE : PropertyType.PROPERTY_NOTIFY);
        if (channel == null || !bluetoothGatt.setCharacteristicNotification(channel.getCharacteristic(), true)) {
            return;
        }
        notifyChannels.put(channel.getGattInfoKey(), channel);
        BluetoothGattDescriptor descriptor = channel.getDescriptorUUID() == null
                ? null : channel.getCharacteristic().getDescriptor(channel.getDescriptorUUID());
        if (descriptor != null) {
            bluetoothGatt.writeDescriptor(descriptor, isIndication
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    public void setNotifyListener(String gattInfoKey, IBleCallback listener) {
        notifyListeners.put(gattInfoKey, listener);
    }

    /**
     * Writes once, with no operation timeout or retry, unlike the library, which applies its
     * configured operate timeout and retry count.
     */
    public void writeData(byte[] data) {
        BluetoothGattChannel channel = channels.get(PropertyType.PROPERTY_WRITE);
        if (channel != null) {
            written = data;
            BluetoothGattCharacteristic characteristic = channel.getCharacteristic();
            bluetoothGatt.writeCharacteristic(characteristic, data, characteristic.getWriteType());
        }
    }

    public void readData() {
        BluetoothGattChannel channel = channels.get(PropertyType.PROPERTY_READ);
        if (channel != null) {
            bluetoothGatt.readCharacteristic(channel.getCharacteristic());
        }
    }

    private void deliver(PropertyType type, byte[] data, int status) {
        IBleCallback callback = callbacks.get(type);
        if (callback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess(data, channels.get(type), bluetoothLeDevice);
        } else {
            callback.onFailure(new BleException(BleExceptionCode.GATT_ERR, type + " status " + status));
        }
    }

    /** Forgets the channels and listeners and closes the GATT. */
    public void clear() {
        channels.clear();
        callbacks.clear();
        notifyChannels.clear();
        notifyListeners.clear();
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    public void disconnect() {
        activeDisconnect = true;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }
}
