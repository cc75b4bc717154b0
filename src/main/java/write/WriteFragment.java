package write;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.dialog.DialogHelper;
import app.dialog.Logger;
import app.pelvatra.api.ServerUtil;

import com.pelvatra.android.R;
import com.pelvatra.android.WriteActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The write screen's fragment for one board; the host activity puts camera shots into
 * editor.attachments and hands back presses to onBackPressed.
 */
public class WriteFragment extends Fragment {

    /** The write address that the page's mobileWrite posts to. */
    static final String WRITE_URL = "https://m.community.example/nzboard/mobile_write_ok.php";

    /**
     * Null when the fragment was made through the no-argument constructor.
     */
    public final String boardId;
    public final Editor editor = new Editor();

    public WriteFragment(String boardId) {
        this.boardId = boardId;
    }

    /** Used when the system re-creates the screen; WriteActivity then puts a new fragment for its board in its place. */
    public WriteFragment() {
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_write, container, false);
        final EditText subject = view.findViewById(R.id.write_subject);
        final EditText memo = view.findViewById(R.id.write_memo);
        // The row belongs to this view. Shots added before onCreateView are kept but get no
        // thumbnail.
        editor.attachments.thumbnails = view.findViewById(R.id.write_thumbnails);
        view.findViewById(R.id.write_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WriteActivity) requireActivity()).launchCamera();
            }
        });
        view.findViewById(R.id.write_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, on the main thread.
                post(subject.getText().toString(), memo.getText().toString());
            }
        });
        return view;
    }

    /**
     * Posts the subject, body and shots (JPEG files in the cache, the first as Filedata, then
     * Filedata2, ...) off the main thread. The site's answer names the new post, or the post failed.
     */
    private void post(final String subject, final String memo) {
        // Taken on the main thread, because requireActivity throws once the fragment is detached.
        // The thread then holds the activity directly.
        final WriteActivity activity = (WriteActivity) requireActivity();
        // A snapshot copy: shots added while the upload runs are not sent, and the thread never
        // reads the live list.
        final List<Bitmap> shots = new ArrayList<>(editor.attachments);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> form = new HashMap<>();
                form.put("id", boardId);
                form.put("subject", subject);
                form.put("memo", memo);
                Map<String, Uri> files = new HashMap<>();
                String result = null;
                try {
                    // Field names follow the index: shot 0 is Filedata, shot 1 is Filedata2, shot
                    // 2 is Filedata3. There is no Filedata1.
                    for (int i = 0; i < shots.size(); i++) {
                        File file = File.createTempFile("write_", ".jpg", activity.getCacheDir());
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // JPEG quality is 90 out of 100.
                            shots.get(i).compress(Bitmap.CompressFormat.JPEG, 90, out);
                        }
                        // postMultipart reads the Uri's text as the file's path.
                        files.put(i == 0 ? "Filedata" : "Filedata" + (i + 1), Uri.parse(file.getPath()));
                    }
                    result = ServerUtil.postWithRetry(activity, WRITE_URL, form, files);
                } catch (IOException e) {
                    Logger.logException(e);
                }
                // Success is judged only by a link to the new post in the answer. For example,
                // bbs_view.php?id=free&no=123 gives 123. A null result is matched as "" and counts
                // as a failure.
                final Matcher post = Pattern.compile("bbs_view\\.php\\?id=[^&\"]*&no=(\\d+)").matcher(result == null ? "" : result);
                // find() runs here, off the main thread, so group(1) on the UI thread reads the
                // match already stored.
                final boolean posted = post.find();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (posted) activity.finishWithResult(post.group(1));
                        else DialogHelper.showToastResource(activity, R.string.write_failed);
                    }
                });
            }
        }).start();
    }

    // Leaving the screen would drop what was typed, so back always asks first.
    public void onBackPressed() {
        ((WriteActivity) requireActivity()).showDiscardDialog();
    }

    public static class Editor {
        public final Attachments attachments = new Attachments();
    }

    /**
     * The pictures attached to the post, in the order they were added, each shown as a thumbnail.
     */
    public static class Attachments extends ArrayList<Bitmap> {
        /** The editor's thumbnail row, once the fragment has its view. */
        LinearLayout thumbnails;

        /**
         * The bitmap is added first, so the list holds every shot even before the view exists.
         */
        public void addBitmap(Bitmap bitmap) {
            add(bitmap);
            if (thumbnails == null) return;
            ImageView thumbnail = new ImageView(thumbnails.getContext());
            thumbnail.setImageBitmap(bitmap);
            // The 64dp size is cast down to whole pixels: density 1.5 gives 96 and 2.625 gives
            // 168.
            int size = (int) (64 * thumbnails.getResources().getDisplayMetrics().density);
            thumbnails.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
        }
    }
}
