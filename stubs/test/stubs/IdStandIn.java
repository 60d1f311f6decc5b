// Stand-in for the ID-card service (another app, action com.drademex.idsensor): keeps the
// listener it is given and hands it a card that is read.
package stubs;

import android.os.RemoteException;

import com.synjones.idcard.DecodeAIDLService;
import com.synjones.idcard.IDCardInfo;
import com.synjones.idcard.OnIDListener;

public class IdStandIn extends DecodeAIDLService.Stub {
    public volatile OnIDListener listener;

    @Override
    public void regIDListener(OnIDListener listener) {
        this.listener = listener;
    }

    public void readCard(byte[] photo) throws RemoteException {
        if (listener != null) listener.onResult(new IDCardInfo(), photo);
    }
}
