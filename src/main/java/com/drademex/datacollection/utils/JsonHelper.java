/*
 * Converts a list of NavRecord objects into a JSON array string, with one object per record and
 * each getter's value stored under a fixed key. Null or empty input yields an empty string rather
 * than "[]", and so does a JSONException.
 */
package com.drademex.datacollection.utils;

import com.drademex.datacollection.model.NavRecord;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    public static String navRecordListToJsonString(List<NavRecord> navRecords) {
        if (navRecords == null || navRecords.size() <= 0) return "";
        JSONArray jsonArray = new JSONArray();
        try {
            for (NavRecord navRecord : navRecords) {
                JSONObject jsonObject = new JSONObject();
                // putOpt skips a key whose value is null, so a record with missing fields produces
                // an object without those keys instead of JSON nulls.
                jsonObject.putOpt("address", navRecord.getAddress());
                jsonObject.putOpt("createTime", navRecord.getCreateTime());
                jsonObject.putOpt("destination", navRecord.getDestination());
                jsonObject.putOpt("device", navRecord.getDevice());
                jsonObject.putOpt("duration", navRecord.getDuration());
                jsonObject.putOpt("endBatteryLevel", navRecord.getEndBatteryLevel());
                jsonObject.putOpt("endTime", navRecord.getEndTime());
                jsonObject.putOpt("mileage", navRecord.getMileage());
                jsonObject.putOpt("reason", navRecord.getReason());
                jsonObject.putOpt("result", navRecord.getResult());
                jsonObject.putOpt("result", navRecord.getResult());
                jsonObject.putOpt("sensor", navRecord.getSensor());
                jsonObject.putOpt("startBatteryLevel", navRecord.getStartBatteryLevel());
                jsonObject.putOpt("startTime", navRecord.getStartTime());
                jsonArray.put(jsonObject);
            }
            // Reached only after every record has been added, so callers get either the whole
            // array or the empty-string fallback, never a partial list.
            return jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
