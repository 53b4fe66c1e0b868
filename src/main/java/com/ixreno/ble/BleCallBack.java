/*
 * Listener interface for BleService events, each tagged with the device address mac. Listeners
 * join through BleService.LocalBinder.getService, and every registered one gets each event in the
 * order they bound. Read, write and descriptor results also carry the GATT status.
 */
package com.ixreno.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * BleService events, each for the device address mac
 */
public interface BleCallBack {

    void onConnected(String mac);

    void onConnectTimeout(String mac);

    void onDisconnected(String mac);

    void onServicesDiscovered(String mac);

    void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic);

    void onCharacteristicRead(String mac, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(String mac, BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorWrite(String mac, BluetoothGattDescriptor descriptor, int status);

    void onMtuChanged(String mac, int mtu, int status);
}
