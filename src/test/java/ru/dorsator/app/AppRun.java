package ru.dorsator.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Starts the app as its users do: the portal stand-in on loopback, then MainActivity with the real App. */
public final class AppRun implements AutoCloseable {
    public static final String LOGIN = "demo";
    public static final String PASSWORD = "demo-password";

    public final PortalServer portal;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int callbacks;

    private AppRun(boolean withPortal) throws Exception {
        try {
            portal = withPortal ? startPortal() : null;
        } catch (Exception e) {
            resetProcessState();
            throw e;
        }
        // A device sets the native library folder; Fresco's loader reads it.
        File libs = new File("target/native-libs");
        libs.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The app's url names the portal's port: a run waits while another process holds it. */
    private static PortalServer startPortal() throws Exception {
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                return new PortalServer(new File("stubs/portal/site"), LOGIN, PASSWORD).start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** Plays page JS: cordova.exec("BitrixMobile", action, args) on the page's web view; returns the callback id. */
    public String exec(WebViewPage page, String action, String argsJson) throws InterruptedException {
        String callbackId = "BitrixMobile" + (++callbacks);
        page.getFragment().cordovaWebView().getPluginManager().exec("BitrixMobile", action, callbackId, argsJson);
        idle(300);
        return callbackId;
    }

    /** The last script the app asked the page's web view to evaluate (callbacks, events). */
    public static String lastJs(WebViewPage page) {
        return shadowOf(page.getFragment().webView()).getLastEvaluatedJavascript();
    }

    /** Starts the app and runs it until its first page is shown (or the error dialog, when the portal is off). */
    public static AppRun start(boolean withPortal) throws Exception {
        AppRun run = new AppRun(withPortal);
        run.runUntil(() -> run.firstPage() != null, 20000);
        return run;
    }

    /** Runs the main looper (clock included) and lets background threads work until the condition holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    public void idle(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    public Navigator navigator() {
        NavigatorStack stack = activity.getNavigatorStack();
        return stack == null ? null : stack.getNavigatorByLevel(NavigatorStack.LEVEL_ONE_DEFAULT);
    }

    public Page firstPage() {
        Navigator navigator = navigator();
        return navigator == null || navigator.isEmpty() ? null : navigator.getCurrentPage();
    }

    public static String loadedUrl(WebViewPage page) {
        WebView webView = page.getFragment().webView();
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    @Override
    public void close() {
        resetProcessState();
        if (portal != null) portal.stop();
        controller.pause().stop().destroy();
    }

    /** LeakCanary and Firebase install once per process; each test starts a new App. */
    private static void resetProcessState() {
        LeakCanaryInternals.installedRefWatcher = null;
        FirebaseApp.clearInstancesForTest();
    }
}
