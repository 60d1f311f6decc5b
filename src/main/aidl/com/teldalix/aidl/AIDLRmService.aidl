package com.teldalix.aidl;

import com.teldalix.aidl.OnPrintListener;

// The print/sensor service that ConnectServer binds (action com.teldalix.sensor).
interface AIDLRmService {
    void onPrint(String text, int id, OnPrintListener listener);
}
