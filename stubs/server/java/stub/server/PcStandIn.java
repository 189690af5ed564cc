/**
 * Stand-in for the PC program that shares its Wi-Fi with the phone (reached at the phone's gateway,
 * port 999), following the app's wire format. Its drives are the one-letter subfolders of a root folder;
 * PCID, name, games (folders D:\games\NAME) and connected devices come from stubs/server/devices.json,
 * read from the working directory. Screenshots are generated PNGs (it stands in for a renderer).
 * Handlers of both stand-ins run under its lock.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class PcStandIn implements HttpHandler {
    private static final String DESKTOP = "C:\\Users\\pc\\Desktop\\", DISK = "http://192.168.155.1:999";

    private final File root;
    private final int port;
    private final int pcid;
    private final String pcName;
    private final List<?> devices;
    private final Set<Integer> granted = new TreeSet<>();
    private volatile HttpServer server;
    private String drive = "C";
    private long shutdownTime;
    private boolean locked;
    private boolean refuse;
    CloudStandIn cloud;

    public PcStandIn(File root, int port) throws IOException {
        this.root = root;
        this.port = port;
        Map<String, Object> data = Json.map(Files.readString(new File("stubs/server/devices.json").toPath()));
        pcid = (int) Json.num(data.get("PCID"));
        pcName = (String) data.get("PCName");
        devices = (List<?>) data.get("devices");
        file(DESKTOP).mkdirs();
        new File(root, "D").mkdirs();
        for (Object game : (List<?>) data.get("games")) {
            new File(root, "D/games/" + game).mkdirs();
        }
    }

    public static void main(String[] args) throws IOException {
        new PcStandIn(new File(args.length > 0 ? args[0] : "pc-root"), 999).start();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
        server = null;
    }

    public boolean isRunning() {
        return server != null;
    }

    public int getPcid() {
        return pcid;
    }

    public String getPcName() {
        return pcName;
    }

    /** Grants control to the phone and tells the attached cloud of the pair. */
    public synchronized void grant(int phoneId) {
        granted.add(phoneId);
        if (cloud != null) cloud.paired(phoneId, pcid);
    }

    public synchronized Set<Integer> getGranted() {
        return new TreeSet<>(granted);
    }

    /** When set, ApplyForControl answers "refuse". */
    public synchronized void setRefuse(boolean refuse) {
        this.refuse = refuse;
    }

    /** The pending shutdown (epoch seconds), 0 when none. */
    public synchronized long getShutdownTime() {
        return shutdownTime;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** The isForbid flag of the connected device with that MAC. */
    public synchronized boolean isForbid(String devMac) {
        return Json.num(device(devMac).get("isForbid")) == 1;
    }

    private Map<String, Object> device(String mac) {
        for (Object d : devices) {
            if (Json.map(d).get("devMac").equals(mac)) return Json.map(d);
        }
        return null;
    }

    /** A PC path such as "D:\\shots\\a.png" or "D:/a/b.txt" as a file under root. */
    File file(String pcPath) {
        return new File(root, pcPath.charAt(0) + pcPath.substring(2).replace('\\', '/'));
    }

    @Override
    public synchronized void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            if (x.getRequestMethod().equals("GET")) {
                get(x, new File(root, drive + x.getRequestURI().getPath()));
            } else if (x.getRequestURI().getPath().equals("/upload")) {
                upload(x, body);
            } else {
                Json.send(x, 200, run(Json.map(new String(body, StandardCharsets.UTF_8))));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Json.send(x, 500, result(String.valueOf(e)));
        }
    }

    /** A folder's listing, or a file's bytes from the "Range: bytes=N-" offset. */
    private void get(HttpExchange x, File f) throws IOException {
        if (f.isDirectory()) {
            List<Object> files = new ArrayList<>();
            File[] children = f.listFiles();
            Arrays.sort(children);
            for (File c : children) {
                files.add(Json.obj("name", c.getName(), "dir", c.isDirectory(), "size", c.isFile() ? c.length() : 0));
            }
            Json.send(x, 200, Json.obj("result", "ok", "files", files));
            return;
        }
        if (!f.isFile()) {
            Json.send(x, 404, result("fail"));
            return;
        }
        String range = x.getRequestHeaders().getFirst("Range");
        long len = f.length(), from = 0;
        if (range != null) {
            from = Math.min(len, Long.parseLong(range.substring(6, range.indexOf('-'))));
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(range != null ? 206 : 200, len == from ? -1 : len - from);
        try (InputStream in = Files.newInputStream(f.toPath()); OutputStream out = x.getResponseBody()) {
            in.skip(from);
            in.transferTo(out);
        }
    }

    /** Stores the (first) part of a multipart body at savePath + fileName. */
    private void upload(HttpExchange x, byte[] body) throws IOException {
        Map<String, String> q = Json.query(x);
        if (!granted.contains((int) Json.num(q.get("PhoneID")))) {
            Json.send(x, 200, result("No_Permission"));
            return;
        }
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int start = s.indexOf("\r\n\r\n") + 4;
        int end = s.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), start);
        Files.write(file(q.get("savePath") + q.get("fileName")).toPath(), Arrays.copyOfRange(body, start, end));
        Json.send(x, 200, result("ok"));
    }

    /** Answers one command of the LCmdUtil shape; the cloud stand-in relays remote commands here. */
    synchronized Map<String, Object> run(Map<String, Object> c) throws IOException {
        String cmd = (String) c.get("cmd");
        Map<String, Object> p = Json.map(c.get("param"));
        int phone = (int) Json.num(p.get("PhoneID"));
        if (cmd.equals("ApplyForPCID")) return result(Json.obj("PCID", pcid, "PCName", pcName));
        if (cmd.equals("ApplyForControl")) {
            if (!refuse) grant(phone);
            return state(refuse ? "refuse" : "success");
        }
        if (!granted.contains(phone)) {
            return cmd.matches("CaptureScreen|GetOnlineDeviceList|SetOnlineDevice") ? state("No_Permission") : result("No_Permission");
        }
        switch (cmd) {
            case "CaptureScreen": {
                String path = "D:\\shots\\shot" + Instant.now().toEpochMilli() + ".png";
                BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
                int rgb = 0x204060 + (int) (Instant.now().getEpochSecond() % 60) * 0x030303;
                for (int i = 0; i < 320 * 200; i++) img.setRGB(i % 320, i / 320, rgb);
                file(path).getParentFile().mkdirs();
                ImageIO.write(img, "png", file(path));
                return state("success", "imgPathName", path);
            }
            case "shutdown":
                long time = Json.num(p.get("time"));
                if (time < Instant.now().getEpochSecond()) return result("fail");
                shutdownTime = time;
                return result("ok");
            case "cancelshutdown":
                String was = shutdownTime == 0 ? "fail" : "ok";
                shutdownTime = 0;
                return result(was);
            case "LockAndCloseWorkStation":
                locked = true;
                return result("ok");
            case "UpdateGameClient":
                return result(new File(root, "D/games/" + p.get("name")).isDirectory() ? "succeed" : "fileNotExisted");
            case "OpenDisAdvert":
                return result("succeed");
            case "GetOnlineDeviceList":
                return state("success", "devList", devices);
            case "SetOnlineDevice": {
                Map<String, Object> e = Json.map(p.get("eventParam")), d = device((String) e.get("devMac"));
                if (d == null) return state("error");
                if (p.get("event").equals("LimitSpeed")) {
                    d.put("MaxUpSpeed", Json.num(e.get("MaxUpSpeed")));
                    d.put("MaxDownSpeed", Json.num(e.get("MaxDownSpeed")));
                } else {
                    d.put("isForbid", p.get("event").equals("Disable") ? 1 : 0);
                }
                return state("success");
            }
            case "QueryDisk": {
                List<Object> disks = new ArrayList<>();
                for (String d : new TreeSet<>(Arrays.asList(root.list()))) {
                    if (d.matches("[A-Z]")) disks.add(Json.obj(DISK, d + ":\\", "name", "本地磁盘"));
                }
                if (file(DESKTOP).isDirectory()) disks.add(0, Json.obj(DISK, DESKTOP, "name", "桌面"));
                return Json.obj("result", "ok", "disk", disks);
            }
            case "SwitchDisk": {
                String d = ((String) p.get("disk")).substring(0, 1);
                if (!new File(root, d).isDirectory()) return result("fail");
                drive = d;
                return result("ok");
            }
            case "MoveFile": {
                File from = file((String) p.get("oldPath"));
                return result(from.exists() && from.renameTo(file((String) p.get("newPath"))) ? "ok" : "fail");
            }
            case "DeleteFile": {
                File f = file((String) p.get("path"));
                if (!f.exists()) return result("fail");
                Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
                return result(f.exists() ? "fail" : "ok");
            }
            default:
                return result("fail");
        }
    }

    private static Map<String, Object> result(Object result) {
        return Json.obj("result", result);
    }

    private static Map<String, Object> state(String state, Object... more) {
        Map<String, Object> r = Json.obj("state", state);
        r.putAll(Json.obj(more));
        return result(r);
    }
}
