// The start: runs the test app's MainActivity under Robolectric as a device would, with the
// stand-ins in place; taps button1 and button2, lets the robot report "move:done:3", shows what
// each host received and what the app printed, then destroys the activity.
// Run: mvn -q test -Dtest=StartApp
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.drademex.delivery.R;
import com.teldalix.reemanclient.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Hosts.install();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.button1, R.id.button2}) {
            Button button = app.get().findViewById(id);
            System.out.println("tap: " + button.getText());
            button.performClick();
        }
        Hosts.robot.says("move:done:3");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        System.out.println("robot ttyS3 lines: " + Hosts.robot.lines());
        for (byte[] frame : Hosts.robot.ttyS4) System.out.println("robot ttyS4 frame: " + hex(frame));
        System.out.println("robot calls: " + Hosts.robot.calls);
        System.out.println("services bound: " + shadowOf(app.get().getApplication()).getBoundServiceConnections().size()
                + ", ID listener registered: " + (Hosts.id.listener != null));
        app.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after destroy, ID listener registered: " + (Hosts.id.listener != null));
    }

    private static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) sb.append(String.format("%02x ", b));
        return sb.toString().trim();
    }
}
