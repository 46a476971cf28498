/*
 * Forwards each creation of this activity, after the base setup, to the MainManager singleton's
 * hanlderWxEntry, passing itself.
 */
package com.elmedex.fb.flush.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.belvalor.MainManager;

public class WXEntryActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainManager.getInstance().hanlderWxEntry(this);
    }
}
