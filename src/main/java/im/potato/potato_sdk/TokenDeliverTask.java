/*
 * Runs on the main thread once AuthorizeTask has a token, and returns it to the caller as
 * RESULT_OK with the AuthToken serialized under IdentifierUtils.sTokenKey.
 */
package im.potato.potato_sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import im.potato.potato_sdk.model.AuthToken;
import im.potato.potato_sdk.utils.IdentifierUtils;

final class TokenDeliverTask implements Runnable {

	private AuthToken token;
	private AuthorizeTask authorizeTask;

	TokenDeliverTask(AuthorizeTask authorizeTask, AuthToken token) {
		this.authorizeTask = authorizeTask;
		this.token = token;
	}

	@Override
	public final void run() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable(IdentifierUtils.sTokenKey, token);
		intent.putExtras(bundle);
		// As in ClientErrorTask, after a back press or onDestroy has cleared active, the token is
		// dropped instead of being set as the result.
		synchronized (authorizeTask.activity) {
			if (authorizeTask.activity.active) {
				authorizeTask.activity.setResult(Activity.RESULT_OK, intent);
				authorizeTask.activity.finish();
			}
		}
	}

}
