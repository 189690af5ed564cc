// Stand-in for xUtils 2 (com.lidroid.xutils): holder of the request methods HttpUtils sends.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    /**
     * Only GET and POST here; the xUtils enum lists more methods.
     */
    public enum HttpMethod {
        GET, POST
    }
}
