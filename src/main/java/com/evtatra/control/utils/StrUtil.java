package com.evtatra.control.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;

public class StrUtil {

    /**
     * False for null, empty or blank text.
     */
    public static boolean valid(String str) {
        // trim drops only characters up to U+0020, so text of non-breaking spaces counts as valid.
        return str != null && str.trim().length() > 0;
    }

    /**
     * True for null or empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Percent-encodes one path segment (UTF-8, a space as %20).
     */
    public static String encodeUrl(String segment) {
        try {
            // URLEncoder follows form encoding and turns a space into +, hence the replace: "a b"
            // gives "a%20b", "/" gives "%2F".
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not reached in practice.
            return segment;
        }
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String getStringOfStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // Does not close in; the caller owns the stream.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toString("UTF-8");
    }
}
