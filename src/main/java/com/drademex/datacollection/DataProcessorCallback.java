/*
 * Callback through which DataProcessor reports each result as a JSON string.
 */
package com.drademex.datacollection;

/**
 * 数据上传的回调：需实现 dataCollectingCallBack() 方法
 */
public interface DataProcessorCallback {
    void dataCollectingCallBack(String callBack);
}
