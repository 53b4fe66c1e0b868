/*
 * Tracks one remote device's GATT client connection, keyed by its address. connect() opens a GATT
 * client, choosing the API by SDK level, then sets the state to connecting and arms a one-shot
 * timeout timer. The timeout timer runs on its own thread. If the device is still not connected
 * when it fires, it closes the GATT and either asks BleService to retry or notifies every
 * registered callback. setConnectionState() drives service discovery on the main looper, an
 * optional timer polls RSSI, and close() stops both timers and releases the GATT.
 */
package com.ixreno.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Device represent
 */
class DeviceRepresent {

    private static final String TAG = "DeviceRepresent";

    /*连接状态：0=未连接，1=连接中，2=已连接*/
    int connectionState = BluetoothGatt.STATE_DISCONNECTED;
    /**
     * Non-null from a successful connect() until closeGatt(); the RSSI timer and disconnect() skip
     * their work while it is null.
     */
    BluetoothGatt bluetoothGatt;

    /*是否自动连接*/
    boolean autoConnect = false;

    /**
     * Bound to the main looper, so the delayed service discovery always runs on the main thread
     * whatever thread changed the state.
     */
    private Handler mHandler;

    private BleService bleService;

    /**
     * The only field compared by equals(), so two instances for the same address are equal.
     */
    final String address;

    /*连接超时定时器*/
    private Timer connectTimeoutTimer;
    /*RSSI轮询定时器*/
    private Timer rssiReadTimer;

