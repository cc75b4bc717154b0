package site;

/*
 * Stand-in for the site's chat API (m.community.example/api/chat/), which the app's chat screen
 * calls through l4.ApiClient: check_login.php finds the chat profile of the user the session
 * cookie names (statusCode 200 with the channel key, 404 without a profile, an error body with
 * code 1007 when not signed in); channel_status.php answers that profile's channel: new
 * conversations and cell registration as Y/N and the delay before the next poll. Profiles are
 * kept in stubs/site/chat.txt.
 */

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Chat {

    /** A member's chat profile and the state of its channel. */
    static final class Profile {
        String channelKey;
        boolean registered;
        int unread;
    }

    static final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    /** Milliseconds the app waits before asking for the channel status again. */
    static final int POLL_DELAY = 5000;

    static void register() {
        try {
            for (String line : Files.readAllLines(new File(StandInSite.DIR, "chat.txt").toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.isBlank()) continue;
                String[] f = line.split("\t");
                Profile p = new Profile();
                p.channelKey = f[1];
                p.registered = "Y".equals(f[2]);
                p.unread = Integer.parseInt(f[3]);
                profiles.put(f[0], p);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StandInSite.on("/api/chat/check_login.php", Chat::checkLogin);
        StandInSite.on("/api/chat/channel_status.php", Chat::channelStatus);
    }

    /** The signed-in caller's profile; answers the error itself and gives null when there is none. */
    private static SignIn.User signedIn(StandInSite.Call call) throws IOException {
        SignIn.User u = SignIn.user(call);
        if (u == null) call.sendJson(401, Map.of("code", 1007, "message", "로그인이 필요합니다."));
        return u;
    }

    private static void checkLogin(StandInSite.Call call) throws IOException {
        SignIn.User u = signedIn(call);
        if (u == null) return;
        Profile p = profiles.get(u.id);
        if (p == null) call.sendJson(200, Map.of("statusCode", 404));
        else call.sendJson(200, Map.of("statusCode", 200, "channelKey", p.channelKey));
    }

    private static void channelStatus(StandInSite.Call call) throws IOException {
        SignIn.User u = signedIn(call);
        if (u == null) return;
        Profile p = profiles.get(u.id);
        if (p == null || !p.channelKey.equals(call.param("channelId"))) {
            call.sendJson(200, Map.of("statusCode", 403));
            return;
        }
        Map<String, String> status = Map.of("cockNewVisible", p.unread > 0 ? "Y" : "N",
                "registered", p.registered ? "Y" : "N");
        call.sendJson(200, Map.of("statusCode", 200, "status", status, "delay", POLL_DELAY));
    }
}
