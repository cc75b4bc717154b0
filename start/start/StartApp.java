package start;

/*
 * The start command (README): runs the app under Robolectric as a device would. It brings up the
 * stand-in site, launches SplashActivity (or -Dstart.activity=Name with -Dstart.extras=k=v,...;
 * "true"/"false" values go in as booleans), runs the main looper past the splash delay and follows
 * each activity the app starts. For each screen it prints the activity, its title and its
 * WebView's URL and saves a screenshot under target/start/. A dialog that shows is saved too, and
 * its close button (ibClose) is tapped, as the user would, so the start goes on.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvatra.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Native graphics make draw() paint real pixels, so the screenshots are not blank.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File out = new File("target/start");
    private int shots = 0;

    @Test
    public void start() throws Exception {
        site.StandInSite.start();
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();

        String name = System.getProperty("start.activity", "SplashActivity");
        // A name without a dot is a class in com.pelvatra.android: "SplashActivity" gives
        // com.pelvatra.android.SplashActivity.
        Intent intent = new Intent().setClassName(app, name.contains(".") ? name : "com.pelvatra.android." + name);
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            // Skips the one empty pair the default "" gives, and pairs starting with '='. Only the
            // first '=' splits, so a value may hold more.
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }

        // At most 10 screens, so an app that keeps starting activities still ends the run.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // A short settle lets the first layout and WebView load run before the screen is
            // saved.
            settle(300);
            show(activity);
            // Past the splash delay; background work (the board list) gets its time too.
            settle(2500);
            // This is the latest dialog of the whole run; isShowing keeps one closed on an earlier
            // screen from being saved again.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("START dialog over " + cls.getSimpleName());
                shot(dialog.getWindow().getDecorView(), cls.getSimpleName() + "-dialog");
                View close = dialog.findViewById(R.id.ibClose);
                if (close != null) {
                    close.performClick();
                    settle(500);
                }
            }
            // Each call takes the intent off its queue. The application's queue is checked before
            // the activity's.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component ends the run, since Class.forName needs a class name.
            intent = next != null && next.getComponent() != null ? next : null;
        }
    }

    /**
     * Advances the looper clock in 100 ms steps, one more than millis/100: settle(300) idles 400
     * ms. The real sleep gives background threads wall time.
     */
    private void settle(long millis) throws InterruptedException {
        for (long t = 0; t <= millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs whatever is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(Activity activity) throws Exception {
        WebView webView = find(activity.getWindow().getDecorView());
        System.out.println("START screen " + activity.getClass().getSimpleName()
                + " | title: " + activity.getTitle()
                + " | url: " + (webView == null ? "-" : webView.getUrl()));
        shot(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
    }

    /**
     * Depth-first; the first WebView found wins.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void shot(View root, String name) throws Exception {
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        // A dialog's decor view may not be laid out yet. createBitmap rejects a zero size, so the
        // view is laid out at full screen size.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Numbered in saving order, e.g. 01-SplashActivity.png, then 02-SplashActivity-dialog.png.
        File file = new File(out, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("START saved " + file.getPath());
    }
}
