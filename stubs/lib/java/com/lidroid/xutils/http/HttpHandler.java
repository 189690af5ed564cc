// Stand-in for xUtils 2 (com.lidroid.xutils): one request run by HttpUtils off the main thread over HttpURLConnection; its state, and cancel.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpHandler<T> implements Runnable {

    /** State of a request; value() is what databases store. */
    public enum State {
        WAITING(0), STARTED(1), LOADING(2), FAILURE(3), CANCELLED(4), SUCCESS(5);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static State valueOf(int value) {
            return values()[value];
        }
    }

    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final int timeout;
    private final RequestCallBack<T> callBack;
    private final String target;
    private final boolean autoResume;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile State state = State.WAITING;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    /** A request whose String body (target null) or download into the file target goes to callBack. */
    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, int timeout,
                       RequestCallBack<T> callBack, String target, boolean autoResume) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.timeout = timeout;
        this.callBack = callBack;
        this.target = target;
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Stops the request; onCancelled follows unless it has already ended. */
    public void cancel() {
        cancelled = true;
        if (state != State.SUCCESS && state != State.FAILURE) {
            state = State.CANCELLED;
        }
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        Object result = null;
        HttpException error = null;
        try {
            if (!cancelled) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            state = State.STARTED;
                            callBack.onStart();
                        }
                    }
                });
                result = target == null ? readString() : download();
            }
        } catch (HttpException e) {
            error = e;
        } catch (Exception e) {
            error = new HttpException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final ResponseInfo<T> info = new ResponseInfo<T>((T) result);
        final HttpException failure = error;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    callBack.onCancelled();
                } else if (failure == null) {
                    state = State.SUCCESS;
                    callBack.onSuccess(info);
                } else {
                    state = State.FAILURE;
                    callBack.onFailure(failure, failure.getMessage());
                }
            }
        });
    }

    /** Hands progress to the callback on the main thread. */
    private void loading(final long total, final long current, final boolean isUploading) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    state = State.LOADING;
                    callBack.onLoading(total, current, isUploading);
                }
            }
        });
    }

    /** Sends the request (Range from the given offset when above 0); a status of 300 or more throws. */
    private HttpURLConnection open(long range) throws IOException, HttpException {
        HttpURLConnection c = connect(method, url, params, timeout, range, this);
        int code = c.getResponseCode();
        if (code >= 300) {
            throw new HttpException(code + " " + c.getResponseMessage());
        }
        return c;
    }

    private String readString() throws IOException, HttpException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(open(0).getInputStream(), body, null, 0, 0, false);
        // The body is always decoded as UTF-8 here, whatever charset the reply names, whereas
        // xUtils decodes it with the response text charset set on HttpUtils.
        return body.toString("UTF-8");
    }

    /** Writes the reply into target; with autoResume an existing file is continued when the server answers 206. */
    private File download() throws IOException, HttpException {
        File file = new File(target);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        long have = autoResume && file.exists() ? file.length() : 0;
        HttpURLConnection c = open(have);
        boolean append = have > 0 && c.getResponseCode() == 206;
        long current = append ? have : 0;
        long length = c.getContentLengthLong();
        long total = length < 0 ? -1 : current + length;
        OutputStream out = new FileOutputStream(file, append);
        try {
            current = copy(c.getInputStream(), out, this, total, current, false);
        } finally {
            out.close();
        }
        loading(total, current, false);
        return file;
    }

    /**
     * Opens a connection to url with the query parameters of params appended and writes its body: the body
     * entity, or the file parameters as multipart/form-data with upload progress to handler (may be null).
     */
    public static HttpURLConnection connect(HttpRequest.HttpMethod method, String url, RequestParams params,
                                            int timeout, long range, HttpHandler<?> handler) throws IOException {
        StringBuilder fullUrl = new StringBuilder(url);
        if (params != null) {
            for (String[] query : params.queryParams) {
                fullUrl.append(fullUrl.indexOf("?") < 0 ? '?' : '&').append(encode(query[0])).append('=')
                        .append(encode(query[1]));
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL(fullUrl.toString()).openConnection();
        if (handler != null) {
            handler.connection = c;
        }
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setRequestMethod(method.name());
        if (range > 0) {
            c.setRequestProperty("Range", "bytes=" + range + "-");
        }
        if (params != null && params.bodyEntity != null) {
            c.setDoOutput(true);
            if (params.bodyEntity.getContentType() != null) {
                c.setRequestProperty("Content-Type", params.bodyEntity.getContentType().getValue());
            }
            OutputStream out = c.getOutputStream();
            params.bodyEntity.writeTo(out);
            out.close();
        } else if (params != null && !params.fileParams.isEmpty()) {
            String boundary = "----Boundary" + Long.toHexString(System.nanoTime());
            byte[] end = ("--" + boundary + "--\r\n").getBytes("UTF-8");
            List<byte[]> heads = new ArrayList<byte[]>();
            long total = end.length;
            for (Map.Entry<String, File> part : params.fileParams.entrySet()) {
                byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                        + "\"; filename=\"" + part.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
                heads.add(head);
                total += head.length + part.getValue().length() + 2;
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            c.setFixedLengthStreamingMode(total);
            OutputStream out = c.getOutputStream();
            long current = 0;
            int i = 0;
            for (File file : params.fileParams.values()) {
                byte[] head = heads.get(i++);
                out.write(head);
                InputStream in = new FileInputStream(file);
                try {
                    current = copy(in, out, handler, total, current + head.length, true);
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
                current += 2;
            }
            out.write(end);
            out.close();
            if (handler != null) {
                handler.loading(total, total, true);
            }
        }
        return c;
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    /** Copies in to out, reporting progress to handler (if any) every 64 KB; stops when it is cancelled. */
    private static long copy(InputStream in, OutputStream out, HttpHandler<?> handler, long total, long current,
                             boolean isUploading) throws IOException {
        byte[] buffer = new byte[8192];
        long reported = current;
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (handler != null && handler.cancelled) {
                throw new IOException("cancelled");
            }
            out.write(buffer, 0, n);
            current += n;
            // Progress is reported after every 64 KB copied in this stub, while xUtils reports it
            // by elapsed time at the callback's rate, so the number of onLoading calls differs
            // from the library's.
            if (handler != null && current - reported >= 65536) {
                handler.loading(total, current, isUploading);
                reported = current;
            }
        }
        return current;
    }
}
