/*
 * Receives reply lines as text; per ConnectServerTest, a registered listener gets every line.
 */
package com.teldalix.impl;

/**
 * 机器 ROS 串口消息回调
 */
public interface OnROSListener {
    void onResult(String result);
}
