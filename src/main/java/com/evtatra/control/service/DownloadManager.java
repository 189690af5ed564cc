/*
 * Keeps download records in one in-memory list that mirrors the database, and runs each transfer
 * through the shared HTTP utility. addNewDownload builds a record, puts it at the head of the list
 * and calls start, which marks it loading, saves it and launches the download with a
 * ManagerCallBack. resumeDownload cancels any live handler and calls start again on the same
 * record. getDownloadRecord returns the live list, so callers see additions and removals directly.
 */
package com.evtatra.control.service;

import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.evtatra.control.db.DBDao;
import com.evtatra.control.model.DownloadInfo;
import com.evtatra.control.utils.HttpUtil;
import com.evtatra.control.utils.NotificationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 文件下载管理类: the download records live in the database and in one list that the home screen
 * shows; progress and the end of each download are broadcast as "broadcast.download".
 */
public class DownloadManager {
    /**
     * Values stored in DownloadInfo.state; STATE_FAILURE also covers a cancelled download.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_FAILURE = 1;
    public static final int STATE_SUCCESS = 2;

    private List<DownloadInfo> downloadInfoList;

    private Context mContext;

    /**
     * On a DbException or a null result the list starts empty, so downloadInfoList is never null
     * after construction.
     */
    DownloadManager(Context appContext) {
        this.mContext = appContext;
        try {
            downloadInfoList = DBDao.instance().getDBUtils().findAll(DownloadInfo.class);
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        if (downloadInfoList == null) {
            downloadInfoList = new ArrayList<DownloadInfo>();
        }
    }

    public List<DownloadInfo> getDownloadRecord() {
        return downloadInfoList;
    }

    public void addNewDownload(String disk, String url, String fileName, String target, boolean autoResume,
                               boolean autoRename, boolean showNotify, RequestCallBack<File> callback) {
        addNewDownload(disk, url, fileName, target, autoResume, autoRename, showNotify, null, callback);
    }

    /**
     * Records and starts the download of url into target/fileName; disk is the PC drive the url
     * lies on, switched to again before a later resume.
     */
    public DownloadInfo addNewDownload(String disk, String url, String fileName, String target, boolean autoResume,
                                       boolean autoRename, boolean showNotify, RequestParams params,
                                       RequestCallBack<File> callback) {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setDavDisk(disk);
        downloadInfo.setUrl(url);
        downloadInfo.setFileName(fileName);
        downloadInfo.setFileSavePath(target);
        downloadInfo.setAutoResume(autoResume);
        downloadInfo.setAutoRename(autoRename);
        downloadInfo.setShowNotify(showNotify);
        downloadInfo.setDate(new Date());
        // Index 0 puts each new record first. Records loaded at construction keep the order
        // findAll returned and follow the new ones.
        downloadInfoList.add(0, downloadInfo);
        start(downloadInfo, params, callback);
        return downloadInfo;
    }

    private void start(DownloadInfo downloadInfo, RequestParams params, RequestCallBack<File> callback) {
        downloadInfo.setState(STATE_LOADING);
        // The record is stored as loading before the request is made. After a restart it reloads
        // with state 0 but no handler.
        save(downloadInfo);
        // The target is fileSavePath joined with fileName. The autoResume and autoRename flags
        // come from the record, so a resumed download reuses the flags it was first given.
        HttpHandler<File> handler = HttpUtil.getHttpUtils().download(downloadInfo.getUrl(),
                new File(downloadInfo.getFileSavePath(), downloadInfo.getFileName()).getPath(), params,
                downloadInfo.isAutoResume(), downloadInfo.isAutoRename(), new ManagerCallBack(downloadInfo, callback));
        downloadInfo.setHandler(handler);
    }

    public void resumeDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) {
        HttpHandler<File> handler = downloadInfo.getHandler();
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        // Passes null params, so RequestParams given to the first addNewDownload are not sent
        // again on resume.
        start(downloadInfo, null, callback);
    }

