/*
 * Stand-in for the Cocos2d-x engine's Lua bridge (the engine and its Lua state are not rebuilt
 * here): each call that would reach Lua is logged and kept in order, so that a run or a test can
 * read what Lua received.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {

    /** One entry a call: "functionId:value" for a call, "release:functionId" for a release. */
    private static final List<String> received = new ArrayList<>();

    /**
     * Records the call instead of reaching Lua, unlike the engine's native method.
     */
    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i("LuaBridge", "call " + luaFunctionId + " " + value);
        received.add(luaFunctionId + ":" + value);
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        Log.i("LuaBridge", "release " + luaFunctionId);
        received.add("release:" + luaFunctionId);
        return 0;
    }

    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }
}
