/*
 * Builds the JSON command messages this app sends, each shaped as {"cmd": <command name>, "param":
 * {"PhoneID": <id>, ...}}. Every method reads the current phone from the AppConfig singleton at
 * call time and returns null when no phone is set, so callers must check for null before sending.
 * Most commands carry only the phone id. A few add a time value, and the SetOnlineDevice builders
 * add an "event" name plus an "eventParam" object that names one device by MAC. No state is kept
 * between calls, so each call returns a new object that reflects whichever phone AppConfig holds
 * at that moment.
 */
package com.evtatra.control.utils;

import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Phone;

import org.json.JSONObject;

public class LCmdUtil {

    /**
     * Builds the ApplyForPCID command, whose param holds only PhoneID, giving
     * {"cmd":"ApplyForPCID","param":{"PhoneID":<id>}}.
     */
    public static JSONObject getQueryPCIDJSON() {
        // Stays null unless a phone is configured; every builder below starts the same way, so a
        // null return always means AppConfig had no phone.
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "ApplyForPCID");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());

            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Builds ApplyForControl, adding the phone's display name and the caller's time value next to
     * PhoneID. Time is copied unchanged, so its unit is whatever the caller uses.
     */
    public static JSONObject getApplyAuthJSON(long time) {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "ApplyForControl");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());

            String phoneName = phone.getName();
            JSONUtil.jsonPut(paramJson, "PhoneName", phoneName);
            JSONUtil.jsonPut(paramJson, "time", time);
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Builds LockWorkStation with only PhoneID in param.
     */
    public static JSONObject getLockDisplayerJSON() {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "LockWorkStation");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Differs from getLockDisplayerJSON only in the command name, LockAndCloseWorkStation.
     */
    public static JSONObject getLockPCDisplayerJSON() {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "LockAndCloseWorkStation");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Builds CloseWorkStation with only PhoneID in param; no time value is sent, unlike
     * getSetShutdownJSON.
     */
    public static JSONObject getShutdownDisplayerJSON() {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "CloseWorkStation");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Builds OpenWorkStation with only PhoneID in param.
     */
    public static JSONObject getStartDisplayerJSON() {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "OpenWorkStation");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Builds CaptureScreen with only PhoneID in param.
     */
    public static JSONObject getScreenshotJSON() {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "CaptureScreen");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Builds UpdateGameClient with only PhoneID in param.
     */
    public static JSONObject getGameUpdateJSON() {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "UpdateGameClient");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Builds OpenDisAdvert with only PhoneID in param.
     */
    public static JSONObject getNoAdvertising() {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "OpenDisAdvert");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Uses the lowercase command name "shutdown", unlike the camel-case names above, so the exact
     * string must be kept if the receiver matches it literally. The time argument is copied
     * unchanged into param beside PhoneID.
     */
    public static JSONObject getSetShutdownJSON(long time) {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "shutdown");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(paramJson, "time", time);
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Lowercase "cancelshutdown", carrying only PhoneID and no time value.
     */
    public static JSONObject getCancelShutdownJSON() {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "cancelshutdown");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Builds GetOnlineDeviceList with only PhoneID in param.
     */
    public static JSONObject getConnPhoneJSON() {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "GetOnlineDeviceList");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * First of three SetOnlineDevice builders that share one command name and differ only in
     * "event" and the contents of "eventParam". Here event is Disable, giving
     * {"cmd":"SetOnlineDevice","param":{"PhoneID":<id>,"event":"Disable","eventParam":{"devMac":<mac>}}}.
     * The mac string is not checked, so its format is up to the caller.
     */
    public static JSONObject getPullBlackJSON(String mac) {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "SetOnlineDevice");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(paramJson, "event", "Disable");
            JSONObject blackDevice = new JSONObject();
            JSONUtil.jsonPut(blackDevice, "devMac", mac);
            JSONUtil.jsonPut(paramJson, "eventParam", blackDevice);

            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Same message shape as getPullBlackJSON, but with event Enable, so the two results differ
     * only in that string.
     */
    public static JSONObject getRemoveBlackJSON(String mac) {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "SetOnlineDevice");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(paramJson, "event", "Enable");
            JSONObject device = new JSONObject();
            JSONUtil.jsonPut(device, "devMac", mac);
            JSONUtil.jsonPut(paramJson, "eventParam", device);

            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

    /**
     * Builds the third SetOnlineDevice variant, with event LimitSpeed. It adds MaxUpSpeed and
     * MaxDownSpeed to eventParam beside devMac. Both ints are passed through without range checks,
     * so the code gives no unit and no special meaning to 0 or negative values.
     */
    public static JSONObject getLimitSpeedJSON(String mac, int upSpeed, int downSpeed) {
        JSONObject resultJSON = null;
        Phone phone = AppConfig.instance().getPhone();
        if (phone == null) {
            resultJSON = null;
        } else {
            resultJSON = new JSONObject();
            JSONUtil.jsonPut(resultJSON, "cmd", "SetOnlineDevice");

            JSONObject paramJson = new JSONObject();
            JSONUtil.jsonPut(paramJson, "PhoneID", phone.getPhoneId());
            JSONUtil.jsonPut(paramJson, "event", "LimitSpeed");
            JSONObject device = new JSONObject();
            JSONUtil.jsonPut(device, "devMac", mac);
            JSONUtil.jsonPut(device, "MaxUpSpeed", upSpeed);
            JSONUtil.jsonPut(device, "MaxDownSpeed", downSpeed);
            JSONUtil.jsonPut(paramJson, "eventParam", device);

            JSONUtil.jsonPut(resultJSON, "param", paramJson);
        }
        return resultJSON;
    }

}
