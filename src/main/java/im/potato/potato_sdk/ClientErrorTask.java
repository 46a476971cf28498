/*
 * Runs on the main thread when ThirdPartyClientTask fails to load client info. It ends
 * LoginActivity with sOAuthFail, putting the failure message into the launching intent's error
 * extra.
 */
package im.potato.potato_sdk;

import im.potato.potato_sdk.utils.IdentifierUtils;
import im.potato.potato_sdk.utils.ServerConfig;

final class ClientErrorTask implements Runnable {

	private ThirdPartyClientTask task;

	ClientErrorTask(ThirdPartyClientTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		// ThirdPartyClientTask stores raw request errors with ServerConfig.errorPrefix as the
		// message, and those are shown as a fixed network-error text instead.
		if (task.activity.clientInfo.message.startsWith(ServerConfig.errorPrefix)) {
			task.activity.clientInfo.message = "网络错误";
		}
		task.intent.putExtra("error", task.activity.clientInfo.message);
		// The lock and the active check stop a result from being set after onBackPressed or
		// onDestroy has cleared the flag.
		synchronized (task.activity) {
			if (task.activity.active) {
				task.activity.setResult(IdentifierUtils.sOAuthFail, task.intent);
				task.activity.finish();
			}
		}
	}

}
