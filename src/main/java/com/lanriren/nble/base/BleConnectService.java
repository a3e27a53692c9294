/*
 * Keeps a background Android service that repeatedly tries to reconnect a stored BLE device while
 * the app in PACKAGE_NAME is not running. On creation it registers a connection listener with
 * BleOperateManager and a Bluetooth-state receiver, then starts a looping thread; onDestroy
 * removes all three. The loop checks the running task list and, when the app is absent, Bluetooth
 * is on, reconnecting is allowed and a MAC address is stored, passes AppConfig's device to
 * BleOperateManager and calls connectDirectly. Atomic flags link the threads. The listener turns
 * attempts off on connect and back on through the main-thread handler after a disconnect, the
 * receiver tracks adapter power, and a failed connection clears the stored device so the loop
 * stops trying.
 */
package com.lanriren.nble.base;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用于连接BLE后台常驻
 *
 */
public class BleConnectService extends Service {

    private static final int SLEEP_INTERVAL = 10; // 休眠时间隔
    private static final String TAG = "ble_dev";
    private static final String PACKAGE_NAME = "com.lanriren.zeetion";

    /**
     * Cleared on connect and set again by mStartRunnable after a disconnect, so the loop doesn't
     * reconnect a link that is already up.
     */
    private AtomicBoolean mTryConnect = new AtomicBoolean(true);    // 是否允许尝试去连接
    private AtomicBoolean mStopConnect = new AtomicBoolean(false);  // 是否停止去连接
    private AtomicBoolean mBleEnable = new AtomicBoolean(true);     // ble是否可用
    private AtomicInteger mRealSleepTime = new AtomicInteger(SLEEP_INTERVAL);   // 自动连接时休眠的时间
    private Thread mKeepThread;     // 保活线程, ends at onDestroy

