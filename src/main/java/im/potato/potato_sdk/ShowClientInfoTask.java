/*
 * Runs on the main thread after ThirdPartyClientTask has loaded client info successfully. It
 * replaces the spinner and status text with the consent screen: the client's name and downloaded
 * icon, the two permission texts, the divider and the confirm button. It reads clientInfo from the
 * activity, which ThirdPartyClientTask set before posting this task.
 */
package im.potato.potato_sdk;

import android.graphics.Bitmap;
import android.view.View;

import im.potato.potato_sdk.utils.LocalizedStrings;

final class ShowClientInfoTask implements Runnable {

	private ThirdPartyClientTask task;
	private Bitmap bitmap;

	ShowClientInfoTask(ThirdPartyClientTask task, Bitmap bitmap) {
		this.task = task;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		task.activity.progressBar.setVisibility(View.INVISIBLE);
		task.activity.statusView.setVisibility(View.INVISIBLE);
		task.activity.nameView.setVisibility(View.VISIBLE);
		task.activity.nameView.setText(task.activity.clientInfo.clientName);
		task.activity.messageView.setVisibility(View.VISIBLE);
		task.activity.messageView.setText(LocalizedStrings.permissionHint);
		task.activity.hintView.setVisibility(View.VISIBLE);
		task.activity.hintView.setText(LocalizedStrings.publicInfoPermission);
		task.activity.dividerView.setVisibility(View.VISIBLE);
		task.activity.avatarView.setVisibility(View.VISIBLE);
		// The bitmap is whatever downloadBitmap returned for clientIcon, and it is shown as given.
		task.activity.avatarView.setImageBitmap(bitmap);
		task.activity.loginButton.setVisibility(View.VISIBLE);
	}

}
