// Stand-in for the ID-card service contract (action com.drademex.idsensor), written from
// ConnectServer's call.
package com.synjones.idcard;

import com.synjones.idcard.OnIDListener;

interface DecodeAIDLService {
    void regIDListener(OnIDListener listener);
}
