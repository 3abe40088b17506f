/*
 * Tests two WeChat paths outside the bridge. WXEntryActivity is started with an intent that
 * carries no SDK message, and WeChat's refresh broadcast must lead to a register broadcast naming
 * the app's appId.
 */
package com.allazo.bemyeye;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.allazo.bemyeye.wxapi.WXEntryActivity;
import com.tencent.mm.WeChatStandIn;
import com.tencent.mm.opensdk.constants.ConstantsAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WXEntryActivity without an SDK message, and AppRegister on WeChat's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void entryWithoutSdkMessageFinishesWithItsOwnApi() {
        // With no shared API, the activity has to create one itself. The non-null API checked
        // after it finishes shows that it did.
        BridgeSingleton.getInstance().setWxApi(null);
        Intent plain = new Intent(app, WXEntryActivity.class);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, plain).setup().get().isFinishing());
        assertNotNull(BridgeSingleton.getInstance().getWxApi());
    }

    @Test
    public void refreshBroadcastRegistersAppWithWeChat() {
        // The package is installed first because the register broadcast is checked only after
        // WeChat's refresh, which the next line sends.
        WeChatStandIn.install(app);
        app.sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
        shadowOf(Looper.getMainLooper()).idle();
        // The app's reply is a register broadcast whose content carries the appId from the config.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                ConstantsAPI.ACTION_HANDLE_APP_REGISTER.equals(intent.getAction())
                        && String.valueOf(intent.getStringExtra(ConstantsAPI.CONTENT)).contains("YOUR_WECHAT_APP_ID")));
    }
}
