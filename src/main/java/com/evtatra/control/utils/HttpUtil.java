/*
 * Supplies an xUtils HttpUtils client with five request threads, a ten-second socket timeout,
 * three retries, and zero cache expiry and size. getHttpUtils lazily creates and reuses one
 * instance, while createHttpUtils builds a fresh one each call.
 */
package com.evtatra.control.utils;

import com.lidroid.xutils.HttpUtils;

public class HttpUtil {
	private final static int MAX_THREAD_NUMBER = 5;
	private final static int MAX_TIME_OUT = 10 * 1000;
	private static HttpUtils sHttpUtils;
	
	public static HttpUtils createHttpUtils(){
		HttpUtils http = new HttpUtils();
		http.configRequestThreadPoolSize(MAX_THREAD_NUMBER);
		http.configSoTimeout(MAX_TIME_OUT);
		http.configDefaultHttpCacheExpiry(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configHttpCacheSize(0);
		http.configRequestRetryCount(3);
		return http;
	}
	
	public static HttpUtils getHttpUtils(){
		if(sHttpUtils == null ){
			sHttpUtils = createHttpUtils();
		}
		return sHttpUtils;
	}
	
	
}
