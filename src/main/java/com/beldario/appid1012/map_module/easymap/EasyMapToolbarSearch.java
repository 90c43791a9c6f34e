package com.beldario.appid1012.map_module.easymap;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.beldario.appid1012.R;

/**
 * The search box of the easy map's toolbar: an edit text with a loader beside it, hidden until the
 * search menu item opens it. The activity attaches the focus, editor action and text listeners to
 * toolbarSearchView; the search helper shows the loader while a search runs and draws no results
 * while isSearchClosed is true.
 */
public class EasyMapToolbarSearch {

    final String LOG_TAG = "EasyMapToolbarSearch";
    EasyMapActivity easyMapActivity;
    Toolbar toolbar;
    View searchLayout;
    public EditText toolbarSearchView;
    public View loader;
    /**
     * True while the search box is hidden; it starts hidden.
     */
    public boolean isSearchClosed = true;

    public EasyMapToolbarSearch(EasyMapActivity easyMapActivity, Toolbar toolbar) {
        this.easyMapActivity = easyMapActivity;
        this.toolbar = toolbar;

        LayoutInflater inflater = LayoutInflater.from(easyMapActivity);
        searchLayout = inflater.inflate(R.layout.easy_map_toolbar_search, toolbar, false);
        toolbar.addView(searchLayout);

        toolbarSearchView = (EditText) searchLayout.findViewById(R.id.easy_map_toolbar_search_edit_text);
        loader = searchLayout.findViewById(R.id.easy_map_toolbar_search_loader);

        searchLayout.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
    }

    /**
     * Opening shows the box in place of the title, focuses it and shows the keyboard. Closing
     * hides the box, the keyboard and the result list; the typed text is kept for the next
     * opening.
     */
    public void displaySearchView(boolean isShow) {
        ActionBar actionBar = easyMapActivity.getSupportActionBar();
        InputMethodManager imm = (InputMethodManager) easyMapActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (isShow) {
            isSearchClosed = false;
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
            searchLayout.setVisibility(View.VISIBLE);
            toolbarSearchView.requestFocus();
            imm.showSoftInput(toolbarSearchView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            isSearchClosed = true;
            imm.hideSoftInputFromWindow(toolbarSearchView.getWindowToken(), 0);
            toolbarSearchView.clearFocus();
            searchLayout.setVisibility(View.GONE);
            loader.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
            }
            easyMapActivity.searchResultsContainer.removeAllViews();
            easyMapActivity.searchResultsContainer.setVisibility(View.GONE);
        }
    }
}
