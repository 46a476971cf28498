/*
 * Caches HTTP response bodies per URL and later decides whether a cached copy can be used directly
 * or must be revalidated. Each URL maps through getFileName to one key that names both a JSON
 * metadata entry in the private "guanduSpf" SharedPreferences and a body file under the cache
 * directory's gdWeb folder. save() derives an expiry from Expires and Cache-Control and writes
 * metadata before the body; getCacheInfo() reads both back and either marks the entry usable or
 * supplies conditional request headers; cleanCacheByUrl() removes both.
 */
package com.solritix.libguandujni;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuanduCache {
	
	private String TAG = "GuanduCache"; 
	
	private Context mCtx = null;
	/**
	 * Holds one JSON string per cached URL, keyed by the same hash string that names the body
	 * file.
	 */
	private SharedPreferences mCacheSpf = null;
	
	//源网站服务端的key
	private final String ETAG = "etag";
	/**
	 * EXPIRES and ETAG serve both as JSON keys and as lowercased header names; LASTMODIFIED is
	 * only a JSON key, the header itself is looked up as "last-modified".
	 */
	private final String EXPIRES = "expires";
	private final String LASTMODIFIED = "lastModified";
	private final String CHARSET = "charset";
	private final String CONTENT_TYPE = "contentType";
	private final String CACHE_DIR = "gdWeb";
	/**
	 * Written in place of a null header key, since a JSON object needs string keys, and mapped
	 * back to null by getCacheInfo.
	 */
	private final String NULL_KEY = "nullKey";
	private final String RESP_HEADER = "header";
	
	/**
	 * 构造方法
	 * @param ctx
	 */
	public GuanduCache(Context ctx) {
		mCtx = ctx;
		mCacheSpf = mCtx.getSharedPreferences("guanduSpf", Context.MODE_PRIVATE);
	}

	/**
	 * 把返回的header里面的key值全部转换成小写
	 * @param respHeader
	 * @return
	 */
	private Map<String, List<String>> getIgnoreCaseMap(Map<String, List<String>> respHeader) {
		// Null or empty input comes back as the same object; otherwise null keys are dropped and
		// keys differing only in case collapse to one, the last iterated winning.
		if((respHeader == null) || respHeader.isEmpty()) {
			return respHeader;
		}
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		Set<String> keys = respHeader.keySet();
		for(String key : keys) {
			if(key != null) {
				map.put(key.toLowerCase(), respHeader.get(key));
			}
		}
		return map;
	}

	/**
	 * 保存数据
	 * @param respHeader
	 * @param url
	 * @param data
	 * @param charset
	 * @param contentType
	 */
	public void save(Map<String, List<String>> respHeader , String url , byte[] data , String charset , String contentType) {
		// Every argument must be non-null and non-empty; otherwise nothing is stored and a warning
		// is logged.
		if( (respHeader != null) && (respHeader.size() != 0)  && !TextUtils.isEmpty(url) && (data != null)  && (data.length != 0) && !TextUtils.isEmpty(charset) && !TextUtils.isEmpty(contentType)) {
			//如果是json数据不缓存
			if(contentType.toLowerCase().equals("application/json")) {
				return ;
			}
			//lower key respHeader--->统一转换成小写进行操作
			Map<String, List<String>> ignoreCaseMap = getIgnoreCaseMap(respHeader);
			// At least one of Expires, Cache-Control, ETag or Last-Modified must be present,
			// matched case-insensitively.
			if(!ignoreCaseMap.containsKey(EXPIRES) && !ignoreCaseMap.containsKey("cache-control") && !ignoreCaseMap.containsKey(ETAG) && !ignoreCaseMap.containsKey("last-modified")) {
				//服务器端不标明缓存相关信息，则不缓存
				return ;
			}
			// expireTime ends as an absolute time in milliseconds, 0 for already stale, or -1 for
			// no expiry information.
			long expireTime = -1;
			String etag = "";
			String lastModified = "";

			//从服务端responsHeader取缓存时间
			//Cache-Control的优先级高于expire
			List<String> expireList = ignoreCaseMap.get(EXPIRES);
			Calendar c = Calendar.getInstance();
			if((expireList != null) && !expireList.isEmpty()) {
				String exTime = expireList.get(0);//GMT时间
				// Date(String) parses the GMT text; a value that is not a date, such as "0", means
				// already expired.
				try {
					Date toDate = new Date(exTime) ;
					expireTime = toDate.getTime();
				} catch (IllegalArgumentException e) {
					expireTime = 0;
				}
		    	LogUtils.e(TAG, "save--->url" + url +" expiretime1 : " + expireTime);
			}
			
			// A Cache-Control header replaces any Expires value; without it an Expires value is
			// kept and only a missing one becomes now plus 15 minutes.
			List<String> cacheControlList = ignoreCaseMap.get("cache-control");
			String ageTime = "";
			if((cacheControlList != null) && !cacheControlList.isEmpty()) {
				String cacheControl = cacheControlList.get(0);
				if(!TextUtils.isEmpty(cacheControl)) {
					cacheControl = cacheControl.toLowerCase();
					if(cacheControl.contains(",") ) {
						//包含多个配置
						String[] times = cacheControl.split(",");
						// Directives act in order: max-age overrides whatever came before, while
						// public or private give one hour only if nothing is set yet; so "public,
						// max-age=60" and "max-age=60, public" both end at now+60 s, while
						// "max-age=0, public" stays 0.
						expireTime = -1;
						for(String flag : times) {
							if(flag.contains("max-age")) {
								ageTime = flag.split("=")[1];
								try{
									expireTime = Long.parseLong(ageTime) * 1000;
									if(expireTime > 0) {
										//有效时间--->保存当前时间的毫秒值
										expireTime = c.getTimeInMillis() + expireTime;
									} else {
										expireTime = 0;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if(flag.contains("public")) {
								//最长存活1小时
								if(expireTime < 0) {
									expireTime = c.getTimeInMillis() + TimeUnit.HOURS.toMillis(1);
								}
							} else if(flag.contains("private")) {
								//最长存活1小时
								if(expireTime < 0) {
									expireTime = c.getTimeInMillis() + TimeUnit.HOURS.toMillis(1);
								}
							}
							
						}
						// Negative results collapse to -1 and 0 is kept, so a header with no
						// usable directive, such as "no-cache, no-store", sets no expiry time.
						if(expireTime <= 0) {
							if(expireTime != 0) {
								expireTime = -1;
							} else {
								expireTime = 0;
							}
						}
					} else {
						//单个配置
						if(cacheControl.contains("max-age")) {
							String[] times = cacheControl.split("=");
							ageTime = times[1];
							try{
								expireTime = Long.parseLong(ageTime) * 1000;
								if(expireTime > 0) {
									//有效时间--->保存当前时间的毫秒值
									expireTime = c.getTimeInMillis() + expireTime;
								} else {
									expireTime = -1;
								}
							} catch (Exception e) {
								e.printStackTrace();
								expireTime = -1;
							}
						} else if(cacheControl.contains("public") || cacheControl.contains("private")) {
							//如果是html文件，不设置过期时间
							if(!contentType.toLowerCase().contains("html")) {
								//最长存活15分钟
								expireTime = c.getTimeInMillis() + TimeUnit.MINUTES.toMillis(15);
							} else {
								expireTime = -1;
							}
						}else {
							//其他指令的配置使用默认的时间
							expireTime = -1;
						}
						if(expireTime < 0) {
							expireTime = 0;
						}
					}
				} else {
					// An empty Cache-Control value discards any Expires time.
					expireTime = -1;
				}
			} else {
				//默认缓存15分钟
				if(expireTime < 0) {
					expireTime = c.getTimeInMillis() + TimeUnit.MINUTES.toMillis(15);
				}
			}
			
			List<String> eTagList = ignoreCaseMap.get(ETAG);
			if((eTagList != null) && !eTagList.isEmpty()) {
				etag = eTagList.get(0);
			}
			
			List<String> lastModifyList = ignoreCaseMap.get("last-modified");
			if((lastModifyList != null) && !lastModifyList.isEmpty()) {
				lastModified = lastModifyList.get(0);
			}
			//过期时间或etag没有设置过，不需要保存
			if((expireTime == -1) && TextUtils.isEmpty(etag) && TextUtils.isEmpty(lastModified)) {
				return ;
			}
			try {
				String fileName = getFileName(url);
				if(fileName == null) {
					return ;
				}
				JSONObject obj = new JSONObject();
				// The original-case header map is stored, not the lowercased copy, so callers get
				// back the server's header names.
				obj.put(RESP_HEADER, getMapToJsonObject(respHeader));
				obj.put(EXPIRES, expireTime);
				obj.put(ETAG, etag);
				obj.put(LASTMODIFIED, lastModified);
				obj.put(CHARSET, charset);
				obj.put(CONTENT_TYPE, contentType);
				
				String json = obj.toString();
				
				// Metadata is committed before the body; if writing the body fails, saveCacheFile
				// removes this entry again.
				SharedPreferences.Editor editor = mCacheSpf.edit();
				//保存键值对
				editor.putString(fileName, json);
				editor.commit();
				
				//保存二进制文件
				saveCacheFile(data , fileName);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			
		} else {
			LogUtils.w(TAG, "save--->params error,do not need save");
			return ;
		}
	}

	/**
	 * 存入缓存二进制流文件
	 * @param data
	 * @param fileName
	 */
	private void saveCacheFile(byte[] data,String fileName) {
		if((data == null) || (mCtx == null) ) {
			return ;
		}
		String cacheDir = mCtx.getCacheDir().getAbsolutePath();
		StringBuilder sb = new StringBuilder(cacheDir);
		sb.append("/");
		sb.append(CACHE_DIR);
		
		File file = new File(sb.toString());
		// mkdir creates only the gdWeb folder itself, directly inside the cache directory.
		if(!file.exists()) {
			file.mkdir();
		}
		
		sb.append("/");
		sb.append(fileName);
		String filePath = sb.toString();
		
		// An existing body file is overwritten, not appended to.
		try (FileOutputStream fos = new FileOutputStream(filePath, false)) {
			fos.write(data);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			mCacheSpf.edit().remove(fileName).commit();
		}
	}

	/**
	 * 根据url地址，以哈希算法算出的一个字符串，包含-
	 * @param url
	 * @return
	 */
	private String getFileName(String url) {
		if(TextUtils.isEmpty(url)) {
			return null;
		}
		// The key is the decimal String.hashCode and may carry a leading minus sign; URLs with
		// equal hash codes share one entry.
		return String.valueOf(url.hashCode());
	}
	
	/**
	 * 获取保存的文件数据
	 * @param url
	 * @return 
	 */
	private byte[] getCacheContent(String url) {
		String fileName = getFileName(url);
		if(fileName == null) {
			return null;
		}
		
		byte[] data = null;
		FileInputStream fis = null;
		StringBuilder sb = new StringBuilder(mCtx.getCacheDir().getAbsolutePath());
		sb.append("/");
		sb.append(CACHE_DIR);
		sb.append("/");
		sb.append(fileName);
		String filePath = sb.toString();
		
		File file = new File(filePath);
		if(!file.exists()) {
			// A missing body file gives null even when metadata exists.
			return null;
		}
		
		try {
			fis = new FileInputStream(file);
			// The whole file is read in one call into a buffer sized by available().
			data = new byte[fis.available()];
			fis.read(data);
			fis.close();
		} catch (Exception e) {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		}
		
		return data;
	}

	
	/**
	 * 获取url对应的缓存信息
	 * @param url
	 * @return
	 */
	public CacheDau getCacheInfo(String url) {
		
		if(TextUtils.isEmpty(url)) {
			//接口调用错误
			LogUtils.e(TAG, "getCacheInfo--->params error");
			return null;
		}
		
		String fileName = getFileName(url);
		// Empty or absent metadata means the URL was never cached or was cleaned, and null is
		// returned below.
		String json = mCacheSpf.getString(fileName, "");
		JSONObject obj;
		JSONArray array;
		String jsonKey;
		long expireTime = 0;
		String etag = "";
		String lastModified = "";
		String charset = "";
		String contentType = "";
		Map<String, List<String>> respHeader = new HashMap<String,List<String>>();
		if(!TextUtils.isEmpty(json)) {
			try {
				obj = new JSONObject(json);
				// Each field is read on its own so a missing one keeps its default of 0 or empty
				// instead of failing the whole entry; a missing expiry therefore means revalidate.
				try {
					expireTime = obj.getLong(EXPIRES);
				} catch (Exception e) {}
				try {	
					etag = obj.getString(ETAG);
				} catch (Exception e) {}
				try {
					lastModified = obj.getString(LASTMODIFIED);
				} catch (Exception e) {
					
				}
				try {
					charset = obj.getString(CHARSET);
				} catch (Exception e) {}
				try {
					contentType = obj.getString(CONTENT_TYPE);
				} catch (Exception e) {}
				// Header values are rebuilt into lists; a JSONException here ends the loop and
				// leaves only the headers read so far.
				obj = obj.getJSONObject(RESP_HEADER);
				Iterator<String> keys = obj.keys();
				while(keys.hasNext()) {
					jsonKey = keys.next();
					array = obj.getJSONArray(jsonKey);
					List<String> headList = new ArrayList<String>();
					for(int i = 0 ; i < array.length();i++) {
						String head = array.getString(i);
						headList.add(head);
					}
					if(jsonKey.equals(NULL_KEY)) {
						respHeader.put(null, headList);
					} else {
						respHeader.put(jsonKey, headList);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			//该url没有缓存配置
			LogUtils.e(TAG, "no config url:" + url);
			return null;
		}
		Calendar c = Calendar.getInstance();
		long cTime = c.getTimeInMillis();
		
		Map<String, String> head = new HashMap<String,String>();
		CacheDau cache = new CacheDau();
		// The body is attached whether or not the entry is still fresh.
		byte[] data = getCacheContent(url);
		cache.setData(data);
		LogUtils.e(TAG, "getCacheInfo--->url:" + url + "   expires:" + expireTime + "   current:" + cTime);
		// Example: an expireTime of save time plus 60000 read 30 s after saving is still ahead of
		// cTime, so the local copy is used with no request headers; 0 or a past time yields
		// conditional headers instead.
		if(expireTime > 0 && expireTime > cTime) {
			//不需要客户端判断
			cache.setUseLocal(true);
		} else {
			cache.setUseLocal(false);
			if(!TextUtils.isEmpty(etag)) {
				head.put("If-None-Match", etag);
			}
			if(!TextUtils.isEmpty(lastModified)) {
				head.put("If-Modified-Since", lastModified);
			}
			cache.setHeader(head);
		}
		cache.setContentType(contentType);
		cache.setCharset(charset);
		cache.setRespHeader(respHeader);
		return cache;
	}
	
	/**
	 * 清除缓存
	 * @param url
	 */
	public void cleanCacheByUrl(String url) {
		
		if(TextUtils.isEmpty(url)) {
			return ;
		}
		// Removes both the body file and the metadata key; URLs sharing a hash code lose their
		// shared entry together.
		String fileName = getFileName(url);
		StringBuilder sb = new StringBuilder(mCtx.getCacheDir().getAbsolutePath());
		sb.append("/");
		sb.append(CACHE_DIR);
		sb.append("/");
		sb.append(fileName);
		File file = new File(sb.toString());
		if(file.exists()) {
			file.delete();
		}
		SharedPreferences.Editor edit = mCacheSpf.edit();
		//删除键值对
		edit.remove(fileName);
		edit.commit();
	}
	
	/**
	 * map封装成json
	 * @param map
	 * @return
	 */
	public JSONObject getMapToJsonObject(Map<String, List<String>> map) {
		// Each key becomes a JSON array of its values in list order, the format getCacheInfo
		// parses back into a header map.
		Set<String> keys = map.keySet();
		String[] keyArr = keys.toArray(new String[keys.size()]);
		JSONObject obj = new JSONObject();
		for(int i = 0 ; i < keyArr.length ;i++) {
			String key = keyArr[i];
			List<String> value = map.get(key);
			JSONArray jArr = new JSONArray();
			for(String v : value) {
				jArr.put(v);
			}
			try {
				if(key == null) {
					key = NULL_KEY;
				}
				obj.put(key,jArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
}
