package com.pelvatra.android;

import app.gallery.NotificationItem;
import app.obdenia.ObdeNiaFragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Keyword-alarm history: hosts ObdeNiaFragment. The top button closes the screen, the middle one
 * opens the site's keyword settings page in MainActivity, the bottom one the app's alarm settings.
 */
public class ObdeNiaActivity extends AppCompatActivity {
    public ArrayList<NotificationItem> historyItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After re-creation the fragment manager restores the fragment
        // itself, and a second replace would build a new copy in its place.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ObdeNiaFragment(this)).commit();
        }
    }

    public void handleTopButton() {
        finish();
    }

    public void handleMiddleButton() {
        openUrl("https://m.forum.example/new/keyword_alarm.php");
    }

    public void handleBottomButton() {
        startActivity(new Intent(this, UserPreferencesActivity.class));
    }

    /**
     * Hands the url to MainActivity, which loads it, and closes this screen.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task gets this intent in
        // onNewIntent instead of being started again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", url);
        intent.putExtra("OPEN_URL", true);
        startActivity(intent);
        finish();
    }
}
