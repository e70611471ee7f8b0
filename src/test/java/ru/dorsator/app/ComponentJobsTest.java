package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.jscore.component.stack_js_component.ListPage;
import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * D1-D6: JS components opened from the first page as the portal's pages open them. The component
 * script (portal stand-in data, mobile/components/demo.list) tells what it sees by XHR to the portal.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentJobsTest {
    private static final String COMPONENTS = "http://localhost:47080/mobile/components/";
    private static final String REPORT = "GET /mobile/components/demo.list/report/";

    /** With the portal account stored, plays the page's openComponent and waits for the component's page. */
    private static ListPage open(AppRun run, String component, String mode) throws Exception {
        return open(run, component, mode, "list");
    }

    private static ListPage open(AppRun run, String component, String mode, String widget) throws Exception {
        AppRun.storeAccount(run.activity);
        run.exec((WebViewPage) run.firstPage(), "openComponent", "[{\"name\": \"stack\", \"componentCode\": \""
                + component + "\", \"title\": \"Demo\", \"scriptPath\": \"" + COMPONENTS + component + "/script.js\","
                + " \"params\": {\"mode\": \"" + mode + "\"}, \"rootWidget\": {\"name\": \"" + widget + "\", \"settings\": {}}}]");
        run.runUntil(() -> run.firstPage() instanceof ListPage, 10000);
        return (ListPage) run.firstPage();
    }

    private static boolean reported(AppRun run, String request) throws InterruptedException {
        return run.runUntil(() -> run.portal.requests().stream().anyMatch(r -> r.startsWith(request)), 10000);
    }

    private static File cachedScript(String component) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "scriptscache/localhost/" + AppRun.LOGIN
                + "/" + Locale.getDefault().getLanguage() + "/mobile/components/" + component + "/script.js/script.js");
    }

    @Test
    public void openComponentRunsThePortalsScriptAndCachesIt() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            assertNotNull(open(run, "demo.list", "d1"));
            assertTrue(reported(run, REPORT + "start?mode=d1"));
            assertTrue(cachedScript("demo.list").isFile());
        }
    }

    @Test
    public void pageManagerOpensAComponentFromAComponent() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            open(run, "demo.list", "open");
            assertTrue(reported(run, REPORT + "start?mode=opened"));
            assertEquals(3, run.navigator().getPageCount());
        }
    }

    @Test
    public void scriptSeesApplicationNavigatorAndXhr() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            open(run, "demo.list", "d2");
            assertTrue(reported(run, REPORT + "start?mode=d2&platform=android&api=25&visible="));
            assertTrue(reported(run, REPORT + "xhr?mode=d2&status=200&greeting=hello"));
        }
    }

    @Test
    public void stackButtonsAndFloatingButtonCallTheScript() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            ListPage page = open(run, "demo.list", "d3");
            assertTrue(run.runUntil(() -> page.getRightButton().isDefined()
                    && page.getFragment().getFloatingButton().getVisibility() == View.VISIBLE, 10000));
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
            run.controller.pause();
            assertTrue(reported(run, REPORT + "event?name=onAppPaused"));
            run.controller.resume();
            assertTrue(reported(run, REPORT + "event?name=onAppActive"));
        }
    }

    @Test
    public void welcomeScreenShowsAndHidesForTheScript() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            ListPage page = open(run, "demo.welcome", "", "welcome");
            AtomicReference<View> screen = new AtomicReference<>();
            assertTrue(run.runUntil(() -> {
                ViewGroup root = (ViewGroup) page.getFragment().getView();
                screen.set(root == null ? null : root.getChildAt(root.getChildCount() - 1));
                return screen.get() instanceof TextView && screen.get().getVisibility() == View.VISIBLE;
            }, 10000));
            assertEquals("Welcome", ((TextView) screen.get()).getText().toString());
            screen.get().performClick();
            assertTrue(reported(run, "GET /mobile/components/demo.welcome/report/event?type=click"));
            assertTrue(run.runUntil(() -> screen.get().getVisibility() == View.GONE, 10000));
        }
    }

    @Test
    public void aNewAppVersionClearsTheScriptCache() throws Exception {
        File cached = cachedScriptAfter("0.0.1");
        try (AppRun run = AppRun.start(true)) {
            assertTrue(run.runUntil(() -> !cached.exists(), 5000));
            assertEquals(appVersion(), run.activity.mPref.getLastVersion());
        }
    }

    @Test
    public void theSameAppVersionKeepsTheScriptCache() throws Exception {
        File cached = cachedScriptAfter(appVersion());
        try (AppRun run = AppRun.start(true)) {
            run.idle(1000);
            assertTrue(cached.isFile());
        }
    }

    private static String appVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    }

    /** A script cached by a run of the given app version. */
    private static File cachedScriptAfter(String lastVersion) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cached = cachedScript("demo.list");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("lastVersion", lastVersion).commit();
        return cached;
    }

    @Test
    public void aScriptWithoutTheComponentHeaderIsNeitherRunNorCachedAndShowsTheError() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            ListPage page = open(run, "demo.bare", "bare");
            AtomicReference<View> error = new AtomicReference<>();
            page.pageFragment().view().take(1).subscribe(view -> error.set(view.getErrorView()));
            assertTrue(run.runUntil(() -> error.get() != null && error.get().getVisibility() == View.VISIBLE, 10000));
            assertTrue(run.portal.requests().contains("GET /mobile/components/demo.bare/script.js"));
            assertFalse(run.portal.requests().contains("GET /mobile/components/demo.bare/report/start"));
            assertFalse(cachedScript("demo.bare").exists());
        }
    }

    @Test
    public void xhrAndScriptErrorsReachTheScriptAndLeaveItRunning() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            open(run, "demo.list", "offline-throw");
            assertTrue(reported(run, REPORT + "xhrerror?mode=offline-throw&code=0"));
            run.controller.pause();
            assertTrue(reported(run, REPORT + "event?name=onAppPaused"));
        }
    }
}
