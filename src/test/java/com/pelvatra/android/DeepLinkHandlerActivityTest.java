package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String handOver(Uri link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link).setClass(app, DeepLinkHandlerActivity.class);
        Activity activity = Robolectric.buildActivity(DeepLinkHandlerActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("from_deep_link", false));
        return main.getStringExtra("deep_link_data");
    }

    @Test
    public void goodLinkIsHandedToMain() {
        assertEquals("https://m.shopping.example/applink/item?no=5", handOver(Uri.parse("https://m.shopping.example/applink/item?no=5")));
    }

    @Test
    public void foreignOrMissingLinkFallsBackToTheAppLinkRoot() {
        assertEquals("https://m.shopping.example/applink/", handOver(Uri.parse("https://evil.example/applink/x")));
        assertEquals("https://m.shopping.example/applink/", handOver(null));
    }
}
