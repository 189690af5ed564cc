/*
 * Tracks file uploads made as HTTP POST requests through the shared xUtils HttpUtils instance.
 * Each task is an UploadInfo kept in an in-memory list that records the request params, the live
 * HttpHandler and a cached state, so a stopped task can be posted again with the same params and
 * callers can read progress by index. Every request goes through ManagerCallBack, which keeps the
 * entry's state, size and progress in step with the handler, drives an optional system
 * notification, stores finished uploads through DBDao and then forwards each event to the caller's
 * callback. The constructor is package-private, so instances come from
 * PermanentService.getUploadManager.
 */
package com.evtatra.control.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.evtatra.control.db.DBDao;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.UploadInfo;
import com.evtatra.control.utils.EnvUtil;
import com.evtatra.control.utils.HttpUtil;
import com.evtatra.control.utils.NotificationUtil;
import com.evtatra.control.utils.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件上传管理类
 */
public class UploadManager {

    /**
     * Task list in insertion order; indexes passed to the index-based methods are positions here
     * and shift down when an entry before them is removed.
     */
    private List<UploadInfo> uploadInfoList;

    public int getUploadInfoListCount() {
        return this.uploadInfoList.size();
    }

    public UploadInfo getUploadInfo(int index) {
        return this.uploadInfoList.get(index);
    }

    /**
     * Sends the request immediately and adds the entry only after send returns, so an entry's
     * handler is already set once it is in the list. fileName and target locate the local file,
     * while saveTarget is sent as the savePath query value and also names the multipart file part.
     */
    public void addNewUpload(String uploadUrl, String fileName, String target, String saveTarget, boolean isShow,
                                RequestCallBack<String> callback) {
        Log.i("UploadManager", saveTarget);
        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.setUploadUrl(uploadUrl);
        uploadInfo.setFileName(fileName);
        uploadInfo.setFileSavePath(target);
        uploadInfo.setShowNotify(isShow);
        HttpUtils httpUtils = HttpUtil.getHttpUtils();


        RequestParams params = new RequestParams();
        // Query parameters carry the device model, save path and file name, plus the phone id when
        // a phone is configured; without one the PhoneID parameter is simply omitted.
        params.addQueryStringParameter("phoneName", EnvUtil.getPhoneInfo().mModelName);
        params.addQueryStringParameter("savePath", saveTarget);
        params.addQueryStringParameter("fileName", fileName);
        if(AppConfig.instance().getPhone()!=null){
            params.addQueryStringParameter("PhoneID", AppConfig.instance().getPhone().getPhoneId()+"");
        }


        // For example target "/sdcard/docs" and fileName "a.txt" post the file /sdcard/docs/a.txt
        // under the part named by saveTarget.
        params.addBodyParameter(saveTarget, new File(target, fileName));
        // The params are kept on the entry so resumeUpload can send the identical request again.
        uploadInfo.setParams(params);

        // Post上传
        HttpHandler<String> handler = httpUtils.send(HttpRequest.HttpMethod.POST, uploadUrl, params, new ManagerCallBack(
                uploadInfo, callback));
        uploadInfo.setHandler(handler);
        // The state is copied from the handler right away so no entry sits in the list without a
        // state, which isUploading relies on when it reads it.
        uploadInfo.setState(handler.getState());
        uploadInfoList.add(uploadInfo);
    }

    /**
     * 继续上传
     * 
     * @param index
     *            uploadInfoList index.
     * @param callback
     *            请使用new RequestCallBack<String>()
     * @throws DbException
     */
    public void resumeUpload(int index, RequestCallBack<String> callback) throws DbException {
        resumeUpload(uploadInfoList.get(index), callback);
    }

    /**
     * 继续上传
     * 
     * @param uploadInfo
     *            请使用uploadInfoList中获取
     * @param callback
     *            请使用new RequestCallBack<String>()
     * @throws DbException
     */
    public void resumeUpload(UploadInfo uploadInfo, RequestCallBack<String> callback) throws DbException {
        HttpUtils httpUtils = HttpUtil.getHttpUtils();

        // The params addNewUpload built are sent again, so the whole file is posted again.
        // The list is not changed, so the entry must already be in it.
        HttpHandler<String> handler = httpUtils.send(HttpRequest.HttpMethod.POST, uploadInfo.getUploadUrl(), uploadInfo.getParams(),
                new ManagerCallBack(uploadInfo, callback));
        uploadInfo.setHandler(handler);
        uploadInfo.setState(handler.getState());
    }

