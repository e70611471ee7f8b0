package ru.dorsator.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.midavel.android.AppActivity;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.jscore.component.scripts_cache.ScriptsManager;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.net.NetUtils;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Starts the app as its users do: the portal stand-in on loopback, then MainActivity with the real App. */
public final class AppRun implements AutoCloseable {
    /**
     * The same credentials serve the server's login and storeAccount().
     */
    public static final String LOGIN = "demo";
    public static final String PASSWORD = "demo-password";

    public final PortalServer portal;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int callbacks;

    private AppRun(boolean withPortal, Intent intent) throws Exception {
        try {
            // close() never runs when the constructor throws, so process state is reset here
            // before rethrowing.
            portal = startPortal();
            // The server is still built, so portal is never null. Once it stops, the port refuses
            // connections.
            if (!withPortal) portal.stop();
        } catch (Exception e) {
            resetProcessState();
            throw e;
        }
        // A device sets the native library folder; Fresco's loader reads it.
        File libs = new File("target/native-libs");
        libs.mkdirs();
        // Must be set before the activity is built, since the library loader reads it during
        // setup.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The app's url names the portal's port: a run waits while another process holds it. */
    static PortalServer startPortal() throws Exception {
        // Retries once a second for up to 600000 ms (10 minutes), then rethrows the BindException.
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
        // Ids count up per run from 1, so each exec gets a callback id no earlier call used.
        String callbackId = "BitrixMobile" + (++callbacks);
        page.getFragment().cordovaWebView().getPluginManager().exec("BitrixMobile", action, callbackId, argsJson);
        // Gives the plugin's posted work 300 ms of looper and real time.
        idle(300);
        return callbackId;
    }

    /** Plays cordova.js's bridge handshake on the page (eval mode), so queued callbacks and events reach the web view. */
    public void openBridge(WebViewPage page) throws Exception {
        SystemWebViewEngine engine = (SystemWebViewEngine) page.getFragment().cordovaWebView().getEngine();
        // The engine exposes no getter, so the field is read by name. Renaming it in the library
        // breaks this.
        Field bridge = SystemWebViewEngine.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        ((CordovaBridge) bridge.get(engine)).promptOnJsPrompt(loadedUrl(page), "", "gap_init:3");
        idle(300);
    }

    /** Plays the account storage (its key comes from a hidden native library): the portal account, stored and chosen. */
    public static UserAccount storeAccount(AppActivity activity) throws Exception {
        UserAccount account = new UserAccount(Authorization.AuthType.MANUAL, new URL("http://localhost:47080/"), LOGIN, PASSWORD);
        setAccounts(new LinkedList<>(Collections.singletonList(account)));
        // Also marks the account as chosen, on top of replacing the stored list.
        activity.mPref.setAccount(account, 1);
        return account;
    }

    private static void setAccounts(List<UserAccount> accounts) {
        // Replaces the static list directly, so the storage's key is never needed.
        setStatic(AccountStorage.class, "accounts", accounts);
    }

    /** The last script the app asked the page's web view to evaluate (callbacks, events). */
    public static String lastJs(WebViewPage page) {
        return shadowOf(page.getFragment().webView()).getLastEvaluatedJavascript();
    }

    /** Starts the app and runs it until its first page is shown (or the error dialog, when the portal is off). */
    public static AppRun start(boolean withPortal) throws Exception {
        return start(withPortal, null);
    }

    /** The same, with the intent the activity is started with (a notification's tap, for one). */
    public static AppRun start(boolean withPortal, Intent intent) throws Exception {
        AppRun run = new AppRun(withPortal, intent);
        // The result is ignored: after 20 s the run is returned anyway, and the caller's own
        // checks fail.
        run.runUntil(() -> run.firstPage() != null, 20000);
        return run;
    }

    /** Creates and resumes the activity only: the caller runs the start with runUntil. */
    public static AppRun launch(boolean withPortal) throws Exception {
        return new AppRun(withPortal, null);
    }

    /** Runs the main looper (clock included) and lets background threads work until the condition holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        return loopUntil(condition, timeoutMillis);
    }

    static boolean loopUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the looper clock by 100 ms and sleeps 20 ms for background
            // threads. The app's clock runs up to about five times faster than wall time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met during the final pass still
        // counts.
        return condition.getAsBoolean();
    }

    /** Runs the app for at least the given time, both on the main looper's clock and for the background threads. */
    public void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Both limits must pass. idle(300) runs at least 3 slices (300 ms of looper clock) and at
        // least 300 ms of wall time.
        for (long ran = 0; ran < millis || System.currentTimeMillis() < end; ran += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    public Navigator navigator() {
        NavigatorStack stack = activity.getNavigatorStack();
        // Null until the activity has built its navigator stack.
        return stack == null ? null : stack.getNavigatorByLevel(NavigatorStack.LEVEL_ONE_DEFAULT);
    }

    public Page firstPage() {
        Navigator navigator = navigator();
        // An empty navigator counts as no page yet.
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
        // controller is set whenever the constructor returned, so the activity is always torn
        // down.
        controller.pause().stop().destroy();
    }

    /** LeakCanary and Firebase install once per process; each test starts a new App. */
    static void resetProcessState() {
        LeakCanaryInternals.installedRefWatcher = null;
        FirebaseApp.clearInstancesForTest();
        // Clears the stored accounts so one test's account never shows up in the next.
        setAccounts(null);
        // NetUtils builds its OkHttp client once per process, with the cookie store of that moment; each test has a new one.
        setStatic(NetUtils.class, "okBuilder", null);
        // Static singletons are dropped so the next App builds its own.
        setStatic(ScriptsManager.class, "uniqueInstance", null); // else it keeps the first App and its files folder
        setStatic(com.midavel.android.popup_notifications.PopupNotificationsManager.class, "uniqueInstance", null); // and the first activity
        // NineOldAndroids keeps its running animations in static lists and schedules frames only while they are empty;
        // the frame messages go with the test's looper, so animations left running would stop every later one.
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    /**
     * Reflective errors become unchecked, so a renamed field fails the test at once.
     */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
