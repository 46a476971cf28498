package host;

import static host.Host.lua;

import com.belvalor.MainManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renvilio.bojue.porcdxbl.wxapi.WXEntryActivity;

/**
 * The app's start: AppActivity under Robolectric, with SwtestApp from the manifest as its
 * application. It then plays the host's part for each job (the Lua side and the apps and servers
 * around the game) and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());

        // WeChat login: Lua names its callback, WeChat answers the login to WXEntryActivity.
        MainManager.setWxEntryCallback(1);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-4711";
        resp.state = "login";
        WXEntryActivity entry = Host.sendWeChatResp(activity, resp, WXEntryActivity.class);
        System.out.println("WeChat login reached Lua: " + lua(1) + ", entry finished: " + entry.isFinishing());
    }
}
