/*
 * Tests ConnectServer against the binds that Hosts sets up. It checks when printing starts to
 * reach the print service and how ROS commands and their one-shot callbacks map to robot lines. It
 * also checks device name and battery capture, the debug log switch, and recreating the instance
 * after release.
 */
package com.teldalix.reemanclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.drademex.datacollection.DataProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class ConnectServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectServer server;

    @Before
    public void start() {
        Hosts.install();
        server = ConnectServer.getInstance(app);
    }

    @After
    public void stop() {
        // Releases whichever instance is current, since one test replaces the server and another
        // may leave none.
        server.setDebug(false);
        if (ConnectServer.getInstance() != null) ConnectServer.getInstance().release();
    }

    @Test
    public void printReachesServiceOnceBoundAndIsDroppedBefore() {
        // This print is sent before the main looper delivers the bind, so it must be dropped; only
        // the print after idle is recorded, as 7:ticket.
        server.onPrint("early", 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        server.onPrint("ticket", 7, null);
        assertEquals(Arrays.asList("7:ticket"), Hosts.print.printed);
    }

    @Test
    public void rosCommandsAndListeners() throws Exception {
        List<String> all = new ArrayList<>(), once = new ArrayList<>();
        server.registerROSListener(all::add);
        server.setROSMode(2);
        server.getROSMode(once::add);
        Hosts.robot.says("model:2");
        Hosts.robot.says("other");
        server.listWayPoint(once::add);
        server.getRosIp(once::add);
        Hosts.robot.says("ip:127.0.0.1");
        server.navPoint("goal:stop");
        // After the hostname:get sent at start, setROSMode(2) sends model:2, getROSMode model:0,
        // listWayPoint waypoint:1 and getRosIp ip:request, and navPoint sends its text unchanged.
        assertEquals(Arrays.asList("hostname:get", "model:2", "model:0", "waypoint:1", "ip:request", "goal:stop"), Hosts.robot.lines());
        // The registered listener sees every line, but the one-shot callbacks together get only
        // model:2 and the ip line, so "other" reaches none of them.
        assertEquals(Arrays.asList("model:2", "ip:127.0.0.1"), once);
        assertEquals(Arrays.asList("model:2", "other", "ip:127.0.0.1"), all);
    }

    @Test
    public void deviceNameBatteryAndDebugSwitch() throws Exception {
        Hosts.robot.says("sys:boot:R7");
        // No wait comes before this check, so the boot line must set the name synchronously.
        assertEquals("R7", DataProcessor.getInstance().getDeviceName());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 64));
        shadowOf(Looper.getMainLooper()).idle();
        server.navPoint("goal:nav[A]");
        Hosts.robot.says("nav_res:{\"res\":1}");
        Hosts.await(() -> Hosts.server.records.size() == 1);
        assertEquals(64, Hosts.server.records.get(0).getInt("startBatteryLevel"));
        ShadowLog.clear();
        server.setDebug(true);
        server.onPrint("x", 1, null);
        // With debug on, onPrint must write its first log under DrademexSdk at VERBOSE.
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("DrademexSdk").get(0).type);
    }

    @Test
    public void releaseClearsInstanceAndANewOneWorksAgain() throws Exception {
        server.release();
        // After release, getInstance() is null until getInstance(app) creates a new instance,
        // which after idle uploads again.
        assertNull(ConnectServer.getInstance());
        server = ConnectServer.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        server.navPoint("goal:nav[B]");
        Hosts.robot.says("nav_res:{\"res\":0}");
        Hosts.await(() -> Hosts.server.records.size() == 1);
        assertEquals("B", Hosts.server.records.get(0).getString("destination"));
    }
}
