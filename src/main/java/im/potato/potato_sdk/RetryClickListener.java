/*
 * Handles taps on the confirm button. It hides every view, shows only the spinner, then has
 * LoginActivity launch the client app for login.
 */
package im.potato.potato_sdk;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {

	private LoginActivity activity;

	RetryClickListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.hideContentViews();
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.startClientLogin();

	}

}
