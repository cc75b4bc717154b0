/*
 * Loads pictures from the image host that StandInSite serves, started before each test, through
 * the task's execute(url).get with a two-second timeout.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoadTaskTest {

    @Before
    public void site() {
        StandInSite.start();
    }

    /** As the push service loads a notification's picture: execute(url).get(timeout). */
    @Test
    public void loadsPictureFromImageHost() throws Exception {
        Bitmap bitmap = new BitmapLoadTask().execute("http://nic.community.example/data/member/hong.png").get(2000L, TimeUnit.MILLISECONDS);
        // A found picture decodes to a bitmap 48 pixels wide, while a missing one gives null
        // instead of an exception.
        assertEquals(48, bitmap.getWidth());
        assertNull(new BitmapLoadTask().execute("http://nic.community.example/data/member/none.png").get(2000L, TimeUnit.MILLISECONDS));
    }
}
