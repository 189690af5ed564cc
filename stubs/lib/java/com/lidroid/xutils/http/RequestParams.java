// Stand-in for xUtils 2 (com.lidroid.xutils): query parameters, multipart file parameters or one body entity of a request.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
    final List<String[]> queryParams = new ArrayList<String[]>();
    final Map<String, File> fileParams = new LinkedHashMap<String, File>();
    HttpEntity bodyEntity;

    /** Appended to the url, URL-encoded as UTF-8. */
    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[] { name, value });
    }

    /** Sent as a multipart/form-data part named key, with the file's name. */
    public void addBodyParameter(String key, File file) {
        fileParams.put(key, file);
    }

    /** Sent as the whole body with the entity's content type. */
    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }
}
