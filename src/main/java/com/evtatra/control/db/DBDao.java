/*
 * Lazily created singleton that wraps one xUtils DbUtils database, opened with ControlApp's
 * context, with transactions and debug logging turned on.
 */
package com.evtatra.control.db;

import com.lidroid.xutils.DbUtils;
import com.evtatra.control.common.ControlApp;

public class DBDao {
    private static DBDao sDBDao = null;

    private DbUtils mDBUtils;

    private DBDao(){
        mDBUtils = DbUtils.create(ControlApp.getCtx());
        mDBUtils.configAllowTransaction(true);
        mDBUtils.configDebug(true);
    }

    /**
     * The first call must come after ControlApp.onCreate, because the constructor reads its
     * context.
     */
    public static DBDao instance(){
        if (sDBDao == null){
            sDBDao = new DBDao();
        }
        return sDBDao;
    }

    public DbUtils getDBUtils(){
        return mDBUtils;
    }
}
