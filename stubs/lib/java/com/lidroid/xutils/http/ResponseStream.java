// Stand-in for xUtils 2 (com.lidroid.xutils): the body of a synchronous request, with its status.
package com.lidroid.xutils.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ResponseStream extends InputStream {
    private final HttpURLConnection connection;
    private final int statusCode;
    private final InputStream in;

    /** Waits for the reply of connection; an error reply's body is read from the error stream. */
    public ResponseStream(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        statusCode = connection.getResponseCode();
        InputStream body = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        in = body != null ? body : new ByteArrayInputStream(new byte[0]);
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
        connection.disconnect();
    }
}