    DeviceRepresent(BleService service, String address) {
        this.bleService = service;
        this.address = address;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置连接状态
     */
    void setConnectionState(int state) {
        // Entering STATE_CONNECTED schedules discovery 600 ms later; returning to
        // STATE_DISCONNECTED removes a discovery that has not run yet.
        this.connectionState = state;

        /*连接成功就延时0.6s执行服务发现;断开就取消服务发现*/
        if (state == BluetoothGatt.STATE_CONNECTED) {
            // Each call with STATE_CONNECTED posts another run, so setting it twice queues two
            // discoveries; removeCallbacks below drops all pending ones.
            mHandler.postDelayed(mDiscoverServices, 600L);
        }
        if (state == BluetoothGatt.STATE_DISCONNECTED) {
            mHandler.removeCallbacks(mDiscoverServices);
        }
    }

    /**
     * 连接成功
     */
    boolean isConnected() {
        return connectionState == BluetoothGatt.STATE_CONNECTED;
    }

    /**
     * BleService已经开启
     *
     * @return BleService不为null且isActive返回true，就说明BleService已经开启
     */
    private boolean isServiceActive() {
        return bleService != null && bleService.isActive;
    }

    /**
     * Connect to GATT Server hosted by this device
     *
     * @param callback  GATT event callbacks
     * @param autoRetry 是否重连至连接成功
     */
    boolean connect(BluetoothGattCallback callback, boolean autoRetry) {
        // Returns before autoConnect is touched, so an inactive service leaves the previous retry
        // setting in place.
        if (!isServiceActive()) {
            return false;
        }

        // Stored before the adapter and state checks, so even a call rejected because the device
        // is already connecting updates the retry flag.
        this.autoConnect = autoRetry;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (!adapter.isEnabled()) {
            Log.w(TAG, "connect() - Bluetooth not turn on.");
            return false;

        } else if (connectionState == BluetoothGatt.STATE_CONNECTED) {
            Log.w(TAG, "connect() - " + address + " has connected");
            return false;

        } else if (connectionState == BluetoothGatt.STATE_CONNECTING) {
            Log.w(TAG, "connect() - " + address + " is connecting");
            return false;
        }

        // Only the disconnected state proceeds; any other value, such as STATE_DISCONNECTING,
        // falls through to the final return false.
        if (connectionState == BluetoothGatt.STATE_DISCONNECTED) {

            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                Log.w(TAG, "connect() - Invalid device address: " + address);
                return false;
            }
            final BluetoothDevice device = adapter.getRemoteDevice(address);

            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //Before Android5.0
                bluetoothGatt = device.connectGatt(bleService, false, callback);
                Log.d(TAG, "Connect with level 18 API");

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //Android 5.0-5.1
                try {
                    // On API 21–22 the connectGatt overload that takes a transport is hidden, so
                    // it is looked up and invoked by reflection to force an LE connection.
                    Method m = device.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                    bluetoothGatt = (BluetoothGatt) m.invoke(device, bleService, false, callback, BluetoothDevice.TRANSPORT_LE);
                    Log.d(TAG, "Connect with reflect method");

                } catch (Exception e) {
                    // On failure the exception is only printed, and the null check below decides
                    // the return value.
                    e.printStackTrace();
                }

            } else {
                //Android 6.0 and above
                bluetoothGatt = device.connectGatt(bleService, false, callback, BluetoothDevice.TRANSPORT_LE);
                Log.d(TAG, "Connect with level 23 API");
            }

            // Only a started attempt moves to CONNECTING and arms the timeout; a null GATT leaves
            // the state disconnected.
            if (bluetoothGatt != null) {
                connectionState = BluetoothGatt.STATE_CONNECTING;
                startConnectTimeoutTimer();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Disconnects an established connection, or cancels a connection attempt; asyn
     */
    void disconnect() {
        // Clearing the flag first means a timeout that fires later reports onConnectTimeout
        // instead of scheduling a retry.
        autoConnect = false; //取消自动重连
        if (bluetoothGatt != null) {
            // Asynchronous; connectionState is not changed here.
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Close Gatt, drop it and mark the device as disconnected
     */
    void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            // Nulling the reference lets a later connect() create a fresh GATT.
            bluetoothGatt = null;
        }
        // Going through setConnectionState also removes any service discovery still pending.
        setConnectionState(BluetoothGatt.STATE_DISCONNECTED);
    }

    /**
     * startConnectTimeoutTimer
     */
    private void startConnectTimeoutTimer() {
        // A second call while a timeout is armed does not restart it, so at most one timeout is
        // pending per device.
        if (connectTimeoutTimer == null) {
            connectTimeoutTimer = new Timer();
            connectTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread after mConnectTimeout ms. The field is nulled
                    // first, so a connect made from the callbacks below schedules a fresh timeout.
                    // If the device is connected by then, nothing is done except cancelling.
                    cancelConnectTimeoutTimer();
                    if (!isConnected()) {
                        Log.w(TAG, "Connect timeout: " + address);
                        closeGatt();

                        if (isServiceActive()) {
                            // Clears the service-wide connecting flag so another connection may be
                            // started.
                            bleService.isHasDeviceConnecting = false;

                            if (autoConnect) { //是否重连至连上设备
                                // Hands the retry to BleService with a 100 ms delay instead of
                                // reconnecting from this timer thread.
                                bleService.startAutoConnectTimer(100);

                            } else {
                                for (BleCallBack callBack : bleService.mBleCallBacks) {
                                    callBack.onConnectTimeout(address);
                                }
                            }
                        }
                    }
                }
            }, bleService.mConnectTimeout);
        }
    }

    /**
     * cancelConnectTimeoutTimer
     */
    void cancelConnectTimeoutTimer() {
        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
            connectTimeoutTimer = null;
        }
    }

    /**
     * startRssiReadTimer
     *
     * @param delay read rssi period, ms
     */
    void startRssiReadTimer(int delay) {
        // Timer.schedule rejects a period of zero or less with IllegalArgumentException, so such
        // values are ignored.
        if (delay < 1) {
            return;
        }

        // A running timer keeps its old period; cancelRssiReadTimer() must be called first to
        // change it.
        if (rssiReadTimer == null) {
            rssiReadTimer = new Timer();
            rssiReadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (bluetoothGatt != null) {
                        // Runs on the timer thread, first at once and then every delay ms; the
                        // value is delivered through the GATT callback's onReadRemoteRssi.
                        bluetoothGatt.readRemoteRssi();
                    }
                }
            }, 0, delay);
        }
    }

    /**
     * cancelRssiReadTimer
     */
    void cancelRssiReadTimer() {
        if (rssiReadTimer != null) {
            rssiReadTimer.cancel();
            rssiReadTimer = null;
        }
    }

    /**
     * discoverServices
     */
    private final Runnable mDiscoverServices = new Runnable() {
        @Override
        public void run() {
            // The state is checked again because it may have changed during the 600 ms delay.
            if (isConnected()) {
                Log.d(TAG, address + " discoverServices: " + bluetoothGatt.discoverServices());
            }
        }
    };

    /**
     * call this method if you want to release the device
     */
    void close() {
        // Both timers stop before the GATT is closed, so neither fires against a released device.
        cancelConnectTimeoutTimer();
        cancelRssiReadTimer();
        closeGatt();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DeviceRepresent) {
            DeviceRepresent dr = (DeviceRepresent) o;
            return dr.address.equals(address);
        }
        // For any other type, including null, this returns false, because a different object is
        // never identical to this one.
        return super.equals(o);
    }
}
