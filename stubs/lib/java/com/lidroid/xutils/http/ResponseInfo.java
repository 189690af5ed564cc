// Stand-in for xUtils 2 (com.lidroid.xutils): what onSuccess gets; result is the body (String) or the downloaded File.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    /**
     * Only the result here. xUtils 2 also carries the status code, headers and more.
     */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
