/*
 * Starts the whole app through AppRun in each test and checks the shell around its pages: drawers,
 * the back-key chain, threads left by page opening, offline files, config, the splash and
 * lifecycle events reaching page JS. Pages are driven through AppRun.exec, which calls bridge
 * commands with JSON argument arrays. Asynchronous effects are awaited with runUntil polls or idle
 * pauses before asserting. The offline test starts the app twice, so the second start finds what
 * the first left on disk. Helpers at the end press back, read the URL a drawer's web view last
 * loaded, and read files or intercepted responses.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.midavel.android.app_config.AppConfig;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app shell, each test from the real start. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /** The site map's left menu fills the left drawer; app_settings unlocks the left slider only. */
    @Test
    public void leftDrawerShowsTheSiteMapMenuAndOnlyItUnlocks() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            View leftView = run.activity.findViewById(R.id.left_drawer);
            View rightView = run.activity.findViewById(R.id.right_drawer);
            // The left drawer's page loads asynchronously, and drawerUrl returns null until its
            // web view has loaded a URL, so the test waits for it.
            assertTrue(run.runUntil(() -> drawerUrl(run, R.id.left_drawer) != null, 5000));
            assertEquals("http://localhost:47080/mobile/left.php", drawerUrl(run, R.id.left_drawer));
            // The right drawer gets no fragment at all.
            assertNull(run.activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer));
            DrawerLayout drawers = run.activity.findViewById(R.id.drawer_layout);
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(leftView));
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(rightView));
        }
    }

    /** Back hides the page menu, closes the drawer, goes to the previous page, then sends the task back. */
    @Test
    public void backKeyWalksItsChain() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            run.exec(first, "menuCreate", "[{\"items\":[{\"name\":\"Refresh\",\"action\":\"reload\"}]}]");
            run.exec(first, "menuShow", "[]");
            // Showing the menu registers one key interceptor. Back consumes it and removes it.
            assertEquals(1, run.navigator().getKeyEventInterceptors().size());
            assertTrue(back(run));
            assertTrue(run.navigator().getKeyEventInterceptors().isEmpty());

            DrawerLayout drawers = run.activity.findViewById(R.id.drawer_layout);
            View left = run.activity.findViewById(R.id.left_drawer);
            drawers.openDrawer(left, false);
            assertTrue(back(run));
            // the host draws no frames: play them, so the close animation runs
            assertTrue(run.runUntil(() -> { drawers.computeScroll(); return !drawers.isDrawerOpen(left); }, 3000));

            // Opening a page pushes a second page. Back pops it to the first without moving the
            // task back.
            run.exec(first, "openNewPage", "[{\"url\":\"/mobile/left.php\"}]");
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 2, 5000));
            assertTrue(back(run));
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage() == first, 3000));
            assertFalse(shadowOf(run.activity).isTaskMovedToBack());

            // With one page and nothing left to close, back moves the task back and the first page
            // stays current.
            assertTrue(back(run));
            assertTrue(shadowOf(run.activity).isTaskMovedToBack());
            assertSame(first, run.navigator().getCurrentPage());
        }
    }

    /** Back on a first page that does not scroll (a marketplace app took the navigator) sends the task back. */
    @Test
    public void backOnAFirstPageThatDoesNotScrollSendsTheTaskBack() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // The marketplace app takes the navigator's only page, so the count stays 1 but the
            // page is no longer a WebViewPage.
            run.exec((WebViewPage) run.firstPage(), "openMarketplaceApp",
                    "[{\"url\":\"http://localhost:47080/mobile/market/crm/\",\"title\":\"CRM\"}]");
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 1 && !(run.firstPage() instanceof WebViewPage), 5000));
            assertTrue(back(run));
            assertTrue(shadowOf(run.activity).isTaskMovedToBack());
        }
    }

    /** Link taps open their pages from the UI thread: one worker thread adds them all, none stays behind per page. */
    @Test
    public void pagesOpenedFromTheUiThreadLeaveNoThreadEach() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            // Snapshot of live threads; only threads started after it and named "pool-" are
            // counted below.
            java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
            // Pages 2 to 5 are four link taps, each adding one page. count copies the loop
            // variable so the lambda can capture it.
            for (int pages = 2; pages <= 5; pages++) {
                // true means the client handles the link itself and opens a page, instead of
                // letting the WebView load it.
                assertTrue(first.getFragment().getWebViewClient().shouldOverrideUrlLoading(
                        first.getFragment().webView(), "http://localhost:47080/mobile/left.php"));
                int count = pages;
                assertTrue(run.runUntil(() -> run.navigator().getPageCount() == count, 5000));
            }
            // executors' threads by their default names; the pages' own loads use the Rx io threads
            long added = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).count();
            // After four pages at most one new executor thread may remain.
            assertTrue("threads left: " + added, added <= 1);
        }
    }

    /**
     * The first start copies assets/offline and, the change mark being new, downloads the file
     * list from the portal to temp; the next start promotes it, and offline the first page is
     * served from it.
     */
    @Test
    public void offlineFilesAreDownloadedThenPromotedAndServed() throws Exception {
        // Kept from the first start to find the temp directory beside it in the second.
        File production;
        try (AppRun run = AppRun.start(true)) {
            assertNotNull(run.firstPage());
            // The first start fetches the file list's entry from the portal.
            assertTrue(run.portal.requests().contains("GET /mobile/shell/offline.html"));
            production = run.activity.getOfflineManager().getProductionDir();
            assertTrue(read(new File(production, "index.html")).contains("bundled with the app"));
            // production holds the bundled asset copy, and the sibling temp holds the downloaded
            // one.
            assertTrue(read(new File(production.getParentFile(), "temp/index.html")).contains("change mark 1"));
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the second start see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            assertNotNull(page);
            String url = AppRun.loadedUrl(page);
            assertEquals("http://localhost:47080/mobile/__bxoffline__/index.html", url);
            // Offline, the portal is not asked again.
            assertFalse(run.portal.requests().contains("GET /mobile/shell/offline.html"));
            WebView webView = page.getFragment().webView();
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // The intercepted request serves the promoted file, and "change mark 1" shows it came
            // from temp.
            WebResourceResponse response = client.shouldInterceptRequest(webView, url);
            String served = new String(readAll(response), StandardCharsets.UTF_8);
            assertTrue(served, served.contains("change mark 1"));
            // Promotion removes the temp copy.
            assertFalse(new File(production.getParentFile(), "temp/index.html").exists());
        }
    }

    /** The config: base_settings under app_settings (server JSON empty), bitmaps by drawable name. */
    @Test
    public void configComesFromBaseAndAppSettings() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            AppConfig config = run.activity.getAppConfig();
            assertTrue(config.slider.enableLeft);
            assertFalse(config.slider.enableRight);
            assertEquals("mixed", config.offline.launchMode);
            assertEquals(Color.parseColor("#2F72B8"), config.controllerSettings.progressBarColor);
            assertEquals(Color.parseColor("#F3F5F7"), config.slidingPanel.background.color);
            // fileList maps the local file name to the portal path the first offline test
            // downloads.
            assertEquals("/mobile/shell/offline.html", config.offline.fileList.get("index.html"));
            assertNotNull(config.nativeInputPanel.submitButtonIcon);
        }
    }

    /** The splash shows while the app starts and hides with the first page; page JS shows it again; the popup loader shows while offline files download. */
    @Test
    public void splashCoversTheStartUntilTheFirstPage() throws Exception {
        // The test itself waits for the first page, so it can see the splash before it.
        try (AppRun run = AppRun.launch(true)) {
            View splash = run.activity.findViewById(R.id.splash_screen);
            // Running the posted main-looper tasks lets the splash become visible.
            ShadowLooper.idleMainLooper();
            assertTrue(AppRun.shown(splash));
            assertTrue(run.runUntil(() -> run.firstPage() != null, 20000));
            // A short idle lets the hide after the first page take effect.
            run.idle(300);
            assertFalse(AppRun.shown(splash));
            WebViewPage page = (WebViewPage) run.firstPage();
            run.exec(page, "showSplashScreen", "[]");
            assertTrue(AppRun.shown(splash));
            run.exec(page, "hideSplashScreen", "[]");
            assertFalse(AppRun.shown(splash));

            // a new change mark: the popup loader counts the offline files while they download
            View topmost = run.activity.findViewById(R.id.topmost);
            View popup = topmost.findViewById(R.id.popupProgressContainer);
            AppConfig.Offline offline = new AppConfig.Offline();
            offline.changeMark = "2";
            offline.fileList.put("index.html", "/mobile/shell/offline.html");
            // A change mark of "2" with one listed file starts a download, and the popup counts it
            // as 1 / 1.
            run.activity.getOfflineManager().handleChangeMark(run.activity, new java.net.URL("http://localhost:47080/mobile/"), offline);
            assertTrue(AppRun.shown(popup));
            assertEquals("Скачивание оффлайн файлов:\n1 / 1",
                    ((android.widget.TextView) topmost.findViewById(R.id.loadingText)).getText().toString());
            // The popup hides once the download ends.
            assertTrue(run.runUntil(() -> !AppRun.shown(popup), 5000));
        }
    }

    /** Pause and resume reach the page's JS; network changes reach the JS components' subject. */
    @Test
    public void lifecycleEventsReachPageJs() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            List<String> events = new CopyOnWriteArrayList<>();
            // Subscribed under this test instance as key, which is removed by the unsubscribe
            // below.
            JavascriptEventModule.events.subscribe(this, JavascriptEventModule.JsCustomEvent.class, e -> events.add(e.name));
            run.controller.pause();
            run.idle(200);
            assertTrue(AppRun.lastJs(page).contains("BX.onCustomEvent('onAppPaused'"));
            run.controller.resume();
            run.idle(700);
            assertTrue(AppRun.lastJs(page).contains("BX.onCustomEvent('onAppActive'"));
            // Pause sends one event; resume sends UIApplicationDidBecomeActiveNotification and
            // then onAppActive, in that order.
            assertEquals(List.of("onAppPaused", "UIApplicationDidBecomeActiveNotification", "onAppActive"), events);
            JavascriptEventModule.events.unsubscribe(this);

            // JS components follow the network through this subject (JSComponent.start)
            List<Boolean> online = new CopyOnWriteArrayList<>();
            run.activity.onNetworkStateChanged().subscribe(online::add);
            // A broadcast with EXTRA_NO_CONNECTIVITY emits false; the plain one that follows emits
            // true.
            run.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            run.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            run.idle(300);
            assertEquals(List.of(false, true), online);
        }
    }

    private static boolean back(AppRun run) throws InterruptedException {
        // onKeyUp's result says whether the activity handled back. The 500 ms idle lets that
        // handling finish before callers assert.
        boolean handled = run.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run.idle(500);
        return handled;
    }

    private static String drawerUrl(AppRun run, int id) {
        Fragment fragment = run.activity.getSupportFragmentManager().findFragmentById(id);
        // null unless the drawer holds a WebViewFragment whose web view already exists.
        return fragment instanceof WebViewFragment && ((WebViewFragment) fragment).webView() != null
                ? shadowOf(((WebViewFragment) fragment).webView()).getLastLoadedUrl() : null;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(WebResourceResponse response) throws Exception {
        // Reads the whole response stream into memory.
        return response.getData().readAllBytes();
    }
}
