/*
 * Shows the bundled privacy.html asset full-screen in a WebView created in code, and hides the
 * action bar when one exists.
 */
package com.allazo.bemyeye;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyWebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WebView webView = new WebView(this);
        setContentView(webView);
        
        // 隐藏标题栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        
        // 加载隐私协议
        webView.loadUrl("file:///android_asset/privacy.html");
    }
}
