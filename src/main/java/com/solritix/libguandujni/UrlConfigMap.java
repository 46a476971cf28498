/*
 * Keeps an in-memory map from URL to the charset, content type and response headers saved for it.
 * Every method is synchronized, so threads can share one instance. A later save for the same URL
 * replaces the earlier entry.
 */
package com.solritix.libguandujni;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per URL, what the last 200 answer said: content type, charset and response headers.
 */
public class UrlConfigMap {

	private final Map<String, ConfigInfo> configs = new HashMap<>();

	public UrlConfigMap(Context context) {
	}

	public synchronized void saveConfig(String url, String charset, String contentType, Map<String, List<String>> respHeader, String method) {
		// Put replaces any earlier entry for this URL.
		configs.put(url, new ConfigInfo(charset, contentType, respHeader));
	}

	public synchronized ConfigInfo getConfig(String url) {
		return configs.get(url);
	}

	public synchronized Map<String, List<String>> getRespHeaders(String url) {
		ConfigInfo config = configs.get(url);
		// null when nothing was saved for this URL.
		return config == null ? null : config.respHeader;
	}

	public static class ConfigInfo {
		private final String charset;
		private final String contentType;
		private final Map<String, List<String>> respHeader;

		ConfigInfo(String charset, String contentType, Map<String, List<String>> respHeader) {
			this.charset = charset;
			this.contentType = contentType;
			this.respHeader = respHeader;
		}

		public String getCharset() {
			return charset;
		}

		public String getContentType() {
			return contentType;
		}
	}
}
