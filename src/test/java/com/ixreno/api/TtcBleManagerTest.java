/*
 * Tests the page-facing calls of TtcBleManager against a real BleService, with a fresh Host before
 * each test and Host.close after it. Each test calls jsmethod_ functions through Host.call and
 * checks the reply or the events the listeners collect, while the peripheral's side is driven
 * through Robolectric's Bluetooth shadows. Queued GATT work is awaited with Host.waitUntil or
 * Host.await, which idle the main looper for up to 10 s.
 */
package com.ixreno.api;

import static com.ixreno.api.Host.DATA_SERVICE;
import static com.ixreno.api.Host.DEVICE;
import static com.ixreno.api.Host.MAC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class TtcBleManagerTest {

    /**
     * An address no peripheral answers, for timeouts and devices that stay unconnected.
     */
    private static final String SILENT = "00:11:22:33:44:55";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Records the service UUIDs that reach the adapter's startLeScan.
     */
    @Implements(BluetoothAdapter.class)
    public static class RecordingAdapter extends ShadowBluetoothAdapter {
        /**
         * Static, so the UUIDs of the latest startLeScan stay readable; a scan with no UUIDs
         * leaves null here.
         */
        static UUID[] serviceUuids;

        @Implementation
        @Override
        protected boolean startLeScan(UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
            serviceUuids = uuids;
            return super.startLeScan(uuids, callback);
        }
    }

    @Test
    @Config(shadows = RecordingAdapter.class)
    public void scanReportsAdvertisementsAndStops() throws Exception {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        assertTrue(host.call("startScan", "{}").getBoolean("result"));
        assertNull(RecordingAdapter.serviceUuids);
        host.advertise();
        // The advertised 16-bit ffe0 is expanded into the Bluetooth base UUID, and the
        // manufacturer bytes, company identifier 4C00 first, come out as "4C000102".
        assertEquals("{\"name\":\"Sensor\",\"deviceId\":\"" + MAC + "\",\"rssi\":-60,"
                + "\"serviceUuids\":[\"0000ffe0-0000-1000-8000-00805f9b34fb\"],\"mfrData\":\"4C000102\",\"localName\":\"Sensor\"}",
                host.found.get(0).toString());
        assertTrue(host.call("stopScan", "{}").getBoolean("result"));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());

        assertTrue(host.call("startScan", "{serviceUuids: ['0000ffe0-0000-1000-8000-00805f9b34fb']}").getBoolean("result"));
        assertArrayEquals(new UUID[]{UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")}, RecordingAdapter.serviceUuids);
        // The test expects the scan to still run at 4900 ms and to have stopped itself by 5000 ms
        // without stopScan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(1, adapter.getLeScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void startScanRefusesWhileScanningAndWithBluetoothOff() throws Exception {
        host.call("startScan", "{}");
        // The first message is expected for a second startScan while scanning, the second with the
        // adapter off.
        assertEquals("已经在扫描状态", host.call("startScan", "{}").getString("error"));
        host.call("stopScan", "{}");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("手机蓝牙未打开", host.call("startScan", "{}").getString("error"));
    }

    @Test
    public void connectDiscoversServicesAndEnablesNotifications() throws Exception {
        assertTrue(host.connectPeripheral().getBoolean("result"));
        assertEquals(MAC, host.await("connected").getString("deviceId"));
        JSONObject service = host.await("servicesDiscovered").getJSONArray("services").getJSONObject(0);
        assertEquals("0000ffe0-0000-1000-8000-00805f9b34fb", service.getString("uuid"));
        assertEquals("[{\"uuid\":\"0000ffe1-0000-1000-8000-00805f9b34fb\",\"properties\":{\"read\":false,\"write\":true,\"notify\":true,\"indicate\":false}},"
                        + "{\"uuid\":\"0000ffe2-0000-1000-8000-00805f9b34fb\",\"properties\":{\"read\":true,\"write\":true,\"notify\":false,\"indicate\":false}}]",
                service.getJSONArray("characteristics").toString());
        // Notifications on the data characteristic are switched on after discovery with no call
        // from the page, seen as ENABLE_NOTIFICATION_VALUE in its configuration descriptor.
        Host.waitUntil(() -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, host.configuration.getValue()));
    }

    @Test
    public void connectTimesOutWhenTheDeviceNeverAnswers() throws Exception {
        host.service.setConnectTimeout(100);
        // A second listener connects again, once, as soon as it hears connectTimeout
        AtomicInteger timeouts = new AtomicInteger();
        // Runs beside Host's listener; the counter makes it reconnect only on the first timeout,
        // so exactly two connectTimeout events are expected.
        host.manager.jsmethod_onBLECallBack(new UZModuleContext(new JSONObject(), (ret, err) -> {
            if ("connectTimeout".equals(ret.optString("callbackType")) && timeouts.getAndIncrement() == 0) {
                host.service.connect(SILENT, false);
            }
        }));
        assertTrue(host.call("connect", "{deviceId: '" + SILENT + "'}").getBoolean("result"));
        assertEquals(SILENT, host.await("connectTimeout").getString("deviceId"));
        assertEquals(SILENT, host.await("connectTimeout").getString("deviceId"));
    }

    @Test
    public void connectRetriesWithAutoConnectAndRefusesWhileConnecting() throws Exception {
        assertTrue(host.call("connect", "{" + DEVICE + "}").getBoolean("result"));
        // A second connect to the same address while the first is pending is refused.
        assertFalse(host.call("connect", "{" + DEVICE + "}").getBoolean("result"));
        // Completing the first connection clears the connecting state, so SILENT may start.
        shadowOf(host.gatt()).notifyConnection(MAC);

        assertTrue(host.service.connect(SILENT, true));
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SILENT));
        // With autoConnect, a second gatt for SILENT is expected as a retry, and no connectTimeout
        // reaches the page.
        Host.waitUntil(() -> device.getBluetoothGatts().size() == 2);
        assertNull(host.find("connectTimeout"));
    }

    @Test
    public void isConnectedOnlyForTheConnectedDevice() throws Exception {
        host.connectPeripheral();
        host.await("connected");
        assertTrue(host.call("isConnected", "{" + DEVICE + "}").getBoolean("connected"));
        assertFalse(host.call("isConnected", "{deviceId: '" + SILENT + "'}").getBoolean("connected"));
    }

    @Test
    public void disconnectReportsDisconnected() throws Exception {
        host.connectPeripheral();
        host.await("connected");
        assertTrue(host.call("disconnect", "{" + DEVICE + "}").getBoolean("result"));
        assertEquals(MAC, host.await("disconnected").getString("deviceId"));
        assertFalse(host.call("isConnected", "{" + DEVICE + "}").getBoolean("connected"));
    }

    @Test
    public void writeSendsToTheDataCharacteristicPlainAndEncrypted() throws Exception {
        host.connectPeripheral();
        BluetoothGatt gatt = host.gatt();
        assertTrue(host.call("write", "{" + DEVICE + ", hexData: '3132ff'}").getBoolean("result"));
        Host.waitUntil(() -> Arrays.equals(new byte[]{0x31, 0x32, (byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes()));
        // "3G" is not a whole pair of hex digits, so the write is refused.
        assertFalse(host.call("write", "{" + DEVICE + ", hexData: '3G'}").getBoolean("result"));
        assertTrue(host.call("write", "{" + DEVICE + ", hexData: '00000000000001', encrypt: true}").getBoolean("result"));
        // XOR-ed with the address's bytes in turn
        byte[] encrypted = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, 0x13};
        // Seven bytes against a six-byte address: six zeros become 12 34 56 78 9A BC, and the
        // seventh, 0x01, wraps to key 0x12, giving 0x13.
        Host.waitUntil(() -> Arrays.equals(encrypted, shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void writeCharacteristicSendsOnlyToACharacteristicTheDeviceHas() throws Exception {
        host.connectPeripheral();
        assertTrue(host.call("writeCharacteristic", "{" + DATA_SERVICE + ", characteristicUuid: '" + Host.READ_CHARACTERISTIC
                + "', hexData: '0A0B'}").getBoolean("result"));
        Host.waitUntil(() -> Arrays.equals(new byte[]{0x0A, 0x0B}, shadowOf(host.gatt()).getLatestWrittenBytes()));
        // ffe9 is not in the peripheral's data service, so nothing is queued.
        assertFalse(host.call("writeCharacteristic", "{" + DATA_SERVICE
                + ", characteristicUuid: '0000ffe9-0000-1000-8000-00805f9b34fb', hexData: '0A0B'}").getBoolean("result"));
    }

    @Test
    public void readCharacteristicReportsTheValue() throws Exception {
        host.connectPeripheral();
        host.readCharacteristic.setValue(new byte[]{0x31, 0x32, (byte) 0xFF});
        assertTrue(host.call("readCharacteristic", "{" + DATA_SERVICE + ", characteristicUuid: '" + Host.READ_CHARACTERISTIC + "'}")
                .getBoolean("result"));
        JSONObject value = host.await("valueChanged");
        assertEquals(Host.READ_CHARACTERISTIC.toString(), value.getString("characteristic_uuid"));
        // hexValue is upper-case hex without spaces; arrayValue holds signed bytes, 0xFF being -1.
        assertEquals("3132FF", value.getString("hexValue"));
        // Only the "12" prefix is pinned, leaving open how the lone 0xFF byte renders as text.
        assertTrue(value.getString("stringValue").startsWith("12"));
        assertEquals("[49,50,-1]", value.getJSONArray("arrayValue").toString());
    }

    @Test
    public void notificationReportsValueChanged() throws Exception {
        host.connectPeripheral();
        BluetoothGatt gatt = host.gatt();
        host.dataCharacteristic.setValue("hi");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, host.dataCharacteristic, "hi".getBytes());
        JSONObject value = host.await("valueChanged");
        assertEquals("0000ffe1-0000-1000-8000-00805f9b34fb", value.getString("characteristic_uuid"));
        assertEquals("hi", value.getString("stringValue"));
    }

    @Test
    public void setNotifyFalseWritesTheDisableValue() throws Exception {
        host.connectPeripheral();
        assertTrue(host.call("setNotify", "{" + DATA_SERVICE + ", characteristicUuid: '0000ffe1-0000-1000-8000-00805f9b34fb', enable: false}")
                .getBoolean("result"));
        // Polls until the queued descriptor write has run.
        Host.waitUntil(() -> Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, host.configuration.getValue()));
    }

    @Test
    public void requestMtuReportsTheSize() throws Exception {
        host.connectPeripheral();
        assertTrue(host.call("requestMtu", "{" + DEVICE + ", mtu: 185}").getBoolean("result"));
        // The MTU result reaches the page as mtuChanged through BleService.onMtuChanged.
        assertEquals(185, host.await("mtuChanged").getInt("mtu"));
    }
}
