/*
 * Keeps one DeviceRepresent per device address and turns the platform's BluetoothGattCallback
 * events into BleCallBack calls for every registered listener. Clients bind through LocalBinder,
 * which registers their listener, then call initialize so the GattTaskHandler thread exists before
 * send, read or setCharacteristicNotification queue GattTask objects on it. Read, write and
 * descriptor responses clear the shared mBusy flag. Incoming read and notify values are
 * XOR-decoded in place with the device address when setDecode(true) is set. isHasDeviceConnecting
 * is set by a successful connect and cleared by the next connected or disconnected event.
 */
package com.ixreno.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixreno.ble.util.GattUtil;
import com.ixreno.gatt.GattAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BLE Service: one DeviceRepresent per address, GATT tasks queued through GattTaskHandler
 */
public class BleService extends Service {
    private static final String TAG = "BleService";

    /**
     * Filled only by LocalBinder.getService and never emptied here, so each event reaches all
     * bound listeners in the order they bound.
     */
    final List<BleCallBack> mBleCallBacks = new ArrayList<>();

    /*initialize()之后为true，onDestroy()之后为false*/
    boolean isActive = false;
    /*是否有设备正在连接*/
    boolean isHasDeviceConnecting = false;
    /*连接超时时间，ms*/
    int mConnectTimeout;
    /*GATT任务等待响应中，GattTaskHandler在自己的线程里轮询*/
    volatile boolean mBusy = false;

    /**
     * Keyed by the address string given to connect, while the GATT callbacks look devices up by
     * gatt.getDevice().getAddress(), so the two strings must match for events to be heard.
     */
    private final Map<String, DeviceRepresent> mDevices = new HashMap<>();
    private final IBinder mBinder = new LocalBinder();
    private GattTaskHandler mGattTaskHandler;
    private boolean mDecode = false;
    /*自动重连定时器*/
    private Timer mAutoConnectTimer;

