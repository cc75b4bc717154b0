/*
 * Checks SignInTask for password and social sign-in against the site TestSite starts signed out.
 * Each task made by task() records its listener calls in told as id, session id and result sink.
 * signIn runs a task to completion and idles the main looper, so those calls have landed before
 * the asserts. A non-null session id means success, and CookieManager shows whether the session
 * reached the WebView cookie store.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import app.model.MenuItemSink;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.TestSite;

@RunWith(RobolectricTestRunner.class)
public class SignInTaskTest {

    private final List<Object[]> told = new ArrayList<>();

    @Before
    public void site() {
        TestSite.startSignedOut();
    }

    /** Signs in as the app does and lets the listeners run; returns the session id. */
    static String signIn(SignInTask task, String... params) throws Exception {
        String sessionId = task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        return sessionId;
    }

    private SignInTask task() {
        SignInTask task = new SignInTask();
        // Keeps three of the six listener arguments: index 0 the id, 1 the session id and 2 the
        // sink.
        task.addListener((id, pw, gb, info, sessionId, sink) -> told.add(new Object[] {id, sessionId, sink}));
        return task;
    }

    @Test
    public void passwordSignInPutsSessionIntoCookieStoreAndTellsListeners() throws Exception {
        String sessionId = signIn(task(), "hong", "hong1234", null, "1.0");

        assertNotNull(sessionId);
        assertTrue(CookieManager.getInstance().getCookie("https://m.community.example").contains("PHPSESSID=" + sessionId));
        assertEquals(1, told.size());
        assertEquals("hong", told.get(0)[0]);
        assertEquals(sessionId, told.get(0)[1]);
        assertEquals("OK", ((MenuItemSink) told.get(0)[2]).returnMessage);
    }

    @Test
    public void socialSignInNeedsBothSocialFields() throws Exception {
        // The social form sends an empty id and password, then a provider and its id; a blank
        // provider id gives null.
        assertNotNull(signIn(task(), "", "", null, null, "kakao", "k-77812"));
        assertNull(signIn(task(), "", "", null, null, "kakao", ""));
    }

    @Test
    public void rejectedSignInAnswersMessageWhileBlankOneStopsBeforeAsking() throws Exception {
        // A wrong password is sent and refused by the site, while blank credentials are refused
        // before any request is made.
        assertNull(signIn(task(), "hong", "wrong", "/new/", "1.0"));
        assertNull(signIn(task(), "", "", "/new/", "1.0"));

        // Both failures still call the listener once each, but only the site's refusal fills
        // returnMessage.
        assertEquals(2, told.size());
        assertTrue(((MenuItemSink) told.get(0)[2]).returnMessage.length() > 0);
        assertNull(((MenuItemSink) told.get(1)[2]).returnMessage);
        // Neither failed attempt leaves a session cookie for the site.
        assertNull(CookieManager.getInstance().getCookie("https://m.community.example"));
    }
}
