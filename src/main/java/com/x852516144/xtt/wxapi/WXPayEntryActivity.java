/*
 * Receives WeChat Pay results. onCreate and onNewIntent feed each intent to the IWXAPI, which
 * calls onResp. onResp broadcasts the errCode only within this package under the action
 * "<package>.weixinpay" and then finishes. Requests from WeChat are ignored.
 */
package com.x852516144.xtt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWxPay.Util;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mWxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app id comes from the uzWxPay Util, which is a different class from the one
        // WXEntryActivity uses.
        String appId = Util.getAppId(getApplicationContext());
        mWxApi = WXAPIFactory.createWXAPI(this, appId);
        mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the latest intent before it is handled.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("wxPay",String.valueOf(resp.errCode));
        Log.e("wxPay",String.valueOf(resp.errStr));

        Intent intent = new Intent();
        // Only errCode is forwarded; errStr is logged but not broadcast.
        intent.putExtra("errCode",resp.errCode);
        intent.setAction(getPackageName()+".weixinpay");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }
}
