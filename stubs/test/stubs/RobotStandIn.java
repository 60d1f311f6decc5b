// Stand-in for the robot's system service "drademex" (a device): it keeps the ttyS3/ttyS4 frames
// and motion calls it is sent, answers the bottom mode it is set to, and sends robot lines to the
// registered IOnTtyS3Listener.
package stubs;

import android.os.RemoteException;
import android.service.reeman.IOnTtyS3Listener;
import android.service.reeman.IReemanService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RobotStandIn extends IReemanService.Stub {
    public final List<byte[]> ttyS3 = new CopyOnWriteArrayList<>();
    public final List<byte[]> ttyS4 = new CopyOnWriteArrayList<>();
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final Map<String, String> wifi = new HashMap<>();
    public volatile int mode;
    public String cpuinfo = "robot-0001";
    public int scram;
    private IOnTtyS3Listener listener;

    /** The robot sends a line on its serial port. */
    public void says(String line) throws RemoteException {
        listener.onTtyS3(line);
    }

    /** The text a ttyS3 frame carries. */
    public static String text(byte[] frame) {
        return new String(frame, 3, frame.length - 4);
    }

    public List<String> lines() {
        List<String> lines = new CopyOnWriteArrayList<>();
        for (byte[] frame : ttyS3) lines.add(text(frame));
        return lines;
    }

    @Override public void moveForward(int distance, int speed) { calls.add("moveForward(" + distance + "," + speed + ")"); }
    @Override public void movForward(int distance) { calls.add("movForward(" + distance + ")"); }
    @Override public void movBackward(int distance) { calls.add("movBackward(" + distance + ")"); }
    @Override public void movTurnleft(int angle) { calls.add("movTurnleft(" + angle + ")"); }
    @Override public void movTurnright(int angle) { calls.add("movTurnright(" + angle + ")"); }
    @Override public void movStop() { calls.add("movStop()"); }
    @Override public void shutdown(String reason) { calls.add("shutdown(" + reason + ")"); }
    @Override public String get_cpuinfo() { return cpuinfo; }
    @Override public int get_scram_state() { return scram; }
    @Override public void setOnTtyS3Listener(IOnTtyS3Listener listener) { this.listener = listener; }
    @Override public int get_robot_model(int which) { return mode; }
    @Override public void send_to_ttys3(byte[] data) { ttyS3.add(data); }
    @Override public void send_to_ttys4(byte[] data) { ttyS4.add(data); }
    @Override public int get_rev_tty3(int fd) { calls.add("get_rev_tty3(" + fd + ")"); return fd; }
    @Override public int record_api(int state) { calls.add("record_api(" + state + ")"); return state; }
    @Override public int drademex_control_ifly_audio(int state) { calls.add("audio(" + state + ")"); return state; }
    @Override public Map getWifiPassword() { return wifi; }
    @Override public void setFullScreen(boolean fullScreen) { calls.add("setFullScreen(" + fullScreen + ")"); }
}
