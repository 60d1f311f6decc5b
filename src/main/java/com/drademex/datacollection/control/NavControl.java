/*
 * Tracks one navigation at a time. setNavStart caches the target, the battery level and the
 * current wall-clock time. setNavEnd combines that cached start with the end values into a
 * NavRecord and then resets the cache. Calls must come in start/end pairs: an end without a start,
 * or a second end, yields null.
 */
package com.drademex.datacollection.control;

import com.drademex.datacollection.DataProcessor;
import com.drademex.datacollection.model.NavRecord;

public class NavControl {

    private String currNavPoint;

    /**
     * Milliseconds from System.currentTimeMillis; 0 means no navigation has been started, which is
     * the flag setNavEnd checks.
     */
    private long startTime;

    private int startBatteryLevel;

    /**
     * 设置导航开始状态，供导航结束的时候计算统计数据使用
     * @param navPoint 导航目标点
     * @param startBatteryLevel 开始时的电量
     */
    public void setNavStart(String navPoint, int startBatteryLevel) {
        currNavPoint = navPoint;

        this.startBatteryLevel = startBatteryLevel;

        // A second setNavStart without an end simply overwrites the pending start.
        startTime = System.currentTimeMillis();
    }

    /**
     * 清除导航开始缓存信息
     */
    private void clearStartCache() {
        currNavPoint = "";

        startBatteryLevel = 0;

        startTime = 0;
    }

    /**
     *  设置导航结束
     * @return 导航记录，未设置导航开始时返回 null
     */
    public NavRecord setNavEnd(int result, int reason, String sensor
            ,double mileage, int endBatteryLevel, String address) {

        // 没有设置导航开始（startTime 为 0）时不生成记录
        if (startTime == 0) {
            return null;
        }
        long endTime = System.currentTimeMillis();

        NavRecord navRecord = createNavRecord(currNavPoint, result, reason, sensor,
                mileage, startTime, endTime, startBatteryLevel, endBatteryLevel, address);

        // The reset comes after building the record, so a repeated setNavEnd returns null rather
        // than a second record for the same trip.
        clearStartCache();

        return navRecord;
    }

    // 所有要处理数据 在这里进行创建navRecord
    public NavRecord createNavRecord(String navPoint, int result,
                                     int reason, String sensor
            , double mileage, long startTime, long endTime
            , int startBatteryLevel, int endBatteryLevel, String address) {

        NavRecord navRecord = new NavRecord();
        navRecord.setDevice(DataProcessor.getInstance().getDeviceName());
        navRecord.setDestination(navPoint);
        navRecord.setResult(result);
        navRecord.setReason(reason);
        navRecord.setSensor(sensor);
        navRecord.setMileage(mileage);
        navRecord.setStartTime(startTime);
        navRecord.setEndTime(endTime);
        // duration 为两个时间相减
        navRecord.setDuration(startTime == 0 ? 0 : endTime - startTime);
        navRecord.setStartBatteryLevel(startBatteryLevel);
        navRecord.setEndBatteryLevel(endBatteryLevel);
        // 结束时间就是创建时间
        navRecord.setCreateTime(endTime);
        navRecord.setAddress(address);
        return navRecord;
    }

    /**
     * Null before the first start, and "" after a navigation has ended.
     */
    public String getCurrNavPoint() {
        return currNavPoint;
    }
}
