// Stand-in for the statistics server: an HTTP server on 127.0.0.1 with the three paths that
// HttpTools names. It keeps the navigation records it is sent, answers the location it was
// started with, and the points kept for the device that is posted.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatServer {
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();
    /** device name -> its points, as {"name":[x,y],...} */
    public final Map<String, String> points = new ConcurrentHashMap<>();
    /** Set by a test's own call: a failing HTTP status, or a body in place of the server's work. */
    public volatile int status = 200;
    public volatile String reply;
    private final HttpServer server;

    interface Answer {
        String answer(String body) throws Exception;
    }

    public StatServer(String location) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/openapispring/android/navigations/save", body -> {
            JSONArray list = new JSONArray(body);
            for (int i = 0; i < list.length(); i++) records.add(list.getJSONObject(i));
            return "{\"code\":0,\"msg\":\"saved " + list.length() + "\"}";
        });
        serve("/openapispring/ros/location", body -> ok(new JSONObject().put("result", new JSONObject(location))));
        serve("/OpenAPISpring/ros/locations/find", body -> {
            String device = new JSONObject(body).optString("device");
            String kept = points.containsKey(device) ? points.get(device) : "{}";
            return ok(new JSONObject().put("result", new JSONObject().put("location", new JSONObject(kept))));
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String ok(JSONObject data) throws Exception {
        return new JSONObject().put("code", 0).put("data", data).toString();
    }

    private void serve(String path, Answer answer) {
        server.createContext(path, exchange -> {
            int code = status;
            String out = reply;
            try {
                if (out == null && code == 200) out = answer.answer(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            } catch (Exception e) {
                code = 400;
                out = String.valueOf(e);
            }
            send(exchange, code, out == null ? "" : out);
        });
    }

    private static void send(HttpExchange exchange, int code, String out) throws IOException {
        byte[] bytes = out.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
