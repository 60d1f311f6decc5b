/*
 * Extracts a point name from a navigation command string and, when one is found, hands it to the
 * data-collection processor as the start of a navigation. Empty input, or input matching none of
 * the four prefixes, is ignored.
 */
package com.drademex.nerves.tools;

import android.text.TextUtils;

import com.drademex.datacollection.DataProcessor;
import com.drademex.datacollection.utils.LogUtils;

public class DataVerify {

    private static String getNavPoint(String data) {
        String navPoint = "";
        if (TextUtils.isEmpty(data)) return navPoint;
        // Strips the prefix and every "]" in the string, so "goal:nav[A1]" gives "A1"; text with
        // no known prefix yields "".
        if (data.startsWith("goal:nav[")) {
            navPoint = data.replace("goal:nav[", "").replace("]", "");
        } else if (data.startsWith("goal:charge[")) {
            navPoint = data.replace("goal:charge[", "").replace("]", "");
        } else if (data.startsWith("point[")) {
            navPoint = data.replace("point[", "").replace("]", "");
        } else if (data.startsWith("point_charge[")) {
            navPoint = data.replace("point_charge[", "").replace("]", "");
        }
        return navPoint;
    }

    public static void navDataUploadStart(String data) {
        try {
            LogUtils.d("cyl--- data==  " + data);
            String navPoint = getNavPoint(data);
            if (!TextUtils.isEmpty(navPoint)) {
                DataProcessor.getInstance().setNavStart(navPoint);
            }
        } catch (Exception e) {
            e.getMessage();
            LogUtils.d("cyl--- data error");
        }
    }

    private static Runnable runnableStartNav = new Runnable() {
        @Override
        public void run() {
        }
    };
}
