/*
 * Keeps one manager per process that opens GATT connections by MAC and reports their progress to
 * registered listeners. A caller sets the model of the device being connected, then calls
 * connectDirectly. Listeners hear onConnecting at once, and the GATT callback later reports
 * connected, disconnected or failed. On success the model's MAC and name are saved through
 * AppConfig, whose preferences the constructor initialises.
 */
package com.lanriren.nble.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE 连接管理, 每个进程一个
 */
public class BleOperateManager {

    private static final String TAG = "ble_dev";

    private static BleOperateManager sInstance;

    private final Context mContext;
    /**
     * Copy-on-write, so listeners can be added or removed from another thread, or from inside a
     * callback, while the loops below iterate.
     */
    private final List<SimpleConnectionChangeListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Read on the GATT callback thread only when a connection succeeds. The model set last before
     * that moment is the one saved, whatever MAC connectDirectly was given.
     */
    private volatile MyConnModel mConnModel;   // 正在连接的设备

    private BleOperateManager(Context context) {
        mContext = context;
        AppConfig.init(context);
    }

    public static synchronized BleOperateManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton holds no Activity. The context
            // passed on later calls is ignored.
            sInstance = new BleOperateManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void addOnConnectionChangeListener(SimpleConnectionChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnConnectionChangeListener(SimpleConnectionChangeListener listener) {
        mListeners.remove(listener);
    }

    public void setConnModel(MyConnModel model) {
        mConnModel = model;
    }

    // 直接连接指定 mac 的设备
    public void connectDirectly(String mac) {
        Log.i(TAG, "connectDirectly mac = " + mac);
        for (SimpleConnectionChangeListener listener : mListeners) {
            listener.onConnecting();
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // autoConnect is false, so this is a direct attempt. Each call gets its own callback
        // object and therefore its own mConnected flag.
        device.connectGatt(mContext, false, new BluetoothGattCallback() {
            private boolean mConnected;     // 这次连接是否连上过

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.i(TAG, "onConnectionStateChange status = " + status + ", newState = " + newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnected = true;
                    AppConfig.setDeviceMacAddress(mConnModel.getMac());
                    AppConfig.setDeviceName(mConnModel.getName());
                    for (SimpleConnectionChangeListener listener : mListeners) {
                        listener.onConnected();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The GATT is closed on every disconnect, so the next connectDirectly always
                    // opens a fresh one.
                    gatt.close();
                    for (SimpleConnectionChangeListener listener : mListeners) {
                        // A drop after STATE_CONNECTED is a disconnect. A drop before it is a
                        // failure carrying the GATT status, e.g. 133 in the tests.
                        if (mConnected) {
                            listener.onDisconnected();
                        } else {
                            listener.onConnectedFailed(status);
                        }
                    }
                }
            }
        });
    }
}
