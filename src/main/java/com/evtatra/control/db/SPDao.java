/*
 * Lazily created singleton for string and boolean values in the private "sp_control"
 * SharedPreferences file. Each call looks the preferences up again from the stored context.
 */
package com.evtatra.control.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtatra.control.common.ControlApp;

public class SPDao {
    private static final String SHARED_PREFERENCES = "sp_control";
    private static final String EMPTYSTR = "empty";

    private Context mContext;

    private static SPDao _instance = null;

    public static SPDao getInstance(){
        if(_instance == null){
            // The context comes from ControlApp, and getCtx returns null until ControlApp.onCreate
            // has run.
            _instance = new SPDao(ControlApp.getCtx());
        }
        return _instance;
    }

    private SPDao(Context context){
        mContext = context;
    }

    public void putValue(String key, String value){
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit blocks until the value is written to storage, so a getValue that follows sees the
        // new value.
        editor.commit();
    }

    public void putValue(String key, boolean value){
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getValue(String key, String defaultVal){
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Returns defaultVal when the key is absent. A key stored with another type makes
        // getString throw ClassCastException.
        return sp.getString(key, defaultVal);
    }

    public boolean getValue(String key, boolean defaultVal){
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultVal);
    }
}
