/*
 * Bridges a Capacitor web layer to the WeChat OpenSDK for login. load() builds and registers an
 * IWXAPI from the plugin config and parks it in BridgeSingleton. initialize() reuses or creates
 * that instance, registers it with the caller's appId and returns diagnostics. login() sends a
 * SendAuth request through the same shared instance. The pending login call is held in the static
 * savedCall until the static onAuthSuccess or onAuthFail settles it, so those callbacks work
 * without a plugin instance.
 */
package com.allazo.bemyeye;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The JavaScript side reaches this plugin by the name given here; MainActivity registers the class
 * before the bridge starts.
 */
@CapacitorPlugin(name = "WechatLogin")
public class WechatLoginPlugin extends Plugin {
    /**
     * Static so that the static auth callbacks can reach it. It holds at most one pending login,
     * and a later login call replaces one that has not been settled.
     */
    private static PluginCall savedCall;
    /**
     * Set only at the end of initialize; login reads the singleton instead of this field.
     */
    private IWXAPI api;
    private static final String TAG = "WechatLoginPlugin";
    
    /**
     * Runs when Capacitor loads the plugin. Exceptions are caught and logged so loading continues,
     * and in that case the singleton may stay empty until initialize runs.
     */
    @Override
    public void load() {
        super.load();
        // 在插件加载时初始化微信SDK
        try {
            // 从配置中获取AppID
            String appId = getConfig().getString("appId");
            Log.d(TAG, "load: 从配置获取AppID: " + appId);
            Log.d(TAG, "load: 当前包名: " + getContext().getPackageName());
            
            // 创建微信API实例
            IWXAPI wxApi = WXAPIFactory.createWXAPI(getContext(), appId, true);
            Log.d(TAG, "load: API实例创建" + (wxApi != null ? "成功" : "失败"));
            
            // 注册到微信
            boolean registerResult = wxApi.registerApp(appId);
            // The instance is stored in the singleton even when registration returns false; the
            // result is only logged.
            Log.d(TAG, "load: registerApp结果: " + registerResult);
            
            // 保存API实例到BridgeSingleton
            BridgeSingleton.getInstance().setWxApi(wxApi);
            Log.d(TAG, "load: API实例已保存到BridgeSingleton");
            
            // 检查微信是否已安装
            boolean isInstalled = wxApi.isWXAppInstalled();
            Log.d(TAG, "load: 微信是否已安装: " + isInstalled);
            
            // 检查应用签名信息
            try {
                // This lookup only logs how many signatures exist, and its failure is caught
                // locally so it cannot skip the success log below.
                android.content.pm.PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                Log.d(TAG, "load: 应用签名数量: " + (packageInfo.signatures != null ? packageInfo.signatures.length : 0));
            } catch (Exception e) {
                Log.e(TAG, "load: 获取签名信息失败", e);
            }
            
            Log.i(TAG, "SDK initialized with appId: " + appId);
        } catch (Exception e) {
            Log.e(TAG, "Initialization failed", e);
            e.printStackTrace();
        }
    }