    /**
     * Bound to the main looper, so mStartRunnable runs on the UI thread, not on the keep thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            mTryConnect.getAndSet(true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "BleConnectService.onCreate()");
        BleOperateManager.getInstance(this).addOnConnectionChangeListener(mConnectListener);
        registerBluetoothBroadcast();
        setupKeepThread();
    }

    private void setupKeepThread(){
        Log.i(TAG, "setupKeepThread -------->");
        mKeepThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked once per pass, so after onDestroy the thread ends when its current sleep
                // returns or is interrupted.
                while (!mStopConnect.get()){
                    Log.i(TAG, "setupKeepThread loop  -------->");
                    int appStatus = getAppStatus(getApplication());
                    // Status 3 means the app's package was not found in the task list, or the
                    // lookup failed. Every condition must hold; an empty stored MAC address alone
                    // stops all attempts.
                    if (appStatus == 3 && !mStopConnect.get() && mTryConnect.get() && mBleEnable.get() && !TextUtils.isEmpty(AppConfig.getDeviceMacAddress())){
                        // 应用被销毁了
                        Log.i(TAG, "发起自动重连机制.. appStatus: " + appStatus);
                        Log.i(TAG, "mac = " + AppConfig.getDeviceMacAddress());
                        Log.i(TAG, "name = " + AppConfig.getDeviceName());
                        BleOperateManager.getInstance(BleConnectService.this).setConnModel(new MyConnModel(AppConfig.getDeviceMacAddress(), AppConfig.getDeviceName(), true));
                        BleOperateManager.getInstance(BleConnectService.this).connectDirectly(AppConfig.getDeviceMacAddress());
                    }
                    try {
                        // The interval is in seconds, converted to milliseconds. An interrupt from
                        // onDestroy lands in the catch below and the loop then sees mStopConnect.
                        Thread.sleep(mRealSleepTime.get() * 1000);
                        // Back-off grows by 2 s per pass: 10, 12, 14 and so on. After the 238 s
                        // sleep the value reaches 240, which meets the limit and resets it to 10,
                        // so sleeps stay within 10 to 238 s.
                        mRealSleepTime.addAndGet(2);
                        if (mRealSleepTime.get() >= 60 * 4){
                            mRealSleepTime.getAndSet(SLEEP_INTERVAL);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mKeepThread.start();
    }

    // --------------------------------------- 获取应用当前状态 ---------------------------------------

    // 获取app的状态
    // RUNNING_IN_FOREGROUND = 1  // 表示app在前台显示运行
    // RUNNING_IN_BG = 2  //表示app在后台运行
    // RUNNING_IN_DEAD = 3 app不在运行了
    private int getAppStatus(Context context) {
        // Reads at most 20 running tasks. A null ActivityManager, an empty list or any exception
        // all yield 3, which lets reconnecting go ahead.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> list = null;
            if (am != null) {
                list = am.getRunningTasks(20);
            }
            if (list == null || list.size() == 0) return 3;
            // 是否在前台
            if (list.get(0).topActivity.getPackageName().equals(PACKAGE_NAME)) {
                return 1;
            }
            // 是否在后台
            Iterator<ActivityManager.RunningTaskInfo> iterator = list.iterator();
            // Only the top activity of each listed task is compared with the package name.
            while (iterator.hasNext()) {
                ActivityManager.RunningTaskInfo info = iterator.next();
                if (info.topActivity.getPackageName().equals(PACKAGE_NAME)) {
                    return 2;
                }
            }
            // 被销毁了
            return 3;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 3;
    }

    // -------------------------------------------- end ---------------------------------------------

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind...");
        // Returns no binder, so clients can start the service but not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand...");
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then starts a fresh keep thread.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy...");
        BleOperateManager.getInstance(BleConnectService.this).removeOnConnectionChangeListener(mConnectListener);
        unregisterBluetoothBroadcast();
        // Ends the keep thread, waking it from its sleep, so a recreated service doesn't run a second one.
        mStopConnect.getAndSet(true);
        mKeepThread.interrupt();
        Log.i(TAG, "onDestroy... ");
        super.onDestroy();
    }

    // ------------------------------------ 连接状态监听
    private final SimpleConnectionChangeListener mConnectListener = new SimpleConnectionChangeListener() {
        @Override
        public void onConnecting() {
            Log.i(TAG, "BleConnectService 连接中");
        }

        @Override
        public void onConnected() {
            Log.i(TAG, "BleConnectService 连接成功");
            // Drops any pending re-enable first, so a queued mStartRunnable cannot turn attempts
            // back on while connected.
            mHandler.removeCallbacks(mStartRunnable);
            mTryConnect.getAndSet(false);
            mRealSleepTime.getAndSet(SLEEP_INTERVAL);
        }

        @Override
        public void onDisconnected() {
            Log.i(TAG, "BleConnectService 连接断开,6s后尝试重新连接");
            mHandler.removeCallbacks(mStartRunnable);
            // If the back-off is still at its base value, attempts are re-enabled at once.
            // Otherwise they wait 10 s and the back-off restarts at 10.
            if (mRealSleepTime.get() <= SLEEP_INTERVAL){
                mHandler.postDelayed(mStartRunnable, 0);
            }else {
                mHandler.postDelayed(mStartRunnable, 10 * 1000);
                mRealSleepTime.getAndSet(SLEEP_INTERVAL);
            }
        }

        @Override
        public void onConnectedFailed(int errCode) {
            Log.i(TAG, "BleConnectService 连接失败");
            // Clearing both stored values makes the keep loop's empty-address check fail, so no
            // further auto-reconnects happen until a device is stored again.
            AppConfig.setDeviceName("");
            AppConfig.setDeviceMacAddress("");
        }
    };
    // ---------------------------------------------end-------------------------------------------------------------------------------------------

    // 监听蓝牙状态
    private final MyBleReceiver mMyBleReceiver = new MyBleReceiver(this);
    /**
     * Static with a weak reference, so a registered receiver does not keep the service object
     * reachable by itself.
     */
    private static class MyBleReceiver extends BroadcastReceiver {

        private WeakReference<BleConnectService> mReference;

        public MyBleReceiver(BleConnectService service){
            mReference = new WeakReference<>(service);
        }

        // android.bluetooth.adapter.action.STATE_CHANGED
        // android.bluetooth.adapter.extra.STATE
        @Override
        public void onReceive(Context context, Intent intent) {
            BleConnectService service = mReference.get();
            if (service == null) return;
            // Only the turning-off and turning-on transitions change the flag; every other adapter
            // state, including missing extras, leaves it as is.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (blueState == BluetoothAdapter.STATE_TURNING_OFF) {
                    service.onBluetoothTurnOff();
                } else if (blueState == BluetoothAdapter.STATE_TURNING_ON) {
                    service.onBluetoothTurnOn();
                }
            }
        }
    }

    private void registerBluetoothBroadcast() {
        Log.i(TAG, "registerBluetoothBroadcast...");
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Must be matched by unregisterReceiver in onDestroy.
        registerReceiver(mMyBleReceiver, intentFilter);
    }

    private void unregisterBluetoothBroadcast() {
        Log.i(TAG, "unregisterBluetoothBroadcast...");
        unregisterReceiver(mMyBleReceiver);
    }

    // 蓝牙即将关闭
    private void onBluetoothTurnOff(){
        Log.i(TAG, "onBluetoothTurnOff...");
        // Set at the start of power-down, so the loop stops issuing connects before the adapter is
        // fully off.
        mBleEnable.getAndSet(false);
    }

    // 蓝牙正在打开
    private void onBluetoothTurnOn(){
        Log.i(TAG, "onBluetoothTurnOn...");
        mBleEnable.getAndSet(true);
    }
}
