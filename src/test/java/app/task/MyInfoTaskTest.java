/*
 * Checks MyInfoTask's result: after a password sign-in it returns the member's profile with the
 * fields the site sends, and with no session it returns a GuestProfile. Sign-in goes through
 * SignInTaskTest.signIn, so its listeners have run before the profile is requested.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.model.GuestProfile;
import app.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.TestSite;

@RunWith(RobolectricTestRunner.class)
public class MyInfoTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void site() {
        TestSite.startSignedOut();
    }

    @Test
    public void profileOfSignedInUser() throws Exception {
        SignInTaskTest.signIn(new SignInTask(), "hong", "hong1234", null, "1.0");

        UserProfile profile = new MyInfoTask(context).execute().get();

        assertFalse(profile instanceof GuestProfile);
        assertEquals("홍길동", profile.getNickname());
        assertEquals(1520, profile.getPoint());
        // Level comes back as the string "7", while point is compared as a number.
        assertEquals("7", profile.getLevel());
        assertEquals("http://nic.community.example/data/member/hong.png", profile.getPicture());
    }

    @Test
    public void signedOutGetsGuestProfile() throws Exception {
        // The site answers 401, which counts as an empty answer.
        assertTrue(new MyInfoTask(context).execute().get() instanceof GuestProfile);
    }
}
