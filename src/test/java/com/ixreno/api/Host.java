package com.ixreno.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Looper;

import com.ixreno.ble.BleService;
import com.ixreno.gatt.GattAttributes;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's part, shared by the example and the tests: an Activity whose bindService reaches a
 * real BleService as Android would, the Bluetooth adapter on, TtcBleManager constructed on a
 * UZWebView, and onBLECallBack and onBLEDeviceFound listeners. The peripheral's part is played
 * through Robolectric's Bluetooth shadows.
 */
class Host {
    static final String MAC = "12:34:56:78:9A:BC";
    /* Arguments naming the device, and the device with the data service */
    static final String DEVICE = "deviceId: '" + MAC + "'";
    static final String DATA_SERVICE = DEVICE + ", serviceUuid: '0000ffe0-0000-1000-8000-00805f9b34fb'";
    static final UUID READ_CHARACTERISTIC = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /* flags; complete 16-bit UUIDs: ffe0; complete local name: Sensor; manufacturer data: 4C00 0102 */
    static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF,
            7, 0x09, 'S', 'e', 'n', 's', 'o', 'r', 5, (byte) 0xFF, 0x4C, 0x00, 0x01, 0x02, 0, 0};

    final BleService service;
    final TtcBleManager manager;
    final List<JSONObject> events = new CopyOnWriteArrayList<>();
    final List<JSONObject> found = new CopyOnWriteArrayList<>();

    /* The peripheral: the data service, with the data characteristic (write, notify) and ffe2 (read, write) */
    final BluetoothGattService peripheral = new BluetoothGattService(GattAttributes.Data_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic dataCharacteristic = new BluetoothGattCharacteristic(GattAttributes.Data_Characteristic,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    final BluetoothGattCharacteristic readCharacteristic = new BluetoothGattCharacteristic(READ_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    final BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(GattAttributes.Client_Characteristic_Configuration,
            BluetoothGattDescriptor.PERMISSION_WRITE);

    private final ServiceController<BleService> mServiceController = Robolectric.buildService(BleService.class).create();
    private final boolean mPrint;

    Host(boolean print) throws InterruptedException {
        mPrint = print;
        dataCharacteristic.addDescriptor(configuration);
        peripheral.addCharacteristic(dataCharacteristic);
        peripheral.addCharacteristic(readCharacteristic);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = mServiceController.get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BleService.class), service.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        manager = new TtcBleManager(new UZWebView(activity));
        manager.jsmethod_onBLECallBack(listener("onBLECallBack", events));
        manager.jsmethod_onBLEDeviceFound(listener("onBLEDeviceFound", found));
        // The binding completes on the main looper: initialized. The service's task queue takes
        // tasks once its own thread has made its handler.
        shadowOf(Looper.getMainLooper()).idle();
        Object taskQueue = ReflectionHelpers.getField(service, "mGattTaskHandler");
        waitUntil(() -> ReflectionHelpers.getField(taskQueue, "mHandler") != null);
    }

    private UZModuleContext listener(String name, List<JSONObject> into) {
        return new UZModuleContext(new JSONObject(), (ret, err) -> {
            print(name + ": " + ret);
            into.add(ret);
        });
    }

    private void print(String line) {
        if (mPrint) {
            System.out.println(line);
        }
    }

    /**
     * Calls jsmethod_{method} as the engine would, and returns the reply: ret, or err for an error.
     */
    JSONObject call(String method, String args) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        UZModuleContext context = new UZModuleContext(new JSONObject(args), (ret, err) -> replies.add(err == null ? ret : err));
        TtcBleManager.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(manager, context);
        print(method + "(" + args + ") -> " + replies);
        return replies.isEmpty() ? null : replies.get(0);
    }

    /**
     * The page connects to MAC; the peripheral answers, and its services are discovered 600 ms later.
     */
    JSONObject connectPeripheral() throws Exception {
        JSONObject reply = call("connect", "{" + DEVICE + "}");
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).addDiscoverableService(peripheral);
        shadowOf(gatt).notifyConnection(MAC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return reply;
    }

    BluetoothGatt gatt() {
        return service.getBluetoothGatt(MAC);
    }

    /**
     * The peripheral advertises once to every scan callback on the adapter.
     */
    void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Sensor");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, ADVERTISEMENT);
        }
    }

    /**
     * Waits at most 10 s for the first event of callbackType, and takes it from events.
     */
    JSONObject await(String callbackType) throws InterruptedException {
        waitUntil(() -> find(callbackType) != null);
        JSONObject event = find(callbackType);
        events.remove(event);
        return event;
    }

    JSONObject find(String callbackType) {
        for (JSONObject event : events) {
            if (callbackType.equals(event.optString("callbackType"))) {
                return event;
            }
        }
        return null;
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The page closes, and Android destroys the service once its last client unbinds.
     */
    void close() {
        manager.onClean();
        mServiceController.destroy();
    }
}
