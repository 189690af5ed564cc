/*
 * Describes one file or folder entry that is shown in lists and carried between screens as a
 * Parcelable. Identity depends on filePath and fileName only, so two instances that differ in
 * selection or size still count as equal, and List.remove, contains and equals match them that
 * way. Sorting with compareTo puts folders before everything else, then orders names
 * case-insensitively, with a null name treated as empty. writeToParcel and CREATOR must handle the
 * fields in the same order.
 */
package com.evtatra.control.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtatra.control.utils.FileUtil;

/**
 * A file or folder on the PC or on the phone. The full path is filePath + "/" + fileName; type is
 * one of the FileUtil.TYPE_* values. size holds bytes, a child count or, for the disk
 * tiles, a drawable id. Two entries are equal when filePath and fileName are.
 */
public class NetworkFile implements Parcelable, Comparable<NetworkFile> {
    private String fileName;
    private String filePath;
    private String nickName;// 显示名称
    private String url;
    private String encodeUrl;// 每段已编码的url
    private int type;
    private long size;
    private boolean isSelect;
    private boolean isDownloading;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEncodeUrl() {
        return encodeUrl;
    }

    public void setEncodeUrl(String encodeUrl) {
        this.encodeUrl = encodeUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Null-tolerant string equality: two nulls are equal, and a null against a non-null is not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NetworkFile)) {
            return false;
        }
        NetworkFile other = (NetworkFile) obj;
        return same(filePath, other.filePath) && same(fileName, other.fileName);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals uses, counting a null field as 0, so equal entries
        // always hash alike. For example, a null filePath with fileName "a" gives 31 * 0 + 97 =
        // 97.
        return 31 * (filePath == null ? 0 : filePath.hashCode()) + (fileName == null ? 0 : fileName.hashCode());
    }

    /**
     * Folders first, then by name ignoring case.
     */
    @Override
    public int compareTo(NetworkFile other) {
        // Only the folder flag decides here. A folder against a non-folder returns -1 for the
        // folder, so folders sort first; two folders or two non-folders fall through to the name
        // comparison.
        if ((type == FileUtil.TYPE_FOLDER) != (other.type == FileUtil.TYPE_FOLDER)) {
            return type == FileUtil.TYPE_FOLDER ? -1 : 1;
        }
        String name = fileName == null ? "" : fileName;
        return name.compareToIgnoreCase(other.fileName == null ? "" : other.fileName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(nickName);
        dest.writeString(url);
        dest.writeString(encodeUrl);
        dest.writeInt(type);
        dest.writeLong(size);
        // The two flags travel as one boolean array of length 2. createFromParcel reads them back
        // into a pre-sized array in the same order, so any change to the count here needs the same
        // change there.
        dest.writeBooleanArray(new boolean[] {isSelect, isDownloading});
    }

    public static final Parcelable.Creator<NetworkFile> CREATOR = new Creator<NetworkFile>() {

        @Override
        public NetworkFile createFromParcel(Parcel source) {
            NetworkFile file = new NetworkFile();
            file.fileName = source.readString();
            file.filePath = source.readString();
            file.nickName = source.readString();
            file.url = source.readString();
            file.encodeUrl = source.readString();
            file.type = source.readInt();
            file.size = source.readLong();
            boolean[] val = new boolean[2];
            source.readBooleanArray(val);
            file.isSelect = val[0];
            file.isDownloading = val[1];
            return file;
        }

        @Override
        public NetworkFile[] newArray(int size) {
            return new NetworkFile[size];
        }
    };
}