    /**
     * Cancels the download and forgets its record; the file itself is the caller's.
     */
    public void removeDownload(DownloadInfo downloadInfo) {
        HttpHandler<File> handler = downloadInfo.getHandler();
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        // Removing the record from the list makes a later end() for it skip its save. The delete
        // below then drops the stored row; a DbException there is only logged.
        downloadInfoList.remove(downloadInfo);
        try {
            DBDao.instance().getDBUtils().delete(downloadInfo);
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
    }

    //是否有下载任务
    public boolean isDownloading() {
        for (DownloadInfo downloadInfo : downloadInfoList) {
            // A record loaded from the database can still hold state 0 without having a handler,
            // so the handler check keeps such rows from counting as running.
            if (downloadInfo.getHandler() != null && downloadInfo.getState() == STATE_LOADING) {
                return true;
            }
        }
        return false;
    }

    /**
     * saveOrUpdate updates the row when the record has an id and inserts it otherwise. Errors are
     * logged and swallowed, so a failed write does not interrupt the transfer.
     */
    private void save(DownloadInfo downloadInfo) {
        try {
            DBDao.instance().getDBUtils().saveOrUpdate(downloadInfo);
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * Keeps the record, its notification and the home screen up to date, then forwards to the
     * caller's callback if one was given.
     */
    private class ManagerCallBack extends RequestCallBack<File> {
        private RequestCallBack<File> baseCallBack;
        private DownloadInfo downloadInfo;
        /**
         * Assigned in onStart only when showNotify is set; otherwise it stays 0. Every use of it
         * sits behind the same showNotify check.
         */
        private int notifyId;

        private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
            this.baseCallBack = baseCallBack;
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void onStart() {
            if (downloadInfo.isShowNotify()) {
                notifyId = NotificationUtil.getNotifyId();
                NotificationUtil.notifyDownload(mContext, downloadInfo.getFileName(),
                        new File(downloadInfo.getFileSavePath(), downloadInfo.getFileName()).getPath(), notifyId);
            }
            if (baseCallBack != null)
                baseCallBack.onStart();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            downloadInfo.setFileLength(total);
            downloadInfo.setProgress(current);
            // The total > 0 check guards the division; with total 0 the ratio would be infinity or
            // NaN. For example, total 2000 and current 500 gives 0.25.
            if (downloadInfo.isShowNotify() && total > 0) {
                NotificationUtil.updateDownloadNotify((double) current / (double) total, notifyId);
            }
            // The record is not saved on each tick, so the stored progress lags behind until the
            // next save.
            mContext.sendBroadcast(new Intent("broadcast.download"));
            if (baseCallBack != null)
                baseCallBack.onLoading(total, current, isUploading);
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            downloadInfo.setState(STATE_SUCCESS);
            // The length is taken from the finished file rather than from the reported total, so
            // fileLength and progress match what is on disk.
            downloadInfo.setFileLength(responseInfo.result.length());
            downloadInfo.setProgress(responseInfo.result.length());
            save(downloadInfo);
            if (downloadInfo.isShowNotify()) {
                NotificationUtil.updateDownloadNotify(1.d, notifyId);
            }
            mContext.sendBroadcast(new Intent("broadcast.download"));
            if (baseCallBack != null)
                baseCallBack.onSuccess(responseInfo);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            end();
            if (baseCallBack != null)
                baseCallBack.onFailure(error, msg);
        }

        @Override
        public void onCancelled() {
            end();
            if (baseCallBack != null)
                baseCallBack.onCancelled();
        }

        private void end() {
            // Both onFailure and onCancelled end here with state 1, so a cancelled download looks
            // the same as a failed one.
            downloadInfo.setState(STATE_FAILURE);
            // A removed record is not written back.
            if (downloadInfoList.contains(downloadInfo)) {
                save(downloadInfo);
            }
            if (downloadInfo.isShowNotify()) {
                NotificationUtil.cancelNotify(notifyId);
            }
            mContext.sendBroadcast(new Intent("broadcast.download"));
        }
    }
}
