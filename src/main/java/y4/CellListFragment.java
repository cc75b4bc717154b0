/*
 * Shows a placeholder chat screen: it inflates the shared fragment_chat_screen layout and sets its
 * one text view to the cell-list label.
 */
package y4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvatra.android.R;

/**
 * The chat's cell (셀뽐) list screen.
 */
public class CellListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        View rootView = inflater.inflate(R.layout.fragment_chat_screen, container, false);
        ((TextView) rootView.findViewById(R.id.chatScreenText)).setText(R.string.chat_cell_list);
        return rootView;
    }
}
