/*
 * Persists one upload row in table upload_info. The @Column fields are stored, while the running
 * HttpHandler and the RequestParams built for the request stay in memory only. A record read back
 * from the database therefore has both of those null and cannot be sent again until new ones are
 * set.
 */
package com.evtatra.control.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;

/**
 * An upload of new File(fileSavePath, fileName) to uploadUrl. state is stored through the
 * converter UploadManager registers; the handler and the request's params are not stored.
 */
@Table(name = "upload_info")
public class UploadInfo extends DBEntity {
    @Column(column = "uploadUrl")
    private String uploadUrl;

    @Column(column = "fileName")
    private String fileName;

    @Column(column = "fileSavePath")
    private String fileSavePath;

    @Column(column = "showNotify")
    private boolean showNotify;

    /**
     * An HttpHandler.State enum value rather than a number, so unlike DownloadInfo's state it
     * cannot be compared with DownloadManager's int constants. It is null for a record that was
     * never started.
     */
    @Column(column = "state")
    private HttpHandler.State state;

    @Column(column = "fileLength")
    private long fileLength;

    @Column(column = "progress")
    private long progress;

    /**
     * Set while a transfer runs; null for a record read back from the database.
     */
    @Transient
    private HttpHandler<String> handler;

    /**
     * Not stored in the database, so a reloaded record holds null here.
     */
    @Transient
    private RequestParams params;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public boolean isShowNotify() {
        return showNotify;
    }

    public void setShowNotify(boolean showNotify) {
        this.showNotify = showNotify;
    }

    public HttpHandler.State getState() {
        return state;
    }

    public void setState(HttpHandler.State state) {
        this.state = state;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public HttpHandler<String> getHandler() {
        return handler;
    }

    public void setHandler(HttpHandler<String> handler) {
        this.handler = handler;
    }

    public RequestParams getParams() {
        return params;
    }

    public void setParams(RequestParams params) {
        this.params = params;
    }
}