    /**
     * Resolves whenever appId is present and rejects only when it is missing. Each diagnostic step
     * appends to debugInfo, which is returned together with registered, packageName and
     * wxInstalled.
     */
    @PluginMethod
    public void initialize(PluginCall call) {
        StringBuilder debugInfo = new StringBuilder();
        // 获取AppID
        String appId = call.getString("appId");
        Log.d(TAG, "initialize: 开始初始化微信SDK，AppID: " + appId);
        debugInfo.append("AppId: ").append(appId != null ? appId : "null").append("\n");
        
        // Only a null appId is rejected at this point.
        if (appId == null) {
            Log.e(TAG, "initialize: AppID为空，初始化失败");
            call.reject("必须提供微信AppID");
            return;
        }
        
        // 检查包名是否正确
        String packageName = getContext().getPackageName();
        Log.d(TAG, "initialize: 应用包名: " + packageName);
        debugInfo.append("包名: ").append(packageName).append("\n");
        
        // 检查类名是否正确
        String className = this.getClass().getName();
        String packageNameClass = this.getClass().getPackage().getName();
        Log.d(TAG, "initialize: 插件类名: " + className);
        Log.d(TAG, "initialize: 插件包名: " + packageNameClass);
        debugInfo.append("插件类名: ").append(className).append("\n");
        debugInfo.append("插件包名: ").append(packageNameClass).append("\n");
        
        // 从BridgeSingleton获取API实例
        IWXAPI wxApi = BridgeSingleton.getInstance().getWxApi();
        // When load stored nothing, a fresh instance is built with the caller's appId and stored,
        // so that a later login can find it.
        if (wxApi == null) {
            // 如果BridgeSingleton中没有API实例，创建一个新的
            Log.d(TAG, "initialize: BridgeSingleton中API为空，创建新实例");
            debugInfo.append("BridgeSingleton中API为空，创建新实例\n");
            wxApi = WXAPIFactory.createWXAPI(getContext(), appId, true);
            Log.d(TAG, "initialize: 新API实例创建" + (wxApi != null ? "成功" : "失败"));
            BridgeSingleton.getInstance().setWxApi(wxApi);
        } else {
            Log.d(TAG, "initialize: 使用BridgeSingleton中已有API实例");
            debugInfo.append("使用BridgeSingleton中已有API实例\n");
        }
        
        // 注册AppID
        boolean registerResult = wxApi.registerApp(appId);
        // Registration runs on both paths, so an instance that load built from the config appId is
        // registered again here with the caller's appId.
        Log.d(TAG, "initialize: registerApp结果: " + registerResult);
        debugInfo.append("registerApp结果: ").append(registerResult).append("\n");
        
        // 检查微信是否已安装
        boolean isInstalled = wxApi.isWXAppInstalled();
        Log.d(TAG, "initialize: 微信是否已安装: " + isInstalled);
        debugInfo.append("微信是否已安装: ").append(isInstalled).append("\n");
        
        // 微信回调Activity的期望类名
        String expectedCallbackClass = getContext().getPackageName() + ".wxapi.WXEntryActivity";
        // The expected callback class is derived from the running package name, not from this
        // plugin's class package.
        Log.d(TAG, "initialize: 期望的WXEntryActivity类名: " + expectedCallbackClass);
        debugInfo.append("期望的WXEntryActivity类名: ").append(expectedCallbackClass).append("\n");
        
        // 检查微信回调Activity是否存在
        try {
            // Class.forName only proves the class is compiled into the app; whether it is declared
            // as an activity is checked separately below.
            Class<?> callbackClass = Class.forName(expectedCallbackClass);
            Log.d(TAG, "initialize: WXEntryActivity类存在: " + callbackClass.getName());
            debugInfo.append("WXEntryActivity类存在\n");
            debugInfo.append("WXEntryActivity类全名: ").append(callbackClass.getName()).append("\n");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "initialize: WXEntryActivity类不存在: " + e.getMessage(), e);
            debugInfo.append("WXEntryActivity类不存在，请检查包名和路径\n");
            debugInfo.append("错误信息: ").append(e.getMessage()).append("\n");
        }
        
