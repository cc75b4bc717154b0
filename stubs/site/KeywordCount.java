package site;

/*
 * Stand-in for the site's app API (m.community.example/api/app/bbs_write.php) as the
 * keyword-alarm history screen calls it through app.post.BbsWriteRequest: a multipart post with
 * n=Info and m=keyword_alarm_count answers {"code": "200", "data": {"count": "N"}}, N being the
 * number of keywords the signed-in member keeps (users.txt); "401" when nobody is signed in and
 * "404" for any other call. The app sends this call without the session cookie, so a request
 * without one is answered for the member this device signed in as last (SignIn.device()).
 */

import java.io.IOException;
import java.util.Map;

public final class KeywordCount {

    static void register() {
        StandInSite.on("/api/app/bbs_write.php", KeywordCount::answer);
    }

    private static void answer(StandInSite.Call call) throws IOException {
        if (!"Info".equals(call.param("n")) || !"keyword_alarm_count".equals(call.param("m"))) {
            call.sendJson(200, Map.of("code", "404"));
            return;
        }
        SignIn.User u = SignIn.user(call) != null ? SignIn.user(call) : SignIn.device();
        if (u == null) {
            call.sendJson(200, Map.of("code", "401"));
            return;
        }
        call.sendJson(200, Map.of("code", "200", "data", Map.of("count", String.valueOf(u.keywords.size()))));
    }
}
