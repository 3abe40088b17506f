/*
 * Shows a consent dialog that cannot be cancelled and stores acceptance under the "accepted" key
 * of the "privacy" preferences that SplashActivity reads. Accepting restarts SplashActivity and
 * refusing closes this screen. Viewing the policy opens PrivacyWebViewActivity, and the dialog
 * shows again on return.
 */
package com.allazo.bemyeye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {
    /**
     * Stops onResume from opening a second dialog while one is already showing; the neutral button
     * resets it so the dialog reappears after the policy page closes.
     */
    private boolean dialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isPrivacyAccepted() && !dialogShown) {
            showPrivacyDialog();
            dialogShown = true;
        }
    }

    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means the back key or a tap outside cannot dismiss the dialog, so
        // the user must pick one of the three buttons.
        builder.setTitle("隐私政策")
               .setMessage("请您阅读并同意隐私政策后使用本应用。点击\"同意\"即表示您已阅读并同意我们的隐私政策。")
               .setCancelable(false)
               .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       setPrivacyAccepted();
                       dialog.dismiss();
                   }
               })
               .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                       finish();
                   }
               })
               .setNeutralButton("查看隐私协议", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       // AlertDialog dismisses itself after any button click, so this reset is
                       // what lets onResume show the dialog again when the user comes back.
                       dialogShown = false;
                       Intent intent = new Intent(PrivacyActivity.this, PrivacyWebViewActivity.class);
                       startActivity(intent);
                   }
               })
               .show();
    }

    private boolean isPrivacyAccepted() {
        android.content.SharedPreferences prefs = getSharedPreferences("privacy", MODE_PRIVATE);
        return prefs.getBoolean("accepted", false);
    }

    private void setPrivacyAccepted() {
        android.content.SharedPreferences prefs = getSharedPreferences("privacy", MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so the SplashActivity started next
        // already reads true.
        prefs.edit().putBoolean("accepted", true).apply();
        
        // 同意后以新任务并清除栈顶的方式重新进入启动页
        Intent intent = new Intent(this, SplashActivity.class);
        // Finishing after the start drops this screen, and SplashActivity then routes to
        // MainActivity because acceptance is now stored.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
