/*
 * Drives TabRun's tabbed shell through four scenarios: a tab switch in the bottom bar, counters
 * shown as tab badges, a web bundle opened and reloaded by page calls, and notifications hidden or
 * replaced across tabs. Page-side calls are played with TabRun.exec, which dispatches a
 * BitrixMobile plugin action and then runs the loop for 300 ms. So quick effects are asserted
 * straight after it, while slower ones are polled with runUntil. Each test starts its own run in
 * try-with-resources, and close resets process state and stops the portal before the next test.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The tabbed shell, TabActivity, with the portal's site map that has tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabJobsTest {
    /**
     * The first tab's page; the portal answers on local port 47080, and the bundle URLs below are
     * built under this one.
     */
    private static final String MAIN = "http://localhost:47080/mobile/";
    /**
     * The page the second tab loads once it is selected.
     */
    private static final String MENU = "http://localhost:47080/mobile/left.php";

    @Test
    public void theSiteMapsTabsFillTheBottomBarAndATabSwitchShowsItsNavigator() throws Exception {
        try (TabRun run = TabRun.start()) {
            // The portal's site map has two tabs, so the bar holds exactly two tab views.
            assertEquals(2, run.bottomBar().getChildCount());
            Navigator first = run.stack().getCurrentNavigator();
            assertEquals(NavigatorStack.LEVEL_ONE_DEFAULT, first.getLevel());
            assertEquals(MAIN, AppRun.loadedUrl((WebViewPage) first.getCurrentPage()));

            // A tab switch is made by clicking the tab's view; the wait after it is not asserted,
            // and the level check that follows is what fails if the switch did not happen.
            run.bottomBar().getChildAt(1).performClick();
            run.runUntil(() -> run.stack().getCurrentNavigator() != first, 3000);
            Navigator second = run.stack().getCurrentNavigator();
            assertEquals("LEVEL_TWO", second.getLevel());
            assertTrue(run.runUntil(() -> MENU.equals(AppRun.loadedUrl((WebViewPage) second.getCurrentPage())), 3000));
            // Only the selected tab's navigator container stays visible; the first tab's container
            // must be hidden once the switch completes.
            assertTrue(run.runUntil(() -> second.getContainer().getVisibility() == View.VISIBLE
                    && first.getContainer().getVisibility() != View.VISIBLE, 3000));
        }
    }

    @Test
    public void pageCountersShowAsTabBadgesUpTo99() throws Exception {
        try (TabRun run = TabRun.start()) {
            WebViewPage page = (WebViewPage) run.stack().getCurrentNavigator().getCurrentPage();
            // The badge TextView is fetched once and polled below, so the test needs the same view
            // to be updated in place.
            TextView menuBadge = badge(run.bottomBar().getChildAt(1));
            // The argument array holds one string whose content is the JSON object with menu set
            // to 7; the menu key drives the second tab's badge.
            run.exec(page, "setCounters", "[\"{\\\"menu\\\":7}\"]");
            assertTrue(run.runUntil(() -> "7".contentEquals(menuBadge.getText()) && menuBadge.getVisibility() == View.VISIBLE, 3000));
            // A count of 150 shows as 99, the cap; stream set to 0 leaves the first tab's badge
            // GONE, as the last assertion checks.
            run.exec(page, "setCounters", "[\"{\\\"menu\\\":150,\\\"stream\\\":0}\"]");
            assertTrue(run.runUntil(() -> "99".contentEquals(menuBadge.getText()), 3000));
            assertEquals(View.GONE, badge(run.bottomBar().getChildAt(0)).getVisibility());
        }
    }

    @Test
    public void aWebBundleOpensThroughOpenWebComponentAndReloadsOnRequest() throws Exception {
        try (TabRun run = TabRun.start()) {
            Navigator navigator = run.stack().getCurrentNavigator();
            WebViewPage page = (WebViewPage) navigator.getCurrentPage();
            // The single string argument holds a JSON object whose url is the tar.gz bundle under
            // MAIN.
            run.exec(page, "openWebComponent", "[\"{\\\"url\\\":\\\"" + MAIN + "bundles/tasks.tar.gz\\\"}\"]");
            // The bundle's start page is its URL followed by /__bundle__/index.html, opened as a
            // second page on the same navigator.
            String bundleStart = MAIN + "bundles/tasks.tar.gz/__bundle__/index.html";
            assertTrue(run.runUntil(() -> navigator.getPageCount() == 2
                    && bundleStart.equals(AppRun.loadedUrl((WebViewPage) navigator.getCurrentPage())), 10000));
            assertTrue(run.portal.requests().contains("GET /mobile/bundles/tasks.tar.gz"));
            WebViewPage bundlePage = (WebViewPage) navigator.getCurrentPage();
            // The archive must have been unpacked into the fragment's bundle directory, with
            // index.html at its top.
            assertTrue(new File(bundlePage.getFragment().getBundleDir(), "index.html").isFile());

            // With no arguments, forceReloadBundle must fetch the archive again, so the portal's
            // log reaches two GETs of it.
            run.exec(bundlePage, "forceReloadBundle", "[]");
            assertTrue(run.runUntil(() -> run.portal.requests().stream()
                    .filter("GET /mobile/bundles/tasks.tar.gz"::equals).count() == 2, 5000));
        }
    }

    @Test
    public void aTabsNotificationsAreHiddenAndReplacedInTheContainerTheyWereShownIn() throws Exception {
        try (TabRun run = TabRun.start()) {
            Navigator first = run.stack().getCurrentNavigator();
            WebViewPage page = (WebViewPage) first.getCurrentPage();
            // The three groups share the notification id n and still give three separate views, so
            // the id alone does not merge them.
            for (String group : new String[]{"a", "b", "c"}) notify(run, page, group);
            ViewGroup box = page.getFragment().getNotificationContainer();
            // exec has already run the loop for 300 ms, so the count is checked with no wait.
            assertEquals(3, box.getChildCount());

            run.bottomBar().getChildAt(1).performClick();
            assertTrue(run.runUntil(() -> run.stack().getCurrentNavigator() != first
                    && run.stack().getCurrentNavigator().getCurrentPage() != null, 3000));
            WebViewPage other = (WebViewPage) run.stack().getCurrentNavigator().getCurrentPage();
            // The hide goes through the first page although its tab is no longer shown, and it
            // takes group a out of that page's container.
            run.exec(page, "notificationBar", "[{\"action\":\"hide\",\"params\":{\"groupId\":\"a\"}}]");
            assertEquals(2, box.getChildCount());
            // The other tab's page shows one of group c, whose old one is second in the first page's container.
            notify(run, other, "c");
            // Showing group c on the other page removes c's old view from the first container,
            // leaving only b there.
            assertEquals(1, box.getChildCount());
            assertEquals(1, other.getFragment().getNotificationContainer().getChildCount());
        }
    }

    /**
     * Each notification is added and then shown, as two plugin calls that each run the loop for
     * 300 ms; only the group varies.
     */
    private static void notify(TabRun run, WebViewPage page, String group) throws Exception {
        String params = "{\"id\":\"n\",\"groupId\":\"" + group + "\"}";
        run.exec(page, "notificationBar", "[{\"action\":\"add\",\"params\":" + params + "}]");
        run.exec(page, "notificationBar", "[{\"action\":\"show\",\"params\":" + params + "}]");
    }

    /**
     * Relies on each tab view being a ViewGroup whose second child is the badge TextView; any
     * other layout fails one of the casts.
     */
    private static TextView badge(View tab) {
        return (TextView) ((ViewGroup) tab).getChildAt(1);
    }
}
