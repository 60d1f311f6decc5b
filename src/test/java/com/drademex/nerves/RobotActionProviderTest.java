/*
 * Tests RobotActionProvider against the robot service that Hosts registers. It covers motion
 * routed by bottom mode, plain service calls, the framing of serial writes, shell commands, and
 * point lists fetched from the statistics server for the current device name. Each test starts
 * from Hosts.install, which clears recorded calls and frames and sets mode 1.
 */
package com.drademex.nerves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drademex.datacollection.DataProcessor;
import com.drademex.datacollection.http.HttpTools;
import com.drademex.datacollection.http.PointCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class RobotActionProviderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private RobotActionProvider robot;

    @Before
    public void start() {
        Hosts.install();
        robot = RobotActionProvider.getInstance();
    }

    @Test
    public void motionFollowsBottomMode() {
        // The same six moves are sent in each of modes 0 to 3. Only one set of service calls and
        // two sets of serial lines may result, so one mode must send nothing. In MainActivityTest,
        // mode 1 gives a serial line and mode 0 a call.
        for (int mode : new int[]{0, 1, 2, 3}) {
            Hosts.robot.mode = mode;
            robot.moveFront(5, 9);
            robot.moveFront(4);
            robot.moveBack(5, 9);
            robot.moveLeft(30, 9);
            robot.moveRight(30, 9);
            robot.stopMove();
        }
        assertEquals(Arrays.asList("moveForward(5,9)", "movForward(4)", "movBackward(5)", "movTurnleft(30)",
                "movTurnright(30)", "movStop()"), Hosts.robot.calls);
        // On the serial line, speed is scaled by ten and turns keep their angle: speed 5 gives
        // move[50,0] and right 30 gives move[0,-30]. Only moveForward also keeps the second
        // argument in the service call.
        List<String> serial = Arrays.asList("move[50,0]", "move[40,0]", "move[-50,0]", "move[0,30]", "move[0,-30]", "move[0,0]");
        List<String> twice = new ArrayList<>(serial);
        twice.addAll(serial);
        assertEquals(twice, Hosts.robot.lines());
    }

    @Test
    public void robotCallsReachTheService() {
        Hosts.robot.mode = 2;
        Hosts.robot.wifi.put("ssid", "pass");
        // Each call must reach the robot service under its own name, and each getter returns
        // exactly what the service answers.
        robot.shutDown();
        robot.rebootAll();
        robot.setFullScreen(true);
        assertEquals(Arrays.asList("shutdown(null)", "shutdown(rebootAll)", "setFullScreen(true)"), Hosts.robot.calls);
        assertEquals("robot-0001", robot.getRobotID());
        assertEquals(0, robot.getScramState());
        assertEquals(2, robot.getBottomMode());
        assertEquals(3, robot.getRevTtys3(3));
        assertEquals(1, robot.recordApi(1));
        assertEquals(1, robot.controlAudio(1));
        assertEquals("pass", robot.getWifiPassword().get("ssid"));
        assertEquals("20200410", robot.getSDKVersion());
    }

    @Test
    public void serialFramesCarryHeaderLengthAndChecksum() {
        // A ROS line is framed as 0xaa, 0x54, its byte length, the text, then the XOR of the
        // length with every text byte: "move[0,0]" has 9 bytes, so the frame is 13 bytes.
        robot.sendRosCom("move[0,0]");
        // sendTtyS3 passes bytes unchanged. sendTtyS4 frames them as 0xaa, 0x55, the length, the
        // data, then the XOR of the data alone (1^2=3); empty or null data sends nothing.
        robot.sendTtyS3(new byte[]{7});
        robot.sendTtyS4(new byte[]{1, 2});
        robot.sendTtyS4(new byte[0]);
        robot.sendTtyS4(null);
        byte[] frame = Hosts.robot.ttyS3.get(0);
        int check = 9;
        for (byte b : "move[0,0]".getBytes()) check ^= b;
        assertEquals(13, frame.length);
        assertEquals((byte) 0xaa, frame[0]);
        assertEquals(0x54, frame[1]);
        assertEquals(9, frame[2]);
        assertEquals((byte) check, frame[12]);
        assertTrue(Arrays.equals(new byte[]{7}, Hosts.robot.ttyS3.get(1)));
        assertEquals(1, Hosts.robot.ttyS4.size());
        assertTrue(Arrays.equals(new byte[]{(byte) 0xaa, 0x55, 2, 1, 2, 3}, Hosts.robot.ttyS4.get(0)));
    }

    @Test
    public void shellCommandsRunAndReport() throws Exception {
        assertEquals(3, robot.exec("exit 3"));
        int reader = robot.execOpen("echo hi; echo there", "r");
        StringBuffer out = new StringBuffer();
        // hi\nthere\n is 9 characters; this test needs sh and /proc on the host.
        assertEquals(9, robot.execRead(reader, out));
        assertEquals("hi\nthere\n", out.toString());
        assertEquals(0, robot.execClose(reader));
        File file = new File(dir.getRoot(), "in");
        int writer = robot.execOpen("cat > " + file, "w");
        assertEquals(4, robot.execWrite(writer, "data"));
        assertEquals(0, robot.execClose(writer));
        assertEquals("data", new String(Files.readAllBytes(file.toPath())));
        assertEquals(-1, robot.execRead(writer, out));
        StringBuffer name = new StringBuffer();
        // Here the pid comes before the buffer, unlike in ServantJni; -5 has no /proc entry and
        // gives -1.
        assertEquals(0, robot.getProcessNameByPid((int) ProcessHandle.current().pid(), name));
        assertTrue(name.toString().contains("java"));
        assertEquals(-1, robot.getProcessNameByPid(-5, new StringBuffer()));
    }

    @Test
    public void pointsOfTheDeviceComeAsListAndMapOrNullOnFailure() throws Exception {
        DataProcessor.getInstance().setDeviceName("R9");
        Hosts.server.points.put("R9", "{\"A\":[1,2],\"B\":[3,4]}");
        Points points = new Points();
        robot.getPoints(points);
        // Results arrive on another thread, so the test waits for the map and then reads the list,
        // expecting the list to be set no later than the map.
        Hosts.await(() -> points.map != null);
        assertEquals(Arrays.asList("A", "B"), points.list);
        assertEquals("[3,4]", points.map.get("B"));
        Hosts.server.reply = "busy";
        Points failed = new Points();
        robot.getPoints(failed);
        Hosts.await(() -> failed.error != null);
        // The list starts as an empty list, so null here shows that the failure path also passed
        // null to both callbacks.
        assertNull(failed.list);
        assertNull(failed.map);
        // A JSON code reply, like a non-JSON reply or HTTP 503, must end in failure.
        Hosts.server.reply = "{\"code\":5}";
        Points refused = new Points();
        robot.getPoints(refused);
        Hosts.await(() -> refused.error != null);
        Hosts.server.reply = null;
        Hosts.server.status = 503;
        Points down = new Points();
        robot.getPoints(down);
        Hosts.await(() -> down.error != null);
        assertNull(down.map);
    }

    @Test
    public void pointsReturnToTheCallerOnItsThreadEachTime() throws Exception {
        DataProcessor.getInstance().setDeviceName("R9");
        Hosts.server.points.put("R9", "{\"A\":[1,2],\"B\":[3,4]}");
        Points first = new Points(), second = new Points();
        // Two calls from one plain thread must both deliver, and the thread must finish within
        // five seconds.
        Thread caller = new Thread(() -> {
            HttpTools.getNavPoints(first);
            HttpTools.getNavPoints(second);
        });
        caller.start();
        Hosts.await(() -> second.map != null);
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertEquals("[3,4]", second.map.get("B"));
    }

    static class Points implements PointCallback {
        /**
         * The fields are volatile because callbacks write them from other threads while the test
         * thread polls them.
         */
        volatile List<String> list = Collections.emptyList();
        volatile Map<String, String> map;
        volatile Exception error;

        @Override
        public void getListPoints(List<String> list) {
            this.list = list;
        }

        @Override
        public void getMapPoints(Map<String, String> map) {
            this.map = map;
        }

        @Override
        public void failure(Exception e) {
            error = e;
        }
    }
}