    /**
     * 取消并移除上传任务
     * 
     * @param index
     *            uploadInfoList index.
     * @throws DbException
     */
    public void removeUpload(int index) throws DbException {
        removeUpload(uploadInfoList.get(index));
    }

    /**
     * 取消并移除上传任务
     * 
     * @param uploadInfo
     *            请使用uploadInfoList中获取
     * @throws DbException
     */
    public void removeUpload(UploadInfo uploadInfo) throws DbException {
        // Cancels only a handler that is still running, then drops the entry from the list.
        HttpHandler<String> handler = uploadInfo.getHandler();
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        uploadInfoList.remove(uploadInfo);
    }

    /**
     * 停止上传
     * 
     * @param index
     *            uploadInfoList index.
     * @throws DbException
     */
    public void stopUpload(int index) throws DbException {
        stopUpload(uploadInfoList.get(index));
    }

    /**
     * 停止上传
     * 
     * @param uploadInfo
     *            请使用uploadInfoList中获取
     * @throws DbException
     */
    public void stopUpload(UploadInfo uploadInfo) throws DbException {
        HttpHandler<String> handler = uploadInfo.getHandler();
        // A running handler is cancelled and its onCancelled callback updates the state; otherwise
        // the state is set to CANCELLED directly. The entry stays in the list so it can be
        // resumed.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        } else {
            uploadInfo.setState(HttpHandler.State.CANCELLED);
        }
    }

    /**
     * 停止所有上传任务
     * 
     * @throws DbException
     */
    public void stopAllUpload() throws DbException {
        // Same rule as stopUpload applied to every entry; nothing is removed.
        for (UploadInfo uploadInfo : uploadInfoList) {
            HttpHandler<String> handler = uploadInfo.getHandler();
            if (handler != null && !handler.isCancelled()) {
                handler.cancel();
            } else {
                uploadInfo.setState(HttpHandler.State.CANCELLED);
            }
        }
    }

    /**
     * 刷新上传列表的状态
     * 
     * @throws DbException
     */
    public void refreshUploadInfoListState() throws DbException {
        // Entries without a handler keep their last cached state.
        for (UploadInfo uploadInfo : uploadInfoList) {
            HttpHandler<String> handler = uploadInfo.getHandler();
            if (handler != null) {
                uploadInfo.setState(handler.getState());
            }
        }
    }

    //是否有上传任务
    public boolean isUploading() {

        // Any entry not in SUCCESS counts, so cancelled or failed tasks keep this true until they
        // are removed; an empty list gives false.
        boolean isUploading = false;

        if (!StrUtil.isEmpty(uploadInfoList)) {
            for (UploadInfo uploadInfo : uploadInfoList) {

                if (!uploadInfo.getState().equals(HttpHandler.State.SUCCESS)) {
                    isUploading = true;
                    break;
                }
            }
        }
        return isUploading;
    }

    private Context mContext;

    UploadManager(Context appContext) {
        // Registers how HttpHandler.State is stored by the xUtils database layer, so UploadInfo
        // records saved in onSuccess keep their state as an integer column.
        ColumnConverterFactory.registerColumnConverter(HttpHandler.State.class, new HttpHandlerStateConverter());
        this.mContext = appContext;
        if (uploadInfoList == null) {
            uploadInfoList = new ArrayList<UploadInfo>();
        }
    }

    /**
     * Maps the state enum to an INTEGER column: written through value(), read back through
     * State.valueOf with the stored int, or by name when given a string, with a null string
     * staying null.
     */
    private class HttpHandlerStateConverter implements ColumnConverter<HttpHandler.State> {
        @Override
        public HttpHandler.State getFieldValue(Cursor cursor, int index) {
            return HttpHandler.State.valueOf(cursor.getInt(index));
        }

        @Override
        public HttpHandler.State getFieldValue(String fieldStringValue) {
            return fieldStringValue == null ? null : HttpHandler.State.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(HttpHandler.State fieldValue) {
            return fieldValue.value();
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.INTEGER;
        }
    }

    /**
     * Wraps the caller's callback; each event refreshes the entry from the handler first and
     * forwards to the caller last, so the caller sees up-to-date entry data. A null caller
     * callback is allowed.
     */
    public class ManagerCallBack extends RequestCallBack<String> {
        private RequestCallBack<String> baseCallBack;
        private UploadInfo              uploadInfo;

        public RequestCallBack<String> getBaseCallBack() {
            return baseCallBack;
        }

        public void setBaseCallBack(RequestCallBack<String> baseCallBack) {
            this.baseCallBack = baseCallBack;
        }

        private ManagerCallBack(UploadInfo uploadInfo, RequestCallBack<String> baseCallBack) {
            this.baseCallBack = baseCallBack;
            this.uploadInfo = uploadInfo;
        }

        /**
         * User tags live on the caller's callback, so this wrapper stores none of its own; with no
         * caller callback the tag reads as null and setting it is ignored.
         */
        @Override
        public Object getUserTag() {
            return baseCallBack == null ? null : baseCallBack.getUserTag();
        }

        @Override
        public void setUserTag(Object userTag) {
            if (baseCallBack != null)
                baseCallBack.setUserTag(userTag);
        }

        @Override
        public void onStart() {
            if (uploadInfo.isShowNotify()) {
                // A notification id is taken only for tasks that show a notification, and later
                // callbacks reuse it to update or cancel that same notification.
                uploadInfo.setId(NotificationUtil.getNotifyId());
                NotificationUtil.notifyUpload(mContext, uploadInfo.getFileName(), uploadInfo.getId());
            }

            HttpHandler<String> handler = uploadInfo.getHandler();
            if (handler != null) {
                uploadInfo.setState(handler.getState());
            }
            if (baseCallBack != null)
                baseCallBack.onStart();
        }

        @Override
        public void onCancelled() {
            if (uploadInfo.isShowNotify()) {
                NotificationUtil.cancelNotify(uploadInfo.getId());
            }
            HttpHandler<String> handler = uploadInfo.getHandler();
            if (handler != null) {
                uploadInfo.setState(handler.getState());
            }
            if (baseCallBack != null)
                baseCallBack.onCancelled();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            if (uploadInfo.isShowNotify()) {
                // Fraction of bytes sent, for example 250 of 1000 gives 0.25.
                NotificationUtil.updateUploadNotify((double) current / (double) total, uploadInfo.getId());
            }
            HttpHandler<String> handler = uploadInfo.getHandler();
            if (handler != null) {
                uploadInfo.setState(handler.getState());
            }
            // Total and current byte counts are stored on the entry so callers can read progress
            // from the list without a callback.
            uploadInfo.setFileLength(total);
            uploadInfo.setProgress(current);
            if (baseCallBack != null)
                baseCallBack.onLoading(total, current, isUploading);
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            if (uploadInfo.isShowNotify()) {
                // 1.0 shows the notification as complete.
                NotificationUtil.updateUploadNotify(1.d, uploadInfo.getId());
            }
            HttpHandler<String> handler = uploadInfo.getHandler();
            if (handler != null) {
                uploadInfo.setState(handler.getState());
            }
            try {
                // A database error is only logged, so the upload still counts as successful and
                // the caller's onSuccess still runs.
                DBDao.instance().getDBUtils().saveBindingId(uploadInfo);
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
            if (baseCallBack != null)
                baseCallBack.onSuccess(responseInfo);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            if (uploadInfo.isShowNotify()) {
                // On failure, as on cancel, the notification is removed rather than left at
                // partial progress.
                NotificationUtil.cancelNotify(uploadInfo.getId());
            }
            HttpHandler<String> handler = uploadInfo.getHandler();
            if (handler != null) {
                uploadInfo.setState(handler.getState());
            }
            if (baseCallBack != null)
                baseCallBack.onFailure(error, msg);
        }
    }
}
