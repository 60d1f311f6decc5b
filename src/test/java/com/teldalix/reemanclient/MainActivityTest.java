/*
 * Drives MainActivity through Robolectric and checks what reaches the robot service, the print and
 * ID-card binds, and the console. System.out is captured for each test because messages that the
 * tests check appear there.
 */
package com.teldalix.reemanclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.drademex.delivery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    private ActivityController<MainActivity> app;

    @Before
    public void start() {
        // Set before setup so that output printed during start-up is captured too; stop restores
        // it.
        System.setOut(new PrintStream(printed, true));
        Hosts.install();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling delivers the service binds, so every test starts connected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        if (app != null) app.destroy();
        System.setOut(out);
    }

    private void tap(int id) {
        app.get().findViewById(id).performClick();
    }

    @Test
    public void startShowsLayoutBindsBothServicesAndAsksHostname() {
        assertNotNull(app.get().findViewById(R.id.tip));
        // Both the print and the ID-card service must be bound, and hostname:get must be the only
        // line sent.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertNotNull(Hosts.id.listener);
        assertEquals(Arrays.asList("hostname:get"), Hosts.robot.lines());
    }

    @Test
    public void button1TurnsLeftBySerialLineOrServiceCallByModeAndButton3DoesNothing() {
        tap(R.id.button1);
        // Index 1 is used because the first frame carries hostname:get; in mode 1 button1 sends
        // move[0,60], which starts at byte 3 with length byte 10.
        byte[] frame = Hosts.robot.ttyS3.get(1);
        assertEquals("move[0,60]", new String(frame, 3, 10));
        assertEquals(10, frame[2]);
        Hosts.robot.mode = 0;
        tap(R.id.button1);
        // In mode 0 button1 becomes one movTurnleft(60) call and button3 sends nothing, so the
        // serial count stays 2.
        tap(R.id.button3);
        assertEquals(Arrays.asList("movTurnleft(60)"), Hosts.robot.calls);
        assertEquals(2, Hosts.robot.ttyS3.size());
    }

    @Test
    public void button2ForceStopsLauncherThroughShell() throws Exception {
        tap(R.id.button2);
        // The command runs asynchronously, so the test waits for its text on the captured output.
        Hosts.await(() -> printed.toString().contains("am force-stop com.android.launcher3"));
    }

    @Test
    public void motionDoneGoesToTtyS4AndReachesTheReceiver() throws Exception {
        Hosts.robot.says("move:done:3");
        shadowOf(Looper.getMainLooper()).idle();
        // Type 3 becomes data 03 94 03 00 with length 4 and XOR checksum 94 (03^94^03^00); a
        // non-numeric type sends no frame.
        assertEquals("aa 55 04 03 94 03 00 94", hex(Hosts.robot.ttyS4.get(0)));
        assertTrue(printed.toString().contains("demo type：3"));
        Hosts.robot.says("move:done:x");
        assertEquals(1, Hosts.robot.ttyS4.size());
    }

    @Test
    public void idListenerIsRegisteredAndReleaseUnregistersAndUnbinds() throws Exception {
        Hosts.id.readCard(new byte[]{1});
        // Destroying the activity must drop the ID listener and unbind both connections.
        app.destroy();
        app = null;
        assertNull(Hosts.id.listener);
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void idServiceDisconnectReachesTheApp() {
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        for (ServiceConnection c : bound) c.onServiceDisconnected(new ComponentName("p", "c"));
        assertTrue(printed.toString().contains("onServiceDisconnected......"));
    }

    static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte prints two lowercase digits even for a negative byte, so (byte) 0x94
        // gives 94.
        for (byte b : frame) sb.append(String.format("%02x ", b));
        return sb.toString().trim();
    }
}
