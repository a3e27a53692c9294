/*
 * Persists the MAC address and name of the last connected device in the private "app_config"
 * preferences, so a recreated process can read them back. init must run before any getter or
 * setter, and BleOperateManager's constructor runs it.
 */
package com.lanriren.nble.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存上次连接的设备, 存在 SharedPreferences 里, 进程被重建后仍然有效
 */
public class AppConfig {

    private static final String PREFS_NAME = "app_config";
    private static final String KEY_DEVICE_MAC_ADDRESS = "device_mac_address";
    private static final String KEY_DEVICE_NAME = "device_name";

    private static SharedPreferences sPreferences;

    // BleOperateManager.getInstance 时传入应用的 Context
    static void init(Context context) {
        sPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getDeviceMacAddress() {
        // Returns an empty string, not null, when no device has been saved yet.
        return sPreferences.getString(KEY_DEVICE_MAC_ADDRESS, "");
    }

    public static void setDeviceMacAddress(String mac) {
        // apply updates the in-memory value at once and writes to disk later, so an immediate get
        // already returns the new MAC.
        sPreferences.edit().putString(KEY_DEVICE_MAC_ADDRESS, mac).apply();
    }

    public static String getDeviceName() {
        return sPreferences.getString(KEY_DEVICE_NAME, "");
    }

    public static void setDeviceName(String name) {
        sPreferences.edit().putString(KEY_DEVICE_NAME, name).apply();
    }
}