        // 检查应用签名信息
        try {
            android.content.pm.PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES);
            Log.d(TAG, "initialize: 应用签名数量: " + (packageInfo.signatures != null ? packageInfo.signatures.length : 0));
            
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                String signature = packageInfo.signatures[0].toCharsString();
                // Only the first signature is used, and the log shows at most its first 100
                // characters; for example, a 700-character string logs characters 0 to 99.
                Log.d(TAG, "initialize: 应用签名(前100字符): " + (signature.length() > 100 ? signature.substring(0, 100) : signature));
            }
        } catch (Exception e) {
            Log.e(TAG, "initialize: 获取签名信息失败", e);
        }
        
        // 检查AndroidManifest.xml配置
        try {
            // Scans the declared activities for an exact name match with expectedCallbackClass;
            // the outcome is only logged and not added to debugInfo.
            android.content.pm.PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(packageName, android.content.pm.PackageManager.GET_ACTIVITIES);
            boolean found = false;
            if (packageInfo.activities != null) {
                for (android.content.pm.ActivityInfo activity : packageInfo.activities) {
                    Log.d(TAG, "initialize: 检测到Activity: " + activity.name);
                    if (activity.name.equals(expectedCallbackClass)) {
                        found = true;
                        Log.d(TAG, "initialize: 在AndroidManifest.xml中找到WXEntryActivity");
                        break;
                    }
                }
            }
            if (!found) {
                Log.e(TAG, "initialize: 在AndroidManifest.xml中未找到WXEntryActivity");
            }
        } catch (Exception e) {
            Log.e(TAG, "initialize: 检查AndroidManifest.xml配置失败", e);
        }
        
        // This is an empty string when no signature can be read, and that value is still reported
        // in debugInfo.
        String md5Signature = getMD5Signature(packageName);
        Log.d(TAG, "initialize: 应用MD5签名(用于微信开放平台): " + md5Signature);
        debugInfo.append("应用MD5签名(用于微信开放平台): ").append(md5Signature).append("\n");
        
        // The instance is cached here only after all checks; the early rejection above leaves this
        // field untouched.
        this.api = wxApi;
        Log.d(TAG, "initialize: 完成初始化，返回结果");
        JSObject result = new JSObject();
        result.put("registered", registerResult);
        result.put("debugInfo", debugInfo.toString());
        result.put("packageName", packageName);
        result.put("wxInstalled", isInstalled);
        call.resolve(result);
    }

    /**
     * On success this call is left pending and settled by onAuthSuccess or onAuthFail. It is
     * rejected here only when no API instance exists, WeChat is not installed or sendReq fails.
     */
    @PluginMethod
    public void login(PluginCall call) {
        Log.d(TAG, "login: 开始调用微信登录");
        // 从BridgeSingleton获取API实例
        IWXAPI wxApi = BridgeSingleton.getInstance().getWxApi();
        // The API comes only from the singleton, so a login made before load or initialize has
        // stored one rejects here.
        if (wxApi == null) {
            Log.e(TAG, "login: API实例为空，请先初始化");
            call.reject("请先调用initialize方法初始化微信API");
            return;
        }
        
        // 检查微信是否已安装
        if (!wxApi.isWXAppInstalled()) {
            Log.e(TAG, "login: 微信未安装");
            call.reject("未安装微信应用");
            return;
        }
        
        // Saved before sendReq so a callback can find it, and cleared again if sending fails so a
        // later callback cannot settle a call that was already rejected.
        savedCall = call;
        Log.d(TAG, "login: 保存回调并发送授权请求");
        // Scope and state are fixed strings set on the request before it is sent.
        final SendAuth.Req req = new SendAuth.Req();
        // 授权范围，snsapi_userinfo表示获取用户个人信息
        req.scope = "snsapi_userinfo";
        // 自定义状态值
        req.state = "wechat_sdk_login";
        
        // 发送授权请求
        boolean result = wxApi.sendReq(req);
        Log.d(TAG, "login: 发送授权请求结果: " + result);
        // A true result only means the request was handed off; the call stays pending until
        // onAuthSuccess or onAuthFail settles it.
        if (!result) {
            savedCall = null;
            call.reject("发送授权请求失败");
        }
    }
    
    /**
     * Only logs the intent; it passes nothing to the SDK and settles no call.
     */
    public static void handleIntent(android.content.Intent intent) {
        Log.d(TAG, "handleIntent: 收到Intent: " + (intent != null ? intent.toString() : "null"));
    }
    
    /**
     * Resolves the saved login with a code field and then clears it. If no login is pending, the
     * code is dropped after an error log.
     */
    public static void onAuthSuccess(String code) {
        Log.d(TAG, "onAuthSuccess: 微信授权成功");
        if (savedCall != null) {
            JSObject result = new JSObject();
            // 授权码
            result.put("code", code);
            savedCall.resolve(result);
            savedCall = null;
            Log.d(TAG, "onAuthSuccess: 已返回code给前端");
        } else {
            Log.e(TAG, "onAuthSuccess: savedCall为空，无法返回结果");
        }
    }
    
    /**
     * Rejects the saved login with errMsg as the message and errCode as a string error code, for
     * example -2 becomes "-2", then clears it.
     */
    public static void onAuthFail(int errCode, String errMsg) {
        Log.e(TAG, "onAuthFail: 微信授权失败，错误码: " + errCode + ", 错误信息: " + errMsg);
        if (savedCall != null) {
            // 返回错误信息给前端
            savedCall.reject(errMsg, String.valueOf(errCode));
            savedCall = null;
            Log.d(TAG, "onAuthFail: 已返回错误信息给前端");
        } else {
            Log.e(TAG, "onAuthFail: savedCall为空，无法返回错误信息");
        }
    }
    
    /**
     * Hashes the character form of the first signature rather than its raw bytes; a failed lookup
     * or an empty signature array yields "".
     */
    private String getMD5Signature(String packageName) {
        // 此MD5签名用于微信开放平台配置应用签名校验
        try {
            android.content.pm.PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                // 计算签名的MD5值
                String signature = packageInfo.signatures[0].toCharsString();
                return MD5(signature);
            }
        } catch (Exception e) {
            Log.e(TAG, "getMD5Signature: 获取签名信息失败", e);
        }
        return "";
    }
    
    /**
     * The bytes come from getBytes() in the platform default charset, and a missing MD5 provider
     * yields "".
     */
    private String MD5(String s) {
        // 使用标准的MD5算法计算字符串的MD5值
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes());
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                // Masking with 0xFF and OR-ing with 0x100 gives three hex digits, so
                // substring(1,3) always keeps two. For example, byte 0x0A gives "10a" then "0a",
                // and byte -1 gives "1ff" then "ff".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5: 计算MD5失败", e);
            return "";
        }
    }
}
