/*
 * Hosts WebViews inside a Cocos2d-x activity's FrameLayout, keyed by a caller-chosen string, and
 * switches each one between full screen and a hidden 1x1 size. Messages flow both ways: callers
 * run script in a page through sendMessageByKey, and page JavaScript calls GameBridge.sendMessage,
 * which is passed to a Lua function handle on the GL thread. All per-WebView state lives in static
 * maps under the same key, so init must run first, and later calls assume the key was created. A
 * page's file input opens a system chooser offering camera, camcorder and a content picker.
 * onActivityResult then hands the picked or captured URI to the upload callback of the visible
 * WebView.
 */
package com.belvalor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.im.h5.AndroidBug5497Workaround;
import com.android.im.h5.Imh5WebChromeClient;
import com.android.im.h5.Imh5WebChromeClientInterface;
import com.android.im.h5.Imh5WebViewClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Imh5SDKNew {
	/**
	 * API level below which showing a WebView creates a per-key Timer and "imInputState" messages
	 * schedule a resize; it defaults to M and can be changed through setFaultTolerantVersion.
	 */
	private static int VERSION_FAULT_TOLERANT = Build.VERSION_CODES.M;
	/**
	 * Created lazily by getInstance; every other field is static, so the instance is only used to
	 * reach init and onActivityResult.
	 */
	private static Imh5SDKNew mInstance;
	private static Cocos2dxActivity mActivity;
	public static FrameLayout mParentView;
	/**
	 * Filled by the chrome client when a page opens a file input, and read back in
	 * onActivityResult for the visible key.
	 */
	public static HashMap<String, ValueCallback<Uri[]>> mUploadMessages = new HashMap<>();
	public final static int FILE_SELECT_CODE = 0;

	private static final int PHOTO_REQUEST = 100;
	private static final int VIDEO_REQUEST = 120;

	private static final String IMAGE_MIME_TYPE = "image/*";
	private static final String VIDEO_MIME_TYPE = "video/*";

	/**
	 * Set by createImageFile below Q and cleared after every onActivityResult; photoUri is the
	 * MediaStore row made for captures on Q and above.
	 */
	private static String currentPhotoPath;
	private static Uri photoUri;
	private static Uri mCapturedMedia;

	/**
	 * Maps keyed by the string given to createWebViewByKey: the view, whether it is shown, a timer
	 * that exists only while shown on older APIs, and the Lua function handle (0 means no
	 * callback).
	 */
	private static HashMap<String, WebView> mWvMap = new HashMap<>();
	private static HashMap<String, Boolean> mIsWebviewVisiableMp = new HashMap<>();
	private static ConcurrentHashMap<String, Timer> mTimerMp = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, Integer> mCallbackMp = new ConcurrentHashMap<>();

	private Imh5SDKNew() {
		
	}
	
	public static Imh5SDKNew getInstance(){
		if (mInstance == null) {
			mInstance = new Imh5SDKNew();
		}
		return mInstance;
	}
	
	/**
	 * Must run before any static method; createWebViewByKey silently does nothing while mActivity
	 * or mParentView is null, and the other methods dereference mActivity directly.
	 */
	public void init(Cocos2dxActivity activity, FrameLayout webviewWrap) {
		mActivity = activity;
		mParentView = webviewWrap;
	}

	@SuppressLint("DefaultLocale")
	public static void createWebViewByKey(final String key, final String url, final int callbackHandler) {
		if (mParentView == null || mActivity == null) {
			return;
		}
		// WebViews must be built and touched on the UI thread, so setup is posted there and this
		// method returns before the view exists.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				WebView webView = null;
				try {
					// A construction failure is printed and the runnable returns without
					// registering the key.
					webView = new WebView(mActivity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (webView == null) {
					return;
				}
				// The view is attached, configured and loaded, and only then stored in the maps;
				// hideWKWebViewByKey posts its own runnable, which runs after this one, so a new
				// WebView starts hidden at 1x1 and not visible.
				mParentView.addView(webView);
				setDefaultWebSettings(key, webView);
				webView.loadUrl(url);
				mCallbackMp.put(key, callbackHandler);
				mWvMap.put(key, webView);
				hideWKWebViewByKey(key);
			}
		});
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public static void setDefaultWebSettings(final String key, final WebView wv) {
		WebSettings settings = wv.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//允许混合使用Http和Https
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);//重要，要保存数据，可以使用HTML5 Web Storage
		settings.setDisplayZoomControls(false);
		settings.setBuiltInZoomControls(false);
		settings.setTextZoom(100);
		settings.setAppCacheMaxSize(10 * 1024 * 1024);//设置 Application Caches 缓存目录的最大尺寸
		settings.setAppCacheEnabled(true);//启用 Application Caches 缓存机制
		settings.setAppCachePath(mActivity.getDir("appcache", Context.MODE_PRIVATE).getPath());
		settings.setAllowFileAccess(true);
		settings.setSavePassword(false);

		settings.setUserAgentString(settings.getUserAgentString());

		// 删除js交互，避免安全漏洞
		removeJavascriptInterfaces(wv);
		// 图片允许加载
		settings.setLoadsImagesAutomatically(true);
		wv.setWebViewClient(new Imh5WebViewClient());
		wv.setWebChromeClient(new Imh5WebChromeClient(new Imh5WebChromeClientInterface(){

			@Override
			public void setUploadMessage(ValueCallback<Uri[]> uploadMessage) {
				mUploadMessages.put(key, uploadMessage);
			}

			@Override
			public void openImageChooserActivity(WebChromeClient.FileChooserParams fileChooserParams) {
				// 调用系统相机录制或相册选择
				chooseOptions(fileChooserParams);
			}
			
		}, mActivity));

		// 添加js交互接口
		wv.addJavascriptInterface(new Imh5JsInterface(key), "GameBridge");
		// Debugging of web contents is on only when the app is built debuggable; the switch is
		// static and applies to every WebView in the process.
		WebView.setWebContentsDebuggingEnabled((mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}
	@SuppressLint("NewApi")
    private static final void removeJavascriptInterfaces(WebView webView) {
        try {
                // The range covers API 11 up to 16; on other versions nothing is removed. Any
                // Throwable is printed and swallowed so settings setup continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webView.removeJavascriptInterface("searchBoxJavaBridge_");
                    webView.removeJavascriptInterface("accessibility");
                    webView.removeJavascriptInterface("accessibilityTraversal");
                }
        } catch (Throwable tr) {
        	tr.printStackTrace();
        }
    }

	public static void loadUrl(final String key, final String url) {
		Log.v("IMH5", url);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WebView webView = mWvMap.get(key);
				webView.loadUrl(url);
			}
		});
		
	}

	public static void sendMessageByKey(final String key, final String jsonStr) {
		Log.v("IMH5", jsonStr);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WebView webView = mWvMap.get(key);
				if (webView == null) {
					return;
				}
				// Before KITKAT there is no evaluateJavascript, so the same string goes through
				// loadUrl, where it runs only if it is a javascript: URL; the null callback
				// discards any returned value.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					webView.loadUrl(jsonStr);
				} else {
					webView.evaluateJavascript(jsonStr, null);
				}
			}
		});
	}

	/**
	 * 全屏显示指定的 WebView，并按 isPortrait 设置屏幕方向
	 * @param key
	 * @param isPortrait
	 */
	public static void showWKWebViewByKey(final String key, final boolean isPortrait) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// MATCH_PARENT in both directions replaces the 1x1 params set on hide, so the
				// WebView fills mParentView.
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				WebView webView = mWvMap.get(key);
				webView.setLayoutParams(flp);
				// Portrait is forced only when asked for; otherwise orientation is left
				// unspecified until hideWKWebViewByKey sets landscape again.
				mActivity.setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				// Paired with unassistActivity in hideWKWebViewByKey.
				AndroidBug5497Workaround.
						getInstance().
						assistActivity(mActivity);

				mIsWebviewVisiableMp.put(key, true);
				// One Timer per shown key, made only once: with the default M (23), a device on
				// API 21 gets a timer and one on API 28 does not. Imh5JsInterface.sendMessage
				// schedules on it, and hide cancels and removes it.
				if (Build.VERSION.SDK_INT < VERSION_FAULT_TOLERANT && mTimerMp.get(key) == null) {
					Timer timer = new Timer();
					mTimerMp.put(key, timer);
				}
			}
		});
	}

	public static void hideWKWebViewByKey(final String key) {

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Visibility is cleared before the check, so landscape returns only when this was
				// the last visible WebView; with "a" and "b" both shown, hiding "a" leaves the
				// orientation alone.
				mIsWebviewVisiableMp.put(key, false);
				if (!isHasWebViewVisiable()) {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				WebView webView = mWvMap.get(key);
				AndroidBug5497Workaround.
						getInstance().
						unassistActivity();
				// The WebView stays attached to mParentView at 1x1 pixel, so its page keeps
				// running and can still receive sendMessageByKey.
				webView.setLayoutParams(
						new FrameLayout.LayoutParams(1, 1));
				mActivity.resetFrameLayout();
				// A cancelled Timer cannot take new tasks, so the entry is removed and the next
				// show creates a fresh one.
				if (mTimerMp.get(key) != null) {
					mTimerMp.get(key).cancel();
					mTimerMp.remove(key);
				}
			}
		});
	}


	/**
	 * Affects only later show calls and messages; timers that already exist stay until their key
	 * is hidden.
	 */
	public static void setFaultTolerantVersion(int version) {
		VERSION_FAULT_TOLERANT = version;
	}

	public static boolean isWebViewVisiableByKey(String key) {
		return mIsWebviewVisiableMp.get(key);
	}

	/**
	 * True if any key is marked visible; false for an empty map.
	 */
	public static boolean isHasWebViewVisiable() {
		boolean isHasWebViewVisiable = false;
		for (Boolean value : mIsWebviewVisiableMp.values()){
			if (value){
				isHasWebViewVisiable = true;
			}
		}
		return isHasWebViewVisiable;
	}

	/**
	 * One instance per WebView, exposed to the page as GameBridge; its method is called on a
	 * WebView background thread, so view and Lua work is posted to the UI and GL threads.
	 */
	public static class Imh5JsInterface {
		private String key;
		public Imh5JsInterface(String key) {
			this.key = key;
		}

		@JavascriptInterface
		public void sendMessage(final String jsonStr) {

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// A parse error or a missing "action" is caught and printed, and the raw message
				// is still forwarded to Lua below.
				if ("imInputState".equals(jsonObj.getString("action"))) {
					Log.v("IMH5SDK", "imInputState");

					if (Build.VERSION.SDK_INT < VERSION_FAULT_TOLERANT) {
						// After 500 ms the timer thread posts the resize to the UI thread, because
						// it changes view layout.
						mTimerMp.get(key).schedule(new TimerTask() {
							@Override
							public void run() {
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										AndroidBug5497Workaround.
												getInstance().
												possiblyResizeChildOfContent(
														AndroidBug5497Workaround
																.
																checkDeviceHasNavigationBar(
																		mActivity));
									}
								});
							}
						}, 500);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A handle of 0 means no Lua callback was given at creation; otherwise the unparsed
			// jsonStr goes to the Lua function on the GL thread.
			if (mCallbackMp.get(key) == 0) {
				return;
			}
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackMp.get(key), jsonStr);
				}
			});
		}
	}

	/**
	 * The target callback is chosen by visibility, not by requestCode; if several WebViews are
	 * visible, the one the map iteration reaches last wins, and with none there is nothing to do.
	 */
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		ValueCallback<Uri[]> uploadMessage = null;
		for (String key : mIsWebviewVisiableMp.keySet()) {
			if (mIsWebviewVisiableMp.get(key)) {
				uploadMessage = mUploadMessages.get(key);
			}
		}
		if (uploadMessage == null) {
			return;
		}
		Uri result = null;
		// A picker result carried in data takes priority; only without it is a camera capture
		// looked for.
		if (data != null && resultCode == Activity.RESULT_OK) {
			result = data.getData();
		}
		Uri[] dataArr = null;
		if (result != null) {
			dataArr = new Uri[]{result};
		}else{
			// On Q and above the capture went into photoUri and counts only on RESULT_OK. Below Q,
			// the temp file counts only if the camera wrote bytes to it, and it is then passed to
			// the media scanner; an empty file is deleted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (photoUri != null && resultCode == Activity.RESULT_OK) {
					dataArr = new Uri[]{photoUri};
				}
			} else {
				if (currentPhotoPath != null) {
					File file = new File(currentPhotoPath);
					if (file.length() > 0) {
						Uri uri = Uri.fromFile(file);
						dataArr = new Uri[]{uri};
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(uri);
						mActivity.sendBroadcast(mediaScanIntent);
					} else {
						file.delete();
					}
				}
			}
			
		}
		// Called on every path, with null when nothing was picked or captured, so the page's file
		// input is always answered.
		uploadMessage.onReceiveValue(dataArr);
		currentPhotoPath = null;
	}

	private static void openPhotoAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{VIDEO_MIME_TYPE, IMAGE_MIME_TYPE} );
		mActivity.startActivityForResult(
				Intent.createChooser(intent, "Image Chooser"),
				FILE_SELECT_CODE);
	}
	private static void takePhoto() {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		mActivity.startActivityForResult(intent, PHOTO_REQUEST);
	}
	private static void recordVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
		mActivity.startActivityForResult(intent, VIDEO_REQUEST);
	}
	/**
	 * One system chooser: the content picker is the main entry and the camera and camcorder
	 * intents are extra entries. The result comes back to onActivityResult with request code 4.
	 */
	private static void chooseOptions(WebChromeClient.FileChooserParams fileChooserParams) {
		Intent[] intentArray = createCaptureIntent(fileChooserParams);
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, createPhotoAlbum());
		mActivity.startActivityForResult(chooserIntent, 4);
	}

	/**
	 * Building the camera intent has a side effect: it creates photoUri or a temp file before the
	 * user picks any option.
	 */
	public static Intent[] createCaptureIntent(WebChromeClient.FileChooserParams fileChooserParams) {
		String[] acceptTypes = fileChooserParams.getAcceptTypes();
		// 类型固定为 "*/*"，因此总是同时提供拍照和录像
		String type = "*/*";
		// type == "image/*"
		if (type.equals(IMAGE_MIME_TYPE)) {
			return new Intent[]{createCameraIntent()};
		}
		// type == "video/*"
		else if (type.equals(VIDEO_MIME_TYPE)) {
			return new Intent[]{createCamcorderIntent()};
		}
		else {
			return new Intent[]{
					createCameraIntent(),
					createCamcorderIntent()
			};
		}
	}

	private static Intent createPhotoAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{VIDEO_MIME_TYPE, IMAGE_MIME_TYPE} );
		return intent;
	}

	private static Intent createCameraIntent() {
        Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// An empty MediaStore image row is inserted now and the camera is told to write into
			// it.
			photoUri = createImageUri();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		} else {
            // If the file cannot be created, the intent carries no output location.
            File photoFile = null;
            try {
                photoFile = createImageFile();
            }catch(IOException e) {
				e.printStackTrace();
            }
            if(photoFile != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
        }

        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        return intent;
    }

    private static Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private static Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}

	private static File createImageFile() throws IOException {

		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + '_';

		// The Pictures folder on primary external storage; mkdir creates only that last level, and
		// the path is stored in currentPhotoPath for onActivityResult.
		String sdAdd = Environment.getExternalStorageDirectory().toString() + "/Pictures";
		File dirFile = new File(sdAdd);

		if (!dirFile.exists()) {
			dirFile.mkdir();
		}


		File image = File.createTempFile(imageFileName, ".jpg", dirFile);

		currentPhotoPath = image.getAbsolutePath();
		return image;
	}

	private static Uri createImageUri() {
		// Falls back to the internal images table when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		} else {
			return mActivity.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
		}
	}
}
