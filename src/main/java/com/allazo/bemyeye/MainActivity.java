/*
 * Hosts the Capacitor web bridge with the WechatLogin plugin made available to the web layer.
 */
package com.allazo.bemyeye;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate builds the bridge, or the web side
        // cannot reach them.
        registerPlugin(WechatLoginPlugin.class);
        super.onCreate(savedInstanceState);
    }

    private boolean isPrivacyAccepted() {
        android.content.SharedPreferences prefs = getSharedPreferences("privacy", MODE_PRIVATE);
        return prefs.getBoolean("accepted", false);
    }

}
