/*
 * Receives an app-link intent, checks its data address, forwards it to MainActivity in the
 * deep_link_data extra with from_deep_link set, and finishes right away so this screen never stays
 * in the back stack.
 */
package com.pelvatra.android;

import app.dialog.Logger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 딥링크 URL을 수신해 MainActivity로 데이터를 전달하는 중간 액티비티입니다.
 */
public class DeepLinkHandlerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {

        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();

        String deeplinkUrl = resolveDeepLinkData(appLinkData);
        Logger.logInfo("appLinkAction : " + appLinkAction);
        Logger.logInfo("appLinkData : " + appLinkData);
        Logger.logInfo("GOOD appLinkData : " + deeplinkUrl);

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("from_deep_link", true);
        mainIntent.putExtra("deep_link_data", deeplinkUrl);
        startActivity(mainIntent);
        finish();
    }

    /**
     * 검증된 소스만 전달하기 위해 URL 포맷을 확인하고 기본값을 적용합니다.
     */
    private String resolveDeepLinkData(Uri appLinkData) {

        if (appLinkData == null) {

            return "https://m.shopping.example/applink/";
        }

        String urlString = appLinkData.toString();
        if (urlString != null && urlString.startsWith("https://m.shopping.example/applink/")) {

            return urlString;
        }

        return "https://m.shopping.example/applink/";
    }
}
