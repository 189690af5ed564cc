// Stand-in for xUtils 2 (com.lidroid.xutils): HTTP requests and downloads over HttpURLConnection on a thread pool, with callbacks on the main thread.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
    private int threadPoolSize = 3;
    private int timeout = 15 * 1000;
    private ExecutorService executor;

    /** Size of the pool that runs send and download; takes effect before the first request. */
    public HttpUtils configRequestThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
        return this;
    }

    /** Connect and read timeout, in milliseconds. */
    public HttpUtils configSoTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /** Accepted and ignored: nothing is cached. */
    public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
        return this;
    }

    /** Accepted and ignored: nothing is cached. */
    public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
        return this;
    }

    /** Accepted and ignored: nothing is cached. */
    public HttpUtils configHttpCacheSize(int size) {
        return this;
    }

    /** Accepted and ignored: a request is tried once. */
    public HttpUtils configRequestRetryCount(int count) {
        return this;
    }

    /** Starts the request and returns at once; callBack gets the body as a String. */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        return start(new HttpHandler<T>(method, url, params, timeout, callBack, null, false));
    }

    /** Sends the request on the calling thread and returns the reply's body, whatever its status. */
    public ResponseStream sendSync(HttpRequest.HttpMethod method, String url, RequestParams params)
            throws HttpException {
        try {
            // Any status comes back as a stream here. xUtils 2 throws HttpException for a status
            // of 300 or more that it does not follow as a redirect.
            return new ResponseStream(HttpHandler.connect(method, url, params, timeout, 0, null));
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    /**
     * GETs url into the file target and returns at once. With autoResume an existing file is continued
     * (Range). autoRename is accepted and ignored: the file keeps the name target gives.
     */
    public HttpHandler<File> download(String url, String target, RequestParams params, boolean autoResume,
                                      boolean autoRename, RequestCallBack<File> callBack) {
        return start(new HttpHandler<File>(HttpRequest.HttpMethod.GET, url, params, timeout, callBack, target,
                autoResume));
    }

    private synchronized <T> HttpHandler<T> start(HttpHandler<T> handler) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "HttpUtils");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        executor.execute(handler);
        return handler;
    }
}
