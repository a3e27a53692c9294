package com.lanriren.nble.base;

/**
 * 连接状态监听, 只需覆写关心的回调
 */
public abstract class SimpleConnectionChangeListener {

    // 连接中
    public void onConnecting() {
    }

    // 连接成功
    public void onConnected() {
    }

    // 连接断开
    public void onDisconnected() {
    }

    // 连接失败, errCode 为 GATT 状态码
    public void onConnectedFailed(int errCode) {
    }
}
