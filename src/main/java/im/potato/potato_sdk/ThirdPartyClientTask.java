/*
 * Fetches the third-party client's info with GET inner/get_client_info/<clientId> on
 * AppUtils.networkQueue, stores it in the activity's clientInfo, and on success also downloads the
 * client icon. It then posts ShowClientInfoTask or ClientErrorTask to the main thread. Both read
 * clientInfo, and ClientErrorTask also uses the intent kept here to carry the error back.
 */
package im.potato.potato_sdk;

import android.content.Intent;
import android.graphics.Bitmap;

import im.potato.potato_sdk.http.HttpClient;
import im.potato.potato_sdk.log.Logger;
import im.potato.potato_sdk.model.ThirdPartyClient;
import im.potato.potato_sdk.utils.AppUtils;
import im.potato.potato_sdk.utils.ServerConfig;

final class ThirdPartyClientTask implements Runnable {

	final LoginActivity activity;
	private String clientId;
	final Intent intent;

	ThirdPartyClientTask(LoginActivity activity, String clientId, Intent intent) {
		this.activity = activity;
		this.clientId = clientId;
		this.intent = intent;
	}

	@Override
	public final void run() {
		HttpClient httpClient = new HttpClient("GET", "inner/get_client_info/" + clientId);
		String html = httpClient.execute();
		ThirdPartyClient thirdPartyClient = new ThirdPartyClient();
		// A response starting with ServerConfig.errorPrefix is not parsed as JSON. It becomes a
		// failed ThirdPartyClient with code -1 and the raw text as its message, which
		// ClientErrorTask later rewrites.
		if (html.startsWith(ServerConfig.errorPrefix)) {
			thirdPartyClient.success = false;
			thirdPartyClient.code = -1;
			thirdPartyClient.message = html;
		} else {
			thirdPartyClient = (ThirdPartyClient) thirdPartyClient.parseJson(html);
		}
		Logger.log("thirdPartyClient:" + thirdPartyClient.toString());
		// Assigned before either task is posted, so the main-thread task finds it set.
		activity.clientInfo = thirdPartyClient;
		Runnable runnable;
		if (activity.clientInfo.success) {
			String clientIconUrl = activity.clientInfo.clientIcon;
			Bitmap bitmap = new HttpClient().downloadBitmap(clientIconUrl);
			runnable = activity.pendingTask = new ShowClientInfoTask(this, bitmap);
		} else {
			runnable = new ClientErrorTask(this);
		}
		AppUtils.postToMain(runnable);
	}
}
