/*
 * Drives JS components from the first web page under Robolectric. Each test stores the portal
 * account, has the page run openComponent with a JSON argument built by openArgs, and waits until
 * the navigator's first page becomes a ListPage. It then checks what the component script reported
 * back as GET requests under a report path, which reported and sent match by prefix against
 * run.portal.requests(). Other helpers find the script's file in the app's cache, seed that cache
 * with an older app version, and walk the page's views to read the rows that the list, chat and
 * menu widgets draw. Every test owns its AppRun in try-with-resources, so each run ends with its
 * test.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.midavel.android.R;
import com.midavel.android.jscore.component.stack_js_component.ListPage;
import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * JS components opened from the first page as the portal's pages open them. The component
 * script (portal stand-in data, mobile/components/demo.list) tells what it sees by XHR to the portal.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentJobsTest {
    /**
     * Base URL of the component scripts. openArgs appends the component code and "/script.js", so
     * "demo.list" gives ".../components/demo.list/script.js".
     */
    private static final String COMPONENTS = "http://localhost:47080/mobile/components/";
    /**
     * Request-line prefix of the demo.list script's reports. Tests append the report name and
     * query, and matching is by startsWith, so parameters past the given text are not checked.
     */
    private static final String REPORT = "GET /mobile/components/demo.list/report/";

    /** With the portal account stored, plays the page's openComponent and waits for the component's page. */
    private static ListPage open(AppRun run, String component, String mode) throws Exception {
        // Defaults the root widget to "list" and its settings to the empty object through the
        // overloads below.
        return open(run, component, mode, "list");
    }

    /**
     * Fixes the widget settings to the empty JSON object "{}".
     */
    private static ListPage open(AppRun run, String component, String mode, String widget) throws Exception {
        return open(run, component, mode, widget, "{}");
    }

    /**
     * The account is stored first because the script cache path in cachedScript depends on
     * AppRun.LOGIN. If the first page is still not a ListPage after 10 s, the cast below throws
     * ClassCastException instead of an assertion failing.
     */
    private static ListPage open(AppRun run, String component, String mode, String widget, String settings) throws Exception {
        AppRun.storeAccount(run.activity);
        run.exec((WebViewPage) run.firstPage(), "openComponent", openArgs(component, mode, widget, settings));
        run.runUntil(() -> run.firstPage() instanceof ListPage, 10000);
        return (ListPage) run.firstPage();
    }

    /**
     * Builds the one-element JSON array that openComponent takes. Values are spliced in without
     * escaping, so component, mode and widget must hold no quotes, and settings must already be
     * valid JSON. For ("demo.list", "cache", "list", "{}") the params object is {"mode": "cache"}
     * and rootWidget is {"name": "list", "settings": {}}.
     */
    private static String openArgs(String component, String mode, String widget, String settings) {
        return "[{\"name\": \"stack\", \"componentCode\": \"" + component + "\", \"title\": \"Demo\", \"scriptPath\": \""
                + COMPONENTS + component + "/script.js\", \"params\": {\"mode\": \"" + mode + "\"}, \"rootWidget\": {\"name\": \""
                + widget + "\", \"settings\": " + settings + "}}]";
    }

    /**
     * Polls up to 10 s for a request that starts with the given line. It returns runUntil's
     * result, which the tests assert.
     */
    private static boolean reported(AppRun run, String request) throws InterruptedException {
        return run.runUntil(() -> sent(run, request), 10000);
    }

    private static boolean sent(AppRun run, String request) {
        // A prefix match over every request the portal has recorded, so REPORT +
        // "start?mode=context&...&visible=" accepts any visibility value after it.
        return run.portal.requests().stream().anyMatch(r -> r.startsWith(request));
    }

    /**
     * Location of a downloaded component script: the files dir, then host, login and device
     * language, then the script URL's path with "script.js" added once more as the file name.
     * Because of the language part, the path follows Locale.getDefault().
     */
    private static File cachedScript(String component) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "scriptscache/localhost/" + AppRun.LOGIN
                + "/" + Locale.getDefault().getLanguage() + "/mobile/components/" + component + "/script.js/script.js");
    }

    @Test
    public void openComponentRunsThePortalsScriptAndCachesIt() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // In mode=cache the script only reports start. The assertion after it checks that the
            // file now exists at cachedScript's path.
            assertNotNull(open(run, "demo.list", "cache"));
            assertTrue(reported(run, REPORT + "start?mode=cache"));
            assertTrue(cachedScript("demo.list").isFile());
        }
    }

    @Test
    public void pageManagerOpensAComponentFromAComponent() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            open(run, "demo.list", "open");
            assertTrue(reported(run, REPORT + "start?mode=opened"));
            // Three pages: the first web page, demo.list, and the component that demo.list opened
            // through the page manager in mode=open.
            assertEquals(3, run.navigator().getPageCount());
        }
    }

    @Test
    public void scriptSeesApplicationNavigatorAndXhr() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            open(run, "demo.list", "context");
            // The query carries what the script read from its environment. The prefix ends at
            // "visible=", so that value is not checked here.
            assertTrue(reported(run, REPORT + "start?mode=context&platform=android&api=25&visible="));
            assertTrue(reported(run, REPORT + "xhr?mode=context&status=200&greeting=hello"));
        }
    }

    @Test
    public void navigatorCleanUpBeforeThePageJoinsItsLayerDoesNothing() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            AppRun.storeAccount(run.activity);
            // The page joins its layer on the main looper, which does not run here: the script sees it in none.
            ((WebViewPage) run.firstPage()).getFragment().cordovaWebView().getPluginManager()
                    .exec("BitrixMobile", "openComponent", "BitrixMobile1", openArgs("demo.list", "cleanup", "list", "{}"));
            // The test thread sleeps here instead of calling run.runUntil, so the main-looper work
            // queued by openComponent is not run while the script performs its clean-up.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end && !sent(run, REPORT + "cleaned?mode=cleanup")) Thread.sleep(50);
            // visible=false is what the script saw for a page in no layer. The "cleaned" report
            // then shows the clean-up call returned.
            assertTrue(sent(run, REPORT + "start?mode=cleanup&platform=android&api=25&visible=false"));
            assertTrue(sent(run, REPORT + "cleaned?mode=cleanup"));
        }
    }

    @Test
    public void xhrSendsAnObjectAsAnEncodedForm() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            open(run, "demo.list", "form");
            // portal.body is looked up by path alone, without the method, and stays null until a
            // request to that path is recorded.
            assertTrue(run.runUntil(() -> run.portal.body("/mobile/components/demo.list/report/form") != null, 10000));
            // Decoded, the form is q = "a&b=c d". The value's "&" and "=" are escaped as %26 and
            // %3D so they do not split the form, and the space becomes %20.
            assertEquals("q=a%26b%3Dc%20d", run.portal.body("/mobile/components/demo.list/report/form"));
        }
    }

    @Test
    public void stackButtonsAndFloatingButtonCallTheScript() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            ListPage page = open(run, "demo.list", "buttons");
            // The script sets both buttons after the page opens, so the test waits until the
            // right-button list is defined and the floating button is VISIBLE.
            assertTrue(run.runUntil(() -> page.getRightButton().isDefined()
                    && page.getFragment().getFloatingButton().getVisibility() == View.VISIBLE, 10000));
            // get().get(0) is the first right-side button. Its click must reach the script as a
            // "button" report named Add.
            page.getRightButton().get().get(0).performClick();
            assertTrue(reported(run, REPORT + "button?name=Add"));
            page.getFragment().getFloatingButton().performClick();
            assertTrue(reported(run, REPORT + "fab?clicked=1"));
        }
    }

    @Test
    public void nativeEventsReachTheScript() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            open(run, "demo.list", "events");
            assertTrue(reported(run, REPORT + "event?name=onViewLoaded"));
            // Pausing and resuming through the Robolectric activity controller raises the app
            // events. Each one is awaited before the next step, so the paused-then-active order is
            // checked.
            run.controller.pause();
            assertTrue(reported(run, REPORT + "event?name=onAppPaused"));
            run.controller.resume();
            assertTrue(reported(run, REPORT + "event?name=onAppActive"));
        }
    }

    @Test
    public void welcomeScreenShowsAndHidesForTheScript() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // Empty mode with the "welcome" root widget. The welcome screen is taken to be the
            // last child of the fragment's root view.
            ListPage page = open(run, "demo.welcome", "", "welcome");
            AtomicReference<View> screen = new AtomicReference<>();
            assertTrue(run.runUntil(() -> {
                ViewGroup root = (ViewGroup) page.getFragment().getView();
                // Re-read on every poll because the screen may be added after the fragment's view
                // exists. A null root gives null, which fails the instanceof check and keeps
                // polling.
                screen.set(root == null ? null : root.getChildAt(root.getChildCount() - 1));
                return screen.get() instanceof TextView && screen.get().getVisibility() == View.VISIBLE;
            }, 10000));
            assertEquals("Welcome", ((TextView) screen.get()).getText().toString());
            screen.get().performClick();
            assertTrue(reported(run, "GET /mobile/components/demo.welcome/report/event?type=click"));
            // After the click is reported, the screen must go to GONE, not INVISIBLE.
            assertTrue(run.runUntil(() -> screen.get().getVisibility() == View.GONE, 10000));
        }
    }

    @Test
    public void aNewAppVersionClearsTheScriptCache() throws Exception {
        // The seeding has to come before AppRun.start so that start-up sees the stored
        // "lastVersion".
        File cached = cachedScriptAfter("0.0.1");
        try (AppRun run = AppRun.start(true)) {
            // A stored version unlike the installed one makes start-up delete the cached script
            // and store the current versionName.
            assertTrue(run.runUntil(() -> !cached.exists(), 5000));
            assertEquals(appVersion(), run.activity.mPref.getLastVersion());
        }
    }

    @Test
    public void theSameAppVersionKeepsTheScriptCache() throws Exception {
        File cached = cachedScriptAfter(appVersion());
        try (AppRun run = AppRun.start(true)) {
            // Idling a second gives start-up time to act. With equal versions the file must still
            // be there afterwards.
            run.idle(1000);
            assertTrue(cached.isFile());
        }
    }

    private static String appVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // versionName of the package under test, the value that start-up compares with the stored
        // lastVersion.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    }

    /** A script cached by a run of the given app version. */
    private static File cachedScriptAfter(String lastVersion) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cached = cachedScript("demo.list");
        // mkdirs creates the nested cache folders, which Files.write needs to exist.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the value is in the preferences named after the package
        // before the app starts.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("lastVersion", lastVersion).commit();
        return cached;
    }

    @Test
    public void aScriptWithoutTheComponentHeaderIsNeitherRunNorCachedAndShowsTheError() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            ListPage page = open(run, "demo.bare", "bare");
            AtomicReference<View> error = new AtomicReference<>();
            // view() delivers the fragment's view once it exists, and take(1) keeps only the
            // first. Its error view is then polled until VISIBLE.
            page.pageFragment().view().take(1).subscribe(view -> error.set(view.getErrorView()));
            assertTrue(run.runUntil(() -> error.get() != null && error.get().getVisibility() == View.VISIBLE, 10000));
            // The script was downloaded, yet the missing header kept it from running (no start
            // report) and from being written to the cache.
            assertTrue(run.portal.requests().contains("GET /mobile/components/demo.bare/script.js"));
            assertFalse(run.portal.requests().contains("GET /mobile/components/demo.bare/report/start"));
            assertFalse(cachedScript("demo.bare").exists());
        }
    }

    @Test
    public void xhrAndScriptErrorsReachTheScriptAndLeaveItRunning() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            open(run, "demo.list", "offline-throw");
            // The error report with code 0 reaches the script. The pause event that follows shows
            // the script is still running after it threw.
            assertTrue(reported(run, REPORT + "xhrerror?mode=offline-throw&code=0"));
            run.controller.pause();
            assertTrue(reported(run, REPORT + "event?name=onAppPaused"));
        }
    }

    /**
     * Report prefix of the demo.rows script, which supplies rows to the list, chat and menu
     * widgets.
     */
    private static final String ROWS = "GET /mobile/components/demo.rows/report/";
    /**
     * Row titles in the order demo.rows supplies them. The list, chat and menu widgets all show
     * them in this order.
     */
    private static final List<String> TITLES = Arrays.asList("Anna Petrova", "Boris Orlov", "General", "Lost row", "Exit");

    /** The page's lists, in view order: sub-list strip, rows, search results. */
    private static List<RecyclerView> lists(View view, List<RecyclerView> found) {
        // Depth-first in child order, so the result follows view order. A RecyclerView's own
        // children are not searched.
        if (view instanceof RecyclerView) found.add((RecyclerView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static List<RecyclerView> lists(AppRun run, ListPage page) throws InterruptedException {
        // Waits for the fragment's view. If it never appears, getView() is null and the walk
        // returns an empty list.
        run.runUntil(() -> page.getFragment().getView() != null, 10000);
        return lists(page.getFragment().getView(), new ArrayList<>());
    }

    /** Per row of the laid out list, the text of its view with the id, "" where that is not shown. */
    private static List<String> texts(AppRun run, RecyclerView list, int id) throws InterruptedException {
        // Filled anew on each poll, so the returned list holds the last pass only.
        List<String> texts = new ArrayList<>();
        run.runUntil(() -> {
            // Each poll measures and lays out the list at a fixed 480×2000 px so the adapter binds
            // rows into child views. Rows that fall below 2000 px are not read.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            texts.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                View view = list.getChildAt(i).findViewById(id);
                boolean shown = view != null;
                // A view counts as shown only if it and every ancestor up to the list are VISIBLE.
                // So a GONE section header or subtitle gives "".
                for (View v = view; shown && v != list; v = (View) v.getParent()) shown = v.getVisibility() == View.VISIBLE;
                texts.add(shown ? ((TextView) view).getText().toString() : "");
            }
            // Polling stops as soon as any row is bound.
            return !texts.isEmpty();
        }, 10000);
        return texts;
    }

    @Test
    public void listWidgetShowsTheScriptsRowsSectionsAndSublistAndTellsTaps() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            List<RecyclerView> lists = lists(run, open(run, "demo.rows", "", "list"));
            // Index 0 is the sub-list strip and index 1 the main rows, in the view order that
            // lists returns.
            RecyclerView sublist = lists.get(0), list = lists.get(1);
            assertEquals(TITLES, texts(run, list, R.id.title));
            // "Lost row" names no section: no header.
            assertEquals(Arrays.asList("People", "", "Groups", "", ""), texts(run, list, R.id.section));
            assertEquals(View.VISIBLE, sublist.getVisibility());
            assertEquals(Collections.singletonList("Recent"), texts(run, sublist, R.id.title));
            // Row 2 is "General". The tap goes to its cell_item, and the script must report the
            // row's id.
            list.getChildAt(2).findViewById(R.id.cell_item).performClick();
            assertTrue(reported(run, ROWS + "onItemSelected?id=general"));
            sublist.getChildAt(0).performClick();
            assertTrue(reported(run, ROWS + "onSublistItemSelected?id=recent"));
        }
    }

    @Test
    public void listSearchShowsTheRowsWhoseTitleHoldsTheText() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // useSearch in the widget settings adds the search button that is tapped next.
            ListPage page = open(run, "demo.rows", "", "list", "{\"useSearch\": true}");
            List<RecyclerView> lists = lists(run, page);
            assertTrue(run.runUntil(() -> page.getRightButton().isDefined(), 10000));
            page.getRightButton().get().get(0).performClick();
            List<EditText> field = new ArrayList<>();
            // Searches the whole window, since the field is looked for outside the fragment's view
            // as well. Only a field that isShown counts.
            assertTrue(run.runUntil(() -> findShownEditText(run.activity.getWindow().getDecorView(), field), 10000));
            // Upper-case "BOR" must still find "Boris Orlov". No other title in TITLES contains
            // "bor" in any case.
            field.get(0).setText("BOR");
            assertTrue(run.runUntil(() -> lists.get(2).getVisibility() == View.VISIBLE, 10000));
            assertEquals(Collections.singletonList("Boris Orlov"), texts(run, lists.get(2), R.id.title));
            // While search results show, the main rows list is GONE.
            assertEquals(View.GONE, lists.get(1).getVisibility());
        }
    }

    @Test
    public void aRowBoundInARecycledHolderShowsNeitherTheActionIconNorTheLettersOfTheRowBefore() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // In mode=recycle the list first shows "Letters row", with a top drawable on its first
            // action. A tap makes the script replace it with "Image row", which the test reads
            // back at child 0.
            RecyclerView list = lists(run, open(run, "demo.rows", "recycle", "list")).get(1);
            assertEquals(Collections.singletonList("Letters row"), texts(run, list, R.id.title));
            assertNotNull(action(list).getCompoundDrawables()[1]);
            list.getChildAt(0).findViewById(R.id.cell_item).performClick();
            // texts lays the list out again on every call. The loop ends once the rebound row
            // reads "Image row" or after 10 s.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && !texts(run, list, R.id.title).equals(Collections.singletonList("Image row")); ) run.idle(100);
            assertEquals(Collections.singletonList("Image row"), texts(run, list, R.id.title));
            assertNull(action(list).getCompoundDrawables()[1]);
            // With no placeholder left on the icon, the letters of the row shown before are gone.
            assertFalse(((SimpleDraweeView) list.getChildAt(0).findViewById(R.id.icon)).getHierarchy().hasPlaceholderImage());
        }
    }

    /** The first swipe action of the first row. */
    private static TextView action(RecyclerView list) {
        // action_container holds the swipe actions in order, and child 0 is the first.
        // getCompoundDrawables()[1] in the test is the top drawable.
        return (TextView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.action_container)).getChildAt(0);
    }

    /**
     * Like lists, but it stops at a shown EditText and returns true once any field is collected,
     * so it can serve as a runUntil condition. Each poll appends to found again, so callers read
     * index 0.
     */
    private static boolean findShownEditText(View view, List<EditText> found) {
        if (view instanceof EditText && view.isShown()) found.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findShownEditText(((ViewGroup) view).getChildAt(i), found);
        return !found.isEmpty();
    }

    @Test
    public void chatRowsShowCappedCountersAndTimesAndMenuRowsTheirCountersAndSections() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            RecyclerView chat = lists(run, open(run, "demo.rows", "", "chat")).get(1);
            assertEquals(TITLES, texts(run, chat, R.id.title));
            // The first two rows show counters "99" and "3", and rows without a counter show "".
            assertEquals(Arrays.asList("99", "3", "", "", ""), texts(run, chat, R.id.counter));
            // A chat row without a subtitle has none shown.
            assertEquals(View.GONE, chat.getChildAt(3).findViewById(R.id.subtitle).getVisibility());
            List<String> times = texts(run, chat, R.id.timestamp);
            // Today: the time; 3 days ago: the weekday; 40 days ago (params.date): the date; no date: now.
            assertTrue(times.get(0).matches("\\d\\d:\\d\\d"));
            // 86400000 ms is one day. The long suffix keeps 40 days (3,456,000,000 ms) from
            // overflowing int, whose maximum is 2,147,483,647.
            Date threeDaysAgo = new Date(System.currentTimeMillis() - 3 * 86400000L);
            assertEquals(new SimpleDateFormat("EEE").format(threeDaysAgo), times.get(1));
            assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - 40 * 86400000L)), times.get(2));
            assertTrue(times.get(3).matches("\\d\\d:\\d\\d"));
        }
        // A second run, so the menu widget starts from a fresh app.
        try (AppRun run = AppRun.start(true)) {
            RecyclerView menu = lists(run, open(run, "demo.rows", "", "menu")).get(1);
            assertEquals(TITLES, texts(run, menu, R.id.title));
            assertEquals(Arrays.asList("99", "3", "", "", ""), texts(run, menu, R.id.counter));
            // The first section has no header above the first row.
            assertEquals(Arrays.asList("", "", "Groups", "", ""), texts(run, menu, R.id.section));
        }
    }
}
