// Stand-in for xUtils 2 (com.lidroid.xutils): a failed request.
package com.lidroid.xutils.exception;

/**
 * Carries no status code here, unlike xUtils 2's exception code.
 */
public class HttpException extends Exception {
    public HttpException(String msg) {
        super(msg);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
