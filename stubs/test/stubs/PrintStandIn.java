// Stand-in for the print/sensor service (another app, action com.teldalix.sensor): keeps what it
// is asked to print.
package stubs;

import com.teldalix.aidl.AIDLRmService;
import com.teldalix.aidl.OnPrintListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrintStandIn extends AIDLRmService.Stub {
    public final List<String> printed = new CopyOnWriteArrayList<>();

    @Override
    public void onPrint(String text, int id, OnPrintListener listener) {
        printed.add(id + ":" + text);
    }
}
