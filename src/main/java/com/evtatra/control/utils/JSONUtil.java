package com.evtatra.control.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * JSONObject.put without the checked exception; a failed put is only logged.
     */
    public static void jsonPut(JSONObject obj, String key, Object value) {
        try {
            // A null value removes the key instead of storing it; a non-finite number throws and
            // is only logged.
            obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
