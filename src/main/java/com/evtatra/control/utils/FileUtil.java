/*
 * Reads, writes, checks and deletes files either in the app's private internal storage
 * (POS_SYSTEM) or relative to the external storage root (POS_SDCARD). One int parameter packs
 * location, open mode and visibility into separate bytes, which getParamInfo masks out before
 * write and read branch on them. The file also holds path-splitting helpers, extension-based type
 * classification and a MIME lookup in Constant.MIME_MapTable.
 */
package com.evtatra.control.utils;

import android.content.Context;
import android.os.Environment;

import com.evtatra.control.common.Constant;
import com.evtatra.control.common.ControlApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	/**
	 * Location flags occupy the lowest byte of the packed parameter.
	 */
	public static final int POS_SYSTEM = 0x01;
	public static final int POS_SDCARD = 0x02;

	/**
	 * Mode flags occupy the second byte.
	 */
	public static final int MODE_NEW = 0x0100;
	public static final int MODE_APPEND = 0x0200;

	/**
	 * Visibility flags occupy the third byte.
	 */
	public static final int AUTH_PRIVATE = 0x010000;
	public static final int AUTH_PUBLIC = 0x020000;

	private static Context mCtx = ControlApp.getCtx();

	/**
	 * @param type
	 *            : 1,pos; 2,mode; 3,auth;
	 */
	public static int getParamInfo(int param, int type) {
		int re = 0;
		switch (type) {
		case PARAM_POS:
			// Masks leave the flag unshifted, so the result compares directly against the
			// constants. For example, 0x020202 gives pos 0x02, mode 0x0200 and auth 0x020000. An
			// unknown type returns 0.
			re = param & 0xFF;
			break;
		case PARAM_MODE:
			re = param & 0xFF00;
			break;
		case PARAM_AUTH:
			re = param & 0xFF0000;
			break;
		}
		return re;
	}

	/**
	 * Creates the parent directories of a '/'-separated path under the external storage root.
	 * "logs/run/a.txt" creates root/logs/run. Names with no slash need nothing and return true, as
	 * does "a/", because split drops the trailing empty part.
	 */
	public static boolean prepareDir(String name) {
		boolean bRet = false;
		do {
			if (StrUtil.valid(name) == false) {
				break;
			}
			if (name.contains("/") == false) {
				bRet = true;
				break;
			}
			String[] datas = name.split("/");
			if (datas.length <= 1) {
				bRet = true;
				break;
			}
			String path = EnvUtil.getSDCardDir();
			for (int i = 0; i < (datas.length - 1); i++) {
				path += (File.separator + datas[i]);
			}
			File file = new File(path);
			if ((file.exists() == false) && (file.mkdirs() == false)) {
				break;
			}
			bRet = true;
		} while (false);
		return bRet;
	}

	public static boolean write(String name, byte[] bytes, int param)
			throws IOException {
		boolean bRet = false;
		do {
			if (StrUtil.valid(name) == false || bytes == null) {
				break;
			}
			int pos = getParamInfo(param, PARAM_POS);
			int mode = getParamInfo(param, PARAM_MODE);
			int auth = getParamInfo(param, PARAM_AUTH);
			FileOutputStream fouts = null;
			switch (pos) {
			case POS_SYSTEM: {
				// Internal-storage names must be plain file names, because openFileOutput takes no
				// path separators.
				if (name.contains("/")) {
					return bRet;
				}
				int open_mode = 0;
				// MODE_APPEND takes priority. Every other combination opens in MODE_PRIVATE, so
				// AUTH_PUBLIC changes nothing here.
				if (mode == MODE_APPEND) {
					open_mode = Context.MODE_APPEND;
				} else if (auth == AUTH_PRIVATE) {
					open_mode = Context.MODE_PRIVATE;
				} else {
					open_mode = Context.MODE_PRIVATE;
				}
				fouts = mCtx.openFileOutput(name, open_mode);
			}
				break;
			case POS_SDCARD: {
				if (EnvUtil.existSDCard() == false) {
					return bRet;
				}
				File file = new File(EnvUtil.getSDCardDir(), name);
				// MODE_NEW removes an existing file so the write starts empty. Otherwise a missing
				// file is created, and its parent directories must already exist.
				if (mode == MODE_NEW && file.exists() && file.isFile()) {
					if (file.delete() == false) {
						return bRet;
					}
				} else if (file.exists() == false) {
					if (file.createNewFile() == false) {
						return bRet;
					}
				}
				boolean append = false;
				if (mode == MODE_APPEND) {
					append = true;
				}
				fouts = new FileOutputStream(file, append);
			}
				break;
			default:
				break;
			}
			// Closing in finally releases the stream even when the write throws.
			try {
				fouts.write(bytes);
			} finally {
				fouts.close();
			}
			bRet = true;
		} while (false);
		return bRet;
	}

	/**
	 * Defaults to appending to a file on external storage.
	 */
	public static boolean write(String name, byte[] bytes) throws IOException {
		return FileUtil.write(name, bytes, POS_SDCARD | MODE_APPEND
				| AUTH_PUBLIC);
	}

	/**
	 * Returns null when the file is missing or the location is unknown. Otherwise the file is
	 * copied in 1024-byte chunks into memory, and the stream is closed even on a read error.
	 */
	public static byte[] read(String name, int param) throws IOException {
		byte[] bRet = null;
		int pos = FileUtil.getParamInfo(param, PARAM_POS);
		if ((fileExist(name, pos, false)) == false) {
			return bRet;
		}
		FileInputStream fins;
		switch (pos) {
		case POS_SYSTEM:
			fins = mCtx.openFileInput(name);
			break;
		case POS_SDCARD: {
			File file = new File(EnvUtil.getSDCardDir(), name);
			fins = new FileInputStream(file);
		}
			break;
		default:
			return bRet;
		}
		ByteArrayOutputStream bouts = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		try {
			while (true) {
				if ((length = fins.read(buffer)) == -1) {
					break;
				}
				bouts.write(buffer, 0, length);
			}
		} finally {
			fins.close();
		}
		bRet = bouts.toByteArray();
		bouts.close();
		return bRet;
	}

	/**
	 * Counts only regular files, so a directory gives false. With bAutoDelete, a found file is
	 * deleted but true is still returned. For external storage, prepareDir runs first and may
	 * create parent directories as a side effect.
	 */
	public static boolean fileExist(String name, int pos, boolean bAutoDelete) {
		boolean bRet = false;
		File file;
		switch (pos) {
		case POS_SYSTEM:
			if (name.contains("/")) {
				return bRet;
			}
			file = new File(mCtx.getFilesDir(), name);
			break;
		case POS_SDCARD: {
			prepareDir(name);
			file = new File(EnvUtil.getSDCardDir(), name);
		}
			break;
		default:
			return bRet;
		}
		if (file.exists() && file.isFile()) {
			bRet = true;
		}
		if (bRet && bAutoDelete) {
			file.delete();
		}
		return bRet;
	}
	
	public static boolean fileExist(String path){
		File file = new File(path);
		return file.exists() && file.isFile();
	}

	/**
	 * An unknown location returns false without touching anything.
	 */
	public static boolean delete(String name, int pos) {
		boolean bRet = false;
		switch (pos) {
		case POS_SYSTEM:
			bRet = mCtx.deleteFile(name);
			break;
		case POS_SDCARD: {
			File file = new File(EnvUtil.getSDCardDir(), name);
			bRet = file.delete();
		}
			break;
		default:
			break;
		}
		return bRet;
	}
	
	/**
	 * delete file on sd
	 * @param fileName  relative path
	 */
	public static boolean deleteFileOnSD(String fileName) {
		// Returns false when the file does not exist, and otherwise returns the result of the
		// delete.
		File file = new File(EnvUtil.getSDCardDir(), fileName);
		if (file != null && file.exists()) {
			return file.delete();
		}
		return false;
	}


	public static boolean isHasSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Does nothing unless external storage is mounted. It then creates
	 * Constant.FilePath.SAVE_APP_PATH along with any missing parents.
	 */
	public static void createRootDir(Context context) {
		if (!isHasSDCard()) {
			return;
		}
		File file = new File(Constant.FilePath.SAVE_APP_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static String getFileName(String path) {
		String fileName = null;
		do {
			if (StrUtil.valid(path) == false) {
				break;
			}
			int lastIndex = path.lastIndexOf("/");
			// "a/b/c.txt" gives "c.txt". With no slash, lastIndex is -1, so the whole string is
			// returned.
			fileName = path.substring(lastIndex + 1, path.length());
		} while (false);
		return fileName;
	}

	public static String getFilePath(String path) {
		String dir = null;
		do {
			if (StrUtil.valid(path) == false) {
				break;
			}
			int lastIndex = path.lastIndexOf("/");
			// "a/b/c.txt" gives "a/b". Math.max turns a missing slash into an empty string instead
			// of an exception.
			dir = path.substring(0, Math.max(lastIndex, 0));
		} while (false);
		return dir;
	}

	// 获取文件大小
	public static long getFileTotal(File fileInfo) {
		FileInputStream fis = null;
		try {
			if (!fileInfo.exists()) {
				return 0;
			}
			fis = new FileInputStream(fileInfo);
			// Takes the byte count that available() reports as the size. A missing file or an
			// IOException yields 0.
			long size = fis.available();
			fis.close();
			return size;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Selector values that getParamInfo accepts as its type argument.
	 */
	private final static int PARAM_POS = 0x01;
	private final static int PARAM_MODE = 0x02;
	private final static int PARAM_AUTH = 0x03;

	/**
	 * Codes returned by checkFileType. TYPE_FOLDER is never returned there.
	 */
	public final static int TYPE_FOLDER = 1;
	public final static int TYPE_PICTURE = 2;
	public final static int TYPE_ZIP = 3;
	public final static int TYPE_VIDEO = 4;
	public final static int TYPE_AUDIO = 5;
	public final static int TYPE_PPT = 6;
	public final static int TYPE_EXCEL = 7;
	public final static int TYPE_PDF = 8;
	public final static int TYPE_DOC = 9;
	public final static int TYPE_OTHER = 10;

	/**
	 * String.matches requires the whole extension to fit one alternative, so "jpgx" is not a
	 * picture.
	 */
	public static final String REG_PICTURE = "(gif)|(eps)|(dcs)|(jpg)|(jpeg)|(jpe)|(pcx)|(png)|(bmp)";
	public static final String REG_ZIP = "(zip)|(rar)|(iso)|(7z)|(cab)";
	public static final String REG_VIDEO = "(avi)|(mpg)|(asf)|(wmv)|(navi)|(3gp)|(mkv)|(flv)|(mp4)";
	public static final String REG_AUDIO = "(wav)|(mp3)|(wma)|(wav)|(ogg)|(ape)|(aac)";
	public static final String REG_PPT = "(ppt)|(pptx)";
	public static final String REG_EXCEL = "(xls)|(xlsx)";
	public static final String REG_PDF = "pdf";
	public static final String REG_DOC = "(doc)|(docx)";

	public static int checkFileType(String fileName) {

		// Takes the text after the last dot. With no dot, the whole lowercased name is tested.
		// "Clip.MP4" yields "mp4" and TYPE_VIDEO, and the first matching pattern in the order
		// below wins.
		String fileEnd = fileName.toLowerCase().substring(
				fileName.lastIndexOf(".") + 1);

		if (fileEnd.matches(REG_PICTURE)) {
			return TYPE_PICTURE;
		} else if (fileEnd.matches(REG_ZIP)) {
			return TYPE_ZIP;
		} else if (fileEnd.matches(REG_VIDEO)) {
			return TYPE_VIDEO;
		} else if (fileEnd.matches(REG_AUDIO)) {
			return TYPE_AUDIO;
		} else if (fileEnd.matches(REG_PPT)) {
			return TYPE_PPT;
		} else if (fileEnd.matches(REG_EXCEL)) {
			return TYPE_EXCEL;
		} else if (fileEnd.matches(REG_PDF)) {
			return TYPE_PDF;
		} else if (fileEnd.matches(REG_DOC)) {
			return TYPE_DOC;
		} else {
			return TYPE_OTHER;
		}
	}
	
	public static String getDataType(String path) {
        String type = "*/*";
        int index = path.lastIndexOf(".");
        if (index < 0)
            return type;
        // The extension keeps its leading dot, e.g. ".pdf", so it matches table keys written with
        // the dot.
        String end = path.substring(index, path.length())
                .toLowerCase();
        if (end == "")
            return type;
        // The loop does not stop early, so if a key appears twice, the last matching row decides
        // the type.
        for (int i = 0; i < Constant.MIME_MapTable.length; i++) {
            if (end.equals(Constant.MIME_MapTable[i][0]))
                type = Constant.MIME_MapTable[i][1];
        }
        return type;
    }
}
