// The office server stand-in (stubs/oa-server): a small HTTP server on the JDK's own HttpServer that
// answers the app's handler paths from state seeded from data.json; not the real office server.
package oaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OaServer {

    /** Answers one request: a String is sent as is, a JSONObject/JSONArray as its text, a byte[] as a file. */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    private static OaServer running;

    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private JSONObject state;

    /** Starts the stand-in once per JVM on 127.0.0.1 and returns the running instance. */
    public static synchronized OaServer start() throws Exception {
        if (running != null) {
            return running;
        }
        final OaServer s = new OaServer();
        s.reset();
        LoginHandler.register(s);
        // areas: one register call each
        ColleagueHandlers.register(s);
        WorkFlowHandlers.register(s);
        ChatHandlers.register(s);
        AttendanceHandlers.register(s);
        OverWorkHandlers.register(s);
        LeaveHandlers.register(s);
        BusinessTripHandlers.register(s);
        OverseasHandlers.register(s);
        ScheduleHandlers.register(s);
        WorkPlanHandlers.register(s);
        FileTransferHandlers.register(s);
        PoorHouseHandlers.register(s);
        NewsHandlers.register(s);

        int port = Integer.parseInt(System.getProperty("oa.server.port", "18080"));
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", s::serve);
        // started from a daemon thread, so its dispatcher thread is a daemon and lets the JVM end
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        running = s;
        return s;
    }

    /** Runs the stand-in alone until killed. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("office server stand-in on http://127.0.0.1:"
                + System.getProperty("oa.server.port", "18080") + " data " + dataFile());
        Thread.currentThread().join();
    }

    /** The handler path of a string resource, e.g. server_leave_list_handler -> /MobileClientAjaxServices/LeaveListHandler.ashx */
    public static String path(String resourceName) {
        StringBuilder b = new StringBuilder("/MobileClientAjaxServices/");
        for (String word : resourceName.replaceFirst("^server_", "").split("_")) {
            b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return b.append(".ashx").toString();
    }

    public synchronized void on(String resourceName, Handler h) {
        handlers.put(path(resourceName), h);
    }

    /** Answers the files under the folder (e.g. /UserHeadPic/); an answer of null is a 404. */
    public synchronized void onFolder(String folder, Handler h) {
        handlers.put(folder, h);
    }

    /** Reloads the state from the data file. */
    public synchronized void reset() throws Exception {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile())), StandardCharsets.UTF_8));
    }

    public synchronized JSONObject state() {
        return state;
    }

    static String dataFile() {
        return System.getProperty("oa.server.data", "stubs/oa-server/data.json");
    }

    /** The user record with this login name, or null. */
    public synchronized JSONObject user(String loginName) {
        return find("users", "userLoginName", loginName);
    }

    public synchronized JSONObject userById(int userId) {
        return find("users", "userId", userId);
    }

    /** The first record of the array whose key equals the value, or null. */
    public synchronized JSONObject find(String array, String key, Object value) {
        JSONArray a = state.optJSONArray(array);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && String.valueOf(value).equals(String.valueOf(o.opt(key)))) {
                return o;
            }
        }
        return null;
    }

    /** One more than the largest int under key in the array. */
    public synchronized int nextId(String array, String key) {
        JSONArray a = state.optJSONArray(array);
        int max = 0;
        for (int i = 0; a != null && i < a.length(); i++) {
            max = Math.max(max, a.optJSONObject(i).optInt(key));
        }
        return max + 1;
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        int code = 200;
        String type = "text/plain; charset=utf-8";
        byte[] out;
        try {
            Request r = new Request(ex);
            Handler h;
            Object answer = null;
            boolean file = false;
            synchronized (this) {
                h = handlers.get(r.path());
                if (h == null) { // a file under a folder, e.g. /UserHeadPic/3.jpg
                    h = handlers.get(r.path().substring(0, r.path().lastIndexOf('/') + 1));
                    file = h != null;
                }
                if (h != null) {
                    answer = h.handle(r);
                }
            }
            if (h == null || file && answer == null) {
                code = 404;
                out = ((h == null ? "no handler for " : "no file ") + r.path()).getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof byte[]) {
                type = "application/octet-stream";
                out = (byte[]) answer;
            } else {
                if (answer instanceof JSONObject || answer instanceof JSONArray) {
                    type = "application/json; charset=utf-8";
                }
                out = (answer == null ? "" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e.getMessage() != null ? e.getMessage() : e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*"); // the pages opened alone in a browser
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
