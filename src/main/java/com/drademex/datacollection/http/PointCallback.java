/*
 * Receives the parsed places from getNavPoints, or nulls followed by failure.
 */
package com.drademex.datacollection.http;

import java.util.List;
import java.util.Map;

public interface PointCallback {

    void getListPoints(List<String> list);

    void getMapPoints(Map<String, String> map);

    void failure(Exception e);
}
