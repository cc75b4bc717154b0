/*
 * Exercises ServerUtil against the site that TestSite starts signed out before each test: fetching
 * and caching the left board menu, posting a multipart form with retries, sending push alarm
 * settings and logging out. Menu answers are XML streams that MenuFactory.loadMenus turns into
 * lists, so the tests compare list sizes. Cache age is set by rewriting a timestamp in the
 * AppConfig preferences. An unreachable site is set up through the default ProxySelector, which
 * the test restores afterwards.
 */
package app.pelvatra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.dialog.AppConfig;
import app.task.SignInTask;

import java.io.File;
import java.io.InputStream;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import manager.LoginManager;
import menu.MenuFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.Community;
import site.TestSite;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilTest {

    /**
     * One category holding one board titled cached, so a list of size 1 or that title shows the
     * cache was used instead of the site's four entries.
     */
    private static final String ONE_MENU = "<menus><category><title>c</title><mid>c</mid><is_board>0</is_board>"
            + "<menu><title>cached</title><mid>m</mid><is_board>1</is_board><sData>/x</sData></menu></category></menus>";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void site() {
        TestSite.startSignedOut();
    }

    private void cacheMenu(String xml, long ageMillis) {
        AppConfig.getInstance().saveCachedLeftMenu(context, xml);
        // Stores the cache time in this pattern and locale, set back by ageMillis, so the test
        // decides how old the cache looks.
        context.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit().putString("left_menu_updated_at",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date(System.currentTimeMillis() - ageMillis))).commit();
    }

    private static List menus(InputStream in) {
        return MenuFactory.loadMenus(in);
    }

    @Test
    public void boardListIsFetchedThenKeptForADay() {
        // With no cache the menu comes from the site, and that answer is saved as the cached menu.
        assertEquals(4, menus(ServerUtil.getLeftMenuXml(context)).size());
        assertTrue(AppConfig.getInstance().getCachedLeftMenu(context).contains("freeboard"));

        // Two minutes old is still fresh, so the one-entry cache is returned.
        cacheMenu(ONE_MENU, 2 * 60 * 1000L);
        assertEquals(1, menus(ServerUtil.getLeftMenuXml(context)).size());

        // Two days old has expired, so the site is asked again and four entries come back.
        cacheMenu(ONE_MENU, 2 * 86400 * 1000L);
        assertEquals(4, menus(ServerUtil.getLeftMenuXml(context)).size());
    }

    @Test
    public void unreachableSiteFallsBackToCachedBoardList() {
        assertEquals(4, menus(ServerUtil.getLeftMenuSearchXml(context)).size());

        cacheMenu(ONE_MENU, 2 * 86400 * 1000L);
        // unreachable returns the earlier selector, which the finally block puts back so later
        // tests can reach the site.
        ProxySelector before = TestSite.unreachable();
        try {
            // Even an expired cache is returned when the site can't be reached, for both the
            // search menu and the plain menu.
            assertEquals("cached", ((app.model.MenuItem2) menus(ServerUtil.getLeftMenuSearchXml(context)).get(0)).getTitle());
            assertEquals(1, menus(ServerUtil.getLeftMenuXml(context)).size());
        } finally {
            ProxySelector.setDefault(before);
        }
    }

    /** As the page's mobileWrite posts a form with its picture. */
    @Test
    public void multipartPostWithFileAnswersThePageOfTheNewPost() throws Exception {
        File photo = new File(context.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), "png".getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = new HashMap<>();
        form.put("id", "freeboard");
        form.put("subject", "사진");
        form.put("memo", "본문");
        Map<String, Uri> files = new HashMap<>();
        // The file Uri is built from a plain file path with no scheme.
        files.put("Filedata", Uri.parse(photo.getPath()));

        String page = ServerUtil.postWithRetry(context, "https://m.community.example/nzboard/mobile_write_ok.php", form, files);

        // The assertion message is the page itself, so a failure shows what the site answered.
        assertTrue(page, page.contains("bbs_view.php?id=freeboard&no="));
        // Three attempts at a closed port, then null: the caller shows its own failure page.
        assertNull(ServerUtil.postWithRetry(context, "https://m.community.example:1/nzboard/mobile_write_ok.php", form, files));
    }

    @Test
    public void registerGcmSendsTheStoredAlarmFlags() throws Exception {
        // Signs in first, and get() waits for the task to finish.
        new SignInTask().execute("hong", "hong1234", null, "1.0").get();
        // The site's flags are first set opposite to the prefs written next, so the prefs can only
        // end with memo on and hot article off if registerGcm sent the prefs' values.
        ServerUtil.postMemoAlarm(context, false);
        ServerUtil.postHotArticleAlarm(context, true);
        prefs.edit().putBoolean("pref_gcm_memo_enable", true).putBoolean("pref_gcm_hot_article_enable", false).commit();

        ServerUtil.registerGcm(context, "token-1");

        // The registration runs on its own thread; the profile reports the site's flags into prefs.
        for (int i = 0; i < 50; i++) {
            ServerUtil.fetchUserProfile(context);
            // Each profile fetch copies the site's flags into prefs, so memo reads true once the
            // registration has reached the site; 50 tries 100 ms apart allow about five seconds.
            if (prefs.getBoolean("pref_gcm_memo_enable", false)) break;
            Thread.sleep(100);
        }
        assertTrue(prefs.getBoolean("pref_gcm_memo_enable", false));
        assertFalse(prefs.getBoolean("pref_gcm_hot_article_enable", true));
    }

    @Test
    public void logoutSignsOutLocallyAfterTellingTheSite() {
        AppConfig.getInstance().setLoggedIn(context, true);
        // A registration id is stored so the test can show that logout clears it.
        Community.device.put("reg_id", "token-1");

        ServerUtil.logout(context);

        assertFalse(LoginManager.getInstance(context).isLoggedIn());
        assertNull(Community.device.get("reg_id"));
    }
}
