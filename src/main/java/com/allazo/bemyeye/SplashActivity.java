/*
 * Routes on launch: with no stored privacy acceptance it opens PrivacyActivity, otherwise
 * MainActivity. In both cases it finishes itself, so it never stays on the back stack.
 */
package com.allazo.bemyeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 检查隐私协议是否已同意
        android.content.SharedPreferences prefs = getSharedPreferences("privacy", MODE_PRIVATE);
        // A missing key counts as not accepted, so a fresh install always goes to PrivacyActivity
        // first.
        boolean privacyAccepted = prefs.getBoolean("accepted", false);
        
        if (!privacyAccepted) {
            // 未同意隐私协议，跳转到隐私页面
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
            finish();
        } else {
            // 已同意隐私协议，跳转到 MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
