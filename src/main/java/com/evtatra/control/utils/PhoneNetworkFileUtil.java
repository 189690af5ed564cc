/*
 * Builds the lists of phone media and files that the app shares and keeps them in static caches.
 * initNetworkFileMap fills one cache per call, chosen by a MediaType value, either by querying the
 * media store or, for files, by seeding a root entry. syncNetworkFileHttp then reads a folder's
 * list from those caches, except below the file root, where it lists the real directory on each
 * call. The caches start null, so a type must be initialised before it is read.
 */
package com.evtatra.control.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;

import com.evtatra.control.model.NetworkFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhoneNetworkFileUtil {

    /**
     * Holds image groups keyed by directory path, plus the folder list stored under the phone root
     * key.
     */
    private static Map<String, List<NetworkFile>>   sImageMap   = null;
    private static List<NetworkFile>                sAudioList  = null;
    private static List<NetworkFile>                sVideoList  = null;
    /**
     * Holds only the phone root key, mapped to a one-entry list containing the SD card folder.
     */
    private static Map<String, List<NetworkFile>>   sFileMap    = null;


    /**
     * Describes the SD card directory as a folder entry whose size is its count of direct
     * children.
     */
    public static NetworkFile getSDFile() {
        String path = EnvUtil.getSDCardDir();
        File sdcardFile = new File(path);
        NetworkFile rootFile = new NetworkFile();
        rootFile.setFileName(FileUtil.getFileName(path));
        rootFile.setNickName("SD卡");
        rootFile.setFilePath(FileUtil.getFilePath(path));
        rootFile.setUrl(path);
        rootFile.setType(FileUtil.TYPE_FOLDER);
        rootFile.setSelect(false);
        // list() returns null when the directory cannot be read; it then counts as empty.
        String[] children = sdcardFile.list();
        rootFile.setSize(children == null ? 0 : children.length);
        return rootFile;
    }

    /**
     * Builds a synthetic root entry whose path and name are both phone. Joined with the separator
     * they form the key used for the root in the image and file caches.
     */
    public static NetworkFile getPhoneFile() {
        NetworkFile rootFile = new NetworkFile();
        rootFile.setFileName("phone");
        rootFile.setFilePath("phone");
        rootFile.setUrl("phone/phone");
        rootFile.setType(FileUtil.TYPE_FOLDER);
        rootFile.setSelect(false);
        return rootFile;
    }

    /**
     * @Title: initNetworkFileMap
     * @Description: 获取所有网络共享文件
     */
    public static void initNetworkFileMap(Context context, int type) {
        // 媒体扫描
        MediaScannerConnection.scanFile(context, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);

        // Each branch runs only when the masked type equals exactly one flag, so a single flag
        // fills one cache. A combined value such as ALL matches none of the branches.
        if ((type & MediaType.ALL) == MediaType.IMAGE) {
            sImageMap = new HashMap<>();
            String[] projectionImage = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA };
            Cursor cursorImage = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionImage, null, null, null);
            parseImage(sImageMap, cursorImage, FileUtil.TYPE_PICTURE);
            // The parse has already copied every row into NetworkFile objects before the cursor is
            // closed.
            cursorImage.close();
        }
        if ((type & MediaType.ALL) == MediaType.AUDIO) {
            sAudioList = new ArrayList<>();
            String[] projectionAudio = { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA };
            Cursor cursorAudio = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projectionAudio, null, null, null);
            parseAudioVideo(sAudioList, cursorAudio, FileUtil.TYPE_AUDIO);
            cursorAudio.close();
        }
        if ((type & MediaType.ALL) == MediaType.VIDEO) {
            sVideoList = new ArrayList<>();
            String[] projectionVideo = { MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA };
            Cursor cursorVideo = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projectionVideo, null, null, null);
            parseAudioVideo(sVideoList, cursorVideo, FileUtil.TYPE_VIDEO);
            cursorVideo.close();
        }
        if ((type & MediaType.ALL) == MediaType.FILE) {
            sFileMap = new HashMap<>();
            NetworkFile phoneFile = getPhoneFile();
            NetworkFile sdcardFile = getSDFile();
            List<NetworkFile> files = new ArrayList<NetworkFile>();
            files.add(sdcardFile);
            // Stores the SD card under the root key, so opening the phone root shows one SD card
            // folder.
            sFileMap.put(phoneFile.getFilePath() + File.separator + phoneFile.getFileName(), files);
        }
    }

    /**
     * Returns the children to show for networkFile. For images it looks up the group stored under
     * the entry's path, a separator and its name. For audio and video it ignores the entry and
     * returns the whole cached list, which is null if that type was never initialised. A mediaType
     * not listed gives null.
     */
    public static List<NetworkFile> syncNetworkFileHttp(int mediaType, NetworkFile networkFile) {
        List<NetworkFile> list = null;

        switch (mediaType) {
            case MediaType.IMAGE : {
                list = sImageMap.get(networkFile.getFilePath() + File.separator + networkFile.getFileName());
            } break;
            case MediaType.AUDIO : {
                list = sAudioList;
            } break;
            case MediaType.VIDEO : {
                list = sVideoList;
            } break;
            case MediaType.FILE : {
                // Only an entry equal to a fresh root entry is served from the cache. Any other
                // entry is treated as a real directory and listed from disk.
                if (networkFile.equals(getPhoneFile())) {
                    list = sFileMap.get(networkFile.getFilePath() + File.separator + networkFile.getFileName());
                } else {
                    List<NetworkFile> listFiles = new ArrayList<>();
                    File file = new File(networkFile.getFilePath(), networkFile.getFileName());
                    // listFiles returns null for an unreadable path or a non-directory, and the
                    // list then stays empty.
                    File[] childs = file.listFiles();
                    if (childs != null) {
                        for (File child : childs) {
                            NetworkFile childFile = new NetworkFile();
                            childFile.setFileName(child.getName());
                            childFile.setFilePath(FileUtil.getFilePath(child.getPath()));
                            childFile.setUrl(child.getPath());
                            childFile.setSelect(false);
                            if (child.isFile()) {
                                childFile.setType(FileUtil.checkFileType(child.getName()));
                                childFile.setSize(child.length());
                            } else {
                                childFile.setType(FileUtil.TYPE_FOLDER);
                                // Folders report their number of direct children as size, or 0
                                // when unreadable; files report their length in bytes.
                                childFile.setSize(child.list() == null ? 0 : child.list().length);
                            }
                            listFiles.add(childFile);
                        }
                    }
                    // Sorts the entries by NetworkFile's own ordering.
                    Collections.sort(listFiles);
                    list = listFiles;
                }
            } break;
        }
        return list;
    }

    /**
     * Groups image rows by parent directory in the given map, then adds one folder entry per
     * directory under the phone root key. For example, a.jpg and b.jpg in one directory give one
     * key mapped to both files. They also give one folder entry of size 2 whose URL is the first
     * image's URL.
     */
    private static void parseImage(Map<String, List<NetworkFile>> map, Cursor cursor, int type) {
        List<NetworkFile> networkFiles = null;
        NetworkFile imageFile;
        // Rewinds to before the first row so that moveToNext visits every row, even if the cursor
        // was moved earlier.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            String url = cursor.getString(1);

            imageFile = new NetworkFile();
            imageFile.setFileName(name);
            imageFile.setFilePath(FileUtil.getFilePath(url));
            imageFile.setNickName(name);
            imageFile.setUrl("file://" + url);
            imageFile.setEncodeUrl("file://" + url);
            imageFile.setType(type);
            imageFile.setSelect(false);

            if (map.containsKey(imageFile.getFilePath())) {
                networkFiles = map.get(imageFile.getFilePath());
                networkFiles.add(imageFile);
            } else {
                networkFiles = new ArrayList<>();
                networkFiles.add(imageFile);
                map.put(imageFile.getFilePath(), networkFiles);
            }
        }

        NetworkFile rootFile = getPhoneFile();
        networkFiles = new ArrayList<>();
        // The root key is added only after this loop, so it never appears as a folder of its own.
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String filePath = iterator.next();
            List<NetworkFile> children = map.get(filePath);
            NetworkFile folderFile = new NetworkFile();

            folderFile.setFileName(FileUtil.getFileName(filePath));
            folderFile.setNickName(FileUtil.getFileName(filePath));
            folderFile.setFilePath(FileUtil.getFilePath(filePath));
            if (children != null && children.size() > 0) {
                folderFile.setUrl(children.get(0).getUrl());
                folderFile.setEncodeUrl(children.get(0).getUrl());
            }
            folderFile.setSize(children.size());
            folderFile.setType(FileUtil.TYPE_FOLDER);
            folderFile.setSelect(false);
            networkFiles.add(folderFile);
        }
        map.put(rootFile.getFilePath() + File.separator + rootFile.getFileName(), networkFiles);
    }

    /**
     * Appends one file entry per cursor row, in cursor order, with a file URL built from the data
     * path.
     */
    private static void parseAudioVideo(List<NetworkFile> list, Cursor cursor, int type) {
        NetworkFile avFile;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            String url = cursor.getString(1);

            avFile = new NetworkFile();
            avFile.setFileName(name);
            avFile.setFilePath(FileUtil.getFilePath(url));
            avFile.setNickName(name);
            avFile.setUrl("file://" + url);
            avFile.setEncodeUrl(avFile.getUrl());
            avFile.setType(type);
            avFile.setSelect(false);
            list.add(avFile);
        }
    }

    /**
     * @Description: (网络共享文件类型)
     */
    public static class MediaType {

        /**
         * Each flag occupies its own hex digit, so ALL is 0x1111 with every flag set, and a mask
         * test isolates one type.
         */
        public static final int FILE    = 0x1000;
        public static final int IMAGE   = 0x1;
        public static final int AUDIO   = 0x10;
        public static final int VIDEO   = 0x100;
        public static final int ALL     = IMAGE + AUDIO + VIDEO + FILE;
    }
}
