/*
 * Talks to a statistics server over HTTP using blocking calls on the calling thread. The endpoints
 * are built once from a base URL that the system property drademex.server can replace. getLocation
 * and uploadData pass the raw HttpRequest to an HttpCallback, choosing the method by whether the
 * status is 200. getNavPoints posts the device name and unwraps the JSON reply down to a location
 * string. It then hands that string to handleListPoints and handleMapPoints, whose results go to a
 * PointCallback.
 */
package com.drademex.datacollection.http;

import com.github.kevinsawicki.http.HttpRequest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.drademex.datacollection.DataProcessor;
import com.drademex.datacollection.model.NavRecord;
import com.drademex.datacollection.utils.JsonHelper;
import com.drademex.datacollection.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpTools {

    // 统计服务器地址，可由系统属性 drademex.server 指定
    private static String SERVER = System.getProperty("drademex.server", "http://api.example");
    // 导航记录上传接口
    private static String PATH_DATA_SAVE = SERVER + "/openapispring/android/navigations/save";
    // 地址获取接口
    private static String PATH_ADDRESS = SERVER + "/openapispring/ros/location";
    // 地点列表获取接口
    private static String PATH_GET_POINTS = SERVER + "/OpenAPISpring/ros/locations/find";
    /**
     * 获取机器人当前地址
     * @param callback 请求结果回调
     */
    public static void getLocation(HttpCallback callback) {
        LogUtils.i("HttpURLConnection", "dev_test--getLocation");
        HttpRequest httpRequest = null;
        try {
            // With null params only the base URL is used; calling code() is what sends the request
            // and waits for the reply.
            httpRequest = HttpRequest.get(PATH_ADDRESS, null,false);
            if (httpRequest.code() == 200) {
                callback.onResponse(httpRequest);
            } else {
                callback.onFailure(httpRequest);
            }
        } catch (Exception e) {
            // httpRequest is still null if building the request threw, so onFailure may receive
            // null.
            callback.onFailure(httpRequest);
            LogUtils.i("HttpURLConnection", "dev_test--网络故障");
        }
    }

    /**
     * 上传导航记录
     * @param recordList 导航记录列表
     * @param callback 请求结果回调
     */
    public static void uploadData(List<NavRecord> recordList, HttpCallback callback) {
        LogUtils.i("HttpURLConnection", "dev_test--getLocation");
        HttpRequest httpRequest = null;
        try {
            // Serialized once, so the same string supplies both the body and its Content-Length.
            String json = JsonHelper.navRecordListToJsonString(recordList);
            httpRequest = HttpRequest.post(PATH_DATA_SAVE)
                    .contentType("application/json;charset=UTF-8")
                    .contentLength(json.getBytes().length)
                    .acceptJson()
                    .send(json.getBytes());
            if (httpRequest.code() == 200) {
                callback.onResponse(httpRequest);
            } else {
                callback.onFailure(httpRequest);
            }
        } catch (Exception e) {
            callback.onFailure(httpRequest);
            LogUtils.i("HttpURLConnection", "dev_test--网络故障");
        }
    }

    /**
     * True as soon as any network reports CONNECTED; false when the ConnectivityManager or its
     * network list is unavailable.
     */
    public static boolean haveNet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null){
            return false;
        }else {
            NetworkInfo[] net_info = connectivityManager.getAllNetworkInfo();
            if (net_info != null) {
                for (int i = 0; i < net_info.length; i++) {
                    if (net_info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 获取地点列表信息，并以地图和列表两种形式回调
     * @param pointCallback 分别是地图和导航点的接口
     */
    public static void getNavPoints(PointCallback pointCallback) {

        String dataPoint= "";
        // Request body naming this device, built by string concatenation.
        String json = "{\"device\":\"" + DataProcessor.getInstance().getDeviceName() + "\"}";
        LogUtils.i("HttpURLConnection", "dev_test--getLocation");
        HttpRequest httpRequest = null;
        try {
            httpRequest = HttpRequest.post(PATH_GET_POINTS)
                    .contentType("application/json;charset=UTF-8")
                    .contentLength(json.getBytes().length)
                    .acceptJson()
                    .send(json.getBytes());
            if (httpRequest.code() == 200) {
                String dataBody = httpRequest.body();
                JSONObject jsonObject = new JSONObject(dataBody);
                int code = jsonObject.optInt("code");
                if (code == 0) {    // 响应返回0是 成功响应
                    // The success path expects code 0 and the nesting data, then result, then
                    // location. If a level is missing, optString returns "" and new JSONObject("")
                    // throws, which lands in the catch below.
                    String data = jsonObject.optString("data");
                    JSONObject dataObject = new JSONObject(data);
                    String result = dataObject.optString("result");
                    JSONObject resultObject = new JSONObject(result);
                    dataPoint= resultObject.optString("location");
                    // 只在本线程还没有 Looper 时准备一个，回调发出的消息处理完后退出
                    boolean ownLooper = Looper.myLooper() == null;
                    if (ownLooper) {
                        Looper.prepare();
                    }
                    // 回调函数，进行处理
                    pointCallback.getListPoints(handleListPoints(dataPoint));
                    pointCallback.getMapPoints(handleMapPoints(dataPoint));
                    if (ownLooper) {
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                } else {
                    // A non-zero code and a non-200 status are both turned into exceptions, so one
                    // catch block reports every failure.
                    throw new Exception("code: " + code);
                }

            } else {
                throw new Exception("status: " + httpRequest.code());
            }
        } catch (Exception e) {
            LogUtils.i("HttpURLConnection", "dev_test--网络故障");
            e.printStackTrace();
            boolean ownLooper = Looper.myLooper() == null;
            if (ownLooper) {
                Looper.prepare();
            }
            // 请求失败，一律回调 null 空值
            pointCallback.getMapPoints(null);
            pointCallback.getListPoints(null);
            pointCallback.failure(e);
            if (ownLooper) {
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }
    }

    /**
     * Delivers only the map: a non-zero code, a non-200 status or any exception reports null to
     * getMapPoints, and failure is never called.
     */
    private static void getNavPointsForMap(PointCallback pointCallback) {

        String dataPoint= "";
        String json = "{\"device\":\"" + DataProcessor.getInstance().getDeviceName() + "\"}";
        LogUtils.i("HttpURLConnection", "dev_test--getLocation");
        HttpRequest httpRequest = null;
        try {
            httpRequest = HttpRequest.post(PATH_GET_POINTS)
                    .contentType("application/json; charset=UTF-8")
                    .contentLength(json.getBytes().length)
                    .acceptJson()
                    .send(json.getBytes());
            if (httpRequest.code() == 200) {
                String dataBody = httpRequest.body();
                JSONObject jsonObject = new JSONObject(dataBody);
                int code = jsonObject.optInt("code");
                if (code == 0) {
                    JSONObject resultObject = new JSONObject(jsonObject.optString("result"));
                    dataPoint= resultObject.optString("location");
                    pointCallback.getMapPoints(handleMapPoints(dataPoint));
                } else {
                    pointCallback.getMapPoints(null);
                }

            } else {
                pointCallback.getMapPoints(null);
            }
        } catch (Exception e) {
            LogUtils.i("HttpURLConnection", "dev_test--网络故障");
            e.printStackTrace();
            pointCallback.getMapPoints(null);
        }
    }

    /**
     * 处理list地点列表信息
     * @param data 地点数据
     */
    public static List<String> handleListPoints(String data) {
        LogUtils.d("地点数据解析:" + data);
        List<String> listLocations = new ArrayList<>();
        // null, "" and "{}" all mean no places.
        if (TextUtils.isEmpty(data) || "{}".equals(data)) {  // 获取的地址为空，直接返回空列表
            return listLocations;
        }
        // Parses without a JSON parser by removing every brace and splitting on "]," which assumes
        // each value is a bracketed array; e.g. {"A":[1,2],"B":[3,4]} becomes "A":[1,2 and
        // "B":[3,4].
        String[] location = data.replace("{","").replace("}","").split("],");
        for (String s : location) {
            // 补回 split 时去掉的 ]
            if (s.lastIndexOf("]") <= 0) {
                s = s + "]";
            }
            // The name is the text before the first colon with quotes removed, so "A":[1,2] gives
            // A; a piece with no colon makes substring throw StringIndexOutOfBoundsException.
            String locationString = s.substring(0, s.indexOf(":")).replace("\"", "");
            listLocations.add(locationString);
        }
        return listLocations;
    }

    /**
     * 将地点数据处理为 地点名 -> 坐标 的映射
     * @param data 地点数据
     */
    public static Map<String, String> handleMapPoints(String data) {
        Map<String, String> mapLocations = new HashMap<>();
        LogUtils.d("地点数据解析:" + data);
        if (TextUtils.isEmpty(data) || "{}".equals(data)) {  // 获取的地址为空，直接返回空映射
            return mapLocations;
        }
        // Uses the same splitting as handleListPoints, so both results carry the same names for
        // the same input.
        String[] location = data.replace("{","").replace("}","").split("],");
        for (String s : location) {
            // 补回 split 时去掉的 ]
            if (s.lastIndexOf("]") <= 0) {
                s = s + "]";
            }
            String locationString = s.substring(0, s.indexOf(":")).replace("\"", "");
            // The value is everything after the first colon with quotes removed, so "A":[1,2] maps
            // A to [1,2]; a repeated name keeps the last value.
            String locationPoint = s.substring(s.indexOf(":") + 1);
            locationPoint = locationPoint.replace("\"", "");
            mapLocations.put(locationString, locationPoint);
        }
        return mapLocations;
    }
}
