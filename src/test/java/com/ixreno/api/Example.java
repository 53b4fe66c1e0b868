/*
 * Walks through one page session against a real BleService: scan and see the advertisement,
 * connect and discover, write plainly and encrypted, read, receive a notification, turn
 * notifications off, request an MTU, disconnect, then clean up. Each step the peripheral sees is
 * polled for and printed, so the output reads as a timeline.
 */
package com.ixreno.api;

import static com.ixreno.api.Host.DATA_SERVICE;
import static com.ixreno.api.Host.DEVICE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the engine's part (Host) and the calls a page would make, printing each reply and
 * every event. Run by the README's command; it asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Host host = new Host(true);
        host.call("startScan", "{}");
        host.advertise();
        host.call("stopScan", "{}");

        host.connectPeripheral();
        host.await("servicesDiscovered");
        host.call("isConnected", "{" + DEVICE + "}");

        BluetoothGatt gatt = host.gatt();
        host.call("write", "{" + DEVICE + ", hexData: '3132FF'}");
        received(gatt, new byte[]{0x31, 0x32, (byte) 0xFF});
        // With address 12:34:56:78:9A:BC, the three zero bytes XOR to 12 34 56, which the next
        // line waits for.
        host.call("writeCharacteristic", "{" + DATA_SERVICE + ", characteristicUuid: '" + Host.READ_CHARACTERISTIC
                + "', hexData: '000000', encrypt: true}");
        received(gatt, new byte[]{0x12, 0x34, 0x56});

        // The value the peripheral returns; the reply arrives as a valueChanged event.
        host.readCharacteristic.setValue("ok");
        host.call("readCharacteristic", "{" + DATA_SERVICE + ", characteristicUuid: '" + Host.READ_CHARACTERISTIC + "'}");
        host.await("valueChanged");

        System.out.println("peripheral notifies: 68 69");
        host.dataCharacteristic.setValue("hi");
        // Delivers a notification straight into the service's GATT callback.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, host.dataCharacteristic, "hi".getBytes());

        host.call("setNotify", "{" + DATA_SERVICE + ", characteristicUuid: '0000ffe1-0000-1000-8000-00805f9b34fb', enable: false}");
        Host.waitUntil(() -> Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, host.configuration.getValue()));
        System.out.println("peripheral's configuration descriptor: " + DataUtil.byteArrayToHex(host.configuration.getValue()));

        host.call("requestMtu", "{" + DEVICE + ", mtu: 185}");
        host.call("disconnect", "{" + DEVICE + "}");
        host.call("isConnected", "{" + DEVICE + "}");
        System.out.println("onClean");
        host.close();
    }

    private static void received(BluetoothGatt gatt, byte[] value) throws InterruptedException {
        // Idles the main looper while polling until the latest write equals value.
        Host.waitUntil(() -> Arrays.equals(value, shadowOf(gatt).getLatestWrittenBytes()));
        System.out.println("peripheral received: " + DataUtil.byteArrayToHex(value));
    }
}
