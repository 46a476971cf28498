/*
 * Stand-in for the game's native library (libcocos2dlua, built from the game's C++ code, which is
 * not here). It holds the natives that the Java managers declare and hands each result to the Lua
 * side through Cocos2dxLuaJavaBridge.callLuaFunctionWithString, with the result as its string.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void callLua(JNIEnv *env, jint luaCallback, const char *value) {
    jclass bridge = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxLuaJavaBridge");
    jmethodID call = (*env)->GetStaticMethodID(env, bridge, "callLuaFunctionWithString", "(ILjava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, bridge, call, luaCallback, (*env)->NewStringUTF(env, value));
}

JNIEXPORT void JNICALL Java_com_belvalor_managers_GadgetsManager_onLuaCallback(JNIEnv *env, jclass cls, jint luaCallback) {
    callLua(env, luaCallback, "");
}

JNIEXPORT void JNICALL Java_com_belvalor_managers_AlbumManager_onAlbumAuthorizationResult(JNIEnv *env, jclass cls, jint luaCallback, jint result) {
    char value[16];
    snprintf(value, sizeof value, "%d", result);
    callLua(env, luaCallback, value);
}

/* The rows are joined with ';' and the cells of a row with ','. */
JNIEXPORT void JNICALL Java_com_belvalor_managers_AlbumManager_onAlbumReadGeoesResult(JNIEnv *env, jclass cls, jint luaCallback, jobjectArray params) {
    char value[4096] = "";
    jsize rows = params ? (*env)->GetArrayLength(env, params) : 0;
    for (jsize r = 0; r < rows; r++) {
        jobjectArray row = (*env)->GetObjectArrayElement(env, params, r);
        jsize cells = row ? (*env)->GetArrayLength(env, row) : 0;
        if (r > 0) strncat(value, ";", sizeof value - strlen(value) - 1);
        for (jsize c = 0; c < cells; c++) {
            jstring cell = (*env)->GetObjectArrayElement(env, row, c);
            if (c > 0) strncat(value, ",", sizeof value - strlen(value) - 1);
            if (cell) {
                const char *text = (*env)->GetStringUTFChars(env, cell, NULL);
                strncat(value, text, sizeof value - strlen(value) - 1);
                (*env)->ReleaseStringUTFChars(env, cell, text);
            }
        }
    }
    callLua(env, luaCallback, value);
}
