/*
 * Robolectric tests that drive the app's web pages through an AppRun harness. Each test starts a
 * run, takes the first WebViewPage, and then does one of two things: it calls WebViewClient hooks
 * directly, or it sends named actions with JSON argument arrays through run.exec. It then waits
 * with runUntil until the Navigator reaches the expected page count, layer count or current page.
 * Results are read from the navigator, from AppRun.loadedUrl and AppRun.lastJs, and from the
 * shadow activity's queue of started intents. Outside apps are simulated by registering
 * ResolveInfo entries for exact VIEW intents, so that the activity can resolve and start them.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;

import com.midavel.android.R;
import com.midavel.android.classes.JSInterface;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.classes.JSMobileNavigator;
import com.midavel.android.classes.JSPlatform;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewClient;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Web pages, their JS bridge objects, opening and closing pages, page identity and data. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * Page JS passes relative URLs, which resolve against this base, so "/mobile/news/" is
     * expected to load as PORTAL + "news/". Its host, localhost, is also the host that receives
     * the stored login in the HTTP auth test.
     */
    private static final String PORTAL = "http://localhost:47080/mobile/";

    /** Page JS asks to open a portal page; returns the new page once it shows. */
    private static WebViewPage open(AppRun run, WebViewPage from, String action, String args) throws Exception {
        Navigator navigator = run.navigator();
        // The count is taken before the action runs, so the page that is already current cannot
        // satisfy the wait below.
        int count = navigator.getPageCount();
        run.exec(from, action, args);
        // Opening is asynchronous, so the wait allows up to 10000 ms. A non-null webView means the
        // new fragment has built its view, which bridge() and loadedUrl need on the returned page.
        assertTrue(run.runUntil(() -> navigator.getPageCount() > count
                && navigator.getCurrentPage() instanceof WebViewPage
                && ((WebViewPage) navigator.getCurrentPage()).getFragment().webView() != null, 10000));
        return (WebViewPage) navigator.getCurrentPage();
    }

    /** The device has an app for the URL (a browser, a dialer): the activity starts only what resolves. */
    private static void deviceOpens(String url) {
        // Robolectric's package manager resolves nothing by default. The match is keyed on the
        // exact VIEW intent with this URI, so any other URL still finds no app.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.viewer";
        app.activityInfo.name = "org.example.viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app);
    }

    private static Object bridge(WebViewPage page, String name) {
        // The shadow WebView keeps each object given to addJavascriptInterface under its name,
        // which lets tests call the bridge objects as page scripts would.
        return shadowOf(page.getFragment().webView()).getJavascriptInterface(name);
    }

    @Test
    public void linkTapsOpenAPortalPageOrAnOutsideIntent() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            WebView view = first.getFragment().webView();
            WebViewClient client = first.getFragment().getWebViewClient();

            // A true result means the app takes over the load instead of letting the WebView
            // navigate in place. For a portal URL it pushes a second page, so the count goes from
            // 1 to 2.
            assertTrue(client.shouldOverrideUrlLoading(view, PORTAL + "news/"));
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 2, 10000));
            WebViewPage news = (WebViewPage) run.navigator().getCurrentPage();
            assertNotSame(first, news);
            assertTrue(run.runUntil(() -> (PORTAL + "news/").equals(AppRun.loadedUrl(news)), 10000));

            deviceOpens("https://example.org/help");
            // For a URL outside the portal that the device can open, the tap starts a VIEW intent
            // and adds no page, so the count stays 2.
            assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/help"));
            Intent outside = shadowOf(run.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals("https://example.org/help", outside.getDataString());
            assertEquals(2, run.navigator().getPageCount());
        }
    }

    @Test
    public void localFilesAreServedAndALoadErrorShowsTheUnreachablePage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            WebView view = first.getFragment().webView();
            WebViewClient client = first.getFragment().getWebViewClient();

            File file = File.createTempFile("page", ".txt", Environment.getExternalStorageDirectory());
            Files.write(file.toPath(), "local text".getBytes(StandardCharsets.UTF_8));
            WebResourceResponse served = client.shouldInterceptRequest(view, "bxfile://" + file.getAbsolutePath());
            assertEquals("local text", IOUtils.toString(served.getData(), StandardCharsets.UTF_8));
            // A null result lets the WebView load ordinary portal URLs itself.
            assertNull(client.shouldInterceptRequest(view, PORTAL + "index.html"));

            File offline = run.activity.getOfflineManager().getProductionDir();
            offline.mkdirs();
            Files.write(new File(offline, "list.html").toPath(), "offline list".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(offline.getParentFile(), "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
            // Requests under __bxoffline__/ are served from the offline manager's production
            // directory.
            served = client.shouldInterceptRequest(view, PORTAL + "__bxoffline__/list.html");
            assertEquals("offline list", IOUtils.toString(served.getData(), StandardCharsets.UTF_8));
            // secret.txt exists one level above the production directory, yet "../" must not reach
            // it through the offline prefix.
            assertNull(client.shouldInterceptRequest(view, PORTAL + "__bxoffline__/../secret.txt"));
            // bxfile serves the device's files, names with spaces too, the form's previews, and no other app-private file
            assertNull(client.shouldInterceptRequest(view, "bxfile://" + new File(offline.getParentFile(), "secret.txt").getAbsolutePath()));
            File preview = new File(run.activity.getFilesDir(), "previews/preview_1.jpg");
            preview.getParentFile().mkdirs();
            Files.write(preview.toPath(), "preview".getBytes(StandardCharsets.UTF_8));
            served = client.shouldInterceptRequest(view, "bxfile://" + preview.getAbsolutePath());
            assertEquals("preview", IOUtils.toString(served.getData(), StandardCharsets.UTF_8));
            File spaced = new File(file.getParentFile(), "my page.txt");
            Files.write(spaced.toPath(), "spaced".getBytes(StandardCharsets.UTF_8));
            // The path arrives percent-encoded, and %20 has to be decoded to a space before the
            // file is found.
            served = client.shouldInterceptRequest(view, "bxfile://" + spaced.getAbsolutePath().replace(" ", "%20"));
            assertEquals("spaced", IOUtils.toString(served.getData(), StandardCharsets.UTF_8));

            first.getFragment().updateUrl("bxlocal://" + PORTAL + "list.html");
            run.idle(300);
            assertTrue(AppRun.loadedUrl(first).contains("__bxoffline__"));
            assertEquals(first.getFragment().getInitialUrl(), AppRun.loadedUrl(first));

            // Error code -2 is reported before onPageFinished for the same URL. The test expects
            // the finish to show WebView.PAGE_UNREACHABLE in place of PORTAL.
            client.onReceivedError(view, -2, "host lookup", PORTAL);
            client.onPageFinished(view, PORTAL);
            assertEquals(WebView.PAGE_UNREACHABLE, AppRun.loadedUrl(first));
        }
    }

    @Test
    public void httpAuthGivesTheStoredLoginOnlyToThePortal() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            AppRun.storeAccount(run.activity);
            WebViewPage first = (WebViewPage) run.firstPage();
            List<String> answers = new ArrayList<>();
            // The handler only records each answer, so the test can tell what the client passed
            // for each host.
            HttpAuthHandler handler = new HttpAuthHandler() {
                @Override public void proceed(String login, String password) { answers.add(login + ":" + password); }
                @Override public void cancel() { answers.add("cancel"); }
            };
            String login = AppRun.LOGIN + ":" + AppRun.PASSWORD;
            first.getFragment().getWebViewClient().onReceivedHttpAuthRequest(first.getFragment().webView(), handler, "example.org", "Partner");
            // For the partner host the test requires only that the stored login is withheld,
            // whether or not the client cancels.
            assertFalse(answers.toString(), answers.contains(login));
            first.getFragment().getWebViewClient().onReceivedHttpAuthRequest(first.getFragment().webView(), handler, "localhost", "Portal");
            assertTrue(answers.toString(), answers.contains(login));
        }
    }

    @Test
    public void bridgeObjectsAnswerPageScripts() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            JSPlatform platform = (JSPlatform) bridge(first, "BXMobileAppContext");
            // One JSPlatform object is registered under both names.
            assertSame(platform, bridge(first, "Application"));
            assertEquals("android", platform.getPlatform());
            assertEquals(25, platform.getApiVersion());
            View progress = first.getFragment().getView().findViewById(R.id.progressContainer);
            // The progress container stays visible until the page-content bridge parses the page's
            // HTML, and the parse hides it.
            assertTrue(AppRun.shown(progress));
            ((JSPageContent) bridge(first, "BitrixPageContent")).parse("<html><body>Welcome</body></html>");
            assertTrue(run.runUntil(() -> !AppRun.shown(progress), 5000));

            // The request uses the key "page_id", while getCurrent reports the same value under
            // "pageId".
            WebViewPage second = open(run, first, "loadPageBlank", "[{\"url\":\"/mobile/news/\",\"page_id\":\"news\"}]");
            JSMobileNavigator navigator = (JSMobileNavigator) bridge(second, "BXMobileNavigator");
            JSONArray pages = new JSONArray(navigator.getAllPages());
            assertEquals(2, pages.length());
            // From the second page's view, it is the last of two pages and visible, and it is not
            // the first.
            assertTrue(navigator.isLast() && navigator.isVisible() && !navigator.isFirst());
            assertEquals(PORTAL, new JSONObject(navigator.getPrevious()).getString("url"));
            assertEquals("news", new JSONObject(navigator.getCurrent()).getString("pageId"));

            // The bridge and fragment are captured before goBack, because after the page closes
            // they can no longer be reached through the navigator.
            JSPageContent closedContent = (JSPageContent) bridge(second, "BitrixPageContent");
            WebViewFragment closed = second.getFragment();
            navigator.goBack();
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage() == first && run.navigator().getPageCount() == 1, 10000));
            // the closed page's script may still send its content
            assertTrue(run.runUntil(() -> closed.webView() == null, 5000));
            // This call must not fail even though the fragment's webView is already null.
            // idle(300) then runs whatever it posted.
            closedContent.parse("<html><body>Late</body></html>");
            run.idle(300);
        }
    }

    @Test
    public void pagesOpenAsModalsAndCloseBackToTheirCaller() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            WebViewPage news = open(run, first, "openNewPage", "[{\"url\":\"/mobile/news/\"}]");
            assertTrue(run.runUntil(() -> (PORTAL + "news/").equals(AppRun.loadedUrl(news)), 10000));

            WebViewPage modal = open(run, news, "showModalDialog", "[{\"url\":\"/mobile/form/\"}]");
            // A modal adds a layer on top of the stack, so the layer count goes from 1 to 2.
            assertTrue(modal.isModal());
            assertEquals(2, run.navigator().getLayersCount());
            // Closing the modal returns to the page that opened it and removes its layer.
            run.exec(modal, "closeModalDialog", "[{}]");
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage() == news, 10000));
            assertEquals(1, run.navigator().getLayersCount());

            // closeController pops the news page itself, leaving the first page current.
            run.exec(news, "closeController", "[{}]");
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage() == first, 10000));
        }
    }

    @Test
    public void pagesStartOverReloadOrGoOutside() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            WebViewPage news = open(run, first, "loadPageBlank", "[{\"url\":\"/mobile/news/\"}]");

            run.exec(news, "reload", "[{\"url\":\"/mobile/news/?page=2\"}]");
            // The reload is checked without waiting, so the loaded URL changes within exec.
            assertEquals(PORTAL + "news/?page=2", AppRun.loadedUrl(news));
            run.exec(news, "loadLastFailedPage", "[]");
            // The test expects loadLastFailedPage to bring back the URL the page had before the
            // reload.
            assertEquals(PORTAL + "news/", AppRun.loadedUrl(news));

            deviceOpens("tel:+100200");
            deviceOpens("https://example.org/");
            run.exec(news, "openUrl", "[\"tel:+100200\"]");
            assertEquals("tel:+100200", shadowOf(run.activity).getNextStartedActivity().getDataString());
            // loadPageBlank with an outside URL starts an intent rather than a page, and does so
            // asynchronously. peek leaves the intent queued for the next line to take.
            run.exec(news, "loadPageBlank", "[{\"url\":\"https://example.org/\"}]");
            assertTrue(run.runUntil(() -> shadowOf(run.activity).peekNextStartedActivity() != null, 10000));
            assertEquals("https://example.org/", shadowOf(run.activity).getNextStartedActivity().getDataString());

            // loadPageStart replaces the whole stack with one new page that is neither of the
            // earlier ones.
            run.exec(news, "loadPageStart", "[{\"url\":\"/mobile/tasks/\"}]");
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 1 && run.firstPage() != first
                    && run.firstPage() != news && AppRun.loadedUrl((WebViewPage) run.firstPage()) != null, 10000));
            assertEquals(PORTAL + "tasks/", AppRun.loadedUrl((WebViewPage) run.firstPage()));

            // openRegister loads an outside URL inside the app.
            WebViewPage register = open(run, (WebViewPage) run.firstPage(), "openRegister", "[{\"url\":\"https://example.org/join\"}]");
            assertEquals("https://example.org/join", AppRun.loadedUrl(register));
            // Further taps inside a register page stay in the app as a third page, and no intent
            // is started.
            assertTrue(register.getFragment().getWebViewClient().shouldOverrideUrlLoading(
                    register.getFragment().webView(), "https://example.org/join/step2"));
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 3, 10000));
            assertEquals("https://example.org/join/step2", AppRun.loadedUrl((WebViewPage) run.navigator().getCurrentPage()));
            assertNull(shadowOf(run.activity).getNextStartedActivity());
        }
    }

    @Test
    public void pageIdentityDataAndVariablesComeBackToThePage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            run.exec(first, "setPageID", "[\"home\"]");
            assertEquals("home", first.getFragment().getPageId());
            // The data is a JSON string. It is stored as the page's params, and callback c1
            // receives it parsed.
            run.exec(first, "changeCurPageParams", "[{\"callback\":\"c1\",\"data\":\"{\\\"a\\\":1}\"}]");
            assertEquals("window.app.CallBackExecute('c1',{\"a\":1});", AppRun.lastJs(first));
            // getPageParams answers with the params stored by the previous call.
            run.exec(first, "getPageParams", "[{\"callback\":\"c2\"}]");
            assertEquals("window.app.CallBackExecute('c2',{\"a\":1});", AppRun.lastJs(first));
            run.exec(first, "checkOpenStatus", "[{\"callback\":\"c3\"}]");
            assertEquals("window.app.CallBackExecute('c3',{\"status\":\"visible\"});", AppRun.lastJs(first));

            WebViewPage news = open(run, first, "loadPageBlank", "[{\"url\":\"/mobile/news/\"}]");
            // Once news covers the first page, the first page reports itself as "notvisible".
            run.exec(first, "checkOpenStatus", "[{\"callback\":\"c4\"}]");
            assertEquals("window.app.CallBackExecute('c4',{\"status\":\"notvisible\"});", AppRun.lastJs(first));

            run.openBridge(news);
            // With "from":"current", the variable is asked of the current page, news, through
            // app.passVar along with a generated id.
            run.exec(first, "getVar", "[{\"from\":\"current\",\"var\":\"userId\",\"callback\":\"c5\"}]");
            String ask = AppRun.lastJs(news);
            assertTrue(ask, ask.contains("app.passVar('userId', '"));
            // The six characters after "', '" are taken as the request id, so the test relies on
            // that id having exactly that length.
            String varId = ask.substring(ask.indexOf("', '") + 4, ask.indexOf("', '") + 10);
            ((JSInterface) bridge(news, "Bitrix24Android")).passVar(varId, "42");
            run.idle(300);
            assertEquals("window.app.CallBackExecute('c5',42);", AppRun.lastJs(first));
        }
    }

    @Test
    public void unknownActionsAndCallsWithoutTheirCallbackChangeNothing() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            String before = AppRun.lastJs(first);
            // An unknown action, changeCurPageParams without a callback and checkOpenStatus
            // without a callback must all leave the last script unchanged.
            run.exec(first, "noSuchAction", "[{\"callback\":\"x\"}]");
            run.exec(first, "changeCurPageParams", "[{\"data\":\"lost\"}]");
            run.exec(first, "checkOpenStatus", "[{}]");
            assertEquals(before, AppRun.lastJs(first));
            run.exec(first, "getPageParams", "[{\"callback\":\"c1\"}]");
            // With no params stored, getPageParams answers with an empty JSON string.
            assertEquals("window.app.CallBackExecute('c1',\"\");", AppRun.lastJs(first));
            // An empty URL opens nothing, and closeController on the only page keeps it, so one
            // page remains.
            run.exec(first, "loadPageBlank", "[{\"url\":\"\"}]");
            run.exec(first, "closeController", "[{}]");
            assertEquals(1, run.navigator().getPageCount());
            assertSame(first, run.navigator().getCurrentPage());
        }
    }

    @Test
    public void whiteListedHostsOpenInTheAppAndPagesAreFoundById() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            run.exec(first, "setPageID", "[\"home\"]");
            ((JSMobileNavigator) bridge(first, "BXMobileNavigator")).setWhiteList("partner.org");
            run.idle(300);
            first.getFragment().getWebViewClient().shouldOverrideUrlLoading(first.getFragment().webView(), "https://docs.partner.org/a");
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 2, 10000));
            assertNull(shadowOf(run.activity).getNextStartedActivity());
            WebViewPage partner = (WebViewPage) run.navigator().getCurrentPage();
            WebViewPage third = open(run, partner, "loadPageBlank", "[{\"url\":\"https://docs.partner.org/b\"}]");

            ((JSMobileNavigator) bridge(third, "BXMobileNavigator")).goToPageWithId("home");
            assertTrue(run.runUntil(() -> run.navigator().getPageCount() == 1, 10000));
            assertSame(first, run.navigator().getCurrentPage());
        } finally {
            // The white list is static state in UrlRecognizer, so it is reset in finally, even
            // when the test fails, to keep it from reaching other tests.
            UrlRecognizer.setWhiteList(null);
        }
    }
}
