/*
 * A text watcher runs suggest on every edit; suggest matches the text before the cursor, filters
 * the loaded people by a case-insensitive substring of their titles and shows or hides the list.
 * shown and the adapter are filled in the same order, so a clicked position indexes shown
 * directly. mentionStart is shared state: suggest records where the "@" is, and choose replaces
 * the text from there to the cursor. initialize must run before any suggestions appear, and
 * destroy undoes its subscription and watcher.
 */
package com.midavel.android.fragments;

import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.midavel.android.AppActivity;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.JsonListSettings;
import com.midavel.android.lists.ListItem;
import com.midavel.android.lists.UrlJsonListDataSource;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.tools.view.AfterTextChangedWatcher;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * Suggests people while "@name" is typed: the people list is loaded from the mention data source,
 * the matching names are shown in the list view, and a tap replaces "@name" with a mention.
 */
public class MentionSuggester {
    private static final Pattern MENTION = Pattern.compile("(?:^|\\s)@([^\\s@]*)$");

    private final AppActivity activity;
    private final RichEditText textField;
    private final ListView listView;
    private final List<ListItem> people = new ArrayList<>();
    private final List<ListItem> shown = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    /**
     * Starts as an empty subscription, so cancel and destroy are harmless before initialize has
     * run.
     */
    private Subscription loading = Subscriptions.empty();
    /**
     * -1 means no mention is being typed; choose ignores clicks while it is negative.
     */
    private int mentionStart = -1;

    private final TextWatcher watcher = new AfterTextChangedWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            suggest();
        }
    };

    public MentionSuggester(AppActivity activity, RichEditText textField, ListView listView) {
        this.activity = activity;
        this.textField = textField;
        this.listView = listView;
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setVisibility(View.GONE);
    }

    /** Loads the people from url (list JSON, relative to the portal as in list pages); an empty url turns suggestions off. */
    public void initialize(String url, JSONObject params) {
        // Cancelling and removing the watcher first lets initialize be called again without
        // leaving an old load running or adding a second watcher.
        cancel();
        textField.removeTextChangedListener(watcher);
        if (url == null || url.isEmpty())
            return;
        listView.setAdapter(adapter);
        listView.setStackFromBottom(params.optBoolean("stack_from_bottom"));
        listView.setOnItemClickListener((parent, view, position, id) -> choose(position));
        // Each emission replaces the whole people list; until the first one arrives the list is
        // empty and suggest keeps the suggestions hidden.
        loading = new UrlJsonListDataSource(new JsonListSettings(params)).retrieve(UrlRecognizer.getFinalURL(url), true)
                .subscribe(data -> {
                    people.clear();
                    people.addAll(data.items);
                }, Throwable::printStackTrace);
        textField.addTextChangedListener(watcher);
    }

    private void suggest() {
        int cursor = textField.getSelectionStart();
        // Only the text before the cursor is matched; with no selection the cursor is negative and
        // the empty text never matches.
        Matcher m = MENTION.matcher(cursor < 0 ? "" : textField.getText().subSequence(0, cursor));
        if (!m.find() || people.isEmpty()) {
            hide();
            return;
        }
        // Points at the "@" just before the name: in "hi @jo" the name starts at 4, so
        // mentionStart is 3.
        mentionStart = m.start(1) - 1;
        String typed = m.group(1).toLowerCase();
        shown.clear();
        adapter.clear();
        for (ListItem person : people) {
            if (person.title().toLowerCase().contains(typed)) {
                shown.add(person);
                adapter.add(person.title());
            }
        }
        // The list is hidden when no title contains the typed text.
        listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void choose(int position) {
        // Ignores positions that no longer fit shown, which can happen if the list changed between
        // layout and click.
        if (position < 0 || position >= shown.size() || mentionStart < 0)
            return;
        ListItem person = shown.get(position);
        // Only JsonListItem carries an id; other items get an empty id in the mention style.
        String id = person instanceof JsonListItem ? ((JsonListItem) person).id.getOrElse("") : "";
        // Deletes from the "@" to the cursor: in "hi @jo" with the cursor at 6 this removes 3 to 6
        // and leaves "hi ". Math.max keeps the range valid if the cursor has moved before the "@".
        textField.getText().delete(mentionStart, Math.max(mentionStart, textField.getSelectionStart()));
        textField.setSelection(mentionStart);
        textField.insertTextWithStyles(person.title(), textField.createMentionStyles(id, Option.none(), Option.none()));
        // The trailing space ends the mention, so the next suggest finds no "@name" at the cursor.
        textField.insertText(" ");
        hide();
    }

    public boolean isVisible() {
        return listView.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        // Posted to the UI thread, so hide can be called from any thread.
        activity.runOnUiThread(() -> listView.setVisibility(View.GONE));
    }

    /** Stops loading the people list. */
    public void cancel() {
        loading.unsubscribe();
    }

    public void destroy() {
        cancel();
        textField.removeTextChangedListener(watcher);
        hide();
    }

    /** The list position under the window point, or -1 when the list is hidden or not there. */
    public int getItemPosition(int x, int y) {
        if (!isVisible())
            return -1;
        Rect rect = new Rect();
        listView.getGlobalVisibleRect(rect);
        // Turns the window point into list coordinates: with the list at left 0, top 800, the
        // point (100, 850) becomes (100, 50).
        return rect.contains(x, y) ? listView.pointToPosition(x - rect.left, y - rect.top) : -1;
    }
}
