package ru.dorsator.app;

import com.midavel.android.TabActivity;
import com.midavel.android.Utils;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.net.NetUtils;
import com.midavel.android.web.WebViewPage;
import com.roughike.bottombar.BottomBar;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Starts the tabbed shell, TabActivity (not this app's launcher), against the portal stand-in, doing what the app
 * that launches it must do: storage without the native account key (as MainActivity does), the stored portal
 * account, and the portal's site map fetched and handed to the activity's AppStarter.
 */
public final class TabRun implements AutoCloseable {
    /** TabActivity with the account storage of this app (its own needs the hidden native library). */
    public static class Shell extends TabActivity {
        @Override
        protected void initAccountStorage() {
            // This keeps the activity's own storage setup from loading the native library.
            NetUtils.initWithoutAccountStorage(this);
        }
    }

    public final PortalServer portal;
    public final ActivityController<Shell> controller;
    public final Shell activity;

    private TabRun() throws Exception {
        portal = AppRun.startPortal();
        File libs = new File("target/native-libs");
        libs.mkdirs();
        // Points the app's nativeLibraryDir at a folder under target that mkdirs has just made.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        // setup() takes the activity through create, start and resume before the site map exists.
        controller = Robolectric.buildActivity(Shell.class).setup();
        activity = controller.get();
    }

    /** Starts the shell and runs it until the bottom bar shows its tabs. */
    public static TabRun start() throws Exception {
        TabRun run = new TabRun();
        // The wait's result is unchecked; a stack that never appears fails later on null.
        run.runUntil(() -> run.activity.getNavigatorStack() != null, 5000);
        AppRun.storeAccount(run.activity);
        URL url = Utils.makeValidUrl(run.activity.getString(R.string.url));
        // The server URL is stored and its offline folders made before the site map is fetched and
        // handed on.
        run.activity.mPref.setServer(url);
        run.activity.getOfflineManager().createFolders(url);
        JSONObject appmap = NetUtils.getAppMapJson(run.activity, url);
        // The status callback is ignored; readiness is checked by polling below.
        run.activity.mAppStarter.execute(url, appmap, status -> { });
        // This returns after 20000 ms even if the tabs never show, so callers must assert on what
        // they need.
        run.runUntil(() -> run.bottomBar() != null && run.bottomBar().getChildCount() > 0
                && run.stack().getCurrentNavigator().getCurrentPage() != null, 20000);
        return run;
    }

    /** Plays page JS: cordova.exec("BitrixMobile", action, args) on the page's web view. */
    public void exec(WebViewPage page, String action, String argsJson) throws InterruptedException {
        // Every call uses the same fixed callback id, and its results are not read.
        page.getFragment().cordovaWebView().getPluginManager().exec("BitrixMobile", action, "BitrixMobile0", argsJson);
        // 300 ms of looper time lets work the action posted run before the caller checks.
        runUntil(() -> false, 300);
    }

    public NavigatorStack stack() {
        return activity.getNavigatorStack();
    }

    public BottomBar bottomBar() {
        // Null until the stack has built its bottom bar, so callers test for null, not the stack's
        // getter.
        return stack().isBottomBarInitialized() ? stack().getBottomBar() : null;
    }

    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        return AppRun.loopUntil(condition, timeoutMillis);
    }

    @Override
    public void close() {
        // Process state is reset first, then the portal is stopped, then the activity goes through
        // pause, stop and destroy.
        AppRun.resetProcessState();
        portal.stop();
        controller.pause().stop().destroy();
    }
}
