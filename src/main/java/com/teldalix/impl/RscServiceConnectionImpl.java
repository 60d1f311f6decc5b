/*
 * Both methods carry only the id, so one implementation can track several services.
 */
package com.teldalix.impl;

/**
 * 远端服务连接状态回调，id 为 ConnectServer.Connect_Pr_Id
 */
public interface RscServiceConnectionImpl {
    void onServiceConnected(int id);

    void onServiceDisconnected(int id);
}
