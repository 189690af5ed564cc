/**
 * Stand-in for the cloud relay server (heartbeat.example:10002, downloads.example:10014), following the
 * app's wire format: gives phones uids, knows which phones control which PC (the PC stand-in tells it
 * through attach), relays remote commands to the attached PC stand-in in-process, queues each result
 * for the phone's next sync (delivered once) and serves the screenshot files by key.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CloudStandIn implements HttpHandler {
    private final int port;
    private final int downloadPort;
    private final Map<String, Integer> uids = new HashMap<>();
    private final Map<Integer, Set<Integer>> pairs = new HashMap<>();
    private final Map<Integer, List<Object>> results = new HashMap<>();
    private final Map<Integer, List<Object>> files = new HashMap<>();
    private final Map<String, byte[]> store = new HashMap<>();
    private HttpServer server;
    private HttpServer downloadServer;
    private PcStandIn pc;
    private volatile int nextGetTime = 10;

    public CloudStandIn(int port, int downloadPort) {
        this.port = port;
        this.downloadPort = downloadPort;
    }

    /** Runs the cloud with a PC stand-in attached (root folder from the first argument). */
    public static void main(String[] args) throws IOException {
        PcStandIn pc = new PcStandIn(new File(args.length > 0 ? args[0] : "pc-root"), 999);
        CloudStandIn cloud = new CloudStandIn(10002, 10014);
        cloud.attach(pc);
        pc.start();
        cloud.start();
    }

    /** Links the PC stand-in (needed before start): commands go to it, it reports the phones it grants. */
    public void attach(PcStandIn pc) {
        this.pc = pc;
        pc.cloud = this;
    }

    /** The poll interval (seconds) sync answers with. */
    public void setNextGetTime(int seconds) {
        nextGetTime = seconds;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        downloadServer = HttpServer.create(new InetSocketAddress("127.0.0.1", downloadPort), 0);
        downloadServer.createContext("/downloadFile", this);
        downloadServer.start();
    }

    public void stop() {
        server.stop(0);
        downloadServer.stop(0);
    }

    /** The PCs the cloud lists in that phone's controls. */
    public Set<Integer> getControls(int phoneId) {
        synchronized (pc) {
            return new TreeSet<>(pairs.getOrDefault(phoneId, new TreeSet<>()));
        }
    }

    void paired(int phoneId, int pcid) {
        pairs.computeIfAbsent(phoneId, k -> new TreeSet<>()).add(pcid);
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        synchronized (pc) {
            try {
                String path = x.getRequestURI().getPath();
                if (path.equals("/downloadFile")) {
                    byte[] b = store.get((String) Json.map(Json.query(x).get("info")).get("file_name"));
                    Json.send(x, b == null ? 404 : 200, b == null ? Json.obj("code", 1004) : b);
                    return;
                }
                Map<String, Object> req = Json.map(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (path.equals("/register")) {
                    String identity = Json.write(req);
                    uids.putIfAbsent(identity, 10001 + uids.size());
                    Json.send(x, 200, Json.obj("code", 1000, "uid", uids.get(identity)));
                    return;
                }
                int phone = (int) Json.num(req.get("PhoneID"));
                Set<Integer> pcs = pairs.computeIfAbsent(phone, k -> new TreeSet<>());
                if (path.equals("/sync")) {
                    Json.send(x, 200, sync(phone, pcs));
                } else if (path.equals("/unbind")) {
                    pcs.remove((int) Json.num(req.get("PCID")));
                    Json.send(x, 200, Json.obj("code", 1000));
                } else if (!pcs.contains((int) Json.num(req.get("PCID")))) {
                    Json.send(x, 200, Json.obj("code", 1005));
                } else {
                    if (pc.isRunning()) relay(phone, req);
                    Json.send(x, 200, Json.obj("code", 1000));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Json.send(x, 500, Json.obj("code", 500));
            }
        }
    }

    /** The phone's controls, and its queued results and files, which are then dropped. */
    private Map<String, Object> sync(int phone, Set<Integer> pcs) {
        List<Object> controls = new ArrayList<>(), beans = new ArrayList<>();
        for (int id : pcs) {
            controls.add(Json.obj("control_type", 2, "control_id", id, "falg", pc.getPcid() == id && pc.isRunning()));
        }
        List<Object> queued = results.remove(phone), shots = files.remove(phone);
        if (queued != null) {
            beans.add(Json.obj("from_id", pc.getPcid(), "from_type", 2, "cmd_param", Json.write(queued)));
        }
        return Json.obj("code", 1000, "next_get_time", nextGetTime, "controls", controls,
                "setBeans", beans, "files", shots != null ? shots : new ArrayList<>());
    }

    /** Runs a remote command on the PC and queues its result for the phone. */
    private void relay(int phone, Map<String, Object> req) throws IOException {
        int event = (int) Json.num(req.get("event_id")), type = (int) Json.num(req.get("event_type"));
        Map<String, Object> p = Json.map(req.get("param")), param = Json.obj("PhoneID", phone);
        param.putAll(p);
        String cmd = event == 1 ? (type == 0 ? "shutdown" : "cancelshutdown")
                : event == 15 ? "LockAndCloseWorkStation" : event == 16 ? "UpdateGameClient"
                : event == 17 ? "CaptureScreen" : "event" + event; // an unknown command: the PC answers "fail"
        Object result = pc.run(Json.obj("cmd", cmd, "param", param)).get("result");
        if (event == 17) {
            String img = (String) Json.map(result).get("imgPathName");
            if (img == null) return;
            String key = img.substring(img.lastIndexOf('\\') + 1).replace(".png", "");
            store.put(key, Files.readAllBytes(pc.file(img).toPath()));
            files.computeIfAbsent(phone, k -> new ArrayList<>()).add(Json.obj("file_name", key, "param", Json.write(Json.obj(
                    "cmd_state", 4, "event_id", 17, "cmd_fileType", "png", "cmd_fileSize", store.get(key).length))));
            return;
        }
        p.remove("time");
        results.computeIfAbsent(phone, k -> new ArrayList<>()).add(Json.obj("cmd_state", 4, "event_id", event,
                "event_type", type, "cmd_message", "ok".equals(result) ? "succeed" : result, "param", Json.write(p)));
    }
}
