/*
 * Application class that adds nothing to App, because onCreate only runs the parent's setup.
 */
package org.cocos2dx.lua;

import com.belvalor.xg.App;

public class SwtestApp extends App {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
