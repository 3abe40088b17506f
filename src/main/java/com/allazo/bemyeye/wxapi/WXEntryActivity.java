/*
 * Receives the callbacks that the WeChat app sends back into this app through the open SDK, and
 * turns a login authorization result into a call on WechatLoginPlugin. onCreate logs the package
 * signature and the incoming intent. It then takes the IWXAPI shared through BridgeSingleton,
 * creating and registering one there if none exists, and passes the intent to handleIntent, which
 * calls back into onReq or onResp on this activity. onNewIntent repeats that dispatch for an
 * intent delivered to an instance that already exists. Each callback finishes the activity, so the
 * activity lasts only for one round trip.
 */
package com.allazo.bemyeye.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.allazo.bemyeye.BridgeSingleton;
import com.allazo.bemyeye.WechatLoginPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * Set in onCreate, either from BridgeSingleton or newly created; onNewIntent uses it without a
     * null check, so it relies on onCreate having run first.
     */
    private IWXAPI api;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: WXEntryActivity被调用");
        Log.d(TAG, "onCreate: 当前Activity包名: " + getPackageName());
        Log.d(TAG, "onCreate: 当前Activity类名: " + getClass().getName());
        
        // 打印应用签名信息
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 
                PackageManager.GET_SIGNATURES);
            // The count falls back to 0 when the array is null, and only the first signature is
            // logged, cut to 100 characters; a 600-character signature logs only its first 100.
            Log.d(TAG, "onCreate: 应用签名数量: " + (info.signatures != null ? info.signatures.length : 0));
            if (info.signatures != null && info.signatures.length > 0) {
                String signature = info.signatures[0].toCharsString();
                Log.d(TAG, "onCreate: 应用签名(前100字符): " + 
                    (signature.length() > 100 ? signature.substring(0, 100) : signature));
            }
        } catch (Exception e) {
            // A failure to read package info is only logged, so signature logging never stops the
            // login flow.
            Log.e(TAG, "onCreate: 获取签名信息失败", e);
        }
        
        // 从桥接单例获取API实例
        api = BridgeSingleton.getInstance().getWxApi();
        
        // A new instance is stored back into BridgeSingleton so that later entries reuse the same
        // registered API.
        if (api == null) {
            Log.d(TAG, "onCreate: BridgeSingleton中API为空，创建新实例");
            // 如果单例中没有API实例，创建新实例
            api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", false);
            boolean registered = api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
            // The registration result is only logged; a false result does not stop intent
            // handling.
            Log.d(TAG, "onCreate: 新创建API实例注册结果: " + registered);
            BridgeSingleton.getInstance().setWxApi(api);
        } else {
            Log.d(TAG, "onCreate: 使用BridgeSingleton中已有API实例");
            Log.d(TAG, "onCreate: 微信是否已安装: " + api.isWXAppInstalled());
        }
        
        // 处理微信传递的Intent
        try {
            // 记录Intent信息
            Intent intent = getIntent();
            Log.d(TAG, "onCreate: 收到Intent: " + (intent != null ? intent.toString() : "null"));
            if (intent != null) {
                Log.d(TAG, "onCreate: Intent Action: " + intent.getAction());
                Log.d(TAG, "onCreate: Intent Data: " + intent.getDataString());
                Log.d(TAG, "onCreate: Intent Extras: " + (intent.getExtras() != null ? String.valueOf(intent.getExtras().size()) : "null"));
                
                // 记录所有extras的键名，不记录其值（含授权码）
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        Log.d(TAG, "onCreate: Intent Extra [" + key + "]");
                    }
                }
            }
            
            // handleIntent parses the intent and dispatches it to onReq or onResp, and those
            // callbacks finish the activity; when it returns false no callback will run, so the
            // activity finishes here instead.
            boolean handled = api.handleIntent(getIntent(), this);
            Log.d(TAG, "onCreate: handleIntent结果: " + handled);
            
            if (!handled) {
                Log.e(TAG, "onCreate: handleIntent返回false，结束Activity");
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate: 处理Intent异常", e);
            e.printStackTrace();
            finish();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: 收到新Intent: " + (intent != null ? intent.toString() : "null"));
        // setIntent keeps getIntent() in step with the latest intent; unlike onCreate, a false
        // result here does not finish the activity.
        setIntent(intent);
        boolean handled = api.handleIntent(intent, this);
        Log.d(TAG, "onNewIntent: handleIntent结果: " + handled);
    }
    
    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, "onReq: 收到微信请求: " + (baseReq != null ? baseReq.getType() : "null"));
        // Requests that come from WeChat are not acted on; they are logged and the activity
        // closes.
        finish();
    }
    
    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "onResp: 收到微信响应，类型: " + baseResp.getType() + ", 错误码: " + baseResp.errCode);
        
        // Only SendAuth responses reach the plugin, and the cast is valid because the type was
        // checked first.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            Log.d(TAG, "onResp: 这是一个授权响应");
            
            // Each error code leads to exactly one plugin call: ERR_OK passes the authorization
            // code to onAuthSuccess, while a cancel sends ERR_USER_CANCEL with its message to
            // onAuthFail.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // 用户同意授权
                    String code = authResp.code;
                    Log.d(TAG, "onResp: 用户同意授权，已获取到code");
                    
                    // 通知插件授权成功
                    WechatLoginPlugin.onAuthSuccess(code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    // 用户取消授权
                    Log.d(TAG, "onResp: 用户取消授权");
                    WechatLoginPlugin.onAuthFail(baseResp.errCode, "用户取消授权");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    // 用户拒绝授权
                    Log.d(TAG, "onResp: 用户拒绝授权");
                    WechatLoginPlugin.onAuthFail(baseResp.errCode, "用户拒绝授权");
                    break;
                // Any other code is passed through unchanged to onAuthFail with a general failure
                // message.
                default:
                    // 其他错误
                    Log.e(TAG, "onResp: 授权失败，错误码: " + baseResp.errCode);
                    WechatLoginPlugin.onAuthFail(baseResp.errCode, "授权失败");
                    break;
            }
        } else {
            // Non-authorization responses are only logged, and the activity then finishes in both
            // branches.
            Log.d(TAG, "onResp: 非授权响应，类型: " + baseResp.getType());
        }
        
        // 结束当前Activity
        finish();
    }
}
