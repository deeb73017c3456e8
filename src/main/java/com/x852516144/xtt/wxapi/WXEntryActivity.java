/*
 * Receives WeChat callbacks that arrive as intents. onCreate and onNewIntent pass each intent to
 * the IWXAPI, which calls back onReq or onResp. Requests are forwarded to EntranceActivity, either
 * with the original extras or as a JSON string. Responses are repackaged into a broadcast that
 * only this package receives. Every response path, and every request path, even one that throws,
 * finishes the activity. The api field is set in onCreate and must exist before
 * onNewIntent uses it.
 */
package com.x852516144.xtt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    /**
     * Created once in onCreate and reused by onNewIntent, so every intent this instance receives
     * goes through the same handler.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Robin", "=========onCreate============");
        String appId = Util.getAppId(getApplicationContext());

        // The third argument is the SDK's signature-check flag, passed as false here.
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Robin", "=========onNewIntent============");
        // Updates the stored intent so later getIntent calls, such as the one in goToGetMsg, see
        // this intent rather than the one that launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e("Robin", "=========onReq============");
        try{
            if(null!=req){
                // COMMAND_GETMESSAGE_FROM_WX hands the whole intent over to EntranceActivity. Any
                // other type is cast to ShowMessageFromWX.Req, and its app extension's extInfo is
                // wrapped as {"app_params": extInfo}.
                if (req.getType()==ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX){
                    goToGetMsg();
                }else {
                    Log.e("Robin", "=========req is not null ============");
                    ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req)req;
                    if(null != showReq){
                        Log.e("Robin", "=========showReq is not null ============");
                        WXMediaMessage wxMsg = showReq.message;
                        WXAppExtendObject  obj = (WXAppExtendObject) wxMsg.mediaObject;
                        String extInfo = obj.extInfo;
                        JSONObject result= new JSONObject();
                        result.put("app_params", extInfo);
                        // When a UzWx.miniToApp callback is set, it receives the same JSON before
                        // the entry activity is started.
                        if(null != UzWx.miniToApp){
                            UzWx.miniToApp.success(result, false);
                        }
                        startMyActivity(result);
                        finish();
                    }
                }
            }
        }catch (Exception e){
            finish();
        }

    }

    /**
     * Copies every extra of the current intent onto an explicit intent for EntranceActivity, then
     * closes this activity.
     */
    private void goToGetMsg() {
        Intent intent = new Intent(this, EntranceActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }


    /**
     * SINGLE_TOP delivers the intent to an existing EntranceActivity instance if one is on top.
     * The JSON travels as the string extra "wx_arguments". The caller does the finish.
     */
    private void startMyActivity(JSONObject result){

        Intent intent = new Intent(this, EntranceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("wx_arguments", result.toString());
        startActivity(intent);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("Robin", "=========onResp============");
        // errCode, type and msg are always sent. Extras specific to each response type are added
        // in the branches below.
        Intent intent = new Intent();
        intent.putExtra("errCode", resp.errCode);
        intent.putExtra("type", resp.getType());
        intent.putExtra("msg", resp.errStr);
        //微信登录
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {

            // For login, the broadcast carries the authorization code taken from SendAuth.Resp.
            String authResult = ((SendAuth.Resp) resp).code;
            intent.putExtra("code", authResult);
        }
        // 启动小程序
        else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {

            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData = launchMiniProResp.extMsg;
            intent.putExtra("extMsg", extraData);
        }
        //小程序发送的订阅消息 打开的回调
        else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            intent.putExtra("templateId", subscribeMsgResp.templateID);
            intent.putExtra("action", subscribeMsgResp.action);
            intent.putExtra("openId", subscribeMsgResp.openId);
            intent.putExtra("reserved", subscribeMsgResp.reserved);
            intent.putExtra("scene", subscribeMsgResp.scene);
        }
        // The action is the package name plus ".weixinshare", so com.x852516144.xtt gives
        // "com.x852516144.xtt.weixinshare". setPackage limits delivery to receivers inside this
        // app.
        intent.setAction(getPackageName() + ".weixinshare");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // This switch only logs. The broadcast has already gone out whatever the result was.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.v(TAG, "发送被拒绝");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_OK:
                Log.v(TAG, "发送成功");
                break;
            default:
                Log.v(TAG, "发送返回");
                break;
        }

        // Runs for every response, so this activity never stays open after handling one.
        finish();
    }
}
