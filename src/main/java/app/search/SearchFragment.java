/*
 * Builds a search screen for SearchActivity with a query box, board-scope and search-type filters,
 * ten quick-pick buttons and a two-column history grid. onCreateView binds the views, resolves the
 * board title, loads history from SharedPreferences, wires the listeners, applies font scale and
 * theme, and attaches the HistoryAdapter last. Each search path stores the query through
 * addToHistory and saveHistory, which write a JSON array under historyKey and refresh the adapter.
 * It then passes searchBoardId, searchType and the query to SearchActivity.returnSearchResult. The
 * filter listeners change those two fields, so the last choice made before searching is the one
 * sent.
 */
package app.search;

import app.dialog.Logger;
import app.history.HistoryAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatra.android.R;
import com.pelvatra.android.SearchActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchFragment extends Fragment {
    /**
     * Raw list of past queries as Strings, newest first. showHistoryItems loads it from prefs and
     * setupHistoryList hands it to HistoryAdapter. addToHistory and the delete-all action edit it
     * in place before saving.
     */
    private ArrayList history;
    public SearchActivity searchActivity;

    private ArrayList<String> initialList;
    /**
     * Entries take the form "id||title". setupFilterListeners scans them for the title of boardId.
     * The list is not read when boardId is empty, so it may be null on that path.
     */
    private ArrayList<String> boardList;

    View rootView;
    ConstraintLayout rootLayout;
    /**
     * historyItem1 to historyItem10 are fixed quick-pick buttons filled from indices 0 to 9 of
     * searchActivity.searchList. Their view ids are also the case labels for which
     * historyClickListener runs a search.
     */
    TextView titleText, subtitleText, historyItem1, historyItem2, historyItem3, historyItem4, historyItem5, historyItem6, historyItem7, historyItem8, historyItem9, historyItem10, deleteAllButton, boardLabel, totalBoardButton, boardTitleView, headerText;
    LinearLayout boardFilterLayout, typeFilterLayout, boardFilterList, typeFilterList;
    TextView typeFilterSelectBtn1, typeFilterSelectBtn2, typeFilterSelectBtn3;
    EditText searchInput;
    ImageView searchButton, closeButton;
    RecyclerView historyList;
    /**
     * Assigned in onCreateView, then reassigned in initPreferences after defaults are written.
     * Every reader runs after that point.
     */
    private SharedPreferences prefs;

    /**
     * historyKey names the preference that holds the saved history JSON. defaultBoardId is the
     * board used whenever boardId is empty or not found in boardList; boardTitle then gets the
     * fixed default label.
     */
    private String
        historyKey = "pref_search_list_history",
        boardId = "",
        boardTitle = "",
        defaultBoardId = "freeboard";

    /**
     * Keeps the given lists by reference. searchType goes through setSearchType, so any value
     * other than the three known types becomes "sub_memo". It must not be null, since a switch on
     * a null String throws NullPointerException.
     */
    public SearchFragment(SearchActivity searchActivity, ArrayList<String> initialList, ArrayList<String> boardList, String currentBoardId, String searchType, String inputText, String isMyBoard) {
        this.searchActivity = searchActivity;
        this.initialList = initialList;
        this.boardList = boardList;
        this.boardId = currentBoardId;
        this.setSearchType(searchType);
        this.inputText = inputText;
        this.isMyBoard = isMyBoard;
    }

    /**
     * Used when the system re-creates the fragment after rotation or a process restore; onCreateView
     * then takes the hosting SearchActivity, whose onCreate puts a new fragment in its place.
     */
    public SearchFragment() {
    }

    /**
     * Scales the listed text views by the system font scale, capped at 1.3, and only when
     * pref_system_font_use is on. Each call multiplies the current size again, so it must run once
     * per freshly inflated view. Example: a system scale of 1.5 is capped to 1.3, so 20px becomes
     * 26px; at a scale of 0.9, 20px becomes 18px.
     */
    private void applyFontScale() {
        boolean isApplyIncreaseRatio = this.prefs.getBoolean("pref_system_font_use", false);

        if (isApplyIncreaseRatio) {
            Configuration configuration = getResources().getConfiguration();
            float fontScale = configuration.fontScale;
            float userFixScale = 1.3F;

            if( fontScale > userFixScale ) {
                fontScale = userFixScale;
            }

            searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchInput.getTextSize() * fontScale);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleText.getTextSize() * fontScale);
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleText.getTextSize() * fontScale);
            deleteAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, deleteAllButton.getTextSize() * fontScale);
            historyItem1.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem1.getTextSize() * fontScale);
            historyItem2.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem2.getTextSize() * fontScale);
            historyItem3.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem3.getTextSize() * fontScale);
            historyItem4.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem4.getTextSize() * fontScale);
            historyItem5.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem5.getTextSize() * fontScale);
            historyItem6.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem6.getTextSize() * fontScale);
            historyItem7.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem7.getTextSize() * fontScale);
            historyItem8.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem8.getTextSize() * fontScale);
            historyItem9.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem9.getTextSize() * fontScale);
            historyItem10.setTextSize(TypedValue.COMPLEX_UNIT_PX, historyItem10.getTextSize() * fontScale);
        }
    }


    /**
     * Accepts only the three type keys and falls back to "sub_memo" for anything else; for
     * example, "title" and "" both store "sub_memo". The filter buttons set searchType directly
     * and skip this check.
     */
    private void setSearchType(@NonNull String type) {
        switch (type) {
            case "sub_memo":
            case "subject":
            case "name":
                this.searchType = type;
                break;
            default:
                this.searchType = "sub_memo";
                break;
        }
    }


    private void updateTypeState() {
        switch (searchType) {
            case "sub_memo":
                break;
            case "subject":
                break;
            case "name":
                break;
        }
    }

    /**
     * Hides the type filter button and its list while all boards are in scope, so a type can be
     * picked only for a single board. Going back to a board shows the button again, but this
     * branch leaves typeFilterList collapsed.
     */
    private void updateFilterVisibility() {
        if (searchBoardId.equals("total")) {
            typeFilterLayout.setVisibility(View.GONE);
            typeFilterList.setVisibility(View.GONE);
        } else {
            typeFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    private String historyToJson(@NonNull ArrayList<String> dataList) {
        // Writes at most the first ten entries, newest first. For example, twelve entries in
        // memory are stored as the first ten, and the last two are gone after the next load. An
        // empty list gives "[]".
        JSONArray jArray = new JSONArray();
        for (int i = 0; i < dataList.size() && i < 10; i++) {
            jArray.put(dataList.get(i));
        }
        return jArray.toString();
    }

    @NonNull
    private ArrayList loadHistory(@NonNull SharedPreferences pref) {
        // A missing key reads as "[]", which gives an empty list on first run.
        String history = pref.getString(this.historyKey, "[]");
        ArrayList<String> dataList = new ArrayList<String>();
        try {
            JSONArray jArray = new JSONArray(history);
            dataList = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                dataList.add(jArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Fills the ten quick-pick buttons in order from searchActivity.searchList, which is separate
     * from the saved history. When that list has fewer than ten entries, get throws at the first
     * missing index and the catch stops the filling. For example, with three entries only buttons
     * 1 to 3 get text and are made visible.
     */
    private void showHistoryItems() {
        try {
            this.historyItem1.setText(searchActivity.searchList.get(0));
            this.historyItem1.setVisibility(View.VISIBLE);
            this.historyItem2.setText(searchActivity.searchList.get(1));
            this.historyItem2.setVisibility(View.VISIBLE);
            this.historyItem3.setText(searchActivity.searchList.get(2));
            this.historyItem3.setVisibility(View.VISIBLE);
            this.historyItem4.setText(searchActivity.searchList.get(3));
            this.historyItem4.setVisibility(View.VISIBLE);
            this.historyItem5.setText(searchActivity.searchList.get(4));
            this.historyItem5.setVisibility(View.VISIBLE);
            this.historyItem6.setText(searchActivity.searchList.get(5));
            this.historyItem6.setVisibility(View.VISIBLE);
            this.historyItem7.setText(searchActivity.searchList.get(6));
            this.historyItem7.setVisibility(View.VISIBLE);
            this.historyItem8.setText(searchActivity.searchList.get(7));
            this.historyItem8.setVisibility(View.VISIBLE);
            this.historyItem9.setText(searchActivity.searchList.get(8));
            this.historyItem9.setVisibility(View.VISIBLE);
            this.historyItem10.setText(searchActivity.searchList.get(9));
            this.historyItem10.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // History is loaded here, after initPreferences has set prefs. This must happen before
        // setupHistoryList hands the list to the adapter and before any click can call
        // addToHistory.
        this.history = loadHistory(this.prefs);
        Logger.logDebug("search test => " + this.history.toString());
    }

    /**
     * Sends the ten quick-pick buttons, search, close and delete-all through one shared listener
     * that branches on view id. It also makes the keyboard's done action behave like the search
     * button.
     */
    private void setClickListeners() {
        this.historyItem1.setOnClickListener(this.historyClickListener);
        this.historyItem2.setOnClickListener(this.historyClickListener);
        this.historyItem3.setOnClickListener(this.historyClickListener);
        this.historyItem4.setOnClickListener(this.historyClickListener);
        this.historyItem5.setOnClickListener(this.historyClickListener);
        this.historyItem6.setOnClickListener(this.historyClickListener);
        this.historyItem7.setOnClickListener(this.historyClickListener);
        this.historyItem8.setOnClickListener(this.historyClickListener);
        this.historyItem9.setOnClickListener(this.historyClickListener);
        this.historyItem10.setOnClickListener(this.historyClickListener);
        this.searchButton.setOnClickListener(this.historyClickListener);
        this.closeButton.setOnClickListener(this.historyClickListener);
        this.deleteAllButton.setOnClickListener(this.historyClickListener);

        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only "done" is handled here; every other action is left to the default handling
                // by returning false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Emptiness is judged on the trimmed text, but the untrimmed text is what gets
                    // saved and searched. For example, "  cat " is recorded and searched as "  cat
                    // ", while "   " raises the alert.
                    if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                        showAlert("검색어를 입력해주세요.");
                    } else {
                        String inputText = searchInput.getText().toString();
                        addToHistory(inputText);
                        searchActivity.returnSearchResult(searchBoardId, SearchFragment.this.searchType, inputText);
                    }
                    return true;
                }

                return false;
            }
        });
        return;
    }

    /**
     * Close is checked first and only calls goBack. Every other id goes through the switch, and an
     * id not listed there does nothing.
     */
    View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int id = v.getId();
            if( id != R.id.search_close ) {
                switch (id) {
                    case R.id.search_item_delete_all: {
                        // Asks first. Only the dialog's neutral button runs the callback, which
                        // empties history in place and saves it, writing "[]" and refreshing the
                        // grid.
                        showConfirmDialog("모두삭제 하시겠습니까?", new ConfirmCallback() {
                            @Override
                            public void run() {
                                history.clear();
                                saveHistory();
                            }
                        });
                    }
                    break;
                    case R.id.search_input_btn_1:
                    case R.id.search_input_btn_2:
                    case R.id.search_input_btn_3:
                    case R.id.search_input_btn_4:
                    case R.id.search_input_btn_5:
                    case R.id.search_input_btn_6:
                    case R.id.search_input_btn_7:
                    case R.id.search_input_btn_8:
                    case R.id.search_input_btn_9:
                    case R.id.search_input_btn_10: {
                        // The tapped button's own text is the query, so no empty check is made.
                        // The text moves to the front of history before the search is sent.
                        String inputText = ((TextView) v).getText().toString();
                        addToHistory(inputText);
                        searchActivity.returnSearchResult(searchBoardId, SearchFragment.this.searchType, inputText);
                    }
                    break;
                    case R.id.search_button: {
                        // Same checks in the same order as the keyboard's done action: check the
                        // trimmed text, record the query, then search.
                        if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                            showAlert("검색어를 입력해주세요.");
                        } else {
                            String inputText = searchInput.getText().toString();
                            addToHistory(inputText);
                            searchActivity.returnSearchResult(searchBoardId, SearchFragment.this.searchType, inputText);
                        }
                    }
                }
            } else {
                searchActivity.goBack();
            }
        }
    };

    /**
     * Refreshes the grid when the history preference changes and ignores other keys.
     * historyAdapter is created after this listener is registered, so no history write may happen
     * between initPreferences and setupHistoryList.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            if (key.equals(historyKey)) {
                SearchFragment.this.historyAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Field initializers run before the constructor body even though they appear below it, so the
     * values the constructor sets are not overwritten. The no-argument constructor keeps these
     * defaults, with searchBoardId starting at the "total" value meaning all boards.
     */
    public String searchType = "sub_memo";
    private String inputText = "";
    public String searchBoardId = "total";
    private String isMyBoard = "N";
    /**
     * Created in setupHistoryList, the last step of onCreateView. saveHistory and prefsListener
     * both call it, so they need that step done.
     */
    HistoryAdapter historyAdapter;

    /**
     * Lays history out in two columns. The adapter receives the current searchBoardId and
     * searchType strings; later reassignments by the filter buttons do not reach it.
     */
    private void setupHistoryList() {
        historyAdapter = new HistoryAdapter(SearchFragment.this, getActivity(), history, prefs, isDarkTheme(), searchBoardId, searchType);

        historyList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        historyList.setHasFixedSize(true);
        historyList.setAdapter(historyAdapter);
        // A zero change duration makes item-change updates redraw without the default cross-fade.
        historyList.getItemAnimator().setChangeDuration(0L);
    }

    /**
     * Resolves the board scope and title, fills the labels and wires the filter listeners, so it
     * must run after all views are bound. An empty boardId searches all boards. A boardId found in
     * boardList searches that board under its listed title. An unknown boardId falls back to all
     * boards, with defaultBoardId and the default title.
     */
    private void setupFilterListeners(){
        searchInput.setText(inputText);

        // On the no-argument constructor path boardId stays "", so this branch runs and the null
        // boardList is never iterated.
        if (this.boardId.isEmpty() || this.boardId.equals("")) {
            this.searchBoardId = "total";
            boardTitle = "자유게시판";
            this.boardId = this.defaultBoardId;
        } else {
            for ( String s : this.boardList ) {
                // split takes a regex, so the pipes are escaped; "notice||Notices" gives
                // ["notice", "Notices"]. An entry whose id matches must have a title after the
                // separator, or arrStr[1] throws.
                String[] arrStr = s.split("\\|\\|");

                Logger.logDebug("s => " + arrStr[0]);

                if (this.boardId.equals(arrStr[0])) {
                    boardTitle = arrStr[1];
                    break;
                }
            }

            // boardTitle is set only on a match, so an empty title here means boardId was not in
            // boardList. For example, boardId "xyz" ends with searchBoardId "total" and boardId
            // replaced by defaultBoardId.
            if (boardTitle.isEmpty() || boardTitle.equals("")) {
                searchBoardId = "total";
                boardTitle = "자유게시판";
                this.boardId = this.defaultBoardId;
            } else {
                searchBoardId = this.boardId;
            }
        }


        Logger.logDebug(this.boardId);
        Logger.logDebug(boardTitle);
        Logger.logDebug("searchBoardId => " + searchBoardId);

        // The label shows the all-boards text for the "total" scope. boardTitleView always shows
        // the single board's title as the other choice.
        if( searchBoardId.equals("total") ) {
            boardLabel.setText("전체게시판");
        } else {
            boardLabel.setText(boardTitle);
        }

        boardTitleView.setText(boardTitle);

        updateTypeState();
        updateFilterVisibility();

        if( !searchBoardId.equals("total") ) {
            isMyBoard.equals("Y");
        }


        // Switches the scope to all boards and collapses the board list; updateFilterVisibility
        // then hides the type filter.
        totalBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBoardId = "total";
                boardLabel.setText("전체게시판");

                boardFilterList.setVisibility(View.GONE);

                updateFilterVisibility();
            }
        });

        // Switches the scope back to boardId, which after a fallback is defaultBoardId. For
        // example, when an unknown board came in, tapping here searches defaultBoardId rather than
        // the original id.
        boardTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBoardId = boardId;
                boardLabel.setText(boardTitle);

                boardFilterList.setVisibility(View.GONE);

                updateFilterVisibility();
            }
        });


        // Toggles the board dropdown. Apart from this, only the two board choices above close it.
        boardFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("boardFilterLayout.setOnClickListener");

                if ( boardFilterList.getVisibility() == View.GONE ) {
                    boardFilterList.setVisibility(View.VISIBLE);
                } else {
                    boardFilterList.setVisibility(View.GONE);
                }
            }
        });

        // Each type button sets searchType directly and closes the type list. The choice is read
        // when the next search runs; the history adapter keeps the value it was built with.
        typeFilterSelectBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("typeFilterSelectBtn1 => sub_memo");

                searchType = "sub_memo";

                updateTypeState();

                typeFilterList.setVisibility(View.GONE);
            }
        });

        typeFilterSelectBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("typeFilterSelectBtn2 => subject");

                searchType = "subject";

                updateTypeState();

                typeFilterList.setVisibility(View.GONE);
            }
        });

        typeFilterSelectBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("typeFilterSelectBtn3 => name");

                searchType = "name";

                updateTypeState();

                typeFilterList.setVisibility(View.GONE);
            }
        });

        // Toggles the type dropdown, which can be reached only while a single board is in scope.
        typeFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("typeFilterLayout.setOnClickListener");

                if ( typeFilterList.getVisibility() == View.GONE ) {
                    typeFilterList.setVisibility(View.VISIBLE);
                } else {
                    typeFilterList.setVisibility(View.GONE);
                }
            }
        });

        // Consume touches on the open type list
        typeFilterList.setOnTouchListener(new View.OnTouchListener() {
            // Returning true also stops touches that no child button handles from passing to views
            // behind the list.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 자동 포커스
        if( this.inputText == null || this.inputText.isEmpty() ) {
            // Runs only when no query was prefilled: clears the box, focuses it and asks for the
            // soft keyboard. SHOW_IMPLICIT is a request the system may decline.
            this.searchInput.setText("");
            this.searchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.searchInput, InputMethodManager.SHOW_IMPLICIT);
        }

        // The hint is cleared while the box has focus and is restored on focus loss only if the
        // box is empty.
        this.searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    searchInput.setHint("");
                }else{
                    if(searchInput.getText().toString().isEmpty()){
                        searchInput.setHint("검색어를 입력해주세요.");
                    }
                }
            }
        });

        return;
    }

    /**
     * Writes the defaults from R.xml.preferences, which readAgain false skips once they have been
     * applied, then registers prefsListener. The listener is kept in a field because
     * SharedPreferences holds registered listeners only weakly.
     */
    private void initPreferences() {
        PreferenceManager.setDefaultValues(getContext(), "com.pelvatra.android_preferences", Context.MODE_PRIVATE, R.xml.preferences, false);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.prefs.registerOnSharedPreferenceChangeListener(this.prefsListener);
        return;
    }

    /**
     * True only when pref_theme equals "dark"; a missing pref uses the default from the string
     * resource.
     */
    public boolean isDarkTheme() {
        final String defaultValue = getResources().getString(R.string.pref_theme_default);
        final String theme = this.prefs.getString("pref_theme", defaultValue);
        return ((theme.equals("dark")) ? true : false);
    }

    /**
     * Moves a query to the front of history. The first entry equal to it after trimming both sides
     * is removed, then the raw value is inserted at index 0. Example: ["cat", "dog"] plus " dog "
     * gives [" dog ", "cat"]. The list in memory has no size cap; only saving trims it to ten.
     */
    public void addToHistory(String value) {
        for (int i = 0; i < this.history.size(); ++i) {
            String entry = (String) this.history.get(i);
            if (value.trim().equals(entry.trim()) ) {
                this.history.remove(i);
                break;
            }
        }
        this.history.add(0, value);
        saveHistory();

        return;
    }

    /**
     * commit writes synchronously on the calling thread. The adapter refresh that follows needs
     * setupHistoryList to have run.
     */
    public void saveHistory() {
        this.prefs.edit().putString(this.historyKey, this.historyToJson(this.history)).commit();
        this.historyAdapter.notifyDataSetChanged();
        return;
    }

    /**
     * Single-button alert whose neutral button only dismisses it.
     */
    public void showAlert(String msg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setMessage(msg);
        dlgAlert.setNeutralButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgAlert.show();
    }

    /**
     * Order matters here. All views are bound before setupFilterListeners uses them.
     * initPreferences comes before showHistoryItems and applyFontScale, which read prefs. History
     * is loaded before setupHistoryList passes it to the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.searchActivity == null) {
            this.searchActivity = (SearchActivity) getActivity();
        }
        this.rootView = inflater.inflate(R.layout.activity_search, container, false);
        this.rootLayout = this.rootView.findViewById(R.id.search_container);
        this.searchInput = this.rootView.findViewById(R.id.search_input);

        this.titleText = this.rootView.findViewById(R.id.title);
        this.subtitleText = this.rootView.findViewById(R.id.subtitle);
        this.searchButton = this.rootView.findViewById(R.id.search_button);
        this.closeButton = this.rootView.findViewById(R.id.search_close);
        this.deleteAllButton = this.rootView.findViewById(R.id.search_item_delete_all);
        this.historyItem1 = this.rootView.findViewById(R.id.search_input_btn_1);
        this.historyItem2 = this.rootView.findViewById(R.id.search_input_btn_2);
        this.historyItem3 = this.rootView.findViewById(R.id.search_input_btn_3);
        this.historyItem4 = this.rootView.findViewById(R.id.search_input_btn_4);
        this.historyItem5 = this.rootView.findViewById(R.id.search_input_btn_5);
        this.historyItem6 = this.rootView.findViewById(R.id.search_input_btn_6);
        this.historyItem7 = this.rootView.findViewById(R.id.search_input_btn_7);
        this.historyItem8 = this.rootView.findViewById(R.id.search_input_btn_8);
        this.historyItem9 = this.rootView.findViewById(R.id.search_input_btn_9);
        this.historyItem10 = this.rootView.findViewById(R.id.search_input_btn_10);

        this.boardLabel = this.rootView.findViewById(R.id.board_label);
        this.totalBoardButton = this.rootView.findViewById(R.id.searcoh_total_board_button);

        this.boardTitleView = this.rootView.findViewById(R.id.searcoh_my_board_button);
        this.headerText = this.rootView.findViewById(R.id.search_input_history_title);
        this.boardFilterLayout = this.rootView.findViewById(R.id.searcoh_filter_button);
        this.typeFilterLayout = this.rootView.findViewById(R.id.search_filter_type_button);
        this.boardFilterList = this.rootView.findViewById(R.id.searcoh_filter_list);
        this.typeFilterList = this.rootView.findViewById(R.id.search_filter_type_list);
        this.typeFilterSelectBtn1 = this.rootView.findViewById(R.id.search_filter_type_button_btn1);
        this.typeFilterSelectBtn2 = this.rootView.findViewById(R.id.search_filter_type_button_btn2);
        this.typeFilterSelectBtn3 = this.rootView.findViewById(R.id.search_filter_type_button_btn3);

        // Both dropdowns start collapsed; the filter listeners toggle them from this state.
        this.boardFilterList.setVisibility(View.GONE);
        this.typeFilterList.setVisibility(View.GONE);

        this.historyList = this.rootView.findViewById(R.id.search_input_history_list);

        if (this.initialList == null) {
            this.initialList = new ArrayList<>();
        }

        this.prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        this.setupFilterListeners();
        this.initPreferences();
        this.showHistoryItems();
        this.setClickListeners();

        this.applyFontScale();
        this.applyThemeColors();

        this.setupHistoryList();

        return rootView;
    }

    /**
     * Same exit as the close button.
     */
    public void closeSearch() {
        searchActivity.goBack();
    }

    /**
     * The neutral button dismisses the dialog and then runs cb; the positive button only dismisses
     * it. So cb runs at most once per dialog, and only on the neutral button.
     */
    public void showConfirmDialog(String msg, final ConfirmCallback cb) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setMessage(msg);
        dlgAlert.setNeutralButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cb.run();
            }
        });
        dlgAlert.setPositiveButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgAlert.show();
    }

    /**
     * Converts dp to pixels using the display density and truncates. For example, 10dp at density
     * 2.75 is 27.5 and returns 27. It needs an attached activity.
     */
    public Integer dpToPx(float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Colours the screen by the theme preference. The dark branch uses a black root, grey text and
     * dark item backgrounds; the light branch uses a white root and dark text. Both branches
     * follow the same steps, so a change to one needs its counterpart.
     */
    public void applyThemeColors() {
        if (isDarkTheme()) {
            this.rootView.setBackgroundColor(Color.rgb(0, 0, 0));
            this.rootLayout.setBackgroundResource(R.drawable.background_bottom_border);
            this.searchInput.setTextColor(Color.rgb(166,166,166));
            this.subtitleText.setTextColor(Color.rgb(221,221,221));
            this.titleText.setTextColor(Color.rgb(221,221,221));
            this.historyItem1.setTextColor(Color.rgb(166,166,166));
            this.historyItem1.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            // Padding is set after the background because setBackgroundResource can replace a
            // view's padding with the drawable's own. Each item gets 10dp on every side.
            this.historyItem1.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem2.setTextColor(Color.rgb(166,166,166));
            this.historyItem2.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            this.historyItem2.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem3.setTextColor(Color.rgb(166,166,166));
            this.historyItem3.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            this.historyItem3.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem4.setTextColor(Color.rgb(166,166,166));
            this.historyItem4.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            this.historyItem4.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem5.setTextColor(Color.rgb(166,166,166));
            this.historyItem5.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            this.historyItem5.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem6.setTextColor(Color.rgb(166,166,166));
            this.historyItem6.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            this.historyItem6.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem7.setTextColor(Color.rgb(166,166,166));
            this.historyItem7.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            this.historyItem7.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem8.setTextColor(Color.rgb(166,166,166));
            this.historyItem8.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            this.historyItem8.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem9.setTextColor(Color.rgb(166,166,166));
            this.historyItem9.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            this.historyItem9.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem10.setTextColor(Color.rgb(166,166,166));
            this.historyItem10.setBackgroundResource(R.drawable.background_rounded_solid_444444_e_r_sml);
            this.historyItem10.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        } else {
            // Light branch, same steps as above, with padding again set after each background.
            this.rootView.setBackgroundColor(Color.rgb(255,255,255));
            this.rootLayout.setBackgroundResource(R.drawable.background_bottom_border_dark);
            this.searchInput.setTextColor(Color.rgb(34,34,34));
            this.subtitleText.setTextColor(Color.rgb(34,34,34));
            this.titleText.setTextColor(Color.rgb(34,34,34));
            this.historyItem1.setTextColor(Color.rgb(64,64,64));
            this.historyItem1.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem1.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem2.setTextColor(Color.rgb(64,64,64));
            this.historyItem2.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem2.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem3.setTextColor(Color.rgb(64,64,64));
            this.historyItem3.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem3.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem4.setTextColor(Color.rgb(64,64,64));
            this.historyItem4.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem4.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem5.setTextColor(Color.rgb(64,64,64));
            this.historyItem5.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem5.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem6.setTextColor(Color.rgb(64,64,64));
            this.historyItem6.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem6.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem7.setTextColor(Color.rgb(64,64,64));
            this.historyItem7.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem7.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem8.setTextColor(Color.rgb(64,64,64));
            this.historyItem8.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem8.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem9.setTextColor(Color.rgb(64,64,64));
            this.historyItem9.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem9.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            this.historyItem10.setTextColor(Color.rgb(64,64,64));
            this.historyItem10.setBackgroundResource(R.drawable.background_rounded_solid_d6d6d6_e_r_sml);
            this.historyItem10.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        }
    }

}
