package com.evtatra.control.model;

/**
 * A game on the PC with an update available; updateDate is in milliseconds, updateSize in bytes.
 */
public class UpdateGame {
    /**
     * There are no setters. Strings never assigned read as null, and updateDate and updateSize
     * read as 0.
     */
    private String name;
    private String newVer;
    private String currentVer;
    private String url;// logo
    private long updateDate;
    private long updateSize;

    public String getName() {
        return name;
    }

    public String getNewVer() {
        return newVer;
    }

    public String getCurrentVer() {
        return currentVer;
    }

    public String getUrl() {
        return url;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public long getUpdateSize() {
        return updateSize;
    }
}
