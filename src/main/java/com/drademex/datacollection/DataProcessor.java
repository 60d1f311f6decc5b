/*
 * Collects navigation session records, uploads them to a server and keeps unsent ones in a local
 * database to retry later. One shared instance holds the context, the database helper, the device
 * name and a broadcast receiver that tracks battery level and connectivity. A session runs through
 * setNavStart and then setNavEnd, which gets a finished record from NavControl and passes it to
 * the upload path. Uploads run on a thread pool, and each outcome, whether upload, server or
 * delete, is reported to the registered callback as a JSON string with a code and a msg. When
 * connectivity returns, stored records are drained in batches of uploadLimitNum. Callers must run
 * initialize or getInstance(Context) and then onCreate before any setNav call, because mContext
 * and the receiver are read there.
 */
package com.drademex.datacollection;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drademex.datacollection.control.NavControl;
import com.drademex.datacollection.database.DatabaseUtil;
import com.drademex.datacollection.http.HttpCallback;
import com.github.kevinsawicki.http.HttpRequest;
import com.drademex.datacollection.http.HttpTools;
import com.drademex.datacollection.model.NavRecord;
import com.drademex.datacollection.utils.LogUtils;
import com.drademex.datacollection.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航上传数据对外 API
 */
public class DataProcessor {
    /**
     * Created lazily by getInstance() with double-checked locking, and shared by every caller in
     * the process.
     */
    private static DataProcessor instance;
    /**
     * Replaced on every getInstance(Context) call, so the most recent context is used for receiver
     * registration, network checks and system services; onDestroy sets it to null.
     */
    private Context mContext;
    /**
     * Set by the two-argument setNavStart or by setDeviceName; the one-argument setNavStart only
     * reads it to report 411 when it is empty.
     */
    private String deviceName;

    private String currCity = "未知";
    /**
     * Cache filled in the background by getLocation; the value "未知" means no location has been
     * fetched yet.
     */
    private String currLocation="未知";
    /**
     * Static and created once, from the first context passed in; open() is still called again on
     * every getInstance(Context).
     */
    private static DatabaseUtil databaseUtil = null;
    private NavControl navControl;
    /**
     * Batch size used when stored records are drained from the database.
     */
    private int uploadLimitNum = 20;
    private int uploadErrCount = 0;
    /**
     * Null until onCreate runs; setNavStart and setNavEnd read the battery level through it.
     */
    private MyBroadcastReceiver mReceiver;

    /**
     * 初始化，后续 API 使用都基于此
     */
    public static void initialize(Application application) {
        if (application == null) {
            throw new NullPointerException("cyl_test--application can not be null");
        }
        // Creates the singleton, stores the application context and opens the database.
        getInstance(application);
    }

