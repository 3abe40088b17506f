/*
 * Registers an app id with WeChat when a broadcast arrives, using a WeChat API created without an
 * app id. It then logs the registration result and whether WeChat is installed, and nothing is
 * stored or returned.
 */
package com.allazo.bemyeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    private static final String TAG = "AppRegister";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: 收到广播，开始注册应用到微信");
        Log.d(TAG, "onReceive: 包名: " + context.getPackageName());
        Log.d(TAG, "onReceive: Intent Action: " + (intent != null ? intent.getAction() : "null"));
        
        // 注册到微信
        IWXAPI api = WXAPIFactory.createWXAPI(context, null, false);
        Log.d(TAG, "onReceive: API实例创建" + (api != null ? "成功" : "失败"));
        
        // This instance is local and is never placed in BridgeSingleton, so it does not affect the
        // plugin's login path.
        boolean registered = api.registerApp("YOUR_WECHAT_APP_ID");
        Log.d(TAG, "onReceive: 注册结果: " + registered);
        Log.d(TAG, "onReceive: 微信是否已安装: " + api.isWXAppInstalled());
    }
}
