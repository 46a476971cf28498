/*
 * Runs on AppUtils.networkQueue after the client login returns, and turns the client info loaded
 * earlier into a token with two POST requests. The first, inner/authorize, yields a session id;
 * the second, inner/token, exchanges that id and the user id for an AuthToken. Each failure ends
 * the activity through finishWithError with the matching message. On success the token goes to a
 * TokenDeliverTask on the main thread.
 */
package im.potato.potato_sdk;

import im.potato.potato_sdk.http.HttpClient;
import im.potato.potato_sdk.http.KeyValue;
import im.potato.potato_sdk.http.SdkConfig;
import im.potato.potato_sdk.model.ApplyAuth;
import im.potato.potato_sdk.model.AuthToken;
import im.potato.potato_sdk.model.ThirdPartyClient;
import im.potato.potato_sdk.utils.AppUtils;
import im.potato.potato_sdk.utils.LocalizedStrings;

final class AuthorizeTask implements Runnable {

	final LoginActivity activity;

	AuthorizeTask(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// clientInfo is set by ThirdPartyClientTask, so null here means that load never completed,
		// and the login is reported as failed.
		if (activity.clientInfo == null) {
			activity.finishWithError(LocalizedStrings.loginFailed);
		} else {
			if (activity.clientInfo.success) {
				ThirdPartyClient clientInfo = activity.clientInfo;
				HttpClient httpClient = new HttpClient("post", "inner/authorize");
				httpClient.addHeader(new SdkConfig("content-type", "application/x-www-form-urlencoded"));
				httpClient.addParam(new KeyValue("response_type", "token"));
				httpClient.addParam(new KeyValue("client_id", clientInfo.clientId));
				httpClient.addParam(new KeyValue("redirect_uri", clientInfo.redirectUri));
				httpClient.addParam(new KeyValue("state", "1"));
				String html = httpClient.execute();
				ApplyAuth applyAuth = new ApplyAuth();
				applyAuth = (ApplyAuth) applyAuth.parseJson(html);
				if (applyAuth.success) {
					// userId comes from the USER_ID extra in onActivityResult. For example, 42 is
					// sent as open_id "42", and a missing extra is sent as "0".
					String openId = "" + activity.userId;
					HttpClient httpClient2 = new HttpClient("post", "inner/token");
					httpClient2.addHeader(new SdkConfig("content-type", "application/x-www-form-urlencoded"));
					httpClient2.addParam(new KeyValue("session_id", applyAuth.sessionId));
					httpClient2.addParam(new KeyValue("open_id", openId));
					html = httpClient2.execute();
					AuthToken authToken = new AuthToken();
					authToken = authToken.parseJson(html);
					if (authToken.success) {
						// The task is recorded as pendingTask and then posted to the main thread,
						// where TokenDeliverTask sets the result.
						AppUtils.postToMain(activity.pendingTask = new TokenDeliverTask(this, authToken));
					} else {
						activity.finishWithError(authToken.message);
					}
				} else {
					activity.finishWithError(applyAuth.message);
				}
			} else {
				activity.finishWithError(activity.clientInfo.message);
			}
		}
	}

}
