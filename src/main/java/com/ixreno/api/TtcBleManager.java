/*
 * Exposes Bluetooth LE operations to JavaScript as a UZModule, where each public jsmethod_ method
 * is one call that JS can make. The constructor binds BleService, and when the binding completes,
 * initBleService stores the service and broadcasts an "initialized" event. From then on,
 * mBleCallBack turns each BLE event into a JSON object tagged with callbackType and pushes it to
 * every context registered through jsmethod_onBLECallBack. Scan results go instead to the single
 * context set by jsmethod_onBLEDeviceFound, and mHandler ends each scan after SCAN_PERIOD
 * milliseconds. The methods that use mBleService need it to be assigned first, which happens only
 * after the service connects.
 */
package com.ixreno.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.LeScanRecord;
import com.ixreno.ble.util.GattUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TtcBleManager extends UZModule {

    private static final String TAG = "TtcBleManager";
    /**
     * These strings become the callbackType value that JS reads to tell one event from another, so
     * renaming one changes the JS contract.
     */
    private static final String BLE_CALLBACK_CONNECTED = "connected";
    private static final String BLE_CALLBACK_DISCONNECTED = "disconnected";
    private static final String BLE_CALLBACK_INITIALIZED = "initialized";
    private static final String BLE_CALLBACK_SERVICES_DISCOVERED = "servicesDiscovered";
    private static final String BLE_CALLBACK_VALUE_CHANGED = "valueChanged";
    private static final String BLE_CALLBACK_CONNECT_TIMEOUT = "connectTimeout";
    private static final String BLE_CALLBACK_MTU_CHANGED = "mtuChanged";
    private static final String KEY_BLE_CALLBACK_TYPE = "callbackType";

    /**
     * Listeners that receive every connection, services, value and MTU event. Entries are only
     * added here and are never removed.
     */
    private final List<UZModuleContext> mCallBacks = new ArrayList<>();
    /**
     * Null until initBleService runs, so any jsmethod_ call made before the "initialized" event
     * reaches a null reference.
     */
    private BleService mBleService;
    /**
     * Binding is asynchronous, and onServiceConnected is the only place mBleService is set.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            initBleService(service);
        }

        // Does nothing, so mBleService keeps the reference it already had.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Handed to BleService in initBleService. Every event is keyed by the device MAC, which
     * reaches JS as deviceId.
     */
    private BleCallBack mBleCallBack = new BleCallBack() {

        @Override
        public void onConnected(String mac) {
            Log.i(TAG, "onConnected() - " + mac);
            callback(mac, BLE_CALLBACK_CONNECTED);
        }

        @Override
        public void onConnectTimeout(String mac) {
            Log.w(TAG, "onConnectTimeout() - " + mac);
            callback(mac, BLE_CALLBACK_CONNECT_TIMEOUT);
        }

        @Override
        public void onDisconnected(String mac) {
            Log.e(TAG, "onDisconnected() - " + mac);
            callback(mac, BLE_CALLBACK_DISCONNECTED);
        }

        @Override
        public void onServicesDiscovered(String mac) {
            // Turns on notifications before JS hears about the services, so JS gets the services
            // list only after enableNotification has been called.
            mBleService.enableNotification(mac);
            callback(mac, BLE_CALLBACK_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic) {
            callbackValueChanged(mac, characteristic);
        }

        @Override
        public void onCharacteristicRead(String mac, BluetoothGattCharacteristic characteristic, int status) {
            // A read that fails is dropped without notice, and only a successful read produces a
            // valueChanged event, the same as a notification does.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callbackValueChanged(mac, characteristic);
            }
        }

        // Write and descriptor-write results are only logged and never reach JS, so
        // jsmethod_write's result flag is all the caller gets.
        @Override
        public void onCharacteristicWrite(String mac, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            Log.i(TAG, uuid + " TX ->  status=" + status + " [" + DataUtil.byteArrayToHex(characteristic.getValue()) + "]");
        }

        @Override
        public void onDescriptorWrite(String mac, BluetoothGattDescriptor descriptor, int status) {
            String uuid = descriptor.getUuid().toString();
            Log.i(TAG, uuid + " onDescriptorWrite ->  status=" + status + " [" + DataUtil.byteArrayToHex(descriptor.getValue()) + "]");
        }

        @Override
        public void onMtuChanged(String mac, int mtu, int status) {
            // When the status is not success, no mtuChanged event is sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callbackMtuChanged(mac, mtu);
            }
        }
    };


    private static final int MSG_STOP_SCAN = 111;
    private static final int SCAN_PERIOD = 5000;  // Stops scanning after 5 seconds.
    /**
     * Bound to the main looper, so the delayed stop from jsmethod_startScan runs stopScan on the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_STOP_SCAN) {
                stopScan();
            }
        }
    };
    /**
     * Set in jsmethod_startScan and cleared in stopScan. It rejects a second startScan while a
     * scan is running.
     */
    private boolean mScanning = false;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results found while no JS scan listener is registered are thrown away.
            if (mJSScanCallback != null) {
                try {
                    LeScanRecord record = LeScanRecord.parseFromBytes(scanRecord);

                    List<ParcelUuid> serviceUuids = record.getServiceUuids();

                    JSONArray serviceUuidsArr = new JSONArray();
                    if (serviceUuids != null) {
                        for (ParcelUuid uuid : serviceUuids) {
                            serviceUuidsArr.put(uuid.toString());
                        }
                    }

                    JSONObject ret = new JSONObject();
                    ret.put("name", device.getName());
                    ret.put("deviceId", device.getAddress());
                    ret.put("rssi", rssi);
                    ret.put("serviceUuids", serviceUuidsArr);
                    // The manufacturer data is sent as hex with its spaces removed, so "01 A2"
                    // becomes "01A2".
                    ret.put("mfrData", DataUtil.byteArrayToHex(record.getFirstManufacturerSpecificData()).replaceAll(" ", ""));
                    ret.put("localName", record.getLocalName());

                    mJSScanCallback.success(ret, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed. The logged boolean reports only
     * whether the bind request was accepted, not that the service is ready.
     */
    public TtcBleManager(UZWebView webView) {
        super(webView);
        boolean bind = activity().bindService(new Intent(activity(), BleService.class), mConn, Context.BIND_AUTO_CREATE);

        Log.i(TAG, "Bind BleService: " + bind);
    }

    /**
     * Unbinds the service and ends any scan still running, which also clears the pending stop
     * message.
     */
    @Override
    protected void onClean() {
        super.onClean();
        activity().unbindService(mConn);
        stopScan();
        Log.w(TAG, "onClean()");
    }

    /**
     * Casts the binder to BleService.LocalBinder and passes mBleCallBack to getService. It then
     * sets decoding off and a connect timeout of SCAN_PERIOD, which is 5000 ms. The "initialized"
     * event reaches only the contexts registered in mCallBacks by this point.
     */
    private void initBleService(IBinder service) {
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.initialize();
        mBleService.setDecode(false);
        mBleService.setConnectTimeout(SCAN_PERIOD);
        Log.i(TAG, "initBleService() - mBleService" + mBleService);

        try {
            JSONObject ret = new JSONObject();
            ret.put(KEY_BLE_CALLBACK_TYPE, BLE_CALLBACK_INITIALIZED);
            successCallback(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an event holding callbackType and deviceId. Only servicesDiscovered adds more data.
     * Any exception, such as a null gatt, is logged, and in that case no event is sent.
     */
    private void callback(String mac, String callbackType) {
        try {
            JSONObject ret = new JSONObject();
            ret.put(KEY_BLE_CALLBACK_TYPE, callbackType);
            ret.put("deviceId", mac);

            switch (callbackType) {
                case BLE_CALLBACK_SERVICES_DISCOVERED:

                    // Produces "services": [{uuid, primary, characteristics: [{uuid, properties:
                    // {read, write, notify, indicate}}]}] from the cached GATT services of this
                    // device.
                    BluetoothGatt gatt = mBleService.getBluetoothGatt(mac);
                    List<BluetoothGattService> serviceList = gatt.getServices();

                    JSONArray serviceArray = new JSONArray();

                    for (int i = 0; i < serviceList.size(); i++) {

                        BluetoothGattService service = serviceList.get(i);

                        JSONObject serviceObj = new JSONObject();
                        serviceObj.put("uuid", service.getUuid().toString());
                        // Anything that is not SERVICE_TYPE_PRIMARY, which includes secondary
                        // services, is reported as primary false.
                        serviceObj.put("primary", service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY);

                        JSONArray characteristicArray = new JSONArray();
                        List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                        for (int j = 0; j < characteristicList.size(); j++) {
                            BluetoothGattCharacteristic characteristic = characteristicList.get(j);
                            JSONObject characteristicObj = new JSONObject();

                            JSONObject characteristicPropertiesObj = new JSONObject();

                            int properties = characteristic.getProperties();
                            boolean read = hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_READ);
                            // Any one of plain write, write-without-response or signed write is
                            // enough for write to be true, so JS cannot tell these kinds apart.
                            boolean write = hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_WRITE)
                                    || hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                                    || hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE);
                            boolean notify = hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                            boolean indicate = hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_INDICATE);

                            characteristicPropertiesObj.put("read", read);
                            characteristicPropertiesObj.put("write", write);
                            characteristicPropertiesObj.put("notify", notify);
                            characteristicPropertiesObj.put("indicate", indicate);


                            characteristicObj.put("uuid", characteristic.getUuid().toString());
                            characteristicObj.put("properties", characteristicPropertiesObj);

                            characteristicArray.put(characteristicObj);
                        }
                        serviceObj.put("characteristics", characteristicArray);
                        serviceArray.put(serviceObj);
                    }
                    ret.put("services", serviceArray);
                    break;
                // These events carry only callbackType and deviceId.
                case BLE_CALLBACK_CONNECTED:
                    break;
                case BLE_CALLBACK_DISCONNECTED:
                    break;
                case BLE_CALLBACK_CONNECT_TIMEOUT:
                    break;
            }

            successCallback(ret);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks that every bit of target is set. With properties 0x0A (READ 0x02 | WRITE 0x08),
     * target READ gives 0x0A & 0x02 == 0x02, so the result is true, while NOTIFY 0x10 gives 0, so
     * the result is false.
     */
    private boolean hasProperty(int properties, int target) {
        return (properties & target) == target;
    }

    /**
     * Passes false to keep each JS callback alive for later events, while the one-shot replies in
     * the jsmethod_ methods pass true.
     */
    private void successCallback(JSONObject ret) {
        for (UZModuleContext context : mCallBacks) {
            context.success(ret, false);
        }
    }

    /**
     * Sends an empty result with {"error": e.toString()} and closes the callback by passing true.
     */
    private void errorCallback(UZModuleContext moduleContext, Exception e) {
        moduleContext.error(new JSONObject(), new JSONObject(Collections.singletonMap("error", e.toString())), true);
    }

    /**
     * Sends the same bytes in three forms. For the bytes 0x41 0xFF, hexValue is "41FF", arrayValue
     * is [65,-1] because Java bytes are signed, and stringValue decodes them with the platform
     * default charset.
     */
    private void callbackValueChanged(String mac, BluetoothGattCharacteristic characteristic) {
        try {
            byte[] values = characteristic.getValue();
            String characteristicUuid = characteristic.getUuid().toString();
            String hexData = DataUtil.byteArrayToHex(values);
            Log.i(TAG, characteristicUuid + " RX <- [" + hexData + "]");

            JSONObject ret = new JSONObject();
            ret.put(KEY_BLE_CALLBACK_TYPE, BLE_CALLBACK_VALUE_CHANGED);
            ret.put("deviceId", mac);
            ret.put("service_uuid", characteristic.getService().getUuid().toString());
            ret.put("characteristic_uuid", characteristicUuid);
            ret.put("hexValue", hexData.replaceAll(" ", ""));
            ret.put("stringValue", new String(values));
            ret.put("arrayValue", new JSONArray(values));

            successCallback(ret);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onMtuChanged, and only when the status is success.
     */
    private void callbackMtuChanged(String mac, int mtu) {
        try {
            Log.i(TAG, "callbackMtuChanged() - " + mac + ", mtu=" + mtu);
            JSONObject ret = new JSONObject();
            ret.put(KEY_BLE_CALLBACK_TYPE, BLE_CALLBACK_MTU_CHANGED);
            ret.put("deviceId", mac);
            ret.put("mtu", mtu);
            successCallback(ret);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing MSG_STOP_SCAN keeps a stop timer left from an earlier scan from ending a later one
     * early. This is called from the timer, from onClean and from jsmethod_stopScan.
     */
    private void stopScan() {
        mScanning = false;
        mHandler.removeMessages(MSG_STOP_SCAN);
        BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
    }

    /**
     * Registers a long-lived listener for all BLE events. A context that is already in the list is
     * not added again.
     */
    public void jsmethod_onBLECallBack(UZModuleContext moduleContext) {
        if (!mCallBacks.contains(moduleContext)) {
            mCallBacks.add(moduleContext);
        }
    }

    /**
     * Holds one listener only. Each jsmethod_onBLEDeviceFound call replaces the one before it.
     */
    private UZModuleContext mJSScanCallback;

    public void jsmethod_onBLEDeviceFound(UZModuleContext moduleContext) {
        mJSScanCallback = moduleContext;
    }

    /**
     * Fails at once if the adapter is off or a scan is already running. Otherwise it starts a
     * filtered or unfiltered scan, replies {"result": true}, and arranges for the scan to stop
     * after SCAN_PERIOD.
     */
    @SuppressWarnings("deprecation")
    public void jsmethod_startScan(UZModuleContext moduleContext) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Stops scanning after a pre-defined scan period.
            if (!bluetoothAdapter.isEnabled()) {
                JSONObject result = new JSONObject();
                JSONObject error = new JSONObject();
                error.put("error", "手机蓝牙未打开");
                moduleContext.error(result, error, true);
                return;
            } else if (mScanning) {
                JSONObject result = new JSONObject();
                JSONObject error = new JSONObject();
                error.put("error", "已经在扫描状态");
                moduleContext.error(result, error, true);
                return;
            }

            JSONArray uuidArr = moduleContext.optJSONArray("serviceUuids");
            Log.e(TAG, " ### startScan() - mScanning" + mScanning + ", uuids=" + uuidArr);

            // A missing or empty serviceUuids array starts an unfiltered scan. A malformed UUID
            // string throws here and is caught below, so no scan starts and JS gets an error.
            int uuidCount = uuidArr == null ? 0 : uuidArr.length();
            if (uuidCount > 0) {
                UUID[] uuids = new UUID[uuidArr.length()];
                for (int i = 0; i < uuidCount; i++) {
                    uuids[i] = UUID.fromString(uuidArr.get(i).toString());
                }

                bluetoothAdapter.startLeScan(uuids, mLeScanCallback);
            } else {
                bluetoothAdapter.startLeScan(mLeScanCallback);
            }

            // mScanning is set only after startLeScan returns without throwing, so a failed start
            // leaves the module free to try again.
            mScanning = true;
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN, SCAN_PERIOD);
            JSONObject ret = new JSONObject();
            ret.put("result", true);
            moduleContext.success(ret, true);

        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(moduleContext, e);
        }
    }

    /**
     * Always replies with result true, even when no scan was running.
     */
    public void jsmethod_stopScan(UZModuleContext moduleContext) {
        stopScan();
        try {
            JSONObject ret = new JSONObject();
            ret.put("result", true);
            moduleContext.success(ret, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply only says whether mBleService.connect accepted the request. The connection itself
     * shows up later as a connected, disconnected or connectTimeout event.
     */
    public void jsmethod_connect(UZModuleContext moduleContext) {
        String mac = moduleContext.optString("deviceId");
        boolean result = mBleService.connect(mac, false);

        JSONObject ret = new JSONObject();
        try {
            ret.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Always replies with result true, whatever mBleService.disconnect does. The disconnected
     * event arrives separately.
     */
    public void jsmethod_disconnect(UZModuleContext moduleContext) {
        String mac = moduleContext.optString("deviceId");
        mBleService.disconnect(mac);
        JSONObject ret = new JSONObject();
        try {
            ret.put("result", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * connected is true only when the state equals BluetoothGatt.STATE_CONNECTED, so a device that
     * is still connecting reports false.
     */
    public void jsmethod_isConnected(UZModuleContext moduleContext) {
        String mac = moduleContext.optString("deviceId");
        int connectionState = mBleService.getConnectionState(mac);

        JSONObject ret = new JSONObject();
        try {
            ret.put("deviceId", mac);
            ret.put("connected", connectionState == BluetoothGatt.STATE_CONNECTED);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends hexData through mBleService.send without naming a service or characteristic. On an
     * exception this only logs, and no reply goes back to moduleContext.
     */
    public void jsmethod_write(UZModuleContext moduleContext) {
        try {
            String mac = moduleContext.optString("deviceId");
            String hexData = moduleContext.optString("hexData");
            boolean encrypt = moduleContext.optBoolean("encrypt", false);
            boolean result = mBleService.send(mac, hexData, encrypt);
            JSONObject ret = new JSONObject();
            ret.put("result", result);
            ret.put("hexData", hexData);
            ret.put("encrypt", encrypt);
            ret.put("deviceId", mac);
            moduleContext.success(ret, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the characteristic from the device's GATT by service and characteristic UUID, sends
     * hexData to it, and echoes the inputs together with the send result.
     */
    public void jsmethod_writeCharacteristic(UZModuleContext moduleContext) {
        try {
            String mac = moduleContext.optString("deviceId");
            String hexData = moduleContext.optString("hexData");
            boolean encrypt = moduleContext.optBoolean("encrypt", false);

            String serviceUuid = moduleContext.optString("serviceUuid");
            String characteristicUuid = moduleContext.optString("characteristicUuid");

            BluetoothGatt gatt = mBleService.getBluetoothGatt(mac);
            // serviceUuid and characteristicUuid must be well-formed UUID strings. Otherwise the
            // exception is caught and JS receives an error.
            BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt, UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid));

            boolean result = mBleService.send(gatt, characteristic, hexData, encrypt);
            JSONObject ret = new JSONObject();
            ret.put("result", result);
            ret.put("deviceId", mac);
            ret.put("serviceUuid", serviceUuid);
            ret.put("characteristicUuid", characteristicUuid);
            ret.put("hexData", hexData);
            ret.put("encrypt", encrypt);
            moduleContext.success(ret, true);

        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(moduleContext, e);
        }
    }

    public void jsmethod_readCharacteristic(UZModuleContext moduleContext) {
        try {
            String mac = moduleContext.optString("deviceId");
            String serviceUuid = moduleContext.optString("serviceUuid");
            String characteristicUuid = moduleContext.optString("characteristicUuid");

            BluetoothGatt gatt = mBleService.getBluetoothGatt(mac);
            BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt, UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid));

            // The result only reports whether the read was issued. The value arrives later as a
            // valueChanged event to mCallBacks through onCharacteristicRead.
            boolean result = mBleService.read(gatt, characteristic);
            JSONObject ret = new JSONObject();
            ret.put("result", result);
            ret.put("deviceId", mac);
            ret.put("serviceUuid", serviceUuid);
            ret.put("characteristicUuid", characteristicUuid);

            moduleContext.success(ret, true);

        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(moduleContext, e);
        }
    }

    public void jsmethod_setNotify(UZModuleContext moduleContext) {
        try {
            String mac = moduleContext.optString("deviceId");
            String serviceUuid = moduleContext.optString("serviceUuid");
            String characteristicUuid = moduleContext.optString("characteristicUuid");
            // optBoolean is called without a default here, unlike the encrypt flag in the write
            // methods.
            boolean enable = moduleContext.optBoolean("enable");

            BluetoothGatt gatt = mBleService.getBluetoothGatt(mac);
            BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt, UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid));

            boolean result = mBleService.setCharacteristicNotification(gatt, characteristic, enable);
            JSONObject ret = new JSONObject();
            ret.put("result", result);
            ret.put("enable", enable);
            ret.put("deviceId", mac);
            ret.put("serviceUuid", serviceUuid);
            ret.put("characteristicUuid", characteristicUuid);
            moduleContext.success(ret, true);

        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(moduleContext, e);
        }
    }

    public void jsmethod_requestMtu(UZModuleContext moduleContext) {
        try {
            String mac = moduleContext.optString("deviceId");
            // The negotiated MTU does not come back here. It is reported later as an mtuChanged
            // event, and only if the request succeeds.
            int mtu = moduleContext.optInt("mtu");
            boolean result = mBleService.requestMtu(mac, mtu);
            JSONObject ret = new JSONObject();
            ret.put("result", result);
            moduleContext.success(ret, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
