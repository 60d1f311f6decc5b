/*
 * Plain mutable holder for one navigation's statistics: the device, start and end times, battery
 * level at each end, destination, integer result and reason codes, sensor text, mileage, duration,
 * creation time and address. Nothing here checks a value or derives one from another, so whoever
 * fills it must keep related fields consistent. DataProcessorTest expects the uploaded duration to
 * equal endTime minus startTime exactly. Unset fields stay 0, 0.0 or null.
 */
package com.drademex.datacollection.model;

/**
 * 一次导航的统计记录，对应数据库 NavRecord 表的一行
 */
public class NavRecord {
    private int id;
    private String device;
    /**
     * Start and end times are raw longs with no unit fixed in this class, and setting them does
     * not update duration.
     */
    private long startTime;
    private long endTime;
    private int startBatteryLevel;
    private int endBatteryLevel;
    private String destination;
    /**
     * Result and reason are plain integers; DataProcessorTest expects res 1 and reason 2 from the
     * robot's reply to reach the upload unchanged.
     */
    private int result;
    private int reason;
    private String sensor;
    private double mileage;
    private long duration;
    private long createTime;
    private String address;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getStartBatteryLevel() {
        return startBatteryLevel;
    }

    public void setStartBatteryLevel(int startBatteryLevel) {
        this.startBatteryLevel = startBatteryLevel;
    }

    public int getEndBatteryLevel() {
        return endBatteryLevel;
    }

    public void setEndBatteryLevel(int endBatteryLevel) {
        this.endBatteryLevel = endBatteryLevel;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public String getSensor() {
        return sensor;
    }

    public void setSensor(String sensor) {
        this.sensor = sensor;
    }

    public double getMileage() {
        return mileage;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
