package site;

/*
 * Plain stand-in for the site's sign-in service (www.forum.example/zboard/login_check.php), which
 * is not rebuilt: it checks the posted user_id/password or social_gb/social_info against its own
 * small list (stubs/site/users.txt), opens a session under a PHPSESSID cookie and answers
 * returnMessage. The other parts of the stand-in find the signed-in user through user(call).
 */

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SignIn {

    /** A member of the site, as listed in users.txt. */
    public static final class User {
        public String id, password, socialGb, socialInfo, nickname, level, picture;
        public int point, rank;
        public List<String> keywords = new ArrayList<>();
    }

    static final List<User> users = new ArrayList<>();
    private static final Map<String, User> sessions = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    /** The session this device opened last: the app's API calls made outside the WebView carry no cookie. */
    private static volatile String deviceSession;

    static void register() {
        try {
            for (String line : Files.readAllLines(new File(StandInSite.DIR, "users.txt").toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.isBlank()) continue;
                String[] f = line.split("\t");
                User u = new User();
                u.id = f[0];
                u.password = none(f[1]);
                u.socialGb = none(f[2]);
                u.socialInfo = none(f[3]);
                u.nickname = f[4];
                u.point = Integer.parseInt(f[5]);
                u.level = f[6];
                u.rank = Integer.parseInt(f[7]);
                u.picture = none(f[8]);
                if (none(f[9]) != null) u.keywords.addAll(List.of(f[9].split(",")));
                users.add(u);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StandInSite.on("/zboard/login_check.php", SignIn::loginCheck);
    }

    private static String none(String s) {
        return "-".equals(s) ? null : s;
    }

    /** The user whose session the request's PHPSESSID cookie names, or null. */
    public static User user(StandInSite.Call call) {
        String sid = call.cookies.get("PHPSESSID");
        return sid == null ? null : sessions.get(sid);
    }

    /** The member this device signed in as last, while that session is open. */
    public static User device() {
        String sid = deviceSession;
        return sid == null ? null : sessions.get(sid);
    }

    /** Ends the session the request names. */
    static void end(StandInSite.Call call) {
        String sid = call.cookies.get("PHPSESSID");
        if (sid != null) sessions.remove(sid);
    }

    private static void loginCheck(StandInSite.Call call) throws IOException {
        String id = call.param("user_id"), pw = call.param("password");
        String gb = call.param("social_gb"), info = call.param("social_info");
        User found = null;
        for (User u : users) {
            boolean byPassword = id != null && pw != null && id.equals(u.id) && pw.equals(u.password);
            boolean bySocial = gb != null && info != null && gb.equals(u.socialGb) && info.equals(u.socialInfo);
            if (byPassword || bySocial) found = u;
        }
        if (!"POST".equals(call.method) || found == null) {
            call.sendJson(200, Map.of("returnMessage", "아이디 또는 비밀번호를 확인해 주세요."));
            return;
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x));
        sessions.put(sid.toString(), found);
        deviceSession = sid.toString();
        call.header("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
        call.sendJson(200, Map.of("returnMessage", "OK", "user_id", found.id, "nickname", found.nickname));
    }
}
