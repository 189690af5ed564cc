// Stand-in for xUtils 2 (com.lidroid.xutils): a failed DbUtils call (checked).
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