    public class LocalBinder extends Binder {
        /**
         * equals decides duplicates, so binding twice with the same listener still delivers each
         * event to it once.
         */
        public BleService getService(BleCallBack callBack) {
            if (!mBleCallBacks.contains(callBack)) {
                mBleCallBacks.add(callBack);
            }
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must run before any queueing method, since those call mGattTaskHandler directly; a second
     * call keeps the running handler.
     */
    public void initialize() {
        isActive = true;
        if (mGattTaskHandler == null) {
            mGattTaskHandler = new GattTaskHandler(this);
            mGattTaskHandler.start();
        }
    }

    @Override
    public void onDestroy() {
        for (DeviceRepresent device : mDevices.values()) {
            device.close();
        }
        if (mGattTaskHandler != null) {
            mGattTaskHandler.cancel();
        }
        isActive = false;
        super.onDestroy();
    }

    /**
     * @param decode 收到的数据（通知和读取的值）是否解密
     */
    public void setDecode(boolean decode) {
        mDecode = decode;
    }

    /**
     * @param timeout 连接超时时间，ms
     */
    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    /**
     * @param autoConnect 是否重连至连接成功
     */
    public boolean connect(String mac, boolean autoConnect) {
        // Each address gets its DeviceRepresent once; later connects, auto-connect retries
        // included, reuse it with the shared mGattCallback.
        DeviceRepresent device = mDevices.get(mac);
        if (device == null) {
            device = new DeviceRepresent(this, mac);
            mDevices.put(mac, device);
        }
        boolean connect = device.connect(mGattCallback, autoConnect);
        // Only a successful start marks a connection in progress.
        if (connect) {
            isHasDeviceConnecting = true;
        }
        return connect;
    }

    public void disconnect(String mac) {
        DeviceRepresent device = mDevices.get(mac);
        if (device != null) {
            device.disconnect();
        }
    }

    public int getConnectionState(String mac) {
        DeviceRepresent device = mDevices.get(mac);
        return device == null ? BluetoothGatt.STATE_DISCONNECTED : device.connectionState;
    }

    public BluetoothGatt getBluetoothGatt(String mac) {
        DeviceRepresent device = mDevices.get(mac);
        return device == null ? null : device.bluetoothGatt;
    }

    /**
     * 延时delay后，没有设备正在连接时，重连一个已断开且autoConnect的设备
     */
    void startAutoConnectTimer(long delay) {
        // While a timer is pending, further calls are ignored, so several requests within one
        // delay give a single pass; the task clears the field so the next call schedules anew.
        if (mAutoConnectTimer == null) {
            mAutoConnectTimer = new Timer();
            mAutoConnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    for (DeviceRepresent device : mDevices.values()) {
                        // Once one connect succeeds the flag turns true and the rest of the loop
                        // is skipped, so of two disconnected autoConnect devices only one is
                        // reconnected per pass.
                        if (!isHasDeviceConnecting && device.autoConnect
                                && device.connectionState == BluetoothGatt.STATE_DISCONNECTED) {
                            Log.d(TAG, "Auto connect: " + device.address);
                            connect(device.address, true);
                        }
                    }
                    mAutoConnectTimer.cancel();
                    mAutoConnectTimer = null;
                }
            }, delay);
        }
    }

    /**
     * 打开设备上所有notify特征的通知
     */
    public void enableNotification(String mac) {
        // One enable task per characteristic with NOTIFY; indicate-only characteristics are left
        // as they are.
        BluetoothGatt gatt = getBluetoothGatt(mac);
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    setCharacteristicNotification(gatt, characteristic, true);
                }
            }
        }
    }

    /**
     * 发送数据到GattAttributes的数据特征
     */
    public boolean send(String mac, String hexData, boolean encrypt) {
        BluetoothGatt gatt = getBluetoothGatt(mac);
        // Before services are discovered this lookup gives null, and the overload below returns
        // false without queueing.
        BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt,
                GattAttributes.Data_Service, GattAttributes.Data_Characteristic);
        return send(gatt, characteristic, hexData, encrypt);
    }

    /**
     * @return 写任务是否已入队
     */
    public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String hexData, boolean encrypt) {
        // The pattern needs one or more whole pairs of hex digits in either case: "3132ff" passes,
        // "3G", "abc" and "" are refused.
        if (gatt == null || characteristic == null || !hexData.matches("([0-9a-fA-F]{2})+")) {
            return false;
        }
        byte[] value = new byte[hexData.length() / 2];
        // "3132FF" becomes {0x31, 0x32, (byte) 0xFF}, the cast turning 255 into -1.
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hexData.substring(2 * i, 2 * i + 2), 16);
        }
        if (encrypt) {
            value = crypt(gatt.getDevice().getAddress(), value);
        }
        // True means the queue took the task; the write's outcome arrives later through
        // onCharacteristicWrite.
        return mGattTaskHandler.queueTask(new GattTask(gatt, characteristic, GattTask.Type.write, value));
    }

    public boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        return mGattTaskHandler.queueTask(new GattTask(gatt, characteristic, GattTask.Type.read));
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        return mGattTaskHandler.queueTask(new GattTask(gatt, characteristic,
                enable ? GattTask.Type.enable_notification : GattTask.Type.disable_notification));
    }

    public boolean requestMtu(String mac, int mtu) {
        BluetoothGatt gatt = getBluetoothGatt(mac);
        // Not queued as a GattTask; the negotiated size is reported through onMtuChanged.
        return gatt != null && gatt.requestMtu(mtu);
    }

    /**
     * 加密和解密：每个字节依次与设备地址的6个字节异或
     */
    private static byte[] crypt(String mac, byte[] value) {
        // Each address part, parsed as hex, is one key byte, cycled over the value: with
        // 12:34:56:78:9A:BC, value byte 6 uses 0x12 again, so 0x01 becomes 0x13. XOR undoes
        // itself, so this serves both directions.
        String[] key = mac.split(":");
        byte[] result = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            result[i] = (byte) (value[i] ^ Integer.parseInt(key[i % key.length], 16));
        }
        return result;
    }

    private void decode(String mac, BluetoothGattCharacteristic characteristic) {
        if (mDecode) {
            // The value is replaced in place, so listeners see the decoded bytes.
            characteristic.setValue(crypt(mac, characteristic.getValue()));
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events for addresses with no entry in mDevices are dropped.
            DeviceRepresent device = mDevices.get(gatt.getDevice().getAddress());
            if (device == null) {
                return;
            }
            Log.d(TAG, "onConnectionStateChange() - " + device.address + ", status=" + status + ", newState=" + newState);

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                device.cancelConnectTimeoutTimer();
                device.setConnectionState(BluetoothGatt.STATE_CONNECTED);
                // Clearing the flag lets the next connect or auto-connect pass start another
                // device.
                isHasDeviceConnecting = false;
                for (BleCallBack callBack : mBleCallBacks) {
                    callBack.onConnected(device.address);
                }

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Connecting and disconnecting states match neither branch and report nothing.
                device.close();
                isHasDeviceConnecting = false;
                for (BleCallBack callBack : mBleCallBacks) {
                    callBack.onDisconnected(device.address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery reaches no listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BleCallBack callBack : mBleCallBacks) {
                    callBack.onServicesDiscovered(gatt.getDevice().getAddress());
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A read response ends the pending task, so mBusy is cleared before decoding and
            // before listeners run.
            mBusy = false;
            String mac = gatt.getDevice().getAddress();
            decode(mac, characteristic);
            for (BleCallBack callBack : mBleCallBacks) {
                callBack.onCharacteristicRead(mac, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBusy = false;
            for (BleCallBack callBack : mBleCallBacks) {
                callBack.onCharacteristicWrite(gatt.getDevice().getAddress(), characteristic, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mBusy = false;
            for (BleCallBack callBack : mBleCallBacks) {
                callBack.onDescriptorWrite(gatt.getDevice().getAddress(), descriptor, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications answer no queued task, so they leave mBusy alone.
            String mac = gatt.getDevice().getAddress();
            decode(mac, characteristic);
            for (BleCallBack callBack : mBleCallBacks) {
                callBack.onCharacteristicChanged(mac, characteristic);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            for (BleCallBack callBack : mBleCallBacks) {
                callBack.onMtuChanged(gatt.getDevice().getAddress(), mtu, status);
            }
        }
    };
}
