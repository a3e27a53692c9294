/*
 * Holds the MAC and name that BleOperateManager saves through AppConfig once a connection
 * succeeds, plus a flag set by the constructor.
 */
package com.lanriren.nble.base;

/**
 * 要连接的设备
 */
public class MyConnModel {

    private String mMac;
    private String mName;
    private boolean mReconnect;     // 是否为后台服务自己发起的重连

    public MyConnModel(String mac, String name, boolean reconnect) {
        mMac = mac;
        mName = name;
        mReconnect = reconnect;
    }

    public String getMac() {
        return mMac;
    }

    public String getName() {
        return mName;
    }
}
