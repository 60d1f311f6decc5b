// Stand-in for the robot system service contract ("drademex"), written from the calls that
// RobotActionProvider makes.
package android.service.reeman;

import android.service.reeman.IOnTtyS3Listener;

interface IReemanService {
    void moveForward(int distance, int speed);
    void movForward(int distance);
    void movBackward(int distance);
    void movTurnleft(int angle);
    void movTurnright(int angle);
    void movStop();
    void shutdown(String reason);
    String get_cpuinfo();
    int get_scram_state();
    void setOnTtyS3Listener(IOnTtyS3Listener listener);
    int get_robot_model(int which);
    void send_to_ttys3(in byte[] data);
    void send_to_ttys4(in byte[] data);
    int get_rev_tty3(int fd);
    int record_api(int state);
    int drademex_control_ifly_audio(int state);
    Map getWifiPassword();
    void setFullScreen(boolean fullScreen);
}
