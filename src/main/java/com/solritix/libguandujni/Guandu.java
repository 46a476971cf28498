/*
 * Loads the guandu native library, and also guandu_x86 when the device's system binaries are
 * x86-family but the app's bundled library is not, then forwards server lookups for a host to
 * native code. ABI detection reads the ELF header of an app_process binary and of the bundled
 * libguandu.so, which is located through the Application obtained by reflection. init() must run
 * first: it sets the shared inited flag, and getSecurityServerIPAndPort returns ERRNO_NO_INIT
 * until then.
 */
package com.solritix.libguandujni;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class Guandu {

	private static final String TAG = "Guandu";
	
	/**
	 * Set by init() even when a library load fails; getSecurityServerIPAndPort checks it before
	 * any native call.
	 */
	private static boolean inited = false;
	public static String ServerIP;
	public static int ServerPort;

	public static final int ERRNO_SUCC = 1;
	public static final int ERRNO_SETDEVICEID_FAILED = 2;
	public static final int ERRNO_SETCONFIGDIR_FAILED = 3;
	public static final int ERRNO_HOSTURL_NOT_CONFIG = 4;			// 主机域名没有设
	public static final int ERRNO_NO_INIT = 5;			// 没有初始化
	public static final int ERRNO_PARAMETER_ERROR = 6;
	public static final int ERRNO_SYSTEM_ERROR = 7;

	public static final int IPPROTO_TCP = 6;
	public static final int IPPROTO_UDP = 17;


	/**
	 * Looks up ActivityThread.currentActivityThread() by name through RefInvoke and reads its
	 * mInitialApplication field; returns null when no ActivityThread is obtained.
	 */
	private static Application getApplication() {
		Object activityThread = RefInvoke.invokeStaticMethod("android.app.ActivityThread",
				"currentActivityThread", new Class[] {}, new Object[] {});
		if (activityThread != null) {
			return (Application) RefInvoke.getFieldObject("android.app.ActivityThread",
					activityThread, "mInitialApplication");
		} else {
			return null;
		}
	}
	
	/**
	 * 获取默认的libguandu.so路径
	 */
	private static String getDefaultLibPath() {
		// Resolves to the lib directory beside the app's files directory, e.g. <data
		// dir>/files/../lib/libguandu.so.
		return getApplication().getFilesDir() + "/../lib/libguandu.so";
	}

	/**
	 * The system ABI comes from the first binary that yields one, trying app_process64, then
	 * app_process32, then app_process; either map value is null when detection fails.
	 */
	private static HashMap<String, String> GetAbi() {
		String sysAbi = GetAbiFromShareObject("/system/bin/app_process64");
		if (sysAbi == null) {
			sysAbi = GetAbiFromShareObject("/system/bin/app_process32");
			if (sysAbi == null) {
				sysAbi = GetAbiFromShareObject("/system/bin/app_process");
			}
		}

		String appAbi = GetAbiFromShareObject(getDefaultLibPath());

		HashMap<String, String> abiMap = new HashMap<String, String>();
		abiMap.put("sysAbi", sysAbi);
		abiMap.put("appAbi", appAbi);
		return abiMap;
	}

	private static String GetAbiFromShareObject(String shareObjectPath) {
		try {
			File so_path = new File(shareObjectPath);

			if (!so_path.exists()) {
				Log.d(TAG, "File not exists,path:" + shareObjectPath);
				return null;
			}

			FileInputStream so_content = new FileInputStream(so_path);

			// Twenty bytes cover the ELF identification block plus e_type and e_machine, which
			// sits at offsets 18 and 19.
			byte[] buf = new byte[20];
			so_content.read(buf, 0, buf.length);
			so_content.close();
			int f0 = buf[0] & 0xff;
			int f1 = buf[1] & 0xff;
			int f2 = buf[2] & 0xff;
			int f3 = buf[3] & 0xff;

			// Only the first four bytes are checked against the ELF magic; the file is rejected
			// when any of them differs.
			if (f0 != 0x7f || f1 != 0x45 || f2 != 0x4c || f3 != 0x46) {
				Log.d(TAG, "Get ABI from " + shareObjectPath
						+ " fail, Magic error.");
				return null;
			}

			int EI_CLASS = buf[4] & 0xff;
			int EI_DATA = buf[5] & 0xff;
			int e_machine_low = buf[18] & 0xff;
			int e_machine_high = buf[19] & 0xff;

			// Only little-endian ELF (EI_DATA 1) is accepted, which is why e_machine's low byte is
			// taken from buf[18].
			if (EI_DATA != 0x01) {
				Log.d(TAG, "Get ABI from " + shareObjectPath
						+ " data, Magic error.");
				return null;
			}

			// Maps e_machine to an Android ABI name: 0x03 x86, 0x28 armeabi-v7a, 0x3e x86_64, 0xb7
			// arm64-v8a; any other value is logged and yields null.
			if (e_machine_high == 0 && e_machine_low == 0x03) {
				return "x86";
			}

			if (e_machine_high == 0 && e_machine_low == 0x28) {
				return "armeabi-v7a";
			}

			if (e_machine_high == 0 && e_machine_low == 0x3e) {
				return "x86_64";
			}

			if (e_machine_high == 0 && e_machine_low == 0xb7) {
				return "arm64-v8a";
			}

			Log.d(TAG, "Get ABI from " + shareObjectPath
					+ " data, machine error.");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static int init() {
		// The result is a bit sum: 0 when all loads succeed, +1 when guandu fails, +2 when
		// guandu_x86 fails, so 3 means both failed.
		int errno = 0;

		try {
			System.loadLibrary("guandu");
		} catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
			errno += 1;
		}

		HashMap<String, String> abiMap = GetAbi();

		String sysAbi = abiMap.get("sysAbi");
		String appAbi = abiMap.get("appAbi");

		Log.d(TAG, "sysAbi:" + sysAbi);
		Log.d(TAG, "appAbi:" + appAbi);

		boolean isSysX86 = sysAbi != null
				&& sysAbi.toLowerCase().contains("x86");
		boolean isAppX86 = appAbi != null
				&& appAbi.toLowerCase().contains("x86");

		Log.d(TAG, "isSysX86:" + isSysX86);
		Log.d(TAG, "isAppX86:" + isAppX86);

		// Example: sysAbi "x86_64" with appAbi "armeabi-v7a" also loads guandu_x86; with appAbi
		// "x86", or with sysAbi "arm64-v8a", only guandu is loaded.
		if (isSysX86) {
			if (!isAppX86) {
				try {
					System.loadLibrary("guandu_x86");
				} catch (Exception | UnsatisfiedLinkError e) {
					errno += 2;
					e.printStackTrace();
				}
			}
		}

		inited = true;

		return errno;
	}

	public static int getSecurityServerIPAndPort(String hostUrl, int ipClass, int timeout) {
		// Before init() no native call is made; the arguments are kept in ServerIP and ServerPort
		// and ERRNO_NO_INIT is returned.
		if (!inited){
			ServerIP = hostUrl;
			ServerPort = ipClass;
			return ERRNO_NO_INIT;
		}

		String hostname = hostUrl;

		if (hostUrl != null){
			// 如果是http://www.baidu.com/a/b.jsp，要去掉http://，获取www.baidu.com 才能得到IP和端口
			hostname = hostUrl.toLowerCase().replaceFirst("http://", "").replaceFirst("https://", "").split("/|:")[0];
		}

		Log.d(TAG, "start to getSecurityServerIPAndPort from jar!");
		return getSecurityServerIPAndPortJNI(hostname, ipClass, timeout);
	}

	/**
	 * Implemented in the loaded native library; calling it without a successful load throws
	 * UnsatisfiedLinkError.
	 */
	private native static int getSecurityServerIPAndPortJNI(String hostname, int ipClass, int timeout);

	public static native int getLogLevel();

	/**
	 * Returns whatever was last stored in ServerIP; within this class that happens only in the
	 * not-initialised branch above.
	 */
	public static String getServerIP() {
		return ServerIP;
	}

	public static int getServerPort() {
		return ServerPort;
	}
}