    public static DataProcessor getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("cyl_test--context can not be null");
        }
        // The no-argument getInstance runs first, so the instance exists before its context field
        // is assigned.
        getInstance().mContext = context;
        if (databaseUtil == null) {
            databaseUtil = new DatabaseUtil(context);
            }
        databaseUtil.open();
        return instance;
    }

    public static DataProcessor getInstance() {
        if (instance == null) {
            // The first null check avoids locking once the instance exists; the second stops two
            // threads that both passed the first check from each creating one.
            synchronized (DataProcessor.class) {
                if (instance == null) {
                    instance = new DataProcessor();
                }
            }
        }
        return instance;
    }


    private DataProcessor() {
        // The same NavControl receives setNavStart and later setNavEnd, and setNavEnd returns the
        // finished record from it.
        navControl = new NavControl();
    }


    /**
     * 开始采集导航数据
     */
    public void setNavStart(String navPoint) {
        LogUtils.i("DataProcessor", "cyl_test--setNavStart" +
                "--deviceName: " + deviceName +
                "   navPoint: " + navPoint +
                "   startBatteryLevel: " + mReceiver.getBatteryLevel()
        );
        // The session is started even when deviceName or navPoint is empty; the checks below only
        // report afterwards, and both 411 and 412 can be sent for one call.
        navControl.setNavStart(navPoint, mReceiver.getBatteryLevel());

        if (TextUtils.isEmpty(deviceName)) {
            unpackResponse(411);
        }
        if (TextUtils.isEmpty(navPoint)) {
            unpackResponse(412);
        }
    }

    /**
     * 开始采集导航数据
     */
    public void setNavStart(String deviceName, String navPoint) {
        LogUtils.i("DataProcessor", "cyl_test--setNavStart" +
                "--deviceName: " + deviceName +
                "   navPoint: " + navPoint +
                "   startBatteryLevel: " + mReceiver.getBatteryLevel()
        );
        // Stored before the session starts so that later calls use this device name.
        this.deviceName = deviceName;

        navControl.setNavStart(navPoint, mReceiver.getBatteryLevel());

        if (TextUtils.isEmpty(deviceName)) {
            unpackResponse(411);
        }
        if (TextUtils.isEmpty(navPoint)) {
            unpackResponse(412);
        }
    }

    /**
     * 结束采集导航数据
     */
    public void setNavEnd(int result, int reason, String sensor, double mileage) {
        LogUtils.i("DataProcessor", "cyl_test--setNavEnd" +
                "--result: " + result +
                "   reason: " + reason +
                "   mileage: " + mileage +
                "   endBatteryLevel: " + mReceiver.getBatteryLevel()
        );
        try {
            // The location lookup is asynchronous, so the first session usually gets the
            // placeholder "未知", while later sessions get the cached value.
            NavRecord navRecord = navControl.setNavEnd(result, reason, sensor, mileage, mReceiver.getBatteryLevel(),getLocation());

            // A record with an empty destination is dropped: it is neither uploaded nor saved.
            if (TextUtils.isEmpty(navRecord.getDestination())) {
                return;
            }

            //上传数据到服务器
            uploadNavRecord(navRecord);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("DataProcessor", "cyl_test--setNavEnd" + "--e: " + e);
            // Any exception, whether thrown by NavControl or while scheduling the upload, is
            // reported as code 413.
            unpackResponse(413);
        }
    }


    /**
     * 存储 list 数据到数据库
     */

        private void saveList(List<NavRecord> navRecordList) {
            // Each record becomes one row; its id is not passed to insert.
            for (NavRecord navRecord : navRecordList) {
                databaseUtil.insert(navRecord.getAddress(), navRecord.getCreateTime(), navRecord.getDuration(), navRecord.getMileage(),
                        navRecord.getSensor(), navRecord.getReason(), navRecord.getResult(), navRecord.getDestination(),
                        navRecord.getEndBatteryLevel(), navRecord.getStartBatteryLevel(), navRecord.getEndTime(), navRecord.getStartTime(), navRecord.getDevice());
            }
        }

    /**
     * 查询指定数量的数据
     */
    public List<NavRecord> navFindLimit(int limitNum) {
        // All rows are fetched, and the loop below stops reading after limitNum of them.
        Cursor mCursor = databaseUtil.fetchAll();
        // Example: with limitNum 20 and 35 stored rows, the first 20 in cursor order come back;
        // with 5 rows, all 5 do.
        List<NavRecord> navRecordList = new ArrayList<>();
        if (mCursor == null || mCursor.getCount() > 0) {
            assert mCursor != null;
            while (navRecordList.size() < limitNum && mCursor.moveToNext()) {
                NavRecord navRecord = new NavRecord();

                // This row id is what deleteNavRecord uses to remove the row after the server
                // accepts the record.
                int id = mCursor.getInt(mCursor.getColumnIndex("id"));
                navRecord.setId(id);

                int endBatteryLevel = mCursor.getInt(mCursor.getColumnIndex("endBatteryLevel"));
                navRecord.setEndBatteryLevel(endBatteryLevel);

                int startBatteryLevel = mCursor.getInt(mCursor.getColumnIndex("startBatteryLevel"));
                navRecord.setStartBatteryLevel(startBatteryLevel);

                int reason = mCursor.getInt(mCursor.getColumnIndex("reason"));
                navRecord.setReason(reason);

                int result = mCursor.getInt(mCursor.getColumnIndex("result"));
                navRecord.setResult(result);

                double mileage = mCursor.getDouble(mCursor.getColumnIndex("mileage"));
                navRecord.setMileage(mileage);

                String address = mCursor.getString(mCursor.getColumnIndex("address"));
                navRecord.setAddress(address);

                String device = mCursor.getString(mCursor.getColumnIndex("device"));
                navRecord.setDevice(device);

                String destination = mCursor.getString(mCursor.getColumnIndex("destination"));
                navRecord.setDestination(destination);

                String sensor = mCursor.getString(mCursor.getColumnIndex("sensor"));
                navRecord.setSensor(sensor);

                long createTime = mCursor.getLong(mCursor.getColumnIndex("createTime"));
                navRecord.setCreateTime(createTime);

                long duration = mCursor.getLong(mCursor.getColumnIndex("duration"));
                navRecord.setDuration(duration);

                long startTime= mCursor.getLong(mCursor.getColumnIndex("startTime"));
                navRecord.setStartTime(startTime);

                long endTime= mCursor.getLong(mCursor.getColumnIndex("endTime"));
                navRecord.setEndTime(endTime);

                navRecordList.add(navRecord);
            }
        }

        assert mCursor != null;
        // The cursor is closed before returning; the list holds NavRecord objects filled from it.
        mCursor.close();
        return navRecordList;
    }

    /**
     * 上传指定数量个导航信息数据到服务器，如果上传成功则删除，失败则留在数据库（只查询 uploadLimitNum 个）
     */
    public void uploadNavRecord() {
        // Passes true so that each successful batch triggers a fetch of the next one, and a failed
        // batch is not inserted again because it is already stored.
        uploadNavRecord(navFindLimit(uploadLimitNum), true);
    }

    /**
     * 上传单个导航信息数据到服务器，如果上传成功则删除，失败则添加到数据库
     */
    public void uploadNavRecord(NavRecord navRecord) {
        if (navRecord == null) {
            LogUtils.e("DataProcessor", "cyl_test--uploadNavRecord: navRecord is null  数据为空");
            return;
        }
        // Wraps the single record and uses the path for new records, so a failed upload stores it
        // in the database.
        List<NavRecord> recordList = new ArrayList<>();
        recordList.add(navRecord);
        uploadNavRecord(recordList, false);
    }

    /**
     * 上传 list 导航信息数据到服务器，如果上传成功则删除，失败则添加到数据库
     */
    public void uploadNavRecord(List<NavRecord> navRecordList) {
        // Same as the single-record path: a list that fails is saved to the database.
        uploadNavRecord(navRecordList, false);
    }


    /**
     * 上传 list 导航信息数据到服务器，如果上传成功则删除，失败则添加到数据库，再拿数据库中下 20 条，再不断上传
     */
    private void uploadNavRecord(List<NavRecord> navRecordList, boolean isUploadAll) {
        // isUploadAll marks records that were read from the database: they are never saved again,
        // and success fetches the next batch; false marks new records, which are saved on failure.
        LogUtils.i("DataProcessor", "cyl_test--uploadNavRecord" + "--navRecordList: " + navRecordList);
        // An empty list returns at once, with no callback.
        if (navRecordList.size() <= 0) {
            return;
        }
        // With no network a new list is saved and no callback fires. Records already in the
        // database stay there and are picked up again by the connectivity handler.
        if (!HttpTools.haveNet(mContext)) {
            if (!isUploadAll) {
                saveList(navRecordList);
            }
            return;
        }

        // The network request runs on a pool thread, so this method returns before any outcome is
        // known.
        ThreadManager.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                HttpTools.uploadData(navRecordList, new HttpCallback() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        unpackResponse(502);
                        LogUtils.e("HttpURLConnection", "cyl_test--onFailure"
                        );
                        // uploadErrCount is shared by all uploads. Each failure retries the same
                        // list at once, and the third failure in a row saves the list locally (a
                        // full upload's records are there already) and resets the count to 0.
                        uploadErrCount++;
                        if (uploadErrCount >= 3) {
                            if (!isUploadAll) {
                                saveList(navRecordList);
                            }
                            uploadErrCount = 0;
                        } else {
                            // The retry reuses the same list and flag and schedules a new pool
                            // task.
                            uploadNavRecord(navRecordList, isUploadAll);
                        }
                    }

                    @Override
                    public void onResponse(HttpRequest request) {

                        String body = request.body();
                        int code = 10001;
                        LogUtils.i("HttpURLConnection", "cyl_test-------------------------------------");
                        LogUtils.i("HttpURLConnection", "cyl_test--onResponse--uploadNavRecord--json : " + body);
                        LogUtils.i("HttpURLConnection", "cyl_test-------------------------------------");
                        try {
                            JSONObject json = new JSONObject(body);
                            // optInt returns 0 when "code" is absent, and 0 is the success value
                            // checked below.
                            code = json.optInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // 服务器返回信息出错，默认为本地存储
                            unpackResponse(501);
                            if (!isUploadAll) {
                                saveList(navRecordList);
                            }
                            return;
                        }
                        if (code == 0) {
                            //删除服务器已存储的记录
                            deleteNavRecord(navRecordList);
                            if (isUploadAll) {
                                // Example: with 45 stored rows the batches hold 20, 20 and 5, and
                                // the next fetch is empty, which stops the chain.
                                List<NavRecord> newList = navFindLimit(uploadLimitNum);
                                if (newList.size() > 0) {
                                    uploadNavRecord(newList, true);
                                }
                            }
                            // Sent once per successful batch, after the next batch has been
                            // scheduled.
                            unpackResponse(201);
                        } else {
                            //服务器存储失败也存储到本地数据库
                            if (!isUploadAll) {
                                saveList(navRecordList);
                            }
                            // The server's own code is forwarded; codes missing from getMsgByCode
                            // get the message "unknown".
                            unpackResponse(code);
                        }
                    }
                });
            }
        });

    }

    /**
     * 删除单个数据
     */
    public void deleteNavRecord(NavRecord navRecord) {
        // Reports 521 if the row was not deleted, otherwise 221.
        boolean result = databaseUtil.delete(navRecord.getId());
        if (!result) {
            unpackResponse(521);
        } else {
            unpackResponse(221);
        }
    }

    /**
     * 删除指定数据
     */
    public void deleteNavRecord(List<NavRecord> navRecordList) {
        for (NavRecord navRecord : navRecordList) {
            boolean result = databaseUtil.delete(navRecord.getId());
            if (!result) {
                // A failure appends the id to the message, for example "any data deleteNavRecord
                // fail, keys = 7"; each success sends its own 221, so a list of three records
                // gives three callbacks.
                unpackResponse(522, getMsgByCode(522) + navRecord.getId());
            } else {
                unpackResponse(221);
            }
        }
    }

    /**
     * 删除所有数据
     */
    public void deleteAllNavRecord() {
        // Reports one code for the whole table: 521 on failure, 221 on success.
        boolean result = databaseUtil.deleteAll();
        if (!result) {
            unpackResponse(521);
        } else {
            unpackResponse(221);
        }
    }


    /**
     * 包装回调的数据
     */
    private void unpackResponse(int code) {
        // The message comes from the code table.
        unpackResponse(code, getMsgByCode(code));
    }

    /**
     * 包装回调的数据
     */
    private void unpackResponse(int code, String msg) {
        // Builds {"code":…,"msg":…}, which is logged whether or not a callback is set.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("code", code);
            json.putOpt("msg", msg);
            // Also reached from the upload callbacks, so the listener can be invoked outside the
            // caller's thread.
            if (callback != null) {
                callback.dataCollectingCallBack(json.toString());
            }
            LogUtils.i("DataProcessor", "cyl_test--unpackResponse" + "--result: " + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据状态码获取对应的描述信息
     */
    private String getMsgByCode(int code) {
        // Codes without a case keep "unknown".
        String msg = "unknown";
        switch (code) {
            case 200:
                msg = "operate success";
                break;
            case 201:
                msg = "uploadNavRecord to server success";
                break;
            case 211:
                msg = "data insert success, but deviceName is null";
                break;
            case 212:
                msg = "data insert success, but navPoint is null";
                break;
            case 221:
                msg = "data deleteNavRecord success";
                break;
            case 411:
                msg = "deviceName is null";
                break;
            case 412:
                msg = "navPoint is null";
                break;
            case 413:
                msg = "setNavEnd err";
                break;
            case 500:
                msg = "operate fail";
                break;
            case 501:
                msg = "server error";
                break;
            case 502:
                msg = "network error";
                break;
            case 503:
                msg = "permission error";
                break;
            case 509:
                msg = "any data uploadNavRecord fail";
                break;
            case 521:
                msg = "any data deleteNavRecord fail";
                break;
            case 522:
                // Ends with "keys = " so that a record id can be appended to it.
                msg = "any data deleteNavRecord fail, keys = ";
                break;
            case 10001:
                msg = "server operate fail";
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * Null until set; while null, results are only logged.
     */
    private DataProcessorCallback callback;

    public void setDataProcessorCallback(DataProcessorCallback callback) {
        this.callback = callback;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * The receiver is registered on mContext rather than the argument, so getInstance(Context)
     * must have run first; registration errors are logged and leave mReceiver unregistered.
     */
    public void onCreate(Context context) {
        mReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        try {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery level arrives
            // soon after registration.
            mContext.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("DataProcessor", "cyl_test--onCreate: mReceiver register error ");
        }

    }

    public void onDestroy() {
        // Releases the pool, the database and the receiver; with mContext set to null,
        // getInstance(Context) and onCreate are needed before the instance is used again.
        ThreadManager.getThreadPool().shutdown();
        databaseUtil.close();
        mContext.unregisterReceiver(mReceiver);
        mContext = null;
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * Stays 0 until the first battery broadcast arrives, and becomes -1 if that broadcast
         * carries no "level" extra.
         */
        private int batteryLevel = 0;

        public int getBatteryLevel() {
            return batteryLevel;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.i("MyBroadcastReceiver", "cyl_test--onReceive" + "--action: " + intent.getAction());

            switch (Objects.requireNonNull(intent.getAction())) {
                case ConnectivityManager.CONNECTIVITY_ACTION://网络改变
                    // The check and the upload are handed to the handler, which runs on the looper
                    // of the thread that constructed the instance.
                    handler.sendEmptyMessage(10001);
                    break;
                case Intent.ACTION_BATTERY_CHANGED://电量改变
                    // The "scale" extra is not read, so the raw level is stored as reported.
                    int level = intent.getIntExtra("level", -1);
                    batteryLevel = level;
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10001:
                    // The active network is checked again because connectivity broadcasts arrive
                    // on disconnects as well as connects.
                    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    assert connectivityManager != null;
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    LogUtils.i("MyBroadcastReceiver", "cyl_test--onReceive" + "--network: " + "网络是否连接 " + activeNetworkInfo);
                    if (activeNetworkInfo != null) {//连接状态
                        if (activeNetworkInfo.isConnected()) {
                            //加载上传本地存储的数据
                            uploadNavRecord();

                            //缓存当前位置
                            getLocation();
                        }
                    }
                break;
            }
        }
    };



    public String getLocation() {
        // Any cached value other than empty or "未知" is returned without a network request.
        if (currLocation != null && !currLocation.isEmpty() && (!currLocation.equals("未知"))) {
            return currLocation;
        }
        // Otherwise a fetch is started and "未知" is returned at once; the fetched value only serves
        // later calls.
        ThreadManager.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                HttpTools.getLocation(new HttpCallback() {
                    @Override
                    public void onFailure(HttpRequest request) {

                    }

                    @Override
                    public void onResponse(HttpRequest request) {
                        String body = request.body();
                        LogUtils.i("HttpURLConnection", "cyl_test-------------------------------------");
                        LogUtils.i("HttpURLConnection", "cyl_test--onResponse--getLocation--json : " + body);
                        LogUtils.i("HttpURLConnection", "cyl_test-------------------------------------");

                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            // The default of -1 keeps a response without a code from counting as
                            // success.
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                jsonObject = jsonObject.optJSONObject("data");
                                jsonObject = jsonObject.optJSONObject("result");
                                // The whole data.result object is stored as its JSON text.
                                String location = jsonObject.toString();
                                if (!location.isEmpty()) {
                                    currLocation = location;
                                    LogUtils.i("HttpURLConnection", "cyl_test--onResponse--getLocation--currLocation : " + currLocation);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
            }
        });
        return "未知";
    }

}
