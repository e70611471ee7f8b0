/*
 * Drives the viewer plugin actions from page JavaScript under Robolectric and checks their
 * results. The actions cover a marketplace app opened in a browser page with its location and
 * camera prompts, the modal photo gallery opened from JS and from a file list, documents
 * downloaded and opened again, custom events between pages, the drawer and list modules, bundle
 * reload, and the session cookie shared by WebKit, java.net and OkHttp. Actions go through
 * run.exec, and their effects are polled with runUntil against the navigator's current page, the
 * activity's started intents, the shadows, or the portal's request log. That log records each
 * request as "METHOD path", which lets tests count downloads. Each run is closed by
 * try-with-resources.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.gallery.BXGalleryPagerFragment;
import com.midavel.android.lists.ListPage;
import com.midavel.android.navigation.Page;
import com.midavel.android.remote_file_viewer.RemoteFileViewTaskTest;
import com.midavel.android.web.BrowserWebChromeClient;
import com.midavel.android.web.BrowserWebViewPage;
import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Marketplace browser, photo gallery, remote documents, JS events and modules, cookie bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginViewersJobsTest {

    /**
     * Collects the views under root whose text contains the given text (Android matches
     * case-insensitively) and returns the first, or null when there are none. The close button
     * below is cast and clicked directly, so a missing view fails there with a
     * NullPointerException.
     */
    private static View withText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void marketplaceAppOpensInTheBrowserPageAndItsLocationPromptAsksThePermission() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // openMarketplaceApp must push a BrowserWebViewPage that loads the given absolute URL.
            // The wait also needs the page's view, so the WebView can be looked up in it.
            run.exec((WebViewPage) run.firstPage(), "openMarketplaceApp",
                    "[{\"url\":\"http://localhost:47080/mobile/market/crm/\",\"title\":\"CRM\"}]");
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage() instanceof BrowserWebViewPage
                    && run.navigator().getCurrentPage().getFragment().getView() != null, 5000));
            android.webkit.WebView webView = run.navigator().getCurrentPage().getFragment().getView().findViewById(R.id.webview);
            assertEquals("http://localhost:47080/mobile/market/crm/", shadowOf(webView).getLastLoadedUrl());

            BrowserWebChromeClient chrome = (BrowserWebChromeClient) shadowOf(webView).getWebChromeClient();
            AtomicBoolean allowed = new AtomicBoolean();
            // The geolocation prompt must first request the location permissions, with fine
            // location at index 0. The grant is fed back through onRequestPermissionsResult with
            // request code 204 and both permissions granted, after which the callback must receive
            // allow true.
            chrome.onGeolocationPermissionsShowPrompt("http://localhost:47080",
                    (origin, allow, retain) -> allowed.set(allow));
            String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(run.activity).getLastRequestedPermission().requestedPermissions[0]);
            run.activity.onRequestPermissionsResult(204, location,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertTrue(run.runUntil(allowed::get, 5000));

            // the page's camera request waits for the user's consent
            AtomicReference<String[]> granted = new AtomicReference<>();
            // Records what the page is granted. deny stores an empty array, so null means no
            // answer yet; the request asks for video capture for the portal's origin.
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse("http://localhost:47080/"); }
                @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { granted.set(resources); }
                @Override public void deny() { granted.set(new String[0]); }
            });
            // After run.idle(300) nothing has been granted yet, because the request waits on the
            // dialog. Its positive button must grant exactly the video capture resource that was
            // asked for.
            run.idle(300);
            assertNull(granted.get());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(run.runUntil(() -> granted.get() != null, 5000));
            assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted.get());
        }
    }

    @Test
    public void photosOpenInAModalGalleryAtTheDefaultPhotoAndClose() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            Page first = run.firstPage();
            // Two photos are given, with b.png as default_photo. The gallery must open as a modal
            // page at the second photo, with the caption "2 / 2\nBridge" built from the position,
            // the count and that photo's description.
            run.exec((WebViewPage) first, "openPhotos", "[{\"photos\":["
                    + "{\"url\":\"http://localhost:47080/mobile/a.png\",\"description\":\"Office\"},"
                    + "{\"url\":\"http://localhost:47080/mobile/b.png\",\"description\":\"Bridge\"}],"
                    + "\"default_photo\":\"http://localhost:47080/mobile/b.png\"}]");
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage().getFragment() instanceof BXGalleryPagerFragment
                    && run.navigator().getCurrentPage().getFragment().getView() != null, 5000));
            Page gallery = run.navigator().getCurrentPage();
            assertTrue(gallery.isModal());
            View view = gallery.getFragment().getView();
            assertTrue(AppRun.shown(withText(view, "2 / 2\nBridge")));
            ((TextView) withText(view, "\u2715")).performClick();
            // Tapping the ✕ text closes the modal gallery and brings the first page back on top.
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage() == first, 5000));
        }
    }

    @Test
    public void anImageTappedInAFileListOpensInTheGallery() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // A list of type files. Tapping the image plan.png opens the gallery with that single
            // image, shown as "1 / 1".
            ListPage files = ListJobsTest.openList(run, (WebViewPage) run.firstPage(),
                    "{\"url\":\"/mobile/files/\",\"TABLE_SETTINGS\":{\"type\":\"files\"}}");
            ListJobsTest.tap(run, files, "plan.png");
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage().getFragment() instanceof BXGalleryPagerFragment
                    && run.navigator().getCurrentPage().getFragment().getView() != null, 5000));
            assertTrue(AppRun.shown(withText(run.navigator().getCurrentPage().getFragment().getView(), "1 / 1")));
        }
    }

    @Test
    public void documentIsDownloadedOpenedAndReusedByItsETag() throws Exception {
        try (AppRun run = RemoteFileViewTaskTest.startWithStorageAndViewer()) {
            WebViewPage page = (WebViewPage) run.firstPage();

            // openDocument downloads the relative URL and starts ACTION_VIEW on a local file named
            // report.pdf. Its bytes must equal the file under stubs/portal/site.
            run.exec(page, "openDocument", "[{\"url\":\"/mobile/files/report.pdf\"}]");
            assertTrue(run.runUntil(() -> shadowOf(run.activity).peekNextStartedActivity() != null, 10000));
            Intent opened = shadowOf(run.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            File file = new File(opened.getData().getPath());
            assertEquals("report.pdf", file.getName());
            assertEquals(new String(Files.readAllBytes(new File("stubs/portal/site/mobile/files/report.pdf").toPath())),
                    new String(Files.readAllBytes(file.toPath())));

            // The local copy is overwritten with "kept" before the second open. The same path is
            // opened again and still holds "kept", while the portal log shows two GETs, so the
            // second response was fetched but did not replace the file.
            Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
            run.idle(500);
            run.exec(page, "openDocument", "[{\"url\":\"/mobile/files/report.pdf\"}]");
            assertTrue(run.runUntil(() -> shadowOf(run.activity).peekNextStartedActivity() != null, 10000));
            assertEquals(file.getPath(), shadowOf(run.activity).getNextStartedActivity().getData().getPath());
            assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertEquals(2, run.portal.requests().stream().filter("GET /mobile/files/report.pdf"::equals).count());
        }
    }

    @Test
    public void customEventsReachSubscribedPagesButNotTheSender() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            // The first page subscribes to taskAdded and then loads a second page on top. The wait
            // needs the new page's Cordova web view before actions can be sent to it.
            run.exec(first, "addCustomEvent", "[{\"eventName\":\"taskAdded\"}]");
            run.exec(first, "loadPageBlank", "[{\"url\":\"/mobile/offline/\"}]");
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage() != first
                    && ((WebViewPage) run.navigator().getCurrentPage()).getFragment().cordovaWebView() != null, 5000));
            WebViewPage second = (WebViewPage) run.navigator().getCurrentPage();

            run.exec(second, "addCustomEvent", "[{\"eventName\":\"taskAdded\"}]");
            // The second page subscribes too and fires the event with params. The first page
            // receives it as BX.onCustomEvent wrapped in try/catch, and the sender's last script
            // must differ, so the sender is skipped even though it subscribed.
            run.exec(second, "onCustomEvent", "[{\"eventName\":\"taskAdded\",\"params\":{\"id\":7}}]");
            String event = "try{BX.onCustomEvent('taskAdded', [{\"id\":7}]);}catch(e){console.log(\"error:\", e)}";
            assertTrue(run.runUntil(() -> event.equals(AppRun.lastJs(first)), 5000));
            assertNotEquals(event, AppRun.lastJs(second));
        }
    }

    @Test
    public void drawerModuleOpensAndClosesTheUnlockedDrawerAndListModuleOpensAList() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // openRight followed by openLeft must end with only the left drawer open.
            // computeScroll is called inside each poll to advance the drawer's settling between
            // checks.
            android.support.v4.widget.DrawerLayout drawers = run.activity.findViewById(R.id.drawer_layout);
            android.view.View left = run.activity.findViewById(R.id.left_drawer);
            android.view.View right = run.activity.findViewById(R.id.right_drawer);
            run.exec(page, "openRight", "[]");
            run.exec(page, "openLeft", "[]");
            assertTrue(run.runUntil(() -> { drawers.computeScroll(); return drawers.isDrawerOpen(left); }, 3000));
            assertFalse(drawers.isDrawerOpen(right));
            // closeDrawers must close the left drawer, polled the same way.
            run.exec(page, "closeDrawers", "[]");
            assertTrue(run.runUntil(() -> { drawers.computeScroll(); return !drawers.isDrawerOpen(left); }, 3000));

            // openList must push a ListPage and fetch its JSON from the portal.
            run.exec(page, "openList", "[{\"url\":\"/mobile/lists/people.json\",\"title\":\"People\"}]");
            assertTrue(run.runUntil(() -> run.navigator().getCurrentPage() instanceof ListPage, 5000));
            assertTrue(run.runUntil(() -> run.portal.requests().contains("GET /mobile/lists/people.json"), 5000));
        }
    }

    @Test
    public void forceReloadBundleDownloadsAWebComponentsBundleAgain() throws Exception {
        // The current navigator of the run's stack is driven. The openWebComponent argument is a
        // JSON string inside the array, so it is escaped twice. Two pages and a non-null bundle
        // directory show that the component's bundle was fetched.
        try (TabRun run = TabRun.start()) {
            com.midavel.android.navigation.Navigator navigator = run.stack().getCurrentNavigator();
            run.exec((WebViewPage) navigator.getCurrentPage(), "openWebComponent",
                    "[\"{\\\"url\\\":\\\"http://localhost:47080/mobile/bundles/tasks.tar.gz\\\"}\"]");
            assertTrue(run.runUntil(() -> navigator.getPageCount() == 2
                    && ((WebViewPage) navigator.getCurrentPage()).getFragment().getBundleDir() != null, 10000));
            // forceReloadBundle must request the same .tar.gz again, so the portal logs exactly
            // two GETs for it.
            run.exec((WebViewPage) navigator.getCurrentPage(), "forceReloadBundle", "[]");
            assertTrue(run.runUntil(() -> run.portal.requests().stream()
                    .filter("GET /mobile/bundles/tasks.tar.gz"::equals).count() == 2, 10000));
        }
    }

    @Test
    public void sessionCookieIsSharedByWebKitJavaNetAndOkHttp() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // the session the portal opened at the check-out (OkHttp) is seen by WebKit and java.net
            okhttp3.OkHttpClient client = com.midavel.android.net.NetUtils.getOkHttpClientBuilder().build();
            String basic = okhttp3.Credentials.basic(AppRun.LOGIN, AppRun.PASSWORD);
            client.newCall(new okhttp3.Request.Builder().url("http://localhost:47080/mobile/checkout/")
                    .header("Authorization", basic)
                    .post(okhttp3.RequestBody.create(null, new byte[0])).build()).execute().close();
            // WebKit's cookie string for the portal path must contain PHPSESSID. java.net's
            // default CookieHandler must return exactly that string as the single Cookie header
            // value.
            String cookie = CookieManager.getInstance().getCookie("http://localhost:47080/mobile/");
            assertTrue(cookie, cookie.contains("PHPSESSID="));
            assertEquals(cookie, CookieHandler.getDefault()
                    .get(new URI("http://localhost:47080/mobile/"), new HashMap<>()).get("Cookie").get(0));
            // and OkHttp sends it back: the check-out accepts the session without the password
            okhttp3.Response again = client.newCall(new okhttp3.Request.Builder().url("http://localhost:47080/mobile/checkout/")
                    .post(okhttp3.RequestBody.create(null, new byte[0])).build()).execute();
            // Without the Authorization header the check-out still answers 200, which requires the
            // session cookie to have been sent.
            assertEquals(200, again.code());
            again.close();
            // an entry of WebKit's cookie string that OkHttp cannot read is left out, the session still goes
            CookieManager.getInstance().setCookie("http://localhost:47080/mobile/", "broken");
            okhttp3.Response third = client.newCall(new okhttp3.Request.Builder().url("http://localhost:47080/mobile/checkout/")
                    .post(okhttp3.RequestBody.create(null, new byte[0])).build()).execute();
            assertEquals(200, third.code());
            third.close();
        }
    }
}
