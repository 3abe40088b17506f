/*
 * Holds one process-wide IWXAPI so that WechatLoginPlugin's load, initialize and login all share
 * the same WeChat instance; the holder is created lazily on the first getInstance call.
 */
package com.allazo.bemyeye;

import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class BridgeSingleton {
    private static final String TAG = "BridgeSingleton";
    private IWXAPI wxApi;
    private static BridgeSingleton instance;

    /**
     * Synchronized so that concurrent first calls cannot create two holders.
     */
    public static synchronized BridgeSingleton getInstance() {
        if (instance == null) {
            instance = new BridgeSingleton();
            Log.d(TAG, "getInstance: 创建新的BridgeSingleton实例");
        }
        return instance;
    }

    public void setWxApi(IWXAPI api) {
        Log.d(TAG, "setWxApi: 设置API实例" + (api != null ? "成功" : "失败，API为空"));
        // A null api is stored as given, which makes login reject until another instance is set.
        this.wxApi = api;
    }

    public IWXAPI getWxApi() {
        Log.d(TAG, "getWxApi: 获取API实例" + (wxApi != null ? "成功" : "失败，API为空"));
        return wxApi;
    }
}
