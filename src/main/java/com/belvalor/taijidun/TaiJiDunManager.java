/*
 * Bridges Lua calls to the Guandu native library and returns each result to Lua as a string built
 * from a key-value map. initEx must run first: it stores the activity, runs Guandu.init on the UI
 * thread, and passes the return code to the Lua function on the GL thread.
 * getSecurityServerIPAndPort takes the stored activity and queries the server address on the UI
 * thread. It then reports either the IP and port or the failure code on the GL thread. A single
 * lazily created instance holds the activity.
 */
package com.belvalor.taijidun;

import android.content.Context;

import com.solritix.libguandujni.Guandu;
import com.belvalor.MainManager;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class TaiJiDunManager {
    //function id
    private static TaiJiDunManager _instance;
    private static int _onYCInitCallback = 0;
    private static int _onYCInitFailCallback = 0;
    private static int _onYCGetIpCallback = 0;
    private static int _onYCGetIpFailCallback = 0;

    /**
     * Set by initEx; getSecurityServerIPAndPort casts it back to Cocos2dxActivity, so it stays
     * null until initEx has run.
     */
    private Context context;

    public static TaiJiDunManager getInstance() {
        if (null == _instance) {
            _instance = new TaiJiDunManager();
        }
        return _instance;
    }

    public void initEx(Cocos2dxActivity activity, int onSuccess, int onFailed)
    {
        context = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Library call made on the UI thread; its int result is captured as final so the
                // GL-thread runnable can read it.
                final int ret= Guandu.init();
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The map holds only retCode, the init return value as text, for example
                        // "0" for 0; it is turned into a string by MainManager and passed to
                        // onSuccess.
                        HashMap<String,String> retMap=new HashMap<String,String>();
                        retMap.put("retCode",""+ret);
                        String data=MainManager.makeMapParamsJsonStr(retMap);
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(onSuccess,data);
                    }
                });
            }
        });
    }

    public void getSecurityServerIPAndPort(String projId, int platType, int onSuccess, int onFailed)
    {

        // Throws a NullPointerException when called before initEx, because context is then null.
        final Cocos2dxActivity activity =(Cocos2dxActivity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Blocking query on the UI thread; a return of 1 means Guandu.ServerIP and
                // Guandu.ServerPort hold the result read below.
                final int ret = Guandu.getSecurityServerIPAndPort(projId,platType,6);
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {

                        // Both outcomes are delivered to onSuccess, and the Lua side tells them
                        // apart by retCode.
                        if (ret == 1)
                        {
                            HashMap<String, String> retMap = new HashMap<String, String>();
                            // Success is reported as retCode "0", not the library's 1, with ip and
                            // port taken from Guandu's static fields.
                            retMap.put("retCode", "" + 0);
                            retMap.put("ip",""+Guandu.ServerIP);
                            retMap.put("port",""+Guandu.ServerPort);
                            String data = MainManager.makeMapParamsJsonStr(retMap);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(onSuccess, data);
                        }else
                            {
                                HashMap<String, String> retMap = new HashMap<String, String>();
                                // On failure the raw return code is passed through, and ip and
                                // port are empty strings so the keys are always present.
                                retMap.put("retCode", "" + ret);
                                retMap.put("ip","");
                                retMap.put("port","");
                                String data = MainManager.makeMapParamsJsonStr(retMap);
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(onSuccess, data);
                        }
                    }
                });
            }
        });

    }
}
