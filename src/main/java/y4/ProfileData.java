package y4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvatra.android.R;

/**
 * The chat profile form: a first registration for a new user, or an edit of the existing one.
 */
public class ProfileData extends Fragment {
    /**
     * Set this before the view is created; it is read once in onCreateView. Must not be null,
     * because the ternary unboxes it.
     */
    public Boolean isNewProfile = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_screen, container, false);
        ((TextView) rootView.findViewById(R.id.chatScreenText)).setText(isNewProfile ? R.string.chat_profile_new : R.string.chat_profile_edit);
        return rootView;
    }
}
