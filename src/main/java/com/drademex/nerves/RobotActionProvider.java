/*
 * Singleton facade over a binder service looked up under the name "drademex", forwarding robot
 * commands such as motion, shutdown, serial writes and state queries. Each motion method first
 * calls getBottomMode. Modes 1 and 2 send a "move[linear,angular]" text command, framed and
 * written to ttyS3 by sendRosCom. Mode 0 calls the service's own motion methods, and any other
 * mode does nothing. Most service calls catch RemoteException and return a fallback value. The
 * process-control methods pass straight to ServantJni, and getPoints runs an HTTP request on a
 * pool thread.
 */
package com.drademex.nerves;

import android.os.IBinder;
import android.os.RemoteException;
import android.service.reeman.IOnTtyS3Listener;
import android.service.reeman.IReemanService;

import com.drademex.datacollection.http.HttpTools;
import com.drademex.datacollection.http.PointCallback;
import com.drademex.datacollection.utils.LogUtils;
import com.drademex.datacollection.utils.ThreadManager;
import com.drademex.nerves.tools.DataVerify;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class RobotActionProvider {
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static RobotActionProvider instance = null;

    /**
     * ServiceManager is reached by reflection; getService is static, so invoke gets no receiver.
     * Failures are only printed, leaving drademexService null.
     */
    public RobotActionProvider() {
        try {
            Class c = Class.forName("android.os.ServiceManager");
            Method method = c.getMethod("getService", new Class[]{String.class});
            Object service = method.invoke(null, "drademex");
            drademexService = IReemanService.Stub.asInterface((IBinder) service);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so the value assigned by the lookup is not reset to null.
     */
    private IReemanService drademexService = null;
    /**
     * Fixed string returned as-is by getSDKVersion.
     */
    private String version = "20200410";

    public String getSDKVersion() {
        return version;
    }

    /**
     * Locking on the class object on every call ensures that concurrent first callers share one
     * instance; later calls still take the lock.
     */
    public static RobotActionProvider getInstance() {
        synchronized (RobotActionProvider.class) {
            if (instance == null) {
                instance = new RobotActionProvider();
            }
            return instance;
        }
    }

    public int exec(String cmd) {
        return ServantJni.execCMD(cmd);
    }

    public int getProcessNameByPid(int pid, StringBuffer processName) {
        // The native method takes the buffer before the pid, so the arguments are passed in
        // swapped order.
        return ServantJni.getProcessNameByPid(processName, pid);
    }

    public int execOpen(String cmd, String mode) {
        return ServantJni.execOpen(cmd, mode);
    }

    public int execRead(int pid, StringBuffer result) {
        return ServantJni.execRead(pid, result);
    }

    public int execWrite(int pid, String cmd) {
        return ServantJni.execWrite(pid, cmd);
    }

    public int execClose(int pid) {
        return ServantJni.execClose(pid);
    }

    /**
     * In modes 1 and 2, distance is scaled by 10 and speed is ignored; for example, distance 50
     * sends "move[500,0]". Only mode 0 passes speed to the service.
     */
    public void moveFront(int distance, int speed) {
        LogUtils.v("DrademexSdk", "moveFront");
        int mode = getBottomMode();
        if (mode == 1 || mode == 2) {
            StringBuffer sb = new StringBuffer();
            sb.append("move[").append(distance * 10).append(",").append(0).append("]");
            sendRosCom(sb.toString());
        } else if (mode == 0) {
            try {
                drademexService.moveForward(distance, speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same text path as the two-argument version; in mode 0 it calls movForward with the distance
     * alone.
     */
    public void moveFront(int distance) {
        LogUtils.v("DrademexSdk", "moveFront");
        int mode = getBottomMode();
        if (mode == 1 || mode == 2) {
            StringBuffer sb = new StringBuffer();
            sb.append("move[").append(distance * 10).append(",").append(0).append("]");
            sendRosCom(sb.toString());
        } else if (mode == 0) {
            try {
                drademexService.movForward(distance);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The distance is negated for the text command, so 30 sends "move[-300,0]". In mode 0, speed
     * is not passed to movBackward.
     */
    public void moveBack(int distance, int speed) {
        LogUtils.v("DrademexSdk", "moveBack");
        int mode = getBottomMode();
        if (mode == 1 || mode == 2) {
            StringBuffer sb = new StringBuffer();
            sb.append("move[").append(-distance * 10).append(",").append(0).append("]");
            sendRosCom(sb.toString());
        } else if (mode == 0) {
            try {
                drademexService.movBackward(distance);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The angle goes unscaled into the second slot, so 90 sends "move[0,90]". In both paths speed
     * is ignored.
     */
    public void moveLeft(int angle, int speed) {
        LogUtils.v("DrademexSdk", "moveLeft");
        int mode = getBottomMode();
        if (mode == 1 || mode == 2) {
            StringBuffer sb = new StringBuffer();
            sb.append("move[").append(0).append(",").append(angle).append("]");
            sendRosCom(sb.toString());
        } else if (mode == 0) {
            try {
                drademexService.movTurnleft(angle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The angle is negated to turn the other way, so 90 sends "move[0,-90]".
     */
    public void moveRight(int angle, int speed) {
        LogUtils.v("DrademexSdk", "moveRight");
        int mode = getBottomMode();
        if (mode == 1 || mode == 2) {
            StringBuffer sb = new StringBuffer();
            sb.append("move[").append(0).append(",").append(-angle).append("]");
            sendRosCom(sb.toString());
        } else if (mode == 0) {
            try {
                drademexService.movTurnright(angle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both slots set to zero ("move[0,0]") stop motion on the text path.
     */
    public void stopMove() {
        LogUtils.v("DrademexSdk", "stopMove");
        int mode = getBottomMode();
        if (mode == 1 || mode == 2) {
            StringBuffer sb = new StringBuffer();
            sb.append("move[").append(0).append(",").append(0).append("]");
            sendRosCom(sb.toString());
        } else if (mode == 0) {
            try {
                drademexService.movStop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * shutDown and rebootAll call the same service method and differ only in the argument: null
     * here, "rebootAll" there.
     */
    public void shutDown() {
        try {
            drademexService.shutdown(null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void rebootAll() {
        try {
            drademexService.shutdown("rebootAll");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The service's get_cpuinfo string serves as the ID; "" is returned when the call fails.
     */
    public String getRobotID() {
        try {
            return drademexService.get_cpuinfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns -1 when the call fails.
     */
    public int getScramState() {
        try {
            return drademexService.get_scram_state();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void setOnTtyS3Listener(IOnTtyS3Listener tt) {
        try {
            drademexService.setOnTtyS3Listener(tt);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when the call fails, so the motion methods then take the text-command path.
     */
    public int getBottomMode() {
        try {
            return drademexService.get_robot_model(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * The command is framed and written first; DataVerify then receives the unframed text.
     */
    public void sendRosCom(String rosCmd) {
        sendTtyS3(string2BH(rosCmd));
        DataVerify.navDataUploadStart(rosCmd);
    }

    /**
     * Sends the bytes unchanged, so callers must pass an already framed buffer, as sendRosCom
     * does.
     */
    public void sendTtyS3(byte[] data) {
        try {
            drademexService.send_to_ttys3(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty data is logged and dropped before framing with byte2BH.
     */
    public void sendTtyS4(byte[] data) {
        if (data == null || data.length < 1) {
            LogUtils.e("senTtys4", "数据不正常");
            return;
        }
        try {
            drademexService.send_to_ttys4(byte2BH(data));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the frame 0xAA, 0x54, length byte, the payload from index 3, and a final checksum
     * byte. getBytes uses the platform default charset, and the (byte) casts truncate lengths
     * above 255.
     */
    private byte[] string2BH(String res) {
        byte[] s = res.getBytes();
        byte[] bh = new byte[s.length + 4];

        // The checksum starts as the length and is XORed with each payload byte. For example, "ab"
        // (0x61, 0x62) gives 0x02^0x61^0x62 = 0x01, and the frame is AA 54 02 61 62 01.
        bh[bh.length - 1] = (byte) s.length;

        for (int i = 0; i < s.length; i++) {
            bh[bh.length - 1] ^= s[i];
            bh[i + 3] = s[i];
        }

        bh[0] = (byte) 0xaa;
        bh[1] = (byte) 0x54;
        bh[2] = (byte) s.length;
        return bh;
    }

    /**
     * Same layout with 0x55 as the second byte, but the checksum starts from 0 and covers the
     * payload only. For example, {0x01, 0x02} gives AA 55 02 01 02 03.
     */
    private byte[] byte2BH(byte[] res) {
        byte[] bh = new byte[res.length + 4];

        bh[bh.length - 1] = 0;

        for (int i = 0; i < res.length; i++) {
            bh[bh.length - 1] ^= res[i];
            bh[i + 3] = res[i];
        }

        bh[0] = (byte) 0xaa;
        bh[1] = (byte) 0x55;
        bh[2] = (byte) res.length;
        return bh;
    }

    /**
     * Returns 0 when the call fails.
     */
    public int getRevTtys3(int fd) {
        try {
            return drademexService.get_rev_tty3(fd);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A RemoteException is swallowed without printing, and -1 is returned.
     */
    public int recordApi(int state) {
        try {
            return drademexService.record_api(state);
        } catch (RemoteException e) {
        }
        return -1;
    }

    /**
     * Returns 0 when the call fails, with nothing printed.
     */
    public int controlAudio(int state) {
        try {
            return drademexService.drademex_control_ifly_audio(state);
        } catch (RemoteException e) {
        }
        return 0;
    }

    /**
     * Returns null when the call fails; otherwise it returns the raw Map from the service.
     */
    public Map getWifiPassword() {
        try {
            return drademexService.getWifiPassword();
        } catch (RemoteException e) {
            return null;
        }
    }


    public void setFullScreen(boolean fullScreen) {
        try {
            drademexService.setFullScreen(fullScreen);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; HttpTools.getNavPoints runs later on a ThreadManager pool thread and is
     * given pointCallback.
     */
    public void getPoints(final PointCallback pointCallback) {
        ThreadManager.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                HttpTools.getNavPoints(pointCallback);
            }
        });
    }
}
