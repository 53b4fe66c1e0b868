/*
 * Runs a looper thread that performs GATT tasks one at a time. queueTask() posts each task as a
 * message, and the handler first waits while BleService.mBusy is set, giving up 2.5 s after the
 * previous task started. It then executes the task and sets mBusy if the stack accepted it. When
 * the looper quits or fails, the thread broadcasts ACTION_CANCELED locally.
 */
package com.ixreno.ble;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * GATT Task Handler
 */
class GattTaskHandler extends Thread {
    static final String ACTION_CANCELED = "com.ixreno.ble.GattTaskHandler.ACTION_CANCELED";
    private static final String TAG = "GattTaskHandler";

    /*任务响应超时时间，超时后不再等待，继续执行下一个任务*/
    private static final long TIMEOUT = 2500;
    /**
     * Poll interval in ms while waiting for mBusy to clear.
     */
    private static final long PERIOD = 10;

    private BleService mBleService;

    /**
     * Each message adds one task and removes one, so the list holds at most the task being
     * handled.
     */
    private List<GattTask> mTaskList = new ArrayList<>();

    /**
     * Start time of the last executed task. It begins at 0, so if mBusy is already set the first
     * wait times out at once.
     */
    private long mTime;
    private long mIdleTime;

    //全局线程锁
    private final Object mLock = new Object();
    //线程是否在运行
    private boolean mRunning = true;
    //Local thread handler
    private Handler mHandler;

    GattTaskHandler(BleService bleService) {
        mBleService = bleService;
    }

    @Override
    public void run() {
        Log.d(TAG, "Task handler thread run!");
        try {
            // Must come before the Handler is created, since the Handler binds to this thread's
            // looper.
            Looper.prepare();

            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    mTaskList.add((GattTask) msg.obj);
                    /*等待上一个任务返回*/
                    {
                        // Sleeping here blocks this looper, so later tasks stay in the message
                        // queue in posting order.
                        while (mBleService.mBusy) {
                            try {
                                Thread.sleep(PERIOD);

                                // Example: a task started at t=1000 and still busy at t=3510 gives
                                // 2510 > 2500, so waiting stops and mBusy is cleared.
                                if ((System.currentTimeMillis() - mTime) > TIMEOUT) {
                                    Log.w(TAG, "Task rsp timeout!");
                                    /*告诉外层已经超时，不用再等待了*/
                                    mBleService.mBusy = false;
                                    mTime = System.currentTimeMillis();
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        //执行队首任务
                        if (mTaskList.size() > 0) {
                            mTime = System.currentTimeMillis();
                            mIdleTime = 0;
                            // mBusy is set only when the stack accepted the request, so a refused
                            // task does not hold up the next one.
                            if (mTaskList.get(0).execute()) {
                                mBleService.mBusy = true;
                            }
                            // The task is removed whether it executed or not; a refused task is
                            // not retried.
                            mTaskList.remove(0);
                        }
                    }
                }
            };
            // Blocks until cancel() quits the looper.
            Looper.loop();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after a normal quit and after an exception alike.
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(new Intent(ACTION_CANCELED));
        Log.w(TAG, "Task handler thread canceled!");
    }

    /**
     * queue task
     *
     * @param task GATT task
     */
    boolean queueTask(GattTask task) {
        // mHandler exists only after run() has started, so before that the task is refused and
        // false is returned.
        if (mHandler != null) {
            Message message = new Message();
            message.obj = task;
            mHandler.sendMessage(message);
            return true;
        }
        return false;
    }

    /**
     * 中止任务执行线程
     */
    void cancel() {
        mRunning = false;
        if (mHandler != null) {
            // Looper.quit() drops messages still in the queue, so tasks not yet handled are
            // discarded.
            mHandler.getLooper().quit();
        }
    }


}
