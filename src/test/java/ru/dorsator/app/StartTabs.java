/*
 * Starts the tabbed shell through TabRun, lets it run two more seconds, then prints the bottom
 * bar's tab count, each tab's navigator level with its first page's initial URL, the selected tab
 * and the URL its current page loaded. The window is then saved with StartApp.screenshot; nothing
 * is asserted.
 */
package ru.dorsator.app;

import android.view.View;

import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command of the tabbed shell (README): TabActivity against the portal stand-in, whose site map has tabs;
 * prints the tabs, the selected tab's page and URL, and saves target/screenshots/tabs.png. Not a test (Surefire's
 * patterns skip it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTabs {
    @Test
    public void start() throws Exception {
        try (TabRun run = TabRun.start()) {
            // The condition is never true, so this always runs the loop for the full 2000 ms and
            // returns false.
            run.runUntil(() -> false, 2000);
            System.out.println("== portal requests: " + run.portal.requests());
            BottomBar bar = run.bottomBar();
            // Without a bottom bar the count is 0 and the per-tab loop below prints nothing.
            int tabs = bar == null ? 0 : bar.getChildCount();
            System.out.println("== tabs in the bottom bar: " + tabs);
            // Tab index i is looked up as the navigator of levels[i], so this order has to match
            // NavigatorStack's; TabJobsTest checks the first two, LEVEL_ONE_DEFAULT and then
            // LEVEL_TWO.
            String[] levels = {"LEVEL_ONE_DEFAULT", "LEVEL_TWO", "LEVEL_THREE", "LEVEL_FOUR", "LEVEL_FIVE"};
            // Bounded by both lengths: with the site map's two tabs only the first two levels are
            // read, and tabs past the fifth are not printed.
            for (int i = 0; i < Math.min(tabs, levels.length); i++) {
                Navigator navigator = run.stack().getNavigatorByLevel(levels[i]);
                Page first = navigator.getFirstPage();
                // A first page that is not a WebViewPage, null included, prints through string
                // concatenation; web pages print their fragment's initial URL, unlike the loaded
                // URL printed for the selected tab below.
                System.out.println("== tab " + navigator.getLevel() + ": "
                        + (first instanceof WebViewPage ? ((WebViewPage) first).getFragment().getInitialUrl() : first));
            }
            Navigator current = run.stack().getCurrentNavigator();
            Page page = current.getCurrentPage();
            System.out.println("== selected tab: " + (bar == null ? "none" : bar.getCurrentTabPosition()) + " " + current.getLevel());
            if (page instanceof WebViewPage) {
                System.out.println("== its page: " + page.getTitle() + " " + AppRun.loadedUrl((WebViewPage) page));
            }
            View root = run.activity.getWindow().getDecorView();
            StartApp.screenshot(root, new File("target/screenshots/tabs.png"));
        }
    }
}
