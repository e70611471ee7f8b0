/*
 * Checks how JS calls on a web page drive its native controls. Each test runs a page method
 * through run.exec with a JSON argument array, then reads the views or the last JavaScript the
 * page evaluated (AppRun.lastJs). Helpers find views by their text, take the first value of the
 * page's Rx view streams while polling, and call the pull-to-refresh listener directly in place of
 * a drag. Callbacks come back as window.app.CallBackExecute strings that are compared verbatim, so
 * quoting and spacing matter.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;

/** Title bar and buttons, page menu, loading and pull states, sliding panel, pickers. */
@RunWith(RobolectricTestRunner.class)
public class PageControlsJobsTest {

    /**
     * The navigator's first page, cast to a web page without a check.
     */
    private static WebViewPage first(AppRun run) {
        return (WebViewPage) run.firstPage();
    }

    /** The first view under root that shows the text. */
    private static TextView text(View root, String text) {
        // Depth-first and pre-order: a matching TextView is returned before its own children are
        // searched. Returns null when no view under root shows exactly that text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first value a page's view stream gives (they give on the main looper). */
    private static <T> T first(AppRun run, Observable<T> values) throws InterruptedException {
        // AtomicReference carries the value from the subscriber to the polling test thread.
        // Returns null if nothing arrives within 5 s, and take(1) stops after the first value.
        AtomicReference<T> value = new AtomicReference<>();
        values.take(1).subscribe(value::set);
        run.runUntil(() -> value.get() != null, 5000);
        return value.get();
    }

    private static View actionBar(AppRun run, WebViewPage page) throws InterruptedException {
        // The bar view is taken from the page's actionBar stream on every call, so it is never
        // cached here.
        return first(run, page.actionBar).getActionbarContainer();
    }

    private static View fragmentView(WebViewPage page, int id) {
        // Null if the fragment's view is not created yet.
        return page.getFragment().getView().findViewById(id);
    }

    /** The user's pull gesture: the listener the page's pull settings gave the refresh layout. */
    private static void pull(WebViewFragment fragment) throws Exception {
        // mListener is a private field of SwipeRefreshLayout that holds the listener pullDown
        // installed. Reflection calls that listener directly, in place of a real drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as a real pull would set it, so later isRefreshing checks show
        // whether the page stopped or reset it.
        fragment.getPull().setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getPull())).onRefresh();
    }

    @Test
    public void titleBarAndButtonsFollowThePageAndCallItBack() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = first(run);
            run.exec(page, "setPageTitle", "[{\"title\":\"Tasks\"}]");
            // setPageTitle updates both the page's title and the text in the action bar.
            assertEquals("Tasks", page.getTitle());
            assertTrue(AppRun.shown(text(actionBar(run, page), "Tasks")));

            run.exec(page, "titleAction", "[{\"action\":\"setParams\",\"params\":{\"text\":\"Team\",\"detailText\":\"3 online\",\"callback\":\"t1\"}}]");
            // The click goes to the title's grandparent, the container holding both title and
            // detail text.
            TextView title = text(actionBar(run, page), "Team");
            assertTrue(AppRun.shown(text(actionBar(run, page), "3 online")));
            ((View) title.getParent().getParent()).performClick();
            run.idle(300);
            // Callback "t1" is called with an empty object and no space after the comma.
            assertEquals("window.app.CallBackExecute('t1',{});", AppRun.lastJs(page));

            run.exec(page, "setTopBarColors", "[{\"background\":\"#ff0000\",\"titleText\":\"#00ff00\"}]");
            // "#rrggbb" becomes ARGB with full alpha: #ff0000 gives 0xffff0000, and #00ff00 gives
            // 0xff00ff00 on the title text.
            assertEquals(0xffff0000, ((ColorDrawable) page.actionbarBackground().get()).getColor());
            assertEquals(0xff00ff00, title.getCurrentTextColor());

            run.exec(page, "addButtons", "[{\"add\":{\"name\":\"Add\",\"callback\":\"b1\"},\"find\":{\"name\":\"Find\",\"callback\":\"b2\"}}]");
            List<View> right = page.getRightButton().get();
            // Both named buttons go on the right. Each is clicked through the parent of its label.
            assertEquals(2, right.size());
            View add = (View) text(actionBar(run, page), "Add").getParent();
            assertTrue(AppRun.shown(add) && AppRun.shown(text(actionBar(run, page), "Find")));
            add.performClick();
            assertTrue(run.runUntil(() -> "window.app.CallBackExecute('b1',{});".equals(AppRun.lastJs(page)), 5000));
            run.exec(page, "removeButtons", "[]");
            // removeButtons with an empty array removes them all, so the Add button is no longer
            // shown.
            assertFalse(AppRun.shown(add));

            run.exec(page, "visibleNavigationBar", "[\"NO\"]");
            assertEquals(View.GONE, actionBar(run, page).getVisibility());
            run.exec(page, "visibleNavigationBar", "[\"YES\"]");
            assertEquals(View.VISIBLE, actionBar(run, page).getVisibility());
            run.exec(page, "visibleToolBar", "[\"NO\"]");
            // toolbar() is another view stream of the page. Its first value is the toolbar that
            // visibleToolBar NO hid.
            assertEquals(View.GONE, first(run, page.toolbar()).getVisibility());
        }
    }

    @Test
    public void pageMenuShowsItsItemsAndATapCallsBack() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = first(run);
            run.exec(page, "menuCreate", "[{\"items\":[{\"name\":\"Edit\",\"callback\":\"m1\"},{\"name\":\"News\",\"url\":\"/mobile/news/\"}]}]");
            // Read before the menu shows, so the test can later check that showing the menu leaves
            // the bar's height unchanged.
            int barHeight = actionBar(run, page).getHeight();
            assertTrue(barHeight > 0);
            run.exec(page, "menuShow", "[]");
            ListView list = first(run, page.menuListView);
            assertTrue(AppRun.shown(list));
            assertEquals(2, list.getAdapter().getCount());
            // the rows are laid out on screen under the bar, which keeps its height
            assertTrue(run.runUntil(() -> list.getChildCount() == 2 && list.getChildAt(1).getHeight() > 0, 5000));
            assertEquals(barHeight, actionBar(run, page).getHeight());

            // getView binds a fresh row view for position 0 and clicks it. The callback receives
            // an object, and only its start is checked.
            list.getAdapter().getView(0, null, list).performClick();
            assertTrue(run.runUntil(() -> !AppRun.shown(list), 5000));
            assertTrue(AppRun.lastJs(page).startsWith("window.app.CallBackExecute('m1', {"));

            run.exec(page, "menuShow", "[]");
            assertTrue(AppRun.shown(list));
            run.exec(page, "menuHide", "[]");
            assertTrue(run.runUntil(() -> !AppRun.shown(list), 5000));

            run.idle(1000);
            // The second item has a url instead of a callback. Tapping it opens a second page at
            // that path on the portal's host.
            list.getAdapter().getView(1, null, list).performClick();
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 2, 10000));
            assertTrue(run.runUntil(() -> "http://localhost:47080/mobile/news/".equals(
                    AppRun.loadedUrl((WebViewPage) run.navigator().getCurrentPage())), 10000));
        }
    }

    @Test
    public void pullArrowColoursWithoutAHashOpenThePage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // Colours without a leading "#", with a space after the comma. The page opened next
            // must still load.
            run.activity.getAppConfig().pullDown.arrowColor = "2F72B8, 336699";
            run.exec(first(run), "loadPageBlank", "[{\"url\":\"/mobile/news/\"}]");
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 2
                    && "http://localhost:47080/mobile/news/".equals(AppRun.loadedUrl((WebViewPage) run.navigator().getCurrentPage())), 10000));
        }
    }

    @Test
    public void loadingScreensAndPullToRefreshFollowThePage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = first(run);
            WebViewFragment fragment = page.getFragment();
            run.exec(page, "hideLoadingScreen", "[]");
            // The hide is polled and the show checked at once.
            assertTrue(run.runUntil(() -> !AppRun.shown(fragmentView(page, R.id.progressContainer)), 5000));
            run.exec(page, "showLoadingScreen", "[]");
            assertTrue(AppRun.shown(fragmentView(page, R.id.progressContainer)));

            run.exec(page, "showPopupLoader", "[{\"text\":\"Saving\"}]");
            assertTrue(AppRun.shown(text(fragment.getView(), "Saving")));
            run.exec(page, "hidePopupLoader", "[]");
            assertTrue(run.runUntil(() -> !AppRun.shown(fragmentView(page, R.id.popupProgressContainer)), 5000));

            // enable YES with all three texts turns pull on. Callback p1 is called when the pull
            // fires.
            run.exec(page, "pullDown", "[{\"enable\":\"YES\",\"pulltext\":\"Pull\",\"downtext\":\"Release\",\"loadtext\":\"Loading\",\"callback\":\"p1\"}]");
            assertTrue(fragment.getPull().isEnabled());
            pull(fragment);
            assertTrue(run.runUntil(() -> "window.app.CallBackExecute('p1',{});".equals(AppRun.lastJs(page)), 5000));
            // pullDownLoadingStop ends the refreshing state that the pull set, and
            // pullDownLoadingStart sets it again from JS.
            run.exec(page, "pullDownLoadingStop", "[]");
            assertTrue(run.runUntil(() -> !fragment.getPull().isRefreshing(), 5000));
            run.exec(page, "pullDownLoadingStart", "[]");
            assertTrue(run.runUntil(() -> fragment.getPull().isRefreshing(), 5000));
        }
    }

    @Test
    public void scrollSwipingKeyboardEventsAndSplashFollowThePage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = first(run);
            android.webkit.WebView view = page.getFragment().webView();
            run.exec(page, "enableScroll", "[\"NO\"]");
            // With scrolling disabled, scrollTo has no effect and scrollY stays 0.
            view.scrollTo(0, 50);
            assertEquals(0, view.getScrollY());
            run.exec(page, "enableScroll", "[\"YES\"]");
            view.scrollTo(0, 50);
            assertEquals(50, view.getScrollY());
            run.exec(page, "enablePagerSwiping", "[\"NO\"]");
            // With pager swiping disabled, the web view must still report horizontal scrolling in
            // direction 1.
            assertTrue(view.canScrollHorizontally(1));

            run.exec(page, "enableCaptureKeyboard", "[]");
            // The activity's keyboard stream is pushed by hand. With capture on, the page sends
            // onKeyboardDidShow to JS.
            run.activity.getKeyboardOpen().onNext(true);
            run.idle(300);
            assertTrue(AppRun.lastJs(page).contains("BX.onCustomEvent('onKeyboardDidShow'"));

            View splash = run.activity.findViewById(R.id.splash_screen);
            run.exec(page, "showSplashScreen", "[]");
            assertEquals(View.VISIBLE, splash.getVisibility());
            run.exec(page, "hideSplashScreen", "[]");
            assertEquals(View.GONE, splash.getVisibility());

            // the page's view made again (as from the back stack): the page turns the capture on anew
            WebViewFragment fragment = page.getFragment();
            // commitNow runs the detach and the attach at once, so the fragment's view is torn
            // down and made again.
            fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
            fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
            run.idle(300);
            // Capture is enabled again after the view is remade, and the hide event must then
            // reach the page.
            run.exec(page, "enableCaptureKeyboard", "[]");
            run.activity.getKeyboardOpen().onNext(false);
            run.idle(300);
            assertTrue(AppRun.lastJs(page).contains("BX.onCustomEvent('onKeyboardDidHide'"));
        }
    }

    @Test
    public void slidingPanelShowsButtonsThatCallBack() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = first(run);
            // Buttons are keyed by id, each with a label and a callback, and the panel shows on
            // this call.
            run.exec(page, "showSlidingPanel", "[{\"buttons\":{\"like\":{\"name\":\"Like\",\"callback\":\"s1\"},\"share\":{\"name\":\"Share\",\"callback\":\"s2\"}}}]");
            assertTrue(page.getFragment().getSlidingPanel().isPanelShown());
            // The click goes to the parent of the "Share" label, the button's container.
            TextView share = text(page.getFragment().getSlidingPanel().getSlidingPanelView(), "Share");
            ((View) share.getParent()).performClick();
            run.idle(300);
            assertEquals("window.app.CallBackExecute('s2',{});", AppRun.lastJs(page));
            run.exec(page, "hideButtonPanel", "[]");
            assertFalse(page.getFragment().getSlidingPanel().isPanelShown());
        }
    }

    @Test
    public void pickedDateAndSelectedValueAreCalledBack() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = first(run);
            run.openBridge(page);
            run.exec(page, "showDatePicker", "[{\"type\":\"date\",\"format\":\"dd.MM.yyyy\",\"start_date\":\"05.03.2026\",\"callback\":\"7\"}]");
            DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
            assertTrue(dates.isShowing());
            // updateDate takes a zero-based month, so 6 is the seventh month. The dd.MM.yyyy
            // format then writes it as "07".
            dates.updateDate(2026, 6, 20);
            dates.onClick(dates, DialogInterface.BUTTON_POSITIVE);
            run.idle(300);
            // The date callback's id comes out unquoted, though the JSON gave it as the string
            // "7".
            assertEquals("window.app.CallBackExecute(7,'20.07.2026');", AppRun.lastJs(page));

            run.exec(page, "showSelectPicker", "[{\"values\":[\"Low\",\"High\"],\"default_value\":\"Low\",\"callback\":\"v1\"}]");
            AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(select.isShowing());
            // Tapping item 1, "High", in a single-choice list sends it at once, wrapped in a
            // values array.
            shadowOf(select).clickOnItem(1);
            run.idle(300);
            assertEquals("window.app.CallBackExecute('v1',{\"values\":[\"High\"]});", AppRun.lastJs(page));
        }
    }

    @Test
    public void dismissButtonClosesItsPageAndATitleCanBeHidden() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage home = first(run);
            run.exec(home, "loadPageBlank", "[{\"url\":\"/mobile/news/\"}]");
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 2
                    && ((WebViewPage) run.navigator().getCurrentPage()).getFragment().webView() != null, 10000));
            WebViewPage news = (WebViewPage) run.navigator().getCurrentPage();
            run.exec(news, "setPageTitle", "[{\"title\":\"News\"}]");
            assertTrue(AppRun.shown(text(actionBar(run, news), "News")));
            // titleAction hide hides the title text set just before.
            run.exec(news, "titleAction", "[{\"action\":\"hide\"}]");
            assertFalse(AppRun.shown(text(actionBar(run, news), "News")));

            // A left button with the DISMISS action closes its own page, which leaves the home
            // page current.
            run.exec(news, "addButtons", "[{\"close\":{\"name\":\"Close\",\"action\":\"DISMISS\",\"position\":\"left\"}}]");
            View close = news.getLeftButton().get().get(0);
            assertTrue(AppRun.shown(close));
            close.performClick();
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 1, 5000));
            assertEquals(home, run.navigator().getCurrentPage());
        }
    }

    @Test
    public void pullSettingsNeedAllTheirTextsAndReloadActionReloadsThePage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = first(run);
            WebViewFragment fragment = page.getFragment();
            run.exec(page, "pullDown", "[{\"enable\":\"YES\",\"callback\":\"p1\"}]");
            // Without pulltext, downtext and loadtext the settings are not applied, and pull stays
            // disabled.
            assertFalse(fragment.getPull().isEnabled());

            run.exec(page, "pullDown", "[{\"enable\":\"YES\",\"pulltext\":\"P\",\"downtext\":\"D\",\"loadtext\":\"L\",\"action\":\"RELOAD\"}]");
            assertTrue(fragment.getPull().isEnabled());
            // The shadow web view's history gets the news URL, which the RELOAD action then loads.
            shadowOf(fragment.webView()).pushEntryToHistory("http://localhost:47080/mobile/news/");
            pull(fragment);
            assertTrue(run.runUntil(() -> "http://localhost:47080/mobile/news/".equals(AppRun.loadedUrl(page)), 5000));
            // With RELOAD the page clears the refreshing state itself, with no
            // pullDownLoadingStop.
            assertFalse(fragment.getPull().isRefreshing());

            run.exec(page, "pullDown", "[{\"enable\":\"NO\",\"pulltext\":\"P\",\"downtext\":\"D\",\"loadtext\":\"L\"}]");
            assertFalse(fragment.getPull().isEnabled());
        }
    }

    @Test
    public void hiddenDatePickerCallsNothingBackAndMultiselectSendsEveryCheckedValue() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = first(run);
            run.openBridge(page);
            run.exec(page, "showDatePicker", "[{\"type\":\"date\",\"format\":\"dd.MM.yyyy\",\"start_date\":\"05.03.2026\",\"callback\":\"7\"}]");
            DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Taken before hiding, so an unchanged value shows that the later positive click sent
            // no callback.
            String before = AppRun.lastJs(page);
            run.exec(page, "hideDatePicker", "[]");
            assertFalse(dates.isShowing());
            dates.onClick(dates, DialogInterface.BUTTON_POSITIVE);
            run.idle(300);
            assertEquals(before, AppRun.lastJs(page));

            // "A" starts checked from default_value and tapping "C" adds it. OK sends both, in the
            // order of the values list.
            run.exec(page, "showSelectPicker", "[{\"values\":[\"A\",\"B\",\"C\"],\"default_value\":[\"A\"],\"multiselect\":\"YES\",\"callback\":\"v2\"}]");
            AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(select).clickOnItem(2);
            select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run.idle(300);
            assertEquals("window.app.CallBackExecute('v2',{\"values\":[\"A\",\"C\"]});", AppRun.lastJs(page));
            // hideSelectPicker dismisses the latest select dialog.
            run.exec(page, "showSelectPicker", "[{\"values\":[\"A\"],\"callback\":\"v3\"}]");
            run.exec(page, "hideSelectPicker", "[]");
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }

    /** A limit or start out of the format leaves the picker unbounded or at today; the default format keeps the afternoon. */
    @Test
    public void datePickerTakesValuesOutOfItsFormatAndItsDefaultFormatIs24Hour() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = first(run);
            run.openBridge(page);
            // A min_date in a format other than "format" must not stop the dialog from opening.
            run.exec(page, "showDatePicker", "[{\"type\":\"date\",\"format\":\"dd.MM.yyyy\",\"start_date\":\"05.03.2020\",\"min_date\":\"2020-01-01\",\"callback\":\"7\"}]");
            assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
            run.exec(page, "showDatePicker", "[{\"type\":\"date\",\"format\":\"dd.MM.yyyy\",\"start_date\":\"2026-03-05\",\"callback\":\"7\"}]");
            DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
            assertTrue(dates.isShowing());
            // A start date in another format leaves the picker on the current year.
            assertEquals(Calendar.getInstance().get(Calendar.YEAR), dates.getDatePicker().getYear());

            // The time type has no format here. The start time 15:30 is changed to 16:45, and the
            // result keeps the start's day, month and year.
            run.exec(page, "showDatePicker", "[{\"type\":\"time\",\"start_date\":\"05.03.2026 15:30\",\"callback\":\"8\"}]");
            TimePickerDialog times = (TimePickerDialog) ShadowDialog.getLatestDialog();
            times.updateTime(16, 45);
            times.onClick(times, DialogInterface.BUTTON_POSITIVE);
            run.idle(300);
            // "16:45" rather than "04:45" shows the default format uses the 24-hour clock.
            assertEquals("window.app.CallBackExecute(8,'05.03.2026 16:45');", AppRun.lastJs(page));
        }
    }
}
