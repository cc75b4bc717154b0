/*
 * Robolectric tests for the search screen's whole round trip, all driven through clicks on the
 * real views. Each test launches SearchActivity with or without extras and a seeded history in the
 * default shared preferences. It then checks the finishing result and how the stored JSON history
 * list changes. The board and type filters, the quick-search word buttons, history rows, the
 * delete-all dialog, recreation, closing, dark theme and font scaling each get their own test.
 * Tests depend on the activity writing history to "pref_search_list_history" and returning result
 * code 201 with three string extras.
 */
package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Same store the activity reads and writes its search history and theme settings in, so tests
     * seed it before launch and read it back after.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through create, start and resume; idling the paused main looper
     * then runs any work the activity posted, so views are filled before the assertions read them.
     */
    private SearchActivity launch(Intent intent) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent boardIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        // Menu entries are "id||label" pairs; with search_board_id "humor" the board label must
        // show the label half of the matching entry.
        intent.putStringArrayListExtra("menu_list", new ArrayList<>(Arrays.asList("freeboard||자유게시판", "humor||유머")));
        // Three quick-search words: the test expects buttons 1 to 3 filled and button 4 hidden,
        // one button per word.
        intent.putStringArrayListExtra("search_list", new ArrayList<>(Arrays.asList("a", "b", "c")));
        intent.putExtra("search_board_id", "humor");
        intent.putExtra("search_type", "subject");
        intent.putExtra("search_keyword", "cat");
        return intent;
    }

    /**
     * A search ends the screen with code 201 and board, type and text extras; every search test
     * funnels through this check.
     */
    private void assertResult(Activity activity, String board, String type, String text) {
        assertTrue(activity.isFinishing());
        assertEquals(201, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(board, data.getStringExtra("search_board_id"));
        assertEquals(type, data.getStringExtra("search_type"));
        assertEquals(text, data.getStringExtra("search_txt"));
    }

    @Test
    public void opensWithExtrasAndReturnsSearchFromButton() {
        SearchActivity activity = launch(boardIntent());

        assertEquals("유머", ((TextView) activity.findViewById(R.id.board_label)).getText().toString());
        assertEquals("cat", ((EditText) activity.findViewById(R.id.search_input)).getText().toString());
        // The second quick button carries the second word of search_list.
        assertEquals("b", ((TextView) activity.findViewById(R.id.search_input_btn_2)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_input_btn_3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.search_input_btn_4).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_filter_type_button).getVisibility());

        activity.findViewById(R.id.search_button).performClick();

        assertResult(activity, "humor", "subject", "cat");
        // The history started empty, so the one search leaves a one-item JSON array.
        assertEquals("[\"cat\"]", prefs().getString("pref_search_list_history", null));
    }

    @Test
    public void withoutExtrasSearchesAllBoardsAndEmptyInputAlerts() {
        SearchActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));

        // With no extras the board falls back to all boards, and the type filter is hidden for
        // that board.
        assertEquals("전체게시판", ((TextView) activity.findViewById(R.id.board_label)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.search_filter_type_button).getVisibility());

        EditText input = activity.findViewById(R.id.search_input);
        // Input of only spaces counts as empty: the activity shows an alert and stays open.
        input.setText("   ");
        activity.findViewById(R.id.search_button).performClick();
        assertFalse(activity.isFinishing());
        assertEquals("검색어를 입력해주세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        input.setText("dog");
        // The keyboard's DONE action submits like the button; with no extras the result carries
        // board "total" and type "sub_memo".
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertResult(activity, "total", "sub_memo", "dog");
    }

    @Test
    public void boardAndTypeFiltersChangeTheSearch() {
        SearchActivity activity = launch(boardIntent());

        // Choosing the all-boards entry hides the type filter, as with no extras; the my-board
        // entry brings back "humor" and shows it again.
        activity.findViewById(R.id.searcoh_filter_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searcoh_filter_list).getVisibility());
        activity.findViewById(R.id.searcoh_total_board_button).performClick();
        assertEquals("전체게시판", ((TextView) activity.findViewById(R.id.board_label)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.search_filter_type_button).getVisibility());

        activity.findViewById(R.id.searcoh_my_board_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_filter_type_button).getVisibility());
        activity.findViewById(R.id.search_filter_type_button).performClick();
        // Picking type option 3 closes the type list, and the later result shows it set the type
        // to "name".
        activity.findViewById(R.id.search_filter_type_button_btn3).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.search_filter_type_list).getVisibility());

        // A quick-search button searches its own word with the board and type chosen so far, here
        // "humor", "name", "b".
        activity.findViewById(R.id.search_input_btn_2).performClick();
        assertResult(activity, "humor", "name", "b");
    }

    @Test
    public void historyRowsSearchAndRemoveAndDeleteAllAsksFirst() {
        // commit() writes the seed at once, before the launch reads the three-item history.
        prefs().edit().putString("pref_search_list_history", "[\"x\",\"y\",\"z\"]").commit();
        SearchActivity activity = launch(boardIntent());
        RecyclerView list = activity.findViewById(R.id.search_input_history_list);
        assertEquals(3, list.getAdapter().getItemCount());

        // Removing row 1 ("y") rewrites the stored list to ["x","z"].
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageViewButton).performClick();
        assertEquals("[\"x\",\"z\"]", prefs().getString("pref_search_list_history", null));

        activity.findViewById(R.id.search_item_delete_all).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[\"x\",\"z\"]", prefs().getString("pref_search_list_history", null));
        // The positive button only dismisses the dialog; history is unchanged, while the neutral
        // button clears it, as deleteAllConfirmedClearsHistory shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("[\"x\",\"z\"]", prefs().getString("pref_search_list_history", null));

        // After the removal row 1 holds "z"; tapping it searches "z" and moves it to the front of
        // the history, giving ["z","x"].
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text).performClick();
        assertResult(activity, "humor", "subject", "z");
        assertEquals("[\"z\",\"x\"]", prefs().getString("pref_search_list_history", null));
    }

    @Test
    public void removeOnARowBoundBeforeAnotherRemovalTakesItsOwnEntry() {
        prefs().edit().putString("pref_search_list_history", "[\"x\",\"y\",\"z\"]").commit();
        RecyclerView list = launch(boardIntent()).findViewById(R.id.search_input_history_list);
        // The remove button of "y" is kept from before "x" is removed; afterwards "y" sits at
        // position 0, yet the click still removes "y", giving ["z"], where removing by its old
        // position 1 would have taken "z" and left ["y"].
        View y = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageViewButton);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewButton).performClick();
        y.performClick();
        assertEquals("[\"z\"]", prefs().getString("pref_search_list_history", null));
    }

    @Test
    public void recreatedScreenKeepsItsBoardAndSearches() {
        // recreate() destroys and rebuilds the activity; board, type and keyword from the intent
        // still drive the search afterwards.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, boardIntent()).setup();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        SearchActivity activity = controller.get();
        assertEquals("유머", ((TextView) activity.findViewById(R.id.board_label)).getText().toString());
        activity.findViewById(R.id.search_button).performClick();
        assertResult(activity, "humor", "subject", "cat");
    }

    @Test
    public void deleteAllConfirmedClearsHistory() {
        prefs().edit().putString("pref_search_list_history", "[\"x\"]").commit();
        SearchActivity activity = launch(boardIntent());

        // The neutral button empties the stored list to "[]" and the list adapter to zero rows.
        activity.findViewById(R.id.search_item_delete_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[]", prefs().getString("pref_search_list_history", null));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.search_input_history_list)).getAdapter().getItemCount());
    }

    @Test
    public void closeAndBackLeaveWithoutResult() {
        SearchActivity activity = launch(boardIntent());
        // The close button and the back press both finish the screen; the close button sets no
        // result, so the code stays RESULT_CANCELED.
        activity.findViewById(R.id.search_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        SearchActivity other = launch(boardIntent());
        other.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void darkThemeColoursScreenAndRows() {
        prefs().edit().putString("pref_theme", "dark").putString("pref_search_list_history", "[\"x\"]").commit();
        SearchActivity activity = launch(boardIntent());

        // Dark theme gives the fragment's root a black background and history rows gray text.
        View root = activity.searchFragment.getView();
        assertEquals(0xff000000, ((ColorDrawable) root.getBackground()).getColor());
        RecyclerView list = activity.findViewById(R.id.search_input_history_list);
        TextView row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text);
        assertEquals(0xff999999, row.getCurrentTextColor());
    }

    @Test
    public void systemFontScaleIsCappedWhenEnabled() {
        // The expected size is the first launch's size times 1.3, not 1.5, so with
        // pref_system_font_use on, the 1.5 system scale ends up as 1.3 relative to the first
        // launch.
        RuntimeEnvironment.setFontScale(1.5f);
        SearchActivity plain = launch(boardIntent());
        float scaled = ((TextView) plain.findViewById(R.id.title)).getTextSize();

        prefs().edit().putBoolean("pref_system_font_use", true).commit();
        SearchActivity capped = launch(boardIntent());
        assertEquals(scaled * 1.3f, ((TextView) capped.findViewById(R.id.title)).getTextSize(), 0.01f);
    }
}
