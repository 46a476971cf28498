/*
 * Activity whose creation is handed straight to the MainManager singleton's hanlderWxEntry; it
 * does nothing else itself.
 */
package com.test.jtqp.wxapi;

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
