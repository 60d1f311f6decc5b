/*
 * Tests DataProcessor and ConnectServer together. The robot's replies are fed in through
 * Hosts.robot.says, and the statistics server's reply and HTTP status are set per test. Every JSON
 * result that DataProcessor reports is reduced to its code and queued. The tests then check the
 * exact order of codes, what reached the server and what stayed in the local store.
 */
package com.drademex.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.drademex.datacollection.http.HttpTools;
import com.drademex.datacollection.model.NavRecord;
import com.teldalix.reemanclient.ConnectServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class DataProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    private ConnectServer server;
    private DataProcessor data;

    @Before
    public void start() throws Exception {
        Hosts.install();
        server = ConnectServer.getInstance(app);
        data = DataProcessor.getInstance();
        // The store is emptied before the callback is set, so codes from this cleanup never reach
        // the queue; the boot line then names the device R1.
        data.deleteAllNavRecord();
        // Takes the digits after "code": anywhere in the reply, so {"code":201,...} gives 201; a
        // reply without a code would throw inside the callback.
        data.setDataProcessorCallback(json -> codes.add(Integer.valueOf(json.replaceAll(".*\"code\":(\\d+).*", "$1"))));
        Hosts.robot.says("sys:boot:R1");
    }

    @After
    public void stop() {
        server.release();
    }

    private void expect(Integer... expected) throws InterruptedException {
        List<Integer> got = new ArrayList<>();
        // Waits up to five seconds per expected code. A missing code becomes null, so the
        // assertion shows the gap instead of hanging, and extra codes stay queued.
        for (int i = 0; i < expected.length; i++) got.add(codes.poll(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(expected), got);
    }

    private List<NavRecord> records(int n) {
        List<NavRecord> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            NavRecord record = new NavRecord();
            record.setDestination("P" + i);
            list.add(record);
        }
        return list;
    }

    @Test
    public void navigationRecordIsUploaded() throws Exception {
        // The level lands only once the main looper runs the receiver, so idle must come before
        // navigating.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        shadowOf(Looper.getMainLooper()).idle();
        server.navPoint("goal:nav[A]");
        Hosts.robot.says("nav_res:{\"res\":1,\"reason\":2,\"mileage\":3.5,\"sensor\":\"s1\"}");
        expect(522, 201);
        JSONObject record = Hosts.server.records.get(0);
        assertEquals("R1", record.getString("device"));
        assertEquals("A", record.getString("destination"));
        assertEquals(1, record.getInt("result"));
        assertEquals(2, record.getInt("reason"));
        assertEquals(3.5, record.getDouble("mileage"), 0);
        assertEquals("s1", record.getString("sensor"));
        assertEquals(80, record.getInt("endBatteryLevel"));
        assertEquals(record.getLong("endTime") - record.getLong("startTime"), record.getLong("duration"));
        assertTrue(record.has("address"));
    }

    @Test
    public void fourNavigationPrefixesStartARecordAndOthersDoNot() throws Exception {
        // Each of these four prefixes must open a record that nav_res closes, with the bracket
        // text as the destination; goal:stop gives only 413 and uploads nothing.
        for (String command : new String[]{"goal:nav[A]", "goal:charge[B]", "point[C]", "point_charge[D]"}) {
            server.navPoint(command);
            Hosts.robot.says("nav_res:{\"res\":0}");
            expect(522, 201);
        }
        server.navPoint("goal:stop[E]");
        Hosts.robot.says("nav_res:{\"res\":0}");
        expect(413);
        assertEquals(4, Hosts.server.records.size());
        for (int i = 0; i < 4; i++) {
            JSONObject record = Hosts.server.records.get(i);
            assertEquals("ABCD".substring(i, i + 1), record.getString("destination"));
            assertEquals(0, record.getDouble("mileage"), 0);
            assertEquals("0", record.getString("sensor"));
        }
    }

    @Test
    public void failedUploadsAreStoredWithTheirCode() throws Exception {
        // A JSON reply's own code is passed through, a non-JSON reply gives 501, and HTTP 503
        // gives 502 three times for one record. Each of these three failed records is kept, so the
        // store holds 3.
        Hosts.server.reply = "{\"code\":7}";
        data.uploadNavRecord(records(1).get(0));
        expect(7);
        Hosts.server.reply = "<html>";
        data.uploadNavRecord(records(1));
        expect(501);
        Hosts.server.reply = null;
        Hosts.server.status = 503;
        data.uploadNavRecord(records(1));
        expect(502, 502, 502);
        Hosts.await(() -> data.navFindLimit(10).size() == 3);
        // With the network inactive, the record is stored at once without being sent, so the count
        // is checked without waiting.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        data.uploadNavRecord(records(1));
        assertEquals(4, data.navFindLimit(10).size());
    }

    @Test
    public void storedRecordsAreFoundDeletedAndUploadedInBatchesUntilEmpty() throws Exception {
        Hosts.server.reply = "{\"code\":9}";
        // 25 records rejected in one upload give a single code 9 and are all stored;
        // navFindLimit(20) must cap the result at 20.
        data.uploadNavRecord(records(25));
        expect(9);
        Hosts.server.reply = null;
        assertEquals(20, data.navFindLimit(20).size());
        List<NavRecord> two = data.navFindLimit(2);
        // Deleting a record, deleting it again, then deleting a list holding it and one other must
        // give 221, 521, 522 and 221, leaving 23.
        data.deleteNavRecord(two.get(0));
        data.deleteNavRecord(two.get(0));
        data.deleteNavRecord(two);
        expect(221, 521, 522, 221);
        Hosts.server.reply = "{\"code\":9}";
        // A connectivity broadcast resends the stored records: a rejected resend keeps all 23,
        // while a successful one must deliver 23 to the server and empty the store.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        expect(9);
        assertEquals(23, data.navFindLimit(100).size());
        Hosts.server.reply = null;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Hosts.await(() -> Hosts.server.records.size() == 23);
        Hosts.await(() -> data.navFindLimit(1).isEmpty());
        data.deleteAllNavRecord();
        codes.clear();
        // Deleting from an already empty store must report 521; the clear drops codes left from
        // before.
        data.deleteAllNavRecord();
        expect(521);
    }

    @Test
    public void locationIsLookedUpThenCached() throws Exception {
        // The first call may give 未知 while the lookup runs; afterwards the cached value is the
        // server's location JSON, with district 南山.
        String location = data.getLocation();
        assertTrue(location.equals("未知") || location.contains("深圳"));
        Hosts.await(() -> data.getLocation().contains("深圳"));
        assertEquals("南山", new JSONObject(data.getLocation()).getString("district"));
    }

    @Test
    public void pointStringsBecomeNamesAndCoordinates() {
        String points = "{\"A\":[1,2],\"B\":[3.5,-4]}";
        assertEquals(Arrays.asList("A", "B"), HttpTools.handleListPoints(points));
        assertEquals("[1,2]", HttpTools.handleMapPoints(points).get("A"));
        assertEquals("[3.5,-4]", HttpTools.handleMapPoints(points).get("B"));
        assertTrue(HttpTools.handleListPoints("{}").isEmpty());
        assertTrue(HttpTools.handleMapPoints("").isEmpty());
    }
}
