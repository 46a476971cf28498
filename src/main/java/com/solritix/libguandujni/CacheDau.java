package com.solritix.libguandujni;

import java.util.List;
import java.util.Map;

/**
 * What GuanduCache keeps for a URL: the data, whether to serve it without asking the server, the
 * conditional request headers to send when not, the content type, charset and response headers.
 */
public class CacheDau {

	private byte[] data;
	/**
	 * When true, data is served without asking the server.
	 */
	private boolean useLocal;
	/**
	 * Request headers to send when data isn't served locally.
	 */
	private Map<String, String> header;
	private String contentType;
	private String charset;
	/**
	 * One header name can carry several values.
	 */
	private Map<String, List<String>> respHeader;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isUseLocal() {
		return useLocal;
	}

	public void setUseLocal(boolean useLocal) {
		this.useLocal = useLocal;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public void setHeader(Map<String, String> header) {
		this.header = header;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public Map<String, List<String>> getRespHeader() {
		return respHeader;
	}

	public void setRespHeader(Map<String, List<String>> respHeader) {
		this.respHeader = respHeader;
	}
}
