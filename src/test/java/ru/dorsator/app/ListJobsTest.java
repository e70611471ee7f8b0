/*
 * Exercises list pages that a web page opens from JS through run.exec(..., "openList", ...).
 * openList waits until the first page is a ListPage whose adapter has entries, tap finds a row by
 * exact title and clicks its view, and items counts ListItem entries apart from any other adapter
 * objects. Selections come back as window.app.CallBackExecute calls on the opening web page, read
 * with AppRun.lastJs. The upload test registers an app for the file-picker intent, delivers picker
 * results through Robolectric's activity shadow, and counts portal requests to see uploads and
 * list reloads.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.midavel.android.auth.Authorization;
import com.midavel.android.lists.BaseListAdapter;
import com.midavel.android.lists.ListFragmentView;
import com.midavel.android.lists.ListItem;
import com.midavel.android.lists.ListPage;
import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** JSON list pages opened from page JS (ListModule.openList), upload to disk from a list page. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * JSON member with the people list's URL. Tests wrap it in braces and add TABLE_SETTINGS or
     * table_id.
     */
    static final String PEOPLE = "\"url\":\"/mobile/lists/people.json\"";

    /** Opens a list from the first page's JS and waits until its rows are shown. */
    static ListPage openList(AppRun run, WebViewPage page, String listJson) throws Exception {
        // openList is given a one-element JSON array holding the list description.
        run.exec(page, "openList", "[" + listJson + "]");
        // Allows 15 s because the rows come from the portal's JSON. getCount() > 0 also rules out
        // an adapter that exists but is still empty.
        assertTrue(run.runUntil(() -> run.firstPage() instanceof ListPage
                && adapter(run.firstPage()) != null && adapter(run.firstPage()).getCount() > 0, 15000));
        return (ListPage) run.firstPage();
    }

    /**
     * Casts without checking, so a non-list page throws. The runUntil conditions call it only
     * after an instanceof check.
     */
    static BaseListAdapter adapter(Object page) {
        return ((ListPage) page).getFragment().getListAdapter();
    }

    /** Taps the row with that title, as the user does. */
    static void tap(AppRun run, ListPage page, String title) throws Exception {
        // Scans adapter positions because entries other than ListItem can sit among the rows.
        // Titles must match exactly, and the first match wins.
        BaseListAdapter adapter = adapter(page);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof ListItem && ((ListItem) row).title().equals(title)) {
                // Uses the view the adapter already holds for the row. If there is none, it binds
                // a fresh one for position i with no parent.
                View view = adapter.getListItemView((ListItem) row);
                if (view == null) view = adapter.getView(i, null, null);
                view.performClick();
                // Idles 300 ms so the click's effects run before the caller checks them.
                run.idle(300);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Counts only ListItem entries, so any other adapter objects are left out. The people list
     * gives 5.
     */
    static int items(BaseListAdapter adapter) {
        int n = 0;
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i) instanceof ListItem) n++;
        return n;
    }

    @Test
    public void multipleSelectionWithSearchCallsBackByCategory() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            ListPage list = openList(run, first, "{" + PEOPLE
                    + ",\"TABLE_SETTINGS\":{\"markmode\":true,\"multiple\":true,\"callback\":\"7\",\"name\":\"People\"}}");
            assertTrue(run.portal.requests().contains("GET /mobile/lists/people.json"));
            assertEquals(5, items(adapter(list)));

            // "vera" keeps one row; "anma" is one edit from "anna".
            EditText search = ((ListFragmentView) list.getFragment().getView()).searchTextView();
            // Filtering is awaited by polling, and "vera" leaves a single row.
            search.setText("vera");
            assertTrue(run.runUntil(() -> items(adapter(list)) == 1, 5000));
            search.setText("anma");
            assertTrue(run.runUntil(() -> items(adapter(list)) == 1
                    && ((ListItem) adapter(list).getItem(0)).title().equals("Anna Petrova"), 5000));
            // The mark set on Anna must survive clearing the search, since both picks come back in
            // the callback.
            tap(run, list, "Anna Petrova");
            search.setText("");
            assertTrue(run.runUntil(() -> items(adapter(list)) == 5, 5000));
            tap(run, list, "Boris Ivanov");

            // The first right button confirms the multiple selection. Callback id "7" from
            // TABLE_SETTINGS is called with both picked people under "users".
            list.getRightButton().get().get(0).performClick();
            assertTrue(run.runUntil(() -> String.valueOf(AppRun.lastJs(first)).contains("CallBackExecute('7'"), 5000));
            assertEquals("window.app.CallBackExecute('7', {\"users\":[{\"ID\":\"1\",\"NAME\":\"Anna Petrova\"},"
                    + "{\"ID\":\"2\",\"NAME\":\"Boris Ivanov\"}]});", AppRun.lastJs(first));
            // Confirming closes the list, which puts the opening web page on top again.
            assertTrue(run.firstPage() == first);
        }
    }

    @Test
    public void singleSelectionInASubListAndAnItemThatOpensAPage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            ListPage list = openList(run, first, "{" + PEOPLE
                    + ",\"TABLE_SETTINGS\":{\"markmode\":true,\"callback\":\"8\"}}");
            // "Design team" opens a sub-list, so the test waits for a different ListPage that has
            // entries.
            tap(run, list, "Design team");
            assertTrue(run.runUntil(() -> run.firstPage() != list && run.firstPage() instanceof ListPage
                    && adapter(run.firstPage()) != null && adapter(run.firstPage()).getCount() > 0, 10000));
            // Without "multiple", one tap in the sub-list ends the selection. It calls back id 8
            // and returns to the first page.
            tap(run, (ListPage) run.firstPage(), "Gleb Sokolov");
            assertTrue(run.runUntil(() -> String.valueOf(AppRun.lastJs(first)).contains("CallBackExecute('8'"), 5000));
            assertEquals("window.app.CallBackExecute('8', {\"users\":[{\"ID\":\"4\",\"NAME\":\"Gleb Sokolov\"}]});",
                    AppRun.lastJs(first));
            assertTrue(run.firstPage() == first);

            // Without TABLE_SETTINGS the rows act as links. "Company news" opens a new web page at
            // the portal's /mobile/ URL.
            ListPage links = openList(run, first, "{" + PEOPLE + "}");
            tap(run, links, "Company news");
            assertTrue(run.runUntil(() -> run.firstPage() instanceof WebViewPage && run.firstPage() != first, 5000));
            assertEquals("http://localhost:47080/mobile/", AppRun.loadedUrl((WebViewPage) run.firstPage()));
        }
    }

    @Test
    public void aClosedListNoLongerReloadsOnItsTableIdThoughAnotherPageClosedFirst() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            // table_id ties this list to clearCacheById calls made from JS.
            ListPage list = openList(run, first, "{" + PEOPLE + ",\"table_id\":\"people\"}");
            tap(run, list, "Company news");
            assertTrue(run.runUntil(() -> run.firstPage() instanceof WebViewPage && run.firstPage() != first, 5000));
            run.navigator().removeTopPage();
            assertTrue(run.runUntil(() -> run.firstPage() == list, 5000));
            // With the list back on top, clearing its table id reloads it, which is the second
            // people.json request.
            run.exec(first, "clearCacheById", "[{\"table_id\":\"people\"}]");
            assertTrue(run.runUntil(() -> loads(run) == 2, 5000));
            // After the list itself is removed, the same clearCacheById must not fetch again, even
            // though the news page was removed before it.
            run.navigator().removeTopPage();
            assertTrue(run.runUntil(() -> run.firstPage() == first, 5000));
            run.exec(first, "clearCacheById", "[{\"table_id\":\"people\"}]");
            run.idle(1000);
            assertEquals(2, loads(run));
        }
    }

    private static long loads(AppRun run) {
        // Exact match on the request line, one count per load of people.json.
        return run.portal.requests().stream().filter("GET /mobile/lists/people.json"::equals).count();
    }

    /** The device's part: an app that answers that intent. */
    static void deviceApp(AppRun run, Intent intent) {
        // Registers a resolvable activity for the intent with the shadow package manager, so
        // starting the picker intent finds a handler.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "device.app";
        app.activityInfo.name = "device.app.Main";
        shadowOf(run.activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** Taps the list page's upload button (the last in its bar); returns the picker it started. */
    static IntentForResult pickFiles(AppRun run, ListPage list) throws Exception {
        // The upload button is taken as the last right button once the button list is defined.
        assertTrue(run.runUntil(() -> list.getRightButton().isDefined(), 5000));
        List<View> buttons = list.getRightButton().get();
        buttons.get(buttons.size() - 1).performClick();
        // Robolectric records the started activity instead of launching it, and this returns its
        // intent and request code.
        return shadowOf(run.activity).getNextStartedActivityForResult();
    }

    @Test
    public void filesPickedOnAListPageUploadToTheShownFolderThenTheListReloads() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            // A signed-in user: the stored account's check-out opens the portal session the upload uses.
            AppRun.storeAccount(run.activity);
            // An array so the lambda can write the session id. The empty string stands for "not
            // received yet".
            String[] session = {""};
            Authorization.getSession(new URL("http://localhost:47080/"), sessid -> session[0] = sessid);
            assertTrue(run.runUntil(() -> !session[0].isEmpty(), 5000));
            ListPage list = openList(run, first, "{\"url\":\"/mobile/lists/disk.json\",\"TABLE_SETTINGS\":{\"type\":\"files\"}}");
            File file = new File(run.activity.getCacheDir(), "notes.txt");
            Files.write(file.toPath(), "minutes".getBytes(StandardCharsets.UTF_8));

            // The folder's list (its data has a storageId) shows an upload button that opens the device's file picker.
            deviceApp(run, new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
            IntentForResult pick = pickFiles(run, list);
            assertEquals(1234, pick.requestCode);
            assertEquals("*/*", pick.intent.getType());
            assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            // Delivers one file as the picker's data URI. The upload follows, and then the list
            // reloads, giving the second disk.json request.
            shadowOf(run.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            assertTrue(run.runUntil(() -> run.portal.requests().stream()
                    .filter("GET /mobile/lists/disk.json"::equals).count() == 2, 15000));
            assertTrue(run.portal.requests().contains("POST /mobile/disk/upload.php"));
            assertTrue(run.portal.headers("/mobile/disk/upload.php").getFirst("Content-Type").startsWith("multipart/form-data"));
            // A successful single upload shows no toast.
            assertEquals(null, ShadowToast.getTextOfLatestToast());

            // newRawUri plus ten more items gives eleven URIs in ClipData. The page refuses this
            // batch with the file-count toast and sends no upload, so the POST count stays 1.
            ClipData eleven = ClipData.newRawUri("files", Uri.fromFile(file));
            for (int i = 1; i < 11; i++) eleven.addItem(new ClipData.Item(Uri.fromFile(file)));
            Intent many = new Intent();
            many.setClipData(eleven);
            shadowOf(run.activity).receiveResult(pickFiles(run, list).intent, Activity.RESULT_OK, many);
            run.idle(500);
            assertEquals(run.activity.getString(R.string.sharing_error_count_files), ShadowToast.getTextOfLatestToast());
            assertEquals(1, run.portal.requests().stream().filter("POST /mobile/disk/upload.php"::equals).count());
        }
    }
}
