/*
 * Keeps one shared client that binds two remote Android services, one used for printing and one
 * for ID-card reading, and relays messages arriving through RobotActionProvider's ttyS3 listener.
 * The constructor initializes the data processor, installs that listener, requests the hostname
 * and starts both bindings; connection callbacks set the connected flags and notify the optional
 * RscServiceConnectionImpl. Each incoming message goes to a persistent listener and to a one-shot
 * callback set by the query methods, and some are parsed into navigation results, a device name or
 * a movement broadcast. release undoes this setup and clears the singleton.
 */
package com.teldalix.reemanclient;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.reeman.IOnTtyS3Listener;

import com.drademex.datacollection.DataProcessor;
import com.drademex.datacollection.DataProcessorCallback;
import com.drademex.datacollection.utils.LogUtils;
import com.drademex.nerves.RobotActionProvider;
import com.teldalix.aidl.AIDLRmService;
import com.teldalix.aidl.OnPrintListener;
import com.teldalix.impl.OnROSListener;
import com.teldalix.impl.RscServiceConnectionImpl;
import com.synjones.idcard.DecodeAIDLService;
import com.synjones.idcard.OnIDListener;

import org.json.JSONObject;

public class ConnectServer {
    private static  ConnectServer server;
    private final String Tag="DrademexSdk";//客户端调试tag
    private Application sApp;
    /**
     * Returns null until an overload taking an Application has run, and again after release.
     */
    public static ConnectServer getInstance(){
        return server;
    }
    /**
     * Arguments matter only when no instance exists; otherwise the existing one is returned
     * unchanged.
     */
    public static ConnectServer getInstance(Application application)  {
        if(server==null){
            server=new ConnectServer(application, null);
        }
        return  server;
    }
    /**
     * impl is registered only when this call creates the instance; if one already exists, impl is
     * dropped and its callbacks never fire.
     */
    public static ConnectServer getInstance(Application application, RscServiceConnectionImpl impl)  {
        if(server==null){
            server=new ConnectServer(application, impl);
        }
        return  server;
    }
    public void release(){
        LogUtils.e(Tag, "ConnectServer----release" );
        // The data processor is shut down first, then the singleton and both listener fields are
        // cleared, so later serial messages are no longer forwarded to them.
        DataProcessor.getInstance().onDestroy();
        server=null;
        rosListener=null;rosCallback=null;
        RobotActionProvider.getInstance().setOnTtyS3Listener(null);
        // Both services were bound in the constructor, so both are unbound even when disconnected.
        if(sensorConnection!=null) {sApp.unbindService(sensorConnection);sensorConnection=null;controlConnected=false;}
        // The ID listener is unregistered while the stub is still bound; registerIDListener does
        // this only if the service is currently connected.
        if(IDconnection!=null){registerIDListener(null);sApp.unbindService(IDconnection);IDconnection=null;idConnected=false;}
    }
    //设置调试模式,打印debug日志
    public void setDebug(boolean debug){
        LogUtils.setIsDebug(debug);
    }
    private RscServiceConnectionImpl serviceConnection;
    private ConnectServer(Application application, RscServiceConnectionImpl impl){
        sApp=application;
        if (impl != null) {
            registerConnectionListener(impl);
        }

        // initialize runs before getInstance so the shared processor exists when onCreate and the
        // callback are applied.
        DataProcessor.initialize(application);
        DataProcessor.getInstance().onCreate(application.getApplicationContext());
        DataProcessor.getInstance().setDataProcessorCallback(new DataProcessorCallback() {
            @Override
            public void dataCollectingCallBack(String data) {
                LogUtils.d("upload === " + data);
            }
        });

        //监听ROS串口消息并获取hostname
        RobotActionProvider.getInstance().setOnTtyS3Listener(ttyS3Listener);
        // The listener is installed just above, so any reply to this request can reach onTtyS3.
        RobotActionProvider.getInstance().sendRosCom("hostname:get");

        sensorConnection=new SensorC();
        Intent i = new Intent(sensorAction);
        i.setPackage("com.drademex.reemanservicecontrol");
        // The returned boolean only says whether the bind request was accepted; the stub arrives
        // later in onServiceConnected.
        boolean isBind =sApp.bindService(i, sensorConnection, Connect_Pr_Id);
        LogUtils.e(Tag, "ConnectServer----bindPrintService: " + isBind);

        Intent IDi = new Intent(idAction);
        IDi.setPackage("com.drademex.reemanidservice");
        // IDconnection is set by a field initializer, which Java runs before this constructor
        // body, so it is not null here although declared further down.
        boolean isIDBind=sApp .bindService(IDi, IDconnection, Connect_Pr_Id);
        LogUtils.e(Tag, "ConnectServer----bindIdService: " + isIDBind);
    }

