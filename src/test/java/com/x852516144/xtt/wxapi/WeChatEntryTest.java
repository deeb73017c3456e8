/*
 * Drives the app's two WeChat entry activities with intents that the WeChat SDK's own sender
 * builds, then checks what they broadcast or start. Each test first starts the app. fromWeChat
 * packs one response or request into an SDK bundle and catches the intent that Robolectric
 * records. lastBroadcast asserts the action and package of the newest broadcast. UzWx.miniToApp is
 * static and one test sets it, so it is cleared after every test to keep the tests apart.
 */
package com.x852516144.xtt.wxapi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.x852516144.xtt.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Intents built the way the WeChat app builds them, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class WeChatEntryTest {

    /**
     * The Robolectric application, whose shadow records every activity started and every broadcast
     * sent during a test.
     */
    private Application app;

    @Before
    public void startApp() throws Exception {
        TestApp.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void forgetMiniProgramCallback() {
        // The field is static, so without this one test's callback would still be set in the next
        // test.
        UzWx.miniToApp = null;
    }

    /**
     * A response wins when one is given; req is used only when resp is null, so at least one of
     * them must be non-null.
     */
    private Intent fromWeChat(Class<? extends Activity> target, BaseResp resp, BaseReq req) {
        Bundle payload = new Bundle();
        if (resp != null) {
            resp.toBundle(payload);
        } else {
            req.toBundle(payload);
        }
        // Tags the payload with the SDK's message token, the mark the intents built without the
        // SDK lack.
        payload.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = target.getName();
        args.bundle = payload;
        args.content = "wechat";
        // Robolectric does not launch the target but records the started intent, and the next line
        // takes it back from the application's shadow for the test to build the activity with.
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Only the newest broadcast is checked, so broadcasts sent earlier in the same test do not
     * matter; with no broadcast at all, get fails with an index error rather than an assertion.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // The action is the package name with the suffix appended, for example the package
        // followed by ".weixinshare".
        assertEquals(app.getPackageName() + action, intent.getAction());
        // The broadcast must be limited to the app's own package.
        assertEquals(app.getPackageName(), intent.getPackage());
        return intent;
    }

    @Test
    public void loginResponseIsBroadcast() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, resp, null)).setup().get();
        Bundle extras = lastBroadcast(".weixinshare").getExtras();
        // The values are compared as one list so a failure shows all four. errCode is 0 because a
        // new response leaves it at its default, and type is the SDK's auth command. For msg, only
        // its presence is checked.
        assertEquals(Arrays.asList(0, ConstantsAPI.COMMAND_SENDAUTH, "auth-code", true),
                Arrays.asList(extras.get("errCode"), extras.get("type"), extras.get("code"), extras.containsKey("msg")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachResponseTypeCarriesItsOwnExtrasAlsoOnANewIntent() {
        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "from-mini";
        // The controller is kept so that later intents reach the same activity through
        // onNewIntent, as when WeChat calls back into an entry activity that is already running.
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, mini, null)).setup();
        assertEquals("from-mini", lastBroadcast(".weixinshare").getStringExtra("extMsg"));
        assertTrue(controller.get().isFinishing());

        ShowMessageFromWX.Req subscribe = new ShowMessageFromWX.Req();
        subscribe.message = new WXMediaMessage();
        // A subscribe-message reply comes as a ShowMessageFromWX request whose messageExt holds a
        // query string; each parameter is expected under its own extra.
        subscribe.message.messageExt = "weixin://x?wx_internal_resptype=subscribemessage&ret=0&openid=O"
                + "&template_id=T&scene=7&action=confirm&reserved=R";
        controller.newIntent(fromWeChat(WXEntryActivity.class, null, subscribe));
        Bundle extras = lastBroadcast(".weixinshare").getExtras();
        // scene is expected as the Integer 7, so the text "7" from the query must be parsed, not
        // copied.
        assertEquals(Arrays.asList(ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE, "T", "confirm", "O", "R", 7),
                Arrays.asList(extras.get("type"), extras.get("templateId"), extras.get("action"),
                        extras.get("openId"), extras.get("reserved"), extras.get("scene")));

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        controller.newIntent(fromWeChat(WXEntryActivity.class, share, null));
        extras = lastBroadcast(".weixinshare").getExtras();
        // A share response must carry exactly these three keys, with nothing left over from the
        // two earlier responses handled by the same activity.
        assertEquals(new HashSet<>(Arrays.asList("errCode", "type", "msg")), extras.keySet());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, extras.getInt("errCode"));
    }

    @Test
    public void getMessageRequestOpensTheAppWithTheIntentsExtras() {
        Intent incoming = fromWeChat(WXEntryActivity.class, null, new GetMessageFromWX.Req());
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, incoming).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), started.getComponent().getClassName());
        // The started launcher must get the same extra keys as the intent from WeChat, so the
        // request reaches the app unchanged.
        assertEquals(incoming.getExtras().keySet(), started.getExtras().keySet());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appExtensionMessageOpensTheAppWithItsParameters() {
        List<JSONObject> miniToApp = new ArrayList<>();
        // Stands in for a script waiting for a mini program to return; each result the callback
        // gets is added to miniToApp.
        UzWx.miniToApp = new UZModuleContext("{}", app, miniToApp::add);
        WXAppExtendObject extension = new WXAppExtendObject();
        extension.extInfo = "page=1";
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(extension);
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, null, req)).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), started.getComponent().getClassName());
        // The extInfo "page=1" is expected back as JSON under app_params, both here and, on the
        // next checks, as the single callback result.
        assertEquals("{\"app_params\":\"page=1\"}", started.getStringExtra("wx_arguments"));
        // Compared with equals, so any flag besides single-top and new-task makes the test fail.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals("[{\"app_params\":\"page=1\"}]", miniToApp.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payResultIsBroadcast() throws Exception {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, resp, null)).setup().get();
        // -2 is ERR_USER_CANCEL passed through; the default 0 comes back only when the extra is
        // absent.
        assertEquals(-2, lastBroadcast(".weixinpay").getIntExtra("errCode", 0));
        assertTrue(activity.isFinishing());
        String appId = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData.getString("wx_appid");
        // Both modules' helpers must return the wx_appid that was read straight from the manifest
        // meta-data.
        assertEquals(Arrays.asList(appId, appId), Arrays.asList(
                com.uzmap.pkg.uzmodules.uzWx.utils.Util.getAppId(app), com.uzmap.pkg.uzmodules.uzWxPay.Util.getAppId(app)));
    }

    @Test
    public void intentsNotFromWeChatAreIgnored() {
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)).setup();
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent(app, WXPayEntryActivity.class)).setup();
        // Intents without the SDK payload must lead to no broadcast from either activity; whether
        // the activities finish is not checked.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
