/**
 * Stand-in for Umeng feedback (com.umeng.fb): replies and the user's contact are kept in the app's
 * "umeng_feedback" preferences; there is no server, so sync does nothing.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {
    public static final String PREFS = "umeng_feedback";
    private static final String KEY_CONTACT = "contact";
    private static final String KEY_UPDATE_AT = "user_info_update_at";

    private final SharedPreferences mPrefs;

    public FeedbackAgent(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Conversation getDefaultConversation() {
        return new Conversation(mPrefs);
    }

    public void sync() {
    }

    /** When the user info was last saved, 0 if never. */
    public long getUserInfoLastUpdateAt() {
        return mPrefs.getLong(KEY_UPDATE_AT, 0);
    }

    /** The saved user info, or null if none was saved. */
    public UserInfo getUserInfo() {
        String saved = mPrefs.getString(KEY_CONTACT, null);
        if (saved == null) {
            return null;
        }
        Map<String, String> contact = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(saved);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                contact.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserInfo info = new UserInfo();
        info.setContact(contact);
        return info;
    }

    public void setUserInfo(UserInfo info) {
        mPrefs.edit().putString(KEY_CONTACT, new JSONObject(info.getContact()).toString())
                .putLong(KEY_UPDATE_AT, System.currentTimeMillis()).commit();
    }
}