    /*连接状态*/
    private void registerConnectionListener(RscServiceConnectionImpl impl) {
        this.serviceConnection = impl;
    }
    /**
     * Serves both as the bind flag and as the id passed to the RscServiceConnectionImpl callbacks,
     * which MainActivity compares against it.
     */
    public static int Connect_Pr_Id=Context.BIND_AUTO_CREATE;

    private class SensorC implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cleared before converting the binder so the flag stays false if asInterface returns
            // null.
            controlConnected=false;
            controlService = AIDLRmService.Stub.asInterface(service);
            if (controlService == null) {
                LogUtils.e(Tag, "ConnectServer----远端服务control stub获取失败");
            } else {
                controlConnected=true;
                LogUtils.e(Tag, "ConnectServer----远端服务print连接成功");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the registered RscServiceConnectionImpl hears about the ID
            // service alone, never this one.
            controlConnected=false;
            LogUtils.e(Tag, "ConnectServer----远端断开print连接");
        }
    }
    private SensorC sensorConnection;
    private AIDLRmService controlService = null;
    private DecodeAIDLService RmIDS=null;
    private final String sensorAction = "com.teldalix.sensor";
    private final String idAction = "com.drademex.idsensor";
    private boolean controlConnected=false,idConnected=false;
    private ServiceConnection IDconnection=new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            idConnected=false;
            LogUtils.e(Tag, "ConnectServer----远端断开print连接" );
            if(serviceConnection!=null){
                serviceConnection.onServiceDisconnected(Connect_Pr_Id);
            }
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            idConnected=false;
            RmIDS = DecodeAIDLService.Stub.asInterface(service);
            if (RmIDS== null) {
                LogUtils.e(Tag, "ConnectServer----远端服务id stub获取失败");
            } else {
                LogUtils.e(Tag, "ConnectServer----远端服务id连接成功" );
                idConnected=true;
                // Notified only after the stub is valid, so the listener can call
                // registerIDListener right away, as MainActivity does.
                if(serviceConnection!=null){
                    serviceConnection.onServiceConnected(Connect_Pr_Id);
                }
            }
        }
    };

    public void registerIDListener(OnIDListener listener) {
        // Registers only when the ID service is connected with a stub; otherwise it just logs, and
        // a RemoteException is printed rather than rethrown, so callers cannot tell it failed.
        if(idConnected&&RmIDS!=null) {
            try {
                RmIDS.regIDListener(listener);
                LogUtils.e(Tag, "ConnectServer----registerIDCardListener成功");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else LogUtils.e(Tag, "ConnectServer----registerIDCardListener的stub失败" );
    }

    private OnROSListener rosListener;
    public void registerROSListener(OnROSListener listener) {//注册机器rosTTY的回掉接口
        // Replaces any earlier listener; it receives every non-empty serial message.
        this.rosListener=listener;
    }

    /**
     *@deception  测试服务打印功能
     *@param  text 打印内容
     **/
    public void onPrint(String text, int id, OnPrintListener listener){
        LogUtils.v(Tag, "SDK---print: " +  text);
        // Forwards only once a print stub has been obtained; otherwise the text is just logged and
        // the listener is never called.
        if(controlService!=null){
            try {
                controlService.onPrint(text, id,listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private IOnTtyS3Listener ttyS3Listener = new IOnTtyS3Listener.Stub() {
        @Override
        public void onTtyS3(String res) throws RemoteException {
            // The checks below are independent, so one message can trigger several of them.
            if (res != null && res.length() >= 1) {
                if (res.contains("move:done:")) {//广播最后一次运动指令的执行状态，并发送到ttyS4
                    try {
                        // Assumes the marker starts the message: "move:done:3" gives "3" and done
                        // 3, and the byte cast keeps only the low 8 bits. A non-numeric tail
                        // throws and is caught, skipping both the send and the broadcast.
                        int done = Integer.valueOf(res.substring(10));
                        byte[] totty4 = new byte[]{0x03, (byte) 0x94, (byte) done, 0x00 };
                        RobotActionProvider.getInstance().sendTtyS4(totty4);
                        Intent i = new Intent("DRADEMEX_LAST_MOVTION");
                        i.putExtra("DRADEMEX_MOVTION_TYPE", done);
                        sApp.sendBroadcast(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(rosListener!=null){
                    rosListener.onResult(res);
                }
                // The callback set by getROSMode, listWayPoint or getRosIp receives the next
                // non-empty message of any kind and is then cleared.
                if(rosCallback!=null){
                    rosCallback.onResult(res);
                    rosCallback=null;
                }
                if (res.startsWith("sys:boot:")) {
                    // Everything after the prefix becomes the device name, e.g. "sys:boot:robot1"
                    // gives "robot1".
                    String ret = res.replace("sys:boot:", "");
                    DataProcessor.getInstance().setDeviceName(ret);
                    LogUtils.d("sys:boot====" + ret);
                }
                if (res.startsWith("nav_res")) {
                    String result = res.replace("nav_res:", "").trim();
                    try {
                        // For nav_res:{"res":1,"reason":2} this yields resultCode 1 and resultMsg
                        // 2, with optInt giving 0 for absent keys.
                        JSONObject jsonObject = new JSONObject(result);
                        int resultCode = jsonObject.optInt("res");
                        int resultMsg = jsonObject.optInt("reason");
                        double mileage = 0;
                        String sensor = "0";
                        // isNull is also true for a missing key, so an absent or JSON null value
                        // keeps the default 0 or "0".
                        if (!jsonObject.isNull("mileage")) {
                            mileage = jsonObject.optDouble("mileage");
                        }
                        if (!jsonObject.isNull("sensor")) {
                            sensor = jsonObject.optString("sensor");
                        }
                        DataProcessor.getInstance().setNavEnd(resultCode, resultMsg, sensor, mileage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     *@deception  设置机器ROS模式
     *@param mode ROS模式
     **/
    public void setROSMode(int mode){
        // Sends the mode as text, e.g. mode 2 gives "model:2"; no reply is captured here.
        RobotActionProvider.getInstance().sendRosCom("model:"+mode);
    }

    private OnROSListener rosCallback;
    /**
     *@deception  获取机器ROS模式
     *@param iListener 结果回调
     **/
    public void getROSMode(OnROSListener iListener){
        // Stored before the command is sent so the reply finds it set; any callback still pending
        // from another query is replaced.
        rosCallback=iListener;
        RobotActionProvider.getInstance().sendRosCom("model:0");
    }
    /**
     *@deception  机器导航命令
     *@param com 发送给ROS的命令
     **/
    public void navPoint(String com){
        RobotActionProvider.getInstance().sendRosCom(com);
    }

    //获取WayPoint列表
    public void listWayPoint(OnROSListener iListener){
        rosCallback=iListener;
        RobotActionProvider.getInstance().sendRosCom("waypoint:1");
    }

    //获取ROS ip
    public void getRosIp(OnROSListener iListener){
        rosCallback=iListener;
        RobotActionProvider.getInstance().sendRosCom("ip:request");
    }

}
