/*
 * Same as the other WXEntryActivity: after super.onCreate, it passes itself to
 * MainManager.getInstance().hanlderWxEntry.
 */
package com.test.shendianyl.wxapi;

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
