// Stand-in for the robot system's listener contract, written from its calls in this project.
package android.service.reeman;

interface IOnTtyS3Listener {
    void onTtyS3(String res);
}
