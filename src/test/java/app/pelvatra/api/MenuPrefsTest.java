/*
 * Checks the left menu favourites: with nothing saved the getter returns a fixed default list of
 * board ids, and after a save it returns the saved items' mids, comma-joined, in list order.
 */
package app.pelvatra.api;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.MenuItem2;

@RunWith(RobolectricTestRunner.class)
public class MenuPrefsTest {

    private static MenuItem2 board(String mid) {
        // The title is the upper-cased mid, and only the mid is expected in the saved string.
        MenuItem2 item = new MenuItem2(mid.toUpperCase());
        item.setMid(mid);
        return item;
    }

    @Test
    public void favouritesStartFromTheDefaultListThenKeepTheSavedOrder() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("pelvatra,pelvatra2,freeboard,free_picture,mobile_gallery,phone,baseball,soccer,bike,car",
                MenuPrefs.getLeftFavoriteMenu(context));

        MenuPrefs.saveLeftFavoriteMenu(context, List.of(board("soccer"), board("pelvatra"), board("car")));

        assertEquals("soccer,pelvatra,car", MenuPrefs.getLeftFavoriteMenu(context));
    }
}
