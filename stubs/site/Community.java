package site;

/*
 * Stand-in for the community site's own paths (m.community.example, images on
 * nic.community.example): the board list, the member profile, the alarm flags and GCM
 * registration, logout, mobile writing and attachment downloads, on data kept here: the board list
 * file, users.txt (via SignIn), posts.txt and files/ in stubs/site, and what the app posts.
 */

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Community {

    /** A post on a board, with at most one attachment. */
    static final class Post {
        int no;
        String board, subject, memo, writer, fileName;
        byte[] file;
    }

    static final List<Post> posts = new ArrayList<>();
    /** Images and attachments by file name: files/ and whatever the app uploads. */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * The device's alarm flags and GCM registration. The app's posts carry no session cookie, so
     * the site keeps them for the one device that calls it. Defaults as registerGcm's.
     */
    public static final Map<String, String> device = new ConcurrentHashMap<>(Map.of(
            "get_memo", "0", "hot_article", "0", "keyword", "1", "etc_alarm", "1"));

    private static final Map<String, String> ALARMS = Map.of("etc_alarm.php", "etc_alarm",
            "hot_article.php", "hot_article", "keyword_alarm.php", "keyword", "memo.php", "get_memo");

    static void register() {
        try {
            for (File f : new File(StandInSite.DIR, "files").listFiles()) files.put(f.getName(), Files.readAllBytes(f.toPath()));
            for (String line : Files.readAllLines(new File(StandInSite.DIR, "posts.txt").toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.isBlank()) continue;
                String[] f = line.split("\t");
                addPost(f[0], f[1], "", "admin", f[2], files.get(f[2]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StandInSite.on("/api/board/board_list.php", Community::boardList);
        StandInSite.on("/api/board/app_info.php", Community::boardList);
        StandInSite.on("/api/users/profile.php", Community::profile);
        StandInSite.on("/api/gcm/", Community::gcm);
        StandInSite.on("/nzboard/logout.php", Community::logout);
        StandInSite.on("/nzboard/mobile_write_ok.php", Community::write);
        StandInSite.on("/nzboard/download2.php", Community::download);
        StandInSite.on("/zboard/download2.php", Community::oldDownload);
        StandInSite.on("nic.community.example/", Community::image);
    }

    static synchronized Post addPost(String board, String subject, String memo, String writer, String fileName, byte[] file) {
        Post p = new Post();
        p.no = posts.size() + 1;
        p.board = board;
        p.subject = subject;
        p.memo = memo;
        p.writer = writer;
        p.fileName = fileName;
        p.file = file;
        posts.add(p);
        return p;
    }

    private static void boardList(StandInSite.Call call) throws IOException {
        call.send(200, "text/xml", Files.readAllBytes(new File(StandInSite.DIR, "board_list.xml").toPath()));
    }

    private static void profile(StandInSite.Call call) throws IOException {
        SignIn.User u = SignIn.user(call);
        if (u == null) {
            call.sendJson(401, Map.of("returnMessage", "로그인이 필요합니다."));
            return;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("nickname", u.nickname);
        m.put("point", u.point);
        m.put("level", u.level);
        m.put("rank", u.rank);
        m.put("picture", u.picture == null ? "" : u.picture);
        for (String flag : new String[] {"keyword", "get_memo", "hot_article", "etc_alarm"}) {
            m.put(flag, Integer.parseInt(device.get(flag)));
        }
        call.sendJson(200, m);
    }

    private static void gcm(StandInSite.Call call) throws IOException {
        String name = call.path.substring(call.path.lastIndexOf('/') + 1);
        String flag = ALARMS.get(name);
        if (flag != null) {
            // The switch is on unless turn=off is sent.
            device.put(flag, "off".equals(call.param("turn")) ? "0" : "1");
        } else if (name.equals("regist_v2.php") && call.param("reg_id") != null) {
            device.put("reg_id", call.param("reg_id"));
            for (String f : ALARMS.values()) {
                if (call.param(f) != null) device.put(f, call.param(f));
            }
        } else if (name.equals("unregist.php")) {
            device.remove("reg_id");
        } else {
            call.sendJson(400, Map.of("result", "fail"));
            return;
        }
        call.sendJson(200, Map.of("result", "ok"));
    }

    private static void logout(StandInSite.Call call) throws IOException {
        SignIn.end(call);
        call.header("Set-Cookie", "PHPSESSID=deleted; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT");
        String to = call.param("s_url") == null ? "/new/" : call.param("s_url");
        call.send(200, "text/html", "<meta http-equiv=\"refresh\" content=\"0; url=" + to + "\">");
    }

    /** Stores the post and answers the page the app loads: an alert on a missing field, else the new post. */
    private static void write(StandInSite.Call call) throws IOException {
        String board = call.param("id"), subject = call.param("subject");
        if (board == null || subject == null || subject.isBlank()) {
            call.send(200, "text/html", "<script>alert(\"제목을 입력하세요.\");history.back();</script>");
            return;
        }
        SignIn.User u = SignIn.user(call);
        String fileName = call.fileNames.get("Filedata");
        if (fileName != null) files.put(fileName, call.files.get("Filedata"));
        Post p = addPost(board, subject, call.param("memo"), u == null ? call.param("name") : u.id, fileName, call.files.get("Filedata"));
        call.send(200, "text/html", "<meta http-equiv=\"refresh\" content=\"0; url=/new/bbs_view.php?id="
                + p.board + "&no=" + p.no + "\">");
    }

    /** download2.php?id=board&no=post: the post's attachment, named in Content-Disposition. */
    private static void download(StandInSite.Call call) throws IOException {
        Post p = null;
        try {
            p = posts.get(Integer.parseInt(call.param("no")) - 1);
        } catch (RuntimeException e) {
            // no such post
        }
        if (p == null || p.file == null || !p.board.equals(call.param("id"))) {
            call.send(404, "text/plain", "파일이 없습니다.");
            return;
        }
        call.header("Content-Disposition", "attachment; filename=\""
                + URLEncoder.encode(p.fileName, StandardCharsets.UTF_8).replace("+", "%20") + "\"");
        call.send(200, "application/octet-stream", p.file);
    }

    /** The old board's download path moved: it redirects to the new one with the same query. */
    private static void oldDownload(StandInSite.Call call) throws IOException {
        call.header("Location", "https://m.community.example/nzboard/download2.php?" + call.exchange.getRequestURI().getRawQuery());
        call.send(302, "text/plain", "");
    }

    private static void image(StandInSite.Call call) throws IOException {
        byte[] data = files.get(java.net.URLDecoder.decode(call.path.substring(call.path.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
        if (data == null) call.send(404, "text/plain", "Not Found");
        else call.send(200, call.path.endsWith(".png") ? "image/png" : "image/jpeg", data);
    }
}
