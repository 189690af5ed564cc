/**
 * Stand-in for Umeng feedback (com.umeng.fb): the user's replies, kept as a JSON array in the
 * feedback preferences; nothing is sent.
 */
package com.umeng.fb.model;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class Conversation {
    private static final String KEY_REPLIES = "replies";

    private final SharedPreferences mPrefs;

    public Conversation(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public void addUserReply(String content) {
        try {
            JSONArray replies = new JSONArray(mPrefs.getString(KEY_REPLIES, "[]"));
            replies.put(content);
            mPrefs.edit().putString(KEY_REPLIES, replies.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
