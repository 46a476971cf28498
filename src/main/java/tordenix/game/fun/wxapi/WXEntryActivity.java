/*
 * Activity that, once created, passes itself to MainManager.getInstance().hanlderWxEntry and does
 * nothing else itself.
 */
package tordenix.game.fun.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.belvalor.MainManager;

public class WXEntryActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainManager.getInstance().hanlderWxEntry(this) ;
	}

}
