/*
 * Drives MainActivity's Capacitor bridge in Robolectric. Each test starts the activity, posts
 * WechatLogin calls through the WebView's JavaScript interface as the web page would, and reads
 * back the script the bridge evaluates in answer. WeChat's replies come from WeChatStandIn and
 * reach the plugin when WXEntryActivity is started with them. Before a login, a marker script is
 * evaluated so a test can tell whether the call is still open or has already been settled.
 */
package com.allazo.bemyeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.allazo.bemyeye.wxapi.WXEntryActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.tencent.mm.WeChatStandIn;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's bridge, the WechatLogin plugin's calls and WeChat's answers. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This marker is evaluated as a script. getLastEvaluatedJavascript keeps returning it until
     * the bridge evaluates a newer answer.
     */
    private static final String PENDING = "pending";
    private Bridge bridge;
    private WebView webView;

    @Before
    public void startMainActivity() {
        // Robolectric has no system WebView package, whose version the bridge checks.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The shared API is cleared before the activity starts, so any API present afterwards was
        // set by the plugin's load, which pluginLoadRegistersApiFromConfig relies on.
        BridgeSingleton.getInstance().setWxApi(null);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        webView = bridge.getWebView();
    }

    /** Posts a WechatLogin call the way the web app does; returns the bridge's last answer. */
    private String call(String method, String options) throws InterruptedException {
        // The bridge exposes its MessageHandler to the page under "androidBridge". postMessage
        // takes the same JSON the web side sends: callbackId, pluginId, methodName and options.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"WechatLogin\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        CountDownLatch done = new CountDownLatch(1);
        // The call is handled on the bridge's own thread. A countdown queued behind it shows the
        // call has been taken off the queue; the test fails if that takes more than ten seconds.
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Answers are evaluated on the main looper, so it is drained before the last script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static JSONObject answer(String script) throws Exception {
        // Answers take the form window.Capacitor.fromNative({...}). Cutting the prefix and the
        // final parenthesis leaves the JSON, and a mismatch reports the whole script.
        String prefix = "window.Capacitor.fromNative(";
        assertTrue(script, script.startsWith(prefix));
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    @Test
    public void mainScreenServesWebAppWithPlugin() throws Exception {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("WechatLogin"));
        // This is a minimal main-frame GET for the root page, handed to the local server the way
        // the WebView would pass it.
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        try (InputStream body = bridge.getLocalServer().shouldInterceptRequest(page).getData()) {
            assertTrue(new String(body.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>BeMyEye</h1>"));
        }
    }

    @Test
    public void pluginLoadRegistersApiFromConfig() {
        assertNotNull(BridgeSingleton.getInstance().getWxApi());
        // The plugin's load creates the API from the appId in the config and logs that appId.
        assertTrue(ShadowLog.getLogsForTag("WechatLoginPlugin").stream()
                .anyMatch(log -> log.msg.equals("SDK initialized with appId: YOUR_WECHAT_APP_ID")));
    }

    @Test
    public void initializeResolvesWithDebugInfo() throws Exception {
        JSONObject answer = answer(call("initialize", "{\"appId\":\"wx0123456789abcdef\"}"));
        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("com.allazo.bemyeye", data.getString("packageName"));
        // WeChat is absent, so registration and the install check both answer false.
        assertFalse(data.getBoolean("registered"));
        assertFalse(data.getBoolean("wxInstalled"));
        assertTrue(data.getString("debugInfo").contains("AppId: wx0123456789abcdef\n"));
        assertTrue(data.getString("debugInfo").contains("WXEntryActivity类存在\n"));
    }

    @Test
    public void callsRejectedWithoutWhatTheyNeed() throws Exception {
        // The order matters. Without an appId, initialize rejects. Login then fails the install
        // check while the API created at load still exists, and only after clearing the API does
        // login fail on the missing API.
        assertEquals("必须提供微信AppID",
                answer(call("initialize", "{}")).getJSONObject("error").getString("message"));
        assertEquals("未安装微信应用", answer(call("login", "{}")).getJSONObject("error").getString("message"));
        BridgeSingleton.getInstance().setWxApi(null);
        assertEquals("请先调用initialize方法初始化微信API",
                answer(call("login", "{}")).getJSONObject("error").getString("message"));
        // WeChat is there, but has no activity to take the request, so sendReq answers false.
        installWeChat();
        // With activity checks on, starting an intent that no activity resolves fails. The
        // installed package declares no activities, so the SDK's request cannot be started.
        shadowOf(app).checkActivities(true);
        assertEquals("发送授权请求失败", answer(call("login", "{}")).getJSONObject("error").getString("message"));
    }

    private WeChatStandIn installWeChat() {
        WeChatStandIn wechat = WeChatStandIn.install(app);
        // In place of WeChat's certificate, which no stand-in has: an API that skips the check.
        BridgeSingleton.getInstance().setWxApi(WXAPIFactory.createWXAPI(app, "YOUR_WECHAT_APP_ID", false));
        return wechat;
    }

    /** Sends a login that must stay pending, and returns the stand-in's answer to it. */
    private Intent pendingLoginAnsweredWith(WeChatStandIn wechat, int errCode) throws Exception {
        // If login answered at once, the last script would be that answer instead of this marker.
        webView.evaluateJavascript(PENDING, null);
        assertEquals(PENDING, call("login", "{}"));
        // answer sends WeChat's reply through the SDK's channel, which starts WXEntryActivity. The
        // test reads that start from the application.
        wechat.answer(errCode);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts WXEntryActivity with WeChat's answer, as Android does; it always finishes. */
    private ActivityController<WXEntryActivity> deliver(Intent answer) {
        // setup creates the activity with the reply intent, and the activity hands the reply on
        // and finishes. Idling the main looper then lets the plugin's answer reach the WebView.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertTrue(entry.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void loginResolvesOnceWithWeChatCode() throws Exception {
        WeChatStandIn wechat = installWeChat();
        Intent answer = pendingLoginAnsweredWith(wechat, BaseResp.ErrCode.ERR_OK);
        ActivityController<WXEntryActivity> entry = deliver(answer);
        JSONObject result = answer(shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("login", result.getString("methodName"));
        // The code is read back from the reply because WeChatStandIn generates a random one for
        // each ERR_OK.
        String code = new SendAuth.Resp(answer.getExtras()).code;
        assertEquals(code, result.getJSONObject("data").getString("code"));
        // The one-time code goes to the web app alone, not to the device log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(code)));
        // A repeated answer reaches the activity again but settles nothing more.
        webView.evaluateJavascript(PENDING, null);
        // newIntent redelivers the same reply to the live activity, the way a second delivery
        // would reach it.
        entry.newIntent(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PENDING, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void loginRejectedWithWeChatRefusal() throws Exception {
        WeChatStandIn wechat = installWeChat();
        int[] errCodes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_SENT_FAILED};
        String[] messages = {"用户取消授权", "用户拒绝授权", "授权失败"};
        // Each refusal gets its own pending login. For example, ERR_USER_CANCEL must reject with
        // the first message, and its errCode, as a string, becomes the error's code.
        for (int i = 0; i < errCodes.length; i++) {
            deliver(pendingLoginAnsweredWith(wechat, errCodes[i]));
            JSONObject error = answer(shadowOf(webView).getLastEvaluatedJavascript()).getJSONObject("error");
            assertEquals(messages[i], error.getString("message"));
            assertEquals(String.valueOf(errCodes[i]), error.getString("code"));
        }
    }
}
