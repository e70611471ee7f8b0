package com.midavel.android.lists;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.posting_form.spannable_searchbar.ContactsCompletionView;

/**
 * The view of a list page: a search bar (a token field, so chosen people show as bubbles) above
 * a pull-to-refresh list.
 */
public class ListFragmentView extends LinearLayout {
    private final View searchBar;
    private final ImageView searchIcon;
    private final ContactsCompletionView searchField;
    private final SwipeRefreshLayout refreshLayout;
    private final ListView listView;

    public ListFragmentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(8 * dp, 4 * dp, 8 * dp, 4 * dp);
        searchIcon = new ImageView(context);
        searchIcon.setImageResource(android.R.drawable.ic_menu_search);
        bar.addView(searchIcon, new LayoutParams(32 * dp, 32 * dp));
        searchField = new ContactsCompletionView(context);
        bar.addView(searchField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        searchBar = bar;
        addView(searchBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        refreshLayout = new SwipeRefreshLayout(context);
        listView = new ListView(context);
        refreshLayout.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    void applySettings(ListSettings settings) {
        searchBar.setVisibility(settings.showSearchField ? VISIBLE : GONE);
        listView.setStackFromBottom(settings.stackFromBottom);
        if (settings.footerText != null && !settings.footerText.isEmpty()) {
            TextView footer = new TextView(getContext());
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(0, 24, 0, 24);
            footer.setText(settings.footerText);
            listView.addFooterView(footer, null, false);
        }
    }

    public SwipeRefreshLayout refreshView() {
        return refreshLayout;
    }

    public ContactsCompletionView searchTextView() {
        return searchField;
    }

    public View searchIcon() {
        return searchIcon;
    }

    ListView listView() {
        return listView;
    }
}
