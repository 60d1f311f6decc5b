/*
 * Demo activity that creates the shared ConnectServer with a connection listener, registers an
 * ID-card listener once the ID service connects, logs movement-status broadcasts and maps two
 * buttons to robot commands. onDestroy releases the client and unregisters the receiver, undoing
 * what onCreate set up.
 */
package com.teldalix.reemanclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drademex.datacollection.utils.LogUtils;
import com.drademex.delivery.R;
import com.drademex.nerves.RobotActionProvider;
import com.teldalix.impl.RscServiceConnectionImpl;
import com.synjones.idcard.IDCardInfo;
import com.synjones.idcard.OnIDListener;

//测试app使用方法
public class MainActivity extends Activity implements View.OnClickListener {
    private TextView tipView;
    private Button thirdButton, forceStopButton, moveLeftButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        tipView=findViewById(R.id.tip);
        thirdButton=findViewById(R.id.button3);
        forceStopButton=findViewById(R.id.button2);
        moveLeftButton=findViewById(R.id.button1);
        thirdButton.setOnClickListener(this);
        forceStopButton.setOnClickListener(this);
        moveLeftButton.setOnClickListener(this);

        IntentFilter fil = new IntentFilter();
        fil.addAction("DRADEMEX_LAST_MOVTION");
        // Registered before the client is created so broadcasts sent by its serial handler are
        // caught; unregistered in onDestroy.
        registerReceiver(receiver, fil);
        /**
         * 模拟一个sdk的初始化方法，绑定远端服务
         */

        connectServer = ConnectServer.getInstance(getApplication(), impl);

    }
    private RscServiceConnectionImpl impl=new RscServiceConnectionImpl(){

        @Override
        public void onServiceConnected(int i) {
            // Returns early while connectServer is unassigned; the id check matches the
            // Connect_Pr_Id value ConnectServer passes for the ID service.
            if(connectServer==null)return;
            if(i==ConnectServer.Connect_Pr_Id){
                connectServer.registerIDListener(idListener);
            }
        }

        @Override
        public void onServiceDisconnected(int i) {
            System.out.println("onServiceDisconnected......");
        }
    };

    private ConnectServer connectServer;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.v("demo","action = "+action);
            if("DRADEMEX_LAST_MOVTION".equals(action)){//机器的移动动作状态广播
                System.out.println("demo 收到运动停止广播：");
                // Falls back to 0 when the extra is absent.
                int t = intent.getIntExtra("DRADEMEX_MOVTION_TYPE",0);
                System.out.println("demo type："+t);
            }
        }
    };

    private OnIDListener idListener=new OnIDListener.Stub() {
        @Override
        public void onResult(IDCardInfo idCardInfo, byte[] photo) throws RemoteException {
            //todo 收到证件信息的处理
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // button3 falls through with no action.
        if (id != R.id.button3) {
            if (id == R.id.button2) {
                // The shell command runs on a new thread, off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        RobotActionProvider.getInstance().exec("am force-stop com.android.launcher3");
                    }
                }.start();
            } else if (id == R.id.button1) {//left
                RobotActionProvider.getInstance().moveLeft(60,0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release also clears the singleton, so a later onCreate builds a fresh client that
        // registers its new impl.
        if(connectServer!=null)connectServer.release();
        unregisterReceiver(receiver);
    }
}
