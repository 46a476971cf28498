package com.belvalor.xg;

import android.app.Application;

/**
 * The game's Application; SwtestApp is the name the manifest gives it.
 */
public class App extends Application {
}
