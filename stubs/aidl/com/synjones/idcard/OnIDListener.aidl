// Stand-in for the ID-card reader's listener contract, written from MainActivity's listener.
package com.synjones.idcard;

import com.synjones.idcard.IDCardInfo;

interface OnIDListener {
    void onResult(in IDCardInfo idCardInfo, in byte[] photo);
}
