/*
 * Persists one download row in table download_info, with each @Column field mapped to the column
 * of the same name. The @Transient handler and selection flag live only in memory, so a record
 * read back from the database has no handler and is unselected. DownloadManager fills the record,
 * stores it with saveOrUpdate and attaches the running HttpHandler, which it later uses to cancel
 * or resume the transfer.
 */
package com.evtatra.control.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.util.Date;

/**
 * A download record of the home screen's history. The file is new File(fileSavePath, fileName);
 * davDisk is the PC drive selected for it (null for cloud downloads). state 2 means finished.
 */
@Table(name = "download_info")
public class DownloadInfo extends DBEntity {
    @Column(column = "url")
    private String url;

    @Column(column = "fileName")
    private String fileName;

    @Column(column = "fileSavePath")
    private String fileSavePath;

    @Column(column = "davDisk")
    private String davDisk;

    /**
     * Holds DownloadManager's STATE_LOADING 0, STATE_FAILURE 1 or STATE_SUCCESS 2. A cancelled
     * download is also stored as 1.
     */
    @Column(column = "state")
    private int state;// 2:成功

    /**
     * Bytes received so far. It is updated on every progress callback but written to the database
     * only when DownloadManager saves the record at start, failure, cancel or success.
     */
    @Column(column = "progress")
    private long progress;

    /**
     * Total size in bytes as reported while loading. On success, both this and progress are set to
     * the saved file's actual length.
     */
    @Column(column = "fileLength")
    private long fileLength;

    /**
     * Passed unchanged to the HTTP download call each time the download starts or resumes.
     */
    @Column(column = "autoResume")
    private boolean autoResume;

    @Column(column = "autoRename")
    private boolean autoRename;

    @Column(column = "showNotify")
    private boolean showNotify;

    @Column(column = "date")
    private Date date;// 记录时间

    /**
     * Set on each start. It stays null for a record loaded from the database until that record is
     * resumed, which DownloadManager.isDownloading relies on to skip such rows.
     */
    @Transient
    private HttpHandler<File> handler;

    @Transient
    private boolean isSelect;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public String getDavDisk() {
        return davDisk;
    }

    public void setDavDisk(String davDisk) {
        this.davDisk = davDisk;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public boolean isShowNotify() {
        return showNotify;
    }

    public void setShowNotify(boolean showNotify) {
        this.showNotify = showNotify;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public HttpHandler<File> getHandler() {
        return handler;
    }

    public void setHandler(HttpHandler<File> handler) {
        this.handler = handler;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }
}
