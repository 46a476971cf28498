/*
 * Closes the login screen when the cancel label in its top bar is tapped, without setting any
 * result first.
 */
package im.potato.potato_sdk;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

	private LoginActivity activity;

	CancelClickListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {

		activity.finish();

	}

}
