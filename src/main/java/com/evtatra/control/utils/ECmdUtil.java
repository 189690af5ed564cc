package com.evtatra.control.utils;

import com.evtatra.control.common.ControlApp;
import com.evtatra.control.model.AppConfig;

import org.json.JSONObject;

/**
 * Builds the JSON bodies sent to the cloud server; each one names the phone by its PhoneID (the uid
 * the server gave at registration).
 */
public class ECmdUtil {

    /**
     * Body of the heartbeat sync.
     */
    public static JSONObject getQuestJson() {
        JSONObject resultJSON = new JSONObject();
        // Every cloud body except the registration builds on this one, so each carries PhoneID.
        JSONUtil.jsonPut(resultJSON, "PhoneID", AppConfig.instance().getPhone().getPhoneId());
        return resultJSON;
    }

    /**
     * Value of the "info" query parameter that fetches a file the PC left on the server.
     */
    public static JSONObject getDownFileJson(String fileName) {
        JSONObject resultJSON = getQuestJson();
        JSONUtil.jsonPut(resultJSON, "file_name", fileName);
        return resultJSON;
    }

    /**
     * A command for the PC hostId, relayed by the server; the PC's result comes back in the sync.
     */
    public static JSONObject getCommandJson(int hostId, int eventId, int eventType, JSONObject param) {
        JSONObject resultJSON = getQuestJson();
        // PCID holds the hostId; param is nested as a JSON object, not as a string.
        JSONUtil.jsonPut(resultJSON, "PCID", hostId);
        JSONUtil.jsonPut(resultJSON, "event_id", eventId);
        JSONUtil.jsonPut(resultJSON, "event_type", eventType);
        JSONUtil.jsonPut(resultJSON, "param", param);
        return resultJSON;
    }

    /**
     * Body that takes the PC hostId out of this phone's controls.
     */
    public static JSONObject getUnbindJson(int hostId) {
        JSONObject resultJSON = getQuestJson();
        JSONUtil.jsonPut(resultJSON, "PCID", hostId);
        return resultJSON;
    }

    /**
     * Body of the registration: the phone's identity, which gets the same uid every time.
     */
    public static JSONObject getRegisterJson() {
        // No PhoneID here: the uid is what this request obtains.
        JSONObject resultJSON = new JSONObject();
        JSONUtil.jsonPut(resultJSON, "IMEI", EnvUtil.getIMEI());
        JSONUtil.jsonPut(resultJSON, "Mac", EnvUtil.getMac(ControlApp.getCtx()));
        JSONUtil.jsonPut(resultJSON, "Model", EnvUtil.getPhoneInfo().mModelName);
        JSONUtil.jsonPut(resultJSON, "PackName", EnvUtil.getPackName());
        JSONUtil.jsonPut(resultJSON, "Version", EnvUtil.getVersionName());
        return resultJSON;
    }
}
