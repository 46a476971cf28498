/*
 * Serves WebView requests aimed at link-local hosts itself, taking the body from a local cache
 * when the cache entry allows it and otherwise from an HttpURLConnection that this class opens.
 * POST bodies are queued through nextMessageIsFormRequest and nextMessageIsAjaxRequest, keyed by
 * URL or by path plus query, and createConnection removes and writes them. getHttpResponse handles
 * a 200 by saving the config, a 304 by serving cached bytes or re-sending, and 301/302/303 by
 * following the redirect, and it rewrites HTML through GuanduJsInterface.enableIntercept before
 * caching. The isOnce flag sets what it returns: a ready WebResourceResponse, or a stream that the
 * lazy InputStream built in shouldInterceptRequest reads, caches and closes.
 */
package com.solritix.libguandujni;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is bound to one WebView; its two maps carry POST bodies from the script side to the
 * next matching intercepted request.
 */
public class GuanduWebViewClient extends WebViewClient {
	public static final String TAG = "GuanduWebViewClient";
	
	/**
	 * Must be an Activity, because getRedirectUrl casts it to run loadUrl on the UI thread.
	 */
	private Context mContext;
	private WebView mWebView;
	private GuanduCache mCache;
	private  UrlConfigMap mUrlConfigMap;
	private GuanduJsInterface mJSSubmitIntercept;
	/**
	 * Queued form submissions keyed by action URL, each removed by createConnection when it is
	 * used.
	 */
	private  ConcurrentHashMap<String,  GuanduJsInterface.FormRequestContents> mNextFormRequestContents = new  ConcurrentHashMap<>();
	/**
	 * Queued ajax POST bodies keyed by request URL, consumed once the same way as form entries.
	 */
	private  ConcurrentHashMap<String,  GuanduJsInterface.AjaxRequestContents> mNextAjaxRequestContents = new ConcurrentHashMap<>();

	public GuanduWebViewClient(Activity context, WebView view) {
		mContext = context;
		mWebView = view;
		mJSSubmitIntercept = new GuanduJsInterface(this);
		mWebView.addJavascriptInterface(mJSSubmitIntercept,
				"interception");
		
		mCache = new GuanduCache(mContext);
	 	mUrlConfigMap = new UrlConfigMap(mContext);
	}
	
