/*
 * Shows a placeholder conversation-list screen in the shared fragment_chat_screen layout. Its
 * label is the list string followed by the channel id, when one was given.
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
 * The chat's conversation (콕) list; opened with a channel id it names the channel to open.
 */
public class CockListFragment extends Fragment {
    /**
     * Empty by default, so the label plus a trailing space is trimmed back to the label alone.
     */
    private String channelId = "";

    public CockListFragment() {
    }

    public CockListFragment(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_screen, container, false);
        ((TextView) rootView.findViewById(R.id.chatScreenText)).setText((getString(R.string.chat_cock_list) + " " + channelId).trim());
        return rootView;
    }
}
