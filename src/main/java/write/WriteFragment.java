package write;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.pelvatra.android.WriteActivity;

import java.util.ArrayList;

/**
 * The write screen's fragment for one board; the host activity puts camera shots into
 * editor.attachments and hands back presses to onBackPressed.
 */
public class WriteFragment extends Fragment {

    public final String boardId;
    public final Editor editor = new Editor();

    public WriteFragment(String boardId) {
        this.boardId = boardId;
    }

    // Leaving the screen would drop what was typed, so back always asks first.
    public void onBackPressed() {
        ((WriteActivity) requireActivity()).showDiscardDialog();
    }

    public static class Editor {
        public final Attachments attachments = new Attachments();
    }

    /**
     * The pictures attached to the post, in the order they were added.
     */
    public static class Attachments extends ArrayList<Bitmap> {
        public void addBitmap(Bitmap bitmap) {
            add(bitmap);
        }
    }
}
