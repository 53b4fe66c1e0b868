/*
 * Wraps one GATT operation (write, read, or enabling or disabling notifications) on a single
 * characteristic. execute() carries it out and returns whether the Bluetooth stack accepted the
 * request, and GattTaskHandler uses that result to decide whether to wait for a response.
 */
package com.ixreno.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.ixreno.gatt.GattAttributes;

/**
 * GATT Task, Write/Read/SetNotification
 */
class GattTask {

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    private Type type;
    private byte[] value;

    GattTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Type type) {
        this(gatt, characteristic, type, null);
    }

    GattTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Type type, byte[] value) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.type = type;

        // The value is kept only for a write with at least one byte; otherwise it stays null, and
        // execute() returns false for that write.
        if (type == Type.write && !isValueEmpty(value)) {
            this.value = value;
        }
    }

    private boolean isValueEmpty(byte[] value) {
        return value == null || value.length == 0;
    }

    /**
     * execute task
     *
     * @return 任务是否执行
     */
    boolean execute() {
        // A task built without a GATT or characteristic is reported as not executed instead of
        // throwing.
        if (gatt == null || characteristic == null) {
            return false;
        }
        boolean execute = false;
        switch (type) {
            case write:
                if (!isValueEmpty(value)) {
                    // The bytes are put on the characteristic object itself just before the write,
                    // since writeCharacteristic sends the characteristic's current value.
                    characteristic.setValue(value);
                    execute = gatt.writeCharacteristic(characteristic);
                }
                break;

            case read:
                execute = gatt.readCharacteristic(characteristic);
                break;

            case enable_notification:
                execute = setNotification(true);
                break;

            case disable_notification:
                execute = setNotification(false);
                break;
        }
        if (execute) {
            Log.d("GattTask", "execute() - " + type.name());
        }
        return execute;
    }

    /**
     * Enables or disables notification for the given characteristic.
     */
    private boolean setNotification(boolean enable) {
        boolean execute = false;

        // Without the Client Characteristic Configuration descriptor the remote side is not told
        // anything, and the result stays false.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattAttributes.Client_Characteristic_Configuration);
        if (descriptor != null) {
            // Enabling writes the notification value, not the indication value.
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            execute = gatt.writeDescriptor(descriptor);
        }
        // Local notification routing is switched even when the descriptor is missing or its write
        // is refused; the return value reflects only the descriptor write.
        gatt.setCharacteristicNotification(characteristic, enable);

        return execute;
    }


    /**
     * Condition for GATT operation
     */
    enum Type {
        write, read, enable_notification, disable_notification
    }
}
