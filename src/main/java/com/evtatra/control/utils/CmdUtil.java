/*
 * Builds and sends every command the app issues over HTTP. LAN commands are posted to the gateway
 * address from getLocUrl, and cloud commands to paths under CLOUD_URL. Both go through post, which
 * answers a null body with an immediate onFailure. Bodies come from LCmdUtil, ECmdUtil or
 * getFileCmdJSON. sendRemote wraps a param object with the current host's id and an event id and
 * type. Folder listings are the one synchronous path, reading a JSON file list over GET.
 */
package com.evtatra.control.utils;

import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.NetworkFile;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the commands: l_* to the PC program on the LAN (the Wi-Fi gateway, port 999), e_* to the
 * cloud server, which relays them to the PC and hands the results back in the heartbeat sync.
 */
public class CmdUtil {
    private static final String CLOUD_URL = "http://heartbeat.example:10002/";

    public static String getLocUrl() {
        return String.format("http://%1$s:999", NetworkUtil.getDefaultGateway());
    }

    /**
     * Posts json to url; a null json (no phone registered yet) fails at once.
     */
    private static void post(String url, JSONObject json, RequestCallBack<String> callBack) {
        // Reports through the same onFailure the network layer uses, so callers need only one
        // failure path. Nothing is sent.
        if (json == null) {
            callBack.onFailure(new HttpException("no phone"), "no phone");
            return;
        }
        RequestParams params = new RequestParams();
        try {
            // The body is the JSON text encoded as UTF-8, sent with a JSON content type.
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

    private static void sendLoc(JSONObject json, RequestCallBack<String> callBack) {
        // All LAN commands go to the root path of the gateway service.
        post(getLocUrl() + "/", json, callBack);
    }

    /**
     * A LAN command of the LCmdUtil shape for the file service.
     */
    private static JSONObject getFileCmdJSON(String cmd, String... keyValues) {
        // Starts from the PC-ID query body and overwrites its cmd. A null body passes through to
        // post, which fails it.
        JSONObject json = LCmdUtil.getQueryPCIDJSON();
        if (json != null) {
            JSONUtil.jsonPut(json, "cmd", cmd);
            JSONObject param = json.optJSONObject("param");
            // keyValues are read in pairs, so ("oldPath", a, "newPath", b) puts two entries. An
            // odd trailing key is skipped because i + 1 must stay in range.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                JSONUtil.jsonPut(param, keyValues[i], keyValues[i + 1]);
            }
        }
        return json;
    }

    private static void sendRemote(int eventId, int eventType, JSONObject param, RequestCallBack<String> callBack) {
        // Targets the phone's current host, whose id the server uses to relay the command.
        int hostId = AppConfig.instance().getPhone().getCurHost().getHostId();
        post(CLOUD_URL + "command", ECmdUtil.getCommandJson(hostId, eventId, eventType, param), callBack);
    }

    public static void l_queryPCID(RequestCallBack<String> callBack) {
        sendLoc(LCmdUtil.getQueryPCIDJSON(), callBack);
    }

    public static void l_applyAuth(RequestCallBack<String> callBack, long time) {
        sendLoc(LCmdUtil.getApplyAuthJSON(time), callBack);
    }

    public static void l_limitSpeed(RequestCallBack<String> callBack, String mac, int upSpeed, int downSpeed) {
        sendLoc(LCmdUtil.getLimitSpeedJSON(mac, upSpeed, downSpeed), callBack);
    }

    public static void l_pullBlack(RequestCallBack<String> callBack, String mac) {
        sendLoc(LCmdUtil.getPullBlackJSON(mac), callBack);
    }

    public static void l_removeBlack(RequestCallBack<String> callBack, String mac) {
        sendLoc(LCmdUtil.getRemoveBlackJSON(mac), callBack);
    }

    public static void l_queryConnPhone(RequestCallBack<String> callBack) {
        sendLoc(LCmdUtil.getConnPhoneJSON(), callBack);
    }

    public static void l_checkGameUpdate(RequestCallBack<String> callBack) {
        // Uses the file-command body rather than an LCmdUtil builder, and adds no extra
        // parameters.
        sendLoc(getFileCmdJSON("CheckGameUpdate"), callBack);
    }

    public static void l_executeGameUpdate(RequestCallBack<String> callBack, String gameName) {
        JSONObject json = LCmdUtil.getGameUpdateJSON();
        if (json != null) {
            // Adds the game name to the builder's param object. With no body, json is null and
            // post fails the request.
            JSONUtil.jsonPut(json.optJSONObject("param"), "name", gameName);
        }
        sendLoc(json, callBack);
    }

    public static void l_noAdvertising(RequestCallBack<String> callBack) {
        sendLoc(LCmdUtil.getNoAdvertising(), callBack);
    }

    public static void l_screenshot(RequestCallBack<String> callBack) {
        sendLoc(LCmdUtil.getScreenshotJSON(), callBack);
    }

    public static void l_setShutdownTime(RequestCallBack<String> callBack, long time) {
        sendLoc(LCmdUtil.getSetShutdownJSON(time), callBack);
    }

    public static void l_cancelShutdown(RequestCallBack<String> callBack) {
        sendLoc(LCmdUtil.getCancelShutdownJSON(), callBack);
    }

    public static void l_setLockPCDisplayer(RequestCallBack<String> callBack) {
        sendLoc(LCmdUtil.getLockPCDisplayerJSON(), callBack);
    }

    public static void l_webdav_queryDisk(RequestCallBack<String> callBack) {
        sendLoc(getFileCmdJSON("QueryDisk"), callBack);
    }

    public static void l_webdav_switchDisk(String disk, RequestCallBack<String> callBack) {
        sendLoc(getFileCmdJSON("SwitchDisk", "disk", disk), callBack);
    }

    public static void l_webdav_moveRenameFile(String oldPath, String newPath, RequestCallBack<String> callBack) {
        sendLoc(getFileCmdJSON("MoveFile", "oldPath", oldPath, "newPath", newPath), callBack);
    }

    public static void l_webdav_deleteFile(String path, RequestCallBack<String> callBack) {
        sendLoc(getFileCmdJSON("DeleteFile", "path", path), callBack);
    }

    /**
     * Lists the folder at encodeUrl, synchronously; never null, empty on any failure.
     */
    public static List<NetworkFile> l_synNetworkFile(String url, String encodeUrl, String path) {
        return synNetworkFile(url, encodeUrl, path, false);
    }

    /**
     * As l_synNetworkFile, folders only.
     */
    public static List<NetworkFile> l_synFolderNetworkFile(String url, String encodeUrl, String path) {
        return synNetworkFile(url, encodeUrl, path, true);
    }

    /**
     * Blocks the calling thread on the network, so it must not run on the Android main thread.
     */
    private static List<NetworkFile> synNetworkFile(String url, String encodeUrl, String path, boolean folderOnly) {
        List<NetworkFile> files = new ArrayList<>();
        ResponseStream stream = null;
        try {
            // Fetches the encoded URL. The response is expected as
            // {"files":[{"dir":...,"name":...,"size":...}]}.
            stream = HttpUtil.getHttpUtils().sendSync(HttpRequest.HttpMethod.GET, encodeUrl, null);
            JSONArray array = new JSONObject(StrUtil.getStringOfStream(stream)).getJSONArray("files");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                boolean isDir = json.getBoolean("dir");
                // Files are skipped before their other keys are read, so a file entry missing name
                // or size cannot end a folders-only listing.
                if (folderOnly && !isDir) {
                    continue;
                }
                String name = json.getString("name");
                NetworkFile file = new NetworkFile();
                file.setFileName(name);
                file.setFilePath(path);
                // Each child gets two URLs, one with the raw name and one with the name encoded;
                // the name "a b.txt" under encodeUrl E gives E/a%20b.txt.
                file.setUrl(url + "/" + name);
                file.setEncodeUrl(encodeUrl + "/" + StrUtil.encodeUrl(name));
                // Folders get TYPE_FOLDER, and files are typed by FileUtil from their name.
                file.setType(isDir ? FileUtil.TYPE_FOLDER : FileUtil.checkFileType(name));
                file.setSize(json.getLong("size"));
                files.add(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released on the error path too.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return files;
    }

    public static void e_deletePC(RequestCallBack<String> callBack, int hostId) {
        // Unbind goes to its own endpoint rather than through sendRemote, and uses the host id it
        // is given rather than the current host.
        post(CLOUD_URL + "unbind", ECmdUtil.getUnbindJson(hostId), callBack);
    }

    public static void e_executeGameUpdate(RequestCallBack<String> callBack, String name) {
        JSONObject param = new JSONObject();
        JSONUtil.jsonPut(param, "name", name);
        sendRemote(16, 0, param, callBack);
    }

    public static void e_screenshot(RequestCallBack<String> callBack) {
        // Commands without arguments still send an empty param object.
        sendRemote(17, 0, new JSONObject(), callBack);
    }

    public static void e_setShutdownTime(RequestCallBack<String> callBack, long time, String toastMessage) {
        JSONObject param = new JSONObject();
        JSONUtil.jsonPut(param, "time", time);
        JSONUtil.jsonPut(param, "toast_message", toastMessage);
        sendRemote(1, 0, param, callBack);
    }

    public static void e_cancelShutdown(RequestCallBack<String> callBack) {
        // Uses the same event id as e_setShutdownTime, with type 1 instead of 0.
        sendRemote(1, 1, new JSONObject(), callBack);
    }

    public static void e_setLockPCDisplayer(RequestCallBack<String> callBack) {
        sendRemote(15, 0, new JSONObject(), callBack);
    }

    public static void register(RequestCallBack<String> callBack) {
        // The registration body holds device identity fields and no PhoneID, so it can be built
        // before any phone is stored.
        post(CLOUD_URL + "register", ECmdUtil.getRegisterJson(), callBack);
    }

    public static void sync(RequestCallBack<String> callBack) {
        // SearchUtil reads the PCs this phone controls from the reply to this call.
        post(CLOUD_URL + "sync", ECmdUtil.getQuestJson(), callBack);
    }
}
