package y4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvatra.android.R;

/**
 * The chat's cell (셀뽐) form: a new registration, or an edit of the registered one in edit mode.
 */
public class CellRegistFragment extends Fragment {
    /**
     * Must not be null, because onCreateView unboxes it in the ternary.
     */
    private Boolean editMode = false;

    /**
     * Call this before the view is created. The text is chosen once in onCreateView, so a later
     * change shows only when the view is made again.
     */
    public void setEditMode(Boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_screen, container, false);
        ((TextView) rootView.findViewById(R.id.chatScreenText)).setText(editMode ? R.string.chat_cell_edit : R.string.chat_cell_regist);
        return rootView;
    }
}
