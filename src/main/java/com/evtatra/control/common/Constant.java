/*
 * Holds app-wide constants: the app's folder on external storage, a default download folder that
 * is the same path, and a table from file extension to MIME type. The table rows run in ascending
 * order of extension. Several extensions share one type, for example .htm and .html both give
 * text/html, and .jpe, .jpeg and .jpg all give image/jpeg.
 */
package com.evtatra.control.common;

import android.os.Environment;

import java.io.File;

public class Constant {

    /**
     * The path is built once, when this nested class is first loaded, by joining the external
     * storage root and PCControl with the platform separator. A storage root that changes later is
     * not picked up.
     */
    public static class FilePath {
        /**
         * The app's folder on external storage, made at start (FileUtil.createRootDir).
         */
        public static final String SAVE_APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "PCControl";
    }

    /**
     * STORAGE_LOCATION_PATH_VAL takes the value of SAVE_APP_PATH when this class first loads, so
     * both name the same folder string. It comes from a method call, so it is not a compile-time
     * constant, and reading it loads FilePath first.
     */
    public static class GeneralKeyVal {
        /**
         * Default download folder until the user picks another one.
         */
        public static final String STORAGE_LOCATION_PATH_VAL = FilePath.SAVE_APP_PATH;
    }

    /**
     * {extension with its dot, lower case; MIME type}, read by FileUtil.getDataType.
     */
    public static final String[][] MIME_MapTable = {
            {".3gp", "video/3gpp"},
            {".7z", "application/x-7z-compressed"},
            {".aac", "audio/aac"},
            {".ape", "audio/x-ape"},
            {".apk", "application/vnd.android.package-archive"},
            {".asf", "video/x-ms-asf"},
            {".avi", "video/x-msvideo"},
            {".bmp", "image/bmp"},
            {".cab", "application/vnd.ms-cab-compressed"},
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".eps", "application/postscript"},
            {".flv", "video/x-flv"},
            {".gif", "image/gif"},
            {".htm", "text/html"},
            {".html", "text/html"},
            {".iso", "application/x-iso9660-image"},
            {".jpe", "image/jpeg"},
            {".jpeg", "image/jpeg"},
            {".jpg", "image/jpeg"},
            {".log", "text/plain"},
            {".mkv", "video/x-matroska"},
            {".mp3", "audio/mpeg"},
            {".mp4", "video/mp4"},
            {".mpg", "video/mpeg"},
            {".ogg", "audio/ogg"},
            {".pcx", "image/x-pcx"},
            {".pdf", "application/pdf"},
            {".png", "image/png"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".rar", "application/x-rar-compressed"},
            {".txt", "text/plain"},
            {".wav", "audio/x-wav"},
            {".wma", "audio/x-ms-wma"},
            {".wmv", "video/x-ms-wmv"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".xml", "text/xml"},
            {".zip", "application/zip"}
    };
}
