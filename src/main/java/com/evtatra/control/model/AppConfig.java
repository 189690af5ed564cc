/*
 * Process-wide configuration singleton that loads on first use: the constructor reads the storage
 * path and the first-run flag from SPDao and the first stored Phone row from DBDao. Host lists,
 * the poll interval and the PC clock offset exist only in memory, while setPhone and
 * setStorageLocationPath also persist their value. destroy drops the instance, so the next
 * instance() call reloads from storage. The binding checks at the end derive their answer from the
 * phone's current host.
 */
package com.evtatra.control.model;

import com.lidroid.xutils.exception.DbException;
import com.evtatra.control.common.Constant;
import com.evtatra.control.db.DBDao;
import com.evtatra.control.db.SPDao;

import java.util.List;

public class AppConfig {

    private static AppConfig sAppConfig = null;

    private List<Host> mRemoteHosts;//wiFiMaster远程host集合
    private List<Host> mLocHosts;//wiFiMaster本地搜索host集合
    private Phone mPhone;//手机终端配置

    private long mPCTimeDelta = 0;//PC离当前时间的差值
    private int mPollTimeInterval = 10 * 1000;//轮询时间间隔
    private boolean isFristApp;
    private String mStorageLocationPath;//存储路径

    private AppConfig(){
        loadConfig();
    }

    public static AppConfig instance(){
        if(sAppConfig == null){
            sAppConfig = new AppConfig();
        }
        return sAppConfig;
    }

    public static void destroy(){
        sAppConfig = null;
    }

    private void loadConfig(){
        mStorageLocationPath = SPDao.getInstance().getValue("storage_location_path_key", Constant.GeneralKeyVal.STORAGE_LOCATION_PATH_VAL);
        // Defaults to true, so a fresh install reads as a first run. setFristApp changes only the
        // in-memory flag and does not write this key.
        isFristApp = SPDao.getInstance().getValue("frist_install_app_key", true);

        try {
            // findFirst yields null when no Phone row exists, and isRegisterPhone then reports the
            // phone as unregistered. A DbException also leaves mPhone null.
            mPhone = DBDao.instance().getDBUtils().findFirst(Phone.class);

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void saveOrUpdataPhone(Phone phone){
        try {
            DBDao.instance().getDBUtils().saveOrUpdate(phone);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void clearPhone(){
        try {
            // Drops the whole Phone table rather than deleting rows, and leaves mPhone as it was.
            DBDao.instance().getDBUtils().dropTable(Phone.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public long getPCTime(long localTime){
        return mPCTimeDelta + localTime;
    }

    public void setPCTime(long pcTime){
        // Example: the PC reports 1,000,500 while the local clock reads 1,000,000, so the delta is
        // 500 and getPCTime(2,000,000) returns 2,000,500.
        mPCTimeDelta = pcTime - System.currentTimeMillis();
    }



    public void setPhone(Phone phone) {
        // Saves before setting the field. A DbException is only printed, so mPhone is updated even
        // when the save fails.
        saveOrUpdataPhone(phone);
        mPhone = phone;
    }

    public Phone getPhone() {
        return mPhone;
    }

    public void setLocHost(List<Host> locHosts){
        mLocHosts = locHosts;
    }

    public List<Host> getLocHost(){
        return mLocHosts;
    }

    public void setRemoteHost(List<Host> remoteHosts){
        mRemoteHosts = remoteHosts;
    }

    public List<Host> getRemoteHost(){
        return mRemoteHosts;
    }


    public int getPollTimeInterval() {
        return mPollTimeInterval;
    }

    public void setPollTimeInterval(int mPollTimeInterval) {
        this.mPollTimeInterval = mPollTimeInterval;
    }

    public String getStorageLocationPath(){
        return mStorageLocationPath;
    }

    public void setStorageLocationPath(String storageLocationPath){
        mStorageLocationPath = storageLocationPath;
        SPDao.getInstance().putValue("storage_location_path_key", mStorageLocationPath);
    }

    public boolean isRegisterPhone(){
        return mPhone != null;
    }

    public boolean isFristApp(){
        return isFristApp;
    }

    public void setFristApp(boolean isFristApp){
        this.isFristApp = isFristApp;
    }


    public boolean isBindPC(){
        // Each binding check needs a registered phone with a current host. isBindLocPC and
        // isBindRemotePC never hold at the same time, and both are false when nothing is bound.
        return isRegisterPhone() ? (mPhone.getCurHost() != null) : false;
    }

    public boolean isBindLocPC(){
        return isBindPC() ? mPhone.getCurHost().isLocalNetwork() : false;
    }

    public boolean isBindRemotePC(){
        return isBindPC() && (!mPhone.getCurHost().isLocalNetwork());
    }

    /**
     * Reads the host's transient connected flag, which is never stored in the database.
     */
    public boolean isLinePC(){
        return isBindPC() ? mPhone.getCurHost().isLineHost() : false;
    }

}
