// Puts the stand-ins where the device has its hosts: the robot service registered as "drademex",
// the print and ID-card binds answered, and the statistics server running with HttpTools pointed
// at it. One robot and one server serve the whole run.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.service.reeman.IReemanService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Hosts {
    public static final RobotStandIn robot = new RobotStandIn();
    public static final StatServer server;
    public static PrintStandIn print;
    public static IdStandIn id;

    static {
        try {
            server = new StatServer("{\"city\":\"深圳\",\"district\":\"南山\"}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("drademex.server", server.url());
    }

    public static void install() {
        robot.ttyS3.clear();
        robot.ttyS4.clear();
        robot.calls.clear();
        robot.mode = 1;
        server.records.clear();
        server.status = 200;
        server.reply = null;
        ShadowServiceManager.addBinderService("drademex", IReemanService.class, robot);
        print = new PrintStandIn();
        id = new IdStandIn();
        answer("com.teldalix.sensor", "com.drademex.reemanservicecontrol", print);
        answer("com.drademex.idsensor", "com.drademex.reemanidservice", id);
    }

    private static void answer(String action, String pkg, android.os.IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(pkg, action), binder);
    }

    /** Waits up to five seconds for what a host or a worker thread does. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        if (!done.getAsBoolean()) throw new AssertionError("host did not answer in time");
    }
}