	/**
	 * Intercepts only requests whose host resolves to a link-local address; all others fall
	 * through to the WebView's own loading.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view,
			final WebResourceRequest request) {
		try {		
			// 非链路本地地址的请求直接交给系统处理
			String requestHost = request.getUrl().getHost();
			try {
				// getByName may resolve a host name here, and a name that fails to resolve is also
				// left to the system.
				if (!(InetAddress.getByName(requestHost).isLinkLocalAddress())) {
					LogUtils.d(TAG, "shouldInterceptRequest--->" + "system request by host:" + requestHost);
					return  super.shouldInterceptRequest(view, request);
				}
			} catch (UnknownHostException e) {
				LogUtils.d(TAG, "shouldInterceptRequest--->" + "hostException:" + e.getMessage());
				return  super.shouldInterceptRequest(view, request);
			}

			// Returned when no connection can be built, so the page gets an empty body instead of
			// a normal system load.
			WebResourceResponse emptyWebResp = new WebResourceResponse(null, null, null);
			final String url = request.getUrl().toString();
			LogUtils.d(TAG, "shouldInterceptRequest--->" + "start,method:" + request.getMethod() + " url:" + url);
            //查询缓存的url信息
			final CacheDau cacheInfo = mCache.getCacheInfo(url);
			//如果不是post方式请求，有缓存，可以使用本地数据
			if (cacheInfo != null
					&& (!request.getMethod().toLowerCase().equals("post")) && cacheInfo.isUseLocal()) {
				WebResourceResponse response = getLocalDataByCache(cacheInfo);
				//url对应的响应头
				Map<String, List<String>> respHeader = cacheInfo.getRespHeader();
				// When the cache entry has no data, control falls through to the network, and
				// cacheInfo still goes to createConnection so its stored headers are added to the
				// request.
				if (response != null) {
					LogUtils.d(TAG, "shouldInterceptRequest--->" + "use local cache, url:" + url);
					//添加响应头到response中
					response.setResponseHeaders(getNewRespHeaders(respHeader));
					//设置完成后，直接返回
					return response;
				}
			}
			//创建请求url连接，处理get、post请求
			final HttpURLConnection conn = createConnection(request, cacheInfo);
			// createConnection returns null only on a null request or an exception while opening
			// or writing the body.
			if(conn==null){
				LogUtils.e(TAG, "shouldInterceptRequest--->" + "create url connection error:" + url);
				return emptyWebResp;
			}
			//根据请求地址，读取服务配置项
			UrlConfigMap.ConfigInfo configInfo = mUrlConfigMap.getConfig(url);
			InputStream httpResponse = null;
			//如果没有配置项，请求http获取配置信息
			if (configInfo == null) {
				Object result = getHttpResponse(conn, request, true);
			    if (result instanceof WebResourceResponse) {
					LogUtils.e(TAG, "shouldInterceptRequest--->" + "after getHttpResponse return WebResourceResponse:" + url);
					return (WebResourceResponse) result;
				}else{
					LogUtils.e(TAG, "shouldInterceptRequest--->" + "after getHttpResponse return inputStream:" + url);
					//到了这里应该配置信息已经从http头中读取到了
					configInfo =mUrlConfigMap.getConfig(url);
					httpResponse = (InputStream) result;
				}
			}
			String contentType = "";
			// Fallback when neither config nor connection names a charset.
			String charset = Charset.defaultCharset().displayName();
			//如果获取到了配置文件
			if (configInfo != null) {
				contentType = configInfo.getContentType();
				charset = configInfo.getCharset();
				LogUtils.e(TAG, "shouldInterceptRequest--->" + "contentType:" + contentType + "  charset:" + charset +"  "+"\nurl:"+url);			
			}
			//如果没有获取到内容类型，从连接中读取
	         	if(TextUtils.isEmpty(contentType)){
	         		try{
					    contentType = getContentType(conn.getContentType());
						charset = getCharset(conn.getContentType());
						LogUtils.e(TAG, "contenttype is null ,get from conn,contentType:" + contentType + "  charset:" + charset);			       	
		         	}catch (Exception e) {
						LogUtils.e(TAG, e.getMessage());
					}
	        	}

            // Effectively final copies so the anonymous stream below can capture them.
            final InputStream finalInputStream = httpResponse;
            final String finalCharset = charset;
            final String finalContentType = contentType;
			// The body is produced lazily, so on the config-known path the request's response is
			// only read when the WebView first reads from this stream.
			WebResourceResponse webResp = new WebResourceResponse(contentType, charset, new InputStream() {
				// Set on the first bulk read and used for every read after it.
				InputStream is = null;

				public void close() throws IOException {
					if (is != null) {
						is.close();
					}
				}

				public int read() throws IOException {
					if (is != null) {
						return is.read();
					} else {
						return 0;
					}
				}

				// First bulk read picks the source: with no stream yet, the request runs with
				// isOnce false, which reads, caches and returns a byte stream; otherwise the open
				// stream from the first pass is drained, cached and closed.
				public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
					if (is == null) {
						if (finalInputStream == null) {
							LogUtils.d(TAG, "shouldInterceptRequest--->" + "read start,inputStream is null\nurl:" + url);
							is = (InputStream) getHttpResponse(conn, request, false);
						}else{
							LogUtils.d(TAG, "shouldInterceptRequest--->" + "read start,inputStream has been init\nurl:" + url);
            				byte[] data = readFully(finalInputStream);
            				// Headers come from UrlConfigMap because the connection's stream here
            				// came from the first getHttpResponse call, which saved them with the
            				// config.
            				Map<String, List<String>> respheaders = mUrlConfigMap.getRespHeaders(url);
            				mCache.save(respheaders, url, data, finalCharset, finalContentType);
							finalInputStream.close();
							is = new ByteArrayInputStream(data);
						}
					}
					// A failed read is logged and reported as -1, which ends the stream for the
					// WebView.
					try {
						LogUtils.d(TAG, "shouldInterceptRequest--->" + "read data len:" + byteCount + "\nurl:" + url);
						return is.read(buffer, byteOffset, byteCount);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return -1;
				}

			});
			Map<String,List<String>> responseHeader;
			// Headers of the cache entry win whenever one existed, even if its data was not used.
			if(cacheInfo!=null){
				responseHeader = cacheInfo.getRespHeader();
			}else{
				responseHeader = mUrlConfigMap.getRespHeaders(url);
			}
			
			// getNewRespHeaders returns null for an empty map, so headers are only set when there
			// are some.
			if (responseHeader != null && responseHeader.size() > 0) {
				Map<String,String> resp = getNewRespHeaders(responseHeader);
				LogUtils.d(TAG, "shouldInterceptRequest--->" + "set WebResourceResponse headers");
				webResp.setResponseHeaders(resp);
			}
			return webResp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any unexpected exception during interception yields an empty response, not a system
		// load.
		return new WebResourceResponse(null, null, null);
	}

	/**
	 * Returning null here lets the WebView load the URL itself; only the WebResourceRequest
	 * overload intercepts.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		return null;
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
		// Every SSL error cancels the load, so pages with certificate problems do not display.
		handler.cancel(); 
	}
	
	/**
	 * Drains the stream in 1024-byte chunks until -1 without closing it; 2500 bytes are read as
	 * 1024, 1024 and 452. The caller owns closing.
	 */
	public static byte[] readFully(InputStream input) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int readed;
		while((readed=input.read(buffer))!=-1) {
			baos.write(buffer,0,readed);
		}	
		return baos.toByteArray();
	}
	
	
	// 添加cookie信息到WebView中
			private void saveLocalCookie(Map<String, List<String>> resHeader,
					String url) {
				// getHttpResponse passes the connection's host rather than a full URL, so cookies
				// are stored against that host.
				if (resHeader == null || TextUtils.isEmpty(url)) {
					LogUtils.e(TAG, "saveLocalCookie--->params error");
					return;
				}
				for (String key : resHeader.keySet()) {
					if (!TextUtils.isEmpty(key)) {
						// The header name is compared case-insensitively; only the first matching
						// key is used, because of the break below, and flush persists the cookies.
						if (key.toLowerCase().equals("set-cookie")) {
							List<String> cookies = resHeader.get(key);
							if (cookies != null && cookies.size() > 0) {
									for(int i=0; i<cookies.size(); i++){
								   	String cookie = cookies.get(i);
								   	if(!TextUtils.isEmpty(cookie)){
								   	   CookieManager.getInstance().setCookie(url, cookie);
									   }
								   }
							}
						    CookieManager.getInstance().flush();
							break;
						}
					}
				}
			}			

			private String getRedirectUrl(HttpURLConnection conn, String url,
					String contentType) {
				// Returns null on bad input, "" when the WebView was told to load the target
				// itself, or the absolute target URL to be re-sent.
				if (conn == null || TextUtils.isEmpty(url)) {
					LogUtils.e(TAG, "getRedirectUrl-->params error");
					return null;
				}
				String rlt = "";
				String path = "";
				String redirectUrl = conn.getHeaderField("Location");
				if(!redirectUrl.startsWith("http")){
					redirectUrl = url.split("://")[0]+"://"+url.split("://")[1].substring(0,url.split("://")[1].indexOf("/"))+redirectUrl;
				}
				if (redirectUrl.contains("?")) {
					path = redirectUrl.split("\\?")[0];
				} else {
					path = redirectUrl;
				}
				
				if ((contentType.equals("text/html")) || path.endsWith(".htm") || path.endsWith(".html")) {
					final String finalRedirectUrl = redirectUrl;
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(finalRedirectUrl);
						}
					});
				}else{
					rlt = redirectUrl;
				}
				// The redirect connection is disconnected in both cases, since its body is never
				// read.
				conn.disconnect();
				return rlt;
			}
			


			/**
			 * Wraps the original request with a new URL, with isRedirect true and the same method
			 * and header map. A redirected POST therefore stays a POST, and createConnection looks
			 * up a queued body under the new URL.
			 */
			private WebResourceRequest createNewRequest(final WebResourceRequest request,
					final String newUrl) {
				return new WebResourceRequest() {
					@Override
					public Uri getUrl() {
						return Uri.parse(newUrl);
					}
		
					@Override
					public boolean isForMainFrame() {
						return request.isForMainFrame();
					}
		
					@Override
					public boolean hasGesture() {
						return request.hasGesture();
					}

					@Override
					public boolean isRedirect() {
						return true;
					}
					
					@Override
					public String getMethod() {
						return request.getMethod();
					}
					
					@Override
					public Map<String, String> getRequestHeaders() {
						return request.getRequestHeaders();
					}
				};
			}


			private String getContentType(String conType){

	        	String contentType = "";
	        	// Gives "" for a null or empty header, which callers treat as no known type.
	        	if(TextUtils.isEmpty(conType)){
	        		return contentType;
	        	}
	        	contentType = conType.toLowerCase();
	        	//contentType = text/html;charset=UTF-8
	        	if(contentType.contains("charset=")){
	        	   contentType = contentType.replaceAll("(?i)charset=[^;]*", "");
	        	}
	        	//contentType = text/html;
	        	if(contentType.contains(";")){
	        	   contentType = contentType.replaceAll(";", "").trim();
	        	}

	        	return contentType;
			}

			// The charset named in a Content-Type header, else the default charset
			private String getCharset(String conType){
				// The index is found in a lowercased copy of the same length, so the value keeps
				// its original case; text/html; charset="GBK" yields GBK once the text after
				// charset= is cut at ';' and stripped of quotes and spaces.
				if(conType != null && conType.toLowerCase().contains("charset=")){
					return conType.substring(conType.toLowerCase().indexOf("charset=") + 8).split(";")[0].replace("\"", "").trim();
				}
				return Charset.defaultCharset().displayName();
			}

	// 根据返回信息构造WebResourceResponse，或者程序数据流
	private Object getHttpResponse(HttpURLConnection conn,
			WebResourceRequest request, boolean isOnce) {
		// With isOnce true the result is a WebResourceResponse or a raw non-HTML stream; with
		// isOnce false it is a stream holding bytes already read and cached.
		if (conn == null || request == null) {
			LogUtils.e(TAG, "getHttpResponse");
			return getNullResponse(isOnce);
		}
		try {
			String url = request.getUrl().toString();
			// getInputStream throws on error statuses, so those reach the catch and give the empty
			// result for isOnce.
			InputStream is = conn.getInputStream();
			Map<String, List<String>> respHeader = conn.getHeaderFields();
			// 保存cookie到本地
			saveLocalCookie(respHeader, conn.getURL().getHost());
			String charset = getCharset(conn.getContentType());
			// 请求的状态码
			final int resCode = conn.getResponseCode();
			// 返回的数据类型
			String contentType = getContentType(conn.getContentType());	        	
			LogUtils.d(TAG, "getHttpResponse--->" + "resp code:" + resCode + "  contentType:" + contentType + "  charset:" + charset + "  \nurl:"+url);
			// Only a 200 stores config, and it then falls through to the redirect and body
			// handling below; a 304 always returns inside its branch.
			if (HttpURLConnection.HTTP_OK == resCode) {
				//如果返回成功，把配置项缓存到ConfigMap中
				mUrlConfigMap.saveConfig(url, charset, contentType, respHeader,request.getMethod());
			}else if(resCode==HttpURLConnection.HTTP_NOT_MODIFIED){
				//304时使用本地缓存数据
				CacheDau cache = mCache.getCacheInfo(url);
				if (cache != null) {
					byte[] data = cache.getData();
					if (data != null) {
						LogUtils.d(TAG, "getHttpResponse--->" + "get local data success,url:" + url);
						// The cached bytes are saved again with the 304's headers, charset and
						// type, while the isOnce response below uses the type and charset the
						// cache entry held before.
						mCache.save(respHeader, url, data, charset, contentType);
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						if (isOnce) {
							String ctString = cache.getContentType();
							String charsetString = cache.getCharset();
							WebResourceResponse webRep = new WebResourceResponse(ctString, charsetString, bais);
							webRep.setResponseHeaders(getNewRespHeaders(respHeader));
							return webRep;
						}
						return bais;
					}
				}
				LogUtils.d(TAG, "getHttpResponse--->" + "get local data failed,url:" + url);				
				//脏数据删除，确保下次get请求是干净的
				mCache.cleanCacheByUrl(url);
				// The header map is changed in place, and httpReSend builds its connection without
				// cache headers, so the retry carries no conditional headers.
				Map<String, String> headers = request.getRequestHeaders();
				//清除条件请求头后重新请求
				headers.remove("If-Modified-Since");
				headers.remove("If-None-Match");
				return httpReSend(request,isOnce);
			}

			// 如果返回数据是302_重定向，301_重新寻址 303_提示重定向
			if (resCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| resCode == HttpURLConnection.HTTP_MOVED_PERM
					|| resCode == HttpURLConnection.HTTP_SEE_OTHER) {
				String redirectUrl = getRedirectUrl(conn, url, contentType);
				LogUtils.d(TAG, "getHttpResponse--->" + "redirectUrl:" + redirectUrl+"  url:"+url);
				// An empty result means the WebView is already loading the target or the
				// parameters were bad.
				if (TextUtils.isEmpty(redirectUrl)) {
					return getNullResponse(isOnce);
				}
				return httpReSend(createNewRequest(request, redirectUrl),isOnce);
			}


        	// HTML is read whole, rewritten by enableIntercept, encoded again in the response
        	// charset and cached in its rewritten form.
        	if (contentType.equals("text/html")){
        				LogUtils.d(TAG, "getHttpResponse--->" + "read html,url:" + url);
        				byte[] data = readFully(is);	
						String dataStr= GuanduJsInterface.enableIntercept(data);
        				byte[] despdata = dataStr.getBytes(charset);
        				mCache.save(respHeader, url, despdata, charset, contentType);
						ByteArrayInputStream bais = new ByteArrayInputStream(
							despdata);
						conn.disconnect();
						if (isOnce) {
							WebResourceResponse webRep = new WebResourceResponse(contentType, charset,bais);
							Map<String, String> webRespHeader = getNewRespHeaders(respHeader);
							// Content-Length is replaced because the rewritten bytes can differ in
							// length from what the server sent.
							webRespHeader.put("Content-Length", String.valueOf(despdata.length));
						    webRep.setResponseHeaders(webRespHeader);
							return webRep;
						}else{
							return bais;
						}
        	}else{
				// With isOnce the live stream is returned uncached; the lazy wrapper in
				// shouldInterceptRequest later drains, caches and closes it.
				if (isOnce) {
					LogUtils.d(TAG, "getHttpResponse--->" + "isSync true, url:"
							+ url);
					return is;
				} else {
					LogUtils.d(TAG, "getHttpResponse--->" + "isSync false, url:" + url);
					byte[] data = readFully(is);
					mCache.save(respHeader, url, data, charset, contentType);
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					conn.disconnect();
					return bais;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getNullResponse(isOnce);
	}

	// 将多值响应头合并为单值响应头
	private Map<String, String> getNewRespHeaders(
			Map<String, List<String>> requestHeaders) {
		// Joins multi-valued headers with commas, so Set-Cookie [a=1, b=2] becomes "a=1,b=2"; it
		// returns null for a null or empty map, so callers check before use.
		if (requestHeaders == null || requestHeaders.isEmpty()) {
			return null;
		}
		Map<String, List<String>> respheaders = new HashMap<String, List<String>>();
		respheaders.putAll(requestHeaders);
		Map<String, String> webRespHeader = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> s : respheaders.entrySet()) {
			String key = s.getKey();
			List<String> list = s.getValue();
			if (list != null && list.size() > 0) {
				if (list.size() > 1) {
					StringBuilder sb = new StringBuilder();
					for (String value : list) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(value);
					}
					webRespHeader.put(key, sb.toString());
				} else {
					webRespHeader.put(key, list.get(0));
				}
			}
		}

		return webRespHeader;
	}

	/**
	 * Gives the empty form that matches the isOnce contract: a response with no data, or a stream
	 * with no bytes.
	 */
	private Object getNullResponse(boolean isSync) {
		if (isSync) {
			return new WebResourceResponse(null, null, null);
		} else {
			return new ByteArrayInputStream("".getBytes());
		}
	}

	/**
	 * Sends the request again on a fresh connection with no cache entry, so no cached headers are
	 * merged in.
	 */
	private Object httpReSend(WebResourceRequest request, boolean isOnce) {
		if (request == null) {
			LogUtils.e(TAG, "httpReSend--->" + "params error");
			return null;
		}
		final HttpURLConnection conn = createConnection(request, null);
		if (conn == null) {
			return getNullResponse(isOnce);
		}
		return getHttpResponse(conn, request, isOnce);
	}

	// 通过cache对象返回本地数据，如果本地数据为空，则返回null
	private WebResourceResponse getLocalDataByCache(CacheDau cacheDau) {
		// Returns null when there is no stored data, which sends the caller to the network.
		if (cacheDau == null) {
			return null;
		}
		byte[] data = cacheDau.getData();
		if (data != null) {
			String contentType = cacheDau.getContentType();
			String charset = cacheDau.getCharset();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			return new WebResourceResponse(contentType,	charset, bais);
		}
		return null;
	}

	// 创建get或者post连接
	private HttpURLConnection createConnection(WebResourceRequest request, CacheDau cacheInfo) {
		        //参数检查
		        if (request == null) {
				// Builds a connection that is not yet connected for GET; for POST, getOutputStream
				// connects it and the body is written here.
				LogUtils.e(TAG, "createConnection-->param error");
				return null;
		        }
		        try {
				String originalUrl = request.getUrl().toString();//url
				String method = request.getMethod();//请求方法
				URL requestUrl = new URL(originalUrl);
				LogUtils.d(TAG, "createConnection--->" + "method:" + method + "  url:" + originalUrl);
				
				HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();//打开http连接
				//设置超时时间
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(2 * 1000 + 3000);
				
				// Redirects are not followed, so getHttpResponse sees 301/302/303 and can route
				// HTML redirects to the WebView.
				conn.setInstanceFollowRedirects(false);
				//获取请求头信息
				Map<String, String> headers = request.getRequestHeaders();			
				// Cached headers are put into the request's own header map, replacing same-named
				// entries there as well.
				if (cacheInfo != null) {
					Map<String, String> cacheHeader = cacheInfo.getHeader();
					if (cacheHeader != null && !cacheHeader.isEmpty()) {
					    headers.putAll(cacheHeader);
				    }
				}				
				for (String key : headers.keySet()) {
					conn.setRequestProperty(key, headers.get(key));
				}
				//从CookieManager中获取cookie信息
				String cookies = CookieManager.getInstance().getCookie(originalUrl);
				if (!TextUtils.isEmpty(cookies)) {
		    		 	//cookie信息拼成请求头输出
					conn.setRequestProperty("Cookie", cookies);
				}

				// post请求数据写入
				if (method.toLowerCase().equals("post")) {
					conn.setRequestMethod("POST");
					conn.setUseCaches(false);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					OutputStream out = conn.getOutputStream();
					//如果是ajax请求的post提交
					String ajaxPath = TextUtils.isEmpty(requestUrl.getQuery()) ? requestUrl.getPath() : requestUrl.getPath() + "?" + requestUrl.getQuery();
					if (mNextAjaxRequestContents.containsKey(originalUrl) || mNextAjaxRequestContents.containsKey(ajaxPath)) {
						LogUtils.e(TAG, "createConnection--->" + "post body array len > 0");
						String body = "";//body内容为空
						String path = requestUrl.getPath();
						
						
						//并且获取具体的ajax请求任务的消息内容
						if(mNextAjaxRequestContents.get(originalUrl)==null){
						     String query = requestUrl.getQuery();
						     if(!TextUtils.isEmpty(query)){
						     	path = path+"?"+query;
						     }
		       			     if (mNextAjaxRequestContents.containsKey(path)) {
						         body = mNextAjaxRequestContents.get(path).body;
						         mNextAjaxRequestContents.remove(path);
					         }
				        }else{
				                body = mNextAjaxRequestContents.get(originalUrl).body;
				                mNextAjaxRequestContents.remove(originalUrl);
				        }
				         //将body内容写入到stream中
					try {
						if (TextUtils.isEmpty(body)) {
							body = "";
						}
						LogUtils.e(TAG, "createConnection--->get post body:" + body);
						out.write(body.getBytes("UTF-8"));
						out.flush();

					} catch (IOException ex) {
						throw new RuntimeException(ex);
					}
				} else if (mNextFormRequestContents.size() > 0) {
										String path = requestUrl.getPath();
										String json = "";
										if(mNextFormRequestContents.get(originalUrl)==null){
										      String query = requestUrl.getQuery();
										      if(!TextUtils.isEmpty(query)){
										      	path = path+"?"+query;
										      }
										      if (mNextFormRequestContents.containsKey(path)) {
														  json = mNextFormRequestContents.get(path).json;
														  mNextFormRequestContents.remove(path);
										      }
										 }else{
											   	json = mNextFormRequestContents.get(originalUrl).json;
												mNextFormRequestContents.remove(originalUrl);
      					    	 	}
	
							StringBuffer sbTemp = new StringBuffer();
							LogUtils.e(TAG,"createConnection--->form body :" + json);
							if(!TextUtils.isEmpty(json)){
		    			    		// The form data is a JSON array of name/value objects, and
		    			    		// empty values are skipped. [{"name":"a","value":"1
		    			    		// 2"},{"name":"b","value":""}] builds "a=1+2&", which becomes
		    			    		// "a=1+2" once the trailing & is cut.
		    			    		JSONArray jorder = new JSONArray(json);
		    			        for (int i = 0; i < jorder.length(); i++) {
		    			        	JSONObject jobj = jorder.getJSONObject(i);
		    			        	String name = jobj.getString("name");
		    			        	String val =  jobj.getString("value");
		    			        	if(!TextUtils.isEmpty(val)){
		    					        	sbTemp.append(URLEncoder.encode(name, "UTF-8"));
		    					        	sbTemp.append("=");
		    					        	sbTemp.append(URLEncoder.encode(val, "UTF-8"));
		    					        	sbTemp.append("&");
		    			        	}
		    			        }
				        	
		    			 	    if(sbTemp.length()>0){
		    			 			String formData = sbTemp.substring(0, sbTemp.length() - 1);
		    			 			LogUtils.e(TAG, "form data for post:" + formData);
		    				        	out.write(formData.getBytes("UTF-8"));
		    				        	out.flush();
		    					}
			        	} 				        
			
				}
				// Closing the body stream happens for every POST; the response is read later by
				// getHttpResponse.
				out.close();
				}else{
		    				conn.setRequestMethod("GET");
				}
					return conn;
		        } catch (Exception e) {
					e.printStackTrace();
		        }
			return null;
	}
	
	//处理下一条命令的表单提交,表单命令由js接口传递过来
	public void nextMessageIsFormRequest(GuanduJsInterface.FormRequestContents formRequestContents) {
		// Only POST submissions are queued, keyed by actionUrl, and a later one for the same key
		// replaces an unused earlier one.
		String methodString = formRequestContents.method;
		if (methodString!=null&&methodString.toLowerCase().equals("post")) {
			LogUtils.d(TAG,
					"nextMessageIsFormRequest called url:"
							+ formRequestContents.actionUrl + "    body:"
							+ formRequestContents.json);
			mNextFormRequestContents.put(formRequestContents.actionUrl, formRequestContents);
		}
	}
	
	//处理ajax方式的提交
	public void nextMessageIsAjaxRequest(GuanduJsInterface.AjaxRequestContents ajaxRequest) {
		// Only POST requests are queued, keyed by url, which createConnection matches as a full
		// URL or as path plus query.
		String methodString = ajaxRequest.method;
		if (methodString!=null&&methodString.toLowerCase().equals("post")) {
			LogUtils.d(TAG, "nextMessageIsAjaxRequest called:"
							+ ajaxRequest.url + "    body:" + ajaxRequest.body);
			mNextAjaxRequestContents.put(ajaxRequest.url, ajaxRequest);
		}
	}

}
