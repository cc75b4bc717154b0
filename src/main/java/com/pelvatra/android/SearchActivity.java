/*
 * Hosts SearchFragment. onCreate reads the search list, menu list, board id, search type, keyword
 * and mode from the launching intent, substitutes empty values (and mode "N") for missing ones,
 * and passes them to a new fragment. goBack closes without a result, while returnSearchResult
 * hands the chosen board id, type and text back to the caller with result code 201. The system
 * back press is routed to the fragment's closeSearch rather than finishing directly.
 */
package com.pelvatra.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import androidx.activity.OnBackPressedCallback;

import app.gallery.SearchLogger;
import app.search.SearchFragment;
import app.dialog.AppLog;

import java.util.ArrayList;

/**
 * 검색 화면을 감싸는 Activity로, SearchFragment 호출과 결과 반환을 담당합니다.
 */
public class SearchActivity extends FragmentActivity {

    private SearchActivity activRef;
    private static final String TAG = SearchLogger.class.getSimpleName();
    private FrameLayout container;
    private View rootView;

    public SearchFragment searchFragment;
    public String searchType = "";
    public String searchKeyword = "";
    public String mode = "N";
    public String searchBoardId;
    public ArrayList<String> searchList;
    public ArrayList menuList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        activRef = this;
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the root's own layout params are ignored; the view is then
        // set as the whole content.
        rootView = inflater.inflate(R.layout.activity_searches, null);
        setContentView(rootView);
        // Registered before searchFragment is assigned; the callback reads the field only when
        // back is pressed, by which time onCreate has set it.
        setupBackCallback();
        container = rootView.findViewById(R.id.search_fragment);


        Intent sIntent=getIntent();

        searchList = sIntent.getStringArrayListExtra("search_list");
        if (searchList == null) {
            searchList = new ArrayList();
        }

        menuList = sIntent.getStringArrayListExtra("menu_list");
        if (menuList == null) {
            menuList = new ArrayList();
        }

        searchBoardId = sIntent.getStringExtra("search_board_id");
        if (searchBoardId == null) {
            searchBoardId = "";
        }

        searchType = sIntent.getStringExtra("search_type");
        if (searchType == null) {
            searchType = "";
        }

        searchKeyword = sIntent.getStringExtra("search_keyword");
        if (searchKeyword == null) {
            searchKeyword = "";
        }

        mode = sIntent.getStringExtra("mode");
        if (mode == null) {
            mode = "N";
        }

        AppLog.logDebug("getExtraBoardId => "+searchBoardId);

        searchFragment = new SearchFragment(SearchActivity.this, searchList, menuList, searchBoardId, searchType, searchKeyword, mode);
        // The new fragment replaces whatever sits in the search_fragment container, found through
        // the container's id.
        getSupportFragmentManager().beginTransaction().replace(container.getId(), searchFragment).commit();

    }

    public void goBack() {
        this.finish();
        AppLog.logDebug("back_f1");
        overridePendingTransition(R.anim.no_anim, R.anim.act_down);
        // finish only schedules teardown, so the focused view and its window token are still
        // available here to hide the keyboard.
        if (getCurrentFocus() != null) {
            InputMethodManager oIMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            oIMM.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void returnSearchResult(String selectedSearchingId, String search_type, String searchKeyword){
        AppLog.logDebug("back_Search => search_board_id : "+selectedSearchingId+", search_type : "+search_type+", search_txt : "+searchKeyword);

        if (getCurrentFocus() != null) {
            InputMethodManager oIMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            oIMM.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("search_txt", searchKeyword);
        resultIntent.putExtra("search_type", search_type);
        resultIntent.putExtra("search_board_id", selectedSearchingId);

        // Callers see result code 201 with the extras search_txt, search_type and search_board_id;
        // goBack sets no result at all.
        setResult(201, resultIntent);
        finish();
        AppLog.logDebug("back_search");
        // Called right after finish, it applies act_down to the closing screen and no_anim to the
        // one returning underneath.
        overridePendingTransition(R.anim.no_anim, R.anim.act_down);
    }

    public void setupBackCallback(){
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back never finishes the activity directly; closeSearch on the fragment decides
                // what happens.
                searchFragment.closeSearch();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
