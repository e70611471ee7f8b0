/*
 * Drives the app's authorization code inside Robolectric against a local portal server that AppRun
 * starts. A web login puts a session cookie into the shared cookie store. The asynchronous
 * check-out is then awaited by polling, and its status is compared for portal, non-portal,
 * unreachable and untrusted-certificate answers. Further tests cover a reload after an expired
 * session, the JavaScript BasicAuth call, the captcha dialog surviving recreation, account list
 * fragments, and encrypted account storage surviving bad entries and failed writes.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.AccountsListFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.crypto.CryptoUtils;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import ru.dorsator.app.AppRun;

/** The portal check-out (renew, asyncRequest) against the portal stand-in, from the app's own start; stored accounts. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
    /**
     * The portal's check-out endpoint; the portal records every request it gets in run.portal.
     */
    private static final String CHECKOUT = "http://localhost:47080/mobile/checkout/";
    /**
     * A page whose body is a failed status in JSON, which the page parser takes as an expired
     * session.
     */
    private static final String EXPIRED_PAGE = "<html><body>{\"status\":\"failed\"}</body></html>";

    /** Plays the portal's web login in the app's web view: the session cookie lands in the shared cookie store. */
    private static void webLogin() throws Exception {
        // Logs in over a plain HttpURLConnection with basic credentials. The answer's Set-Cookie
        // is then copied into the WebView cookie store, where the app's requests find it.
        HttpURLConnection connection = (HttpURLConnection) new URL(CHECKOUT).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (AppRun.LOGIN + ":" + AppRun.PASSWORD).getBytes(StandardCharsets.UTF_8)));
        // Any other code means the portal refused the login, and the later steps would prove
        // nothing.
        assertEquals(200, connection.getResponseCode());
        CookieManager.getInstance().setCookie("http://localhost:47080", connection.getHeaderField("Set-Cookie"));
        connection.disconnect();
    }

    /**
     * asyncRequest answers through a callback. The AtomicReference carries the answer to this
     * thread, and runUntil keeps the app running until it arrives or the 10000 limit passes.
     */
    private static Authorization.Response checkOut(AppRun run, String url) throws Exception {
        AtomicReference<Authorization.Response> result = new AtomicReference<>();
        // Cookie.USE lets the request carry the stored session cookie, which is why a call made
        // after webLogin succeeds.
        Authorization.asyncRequest(new URL(url), AppRun.LOGIN, AppRun.PASSWORD, Authorization.Cookie.USE, null, result::set);
        run.runUntil(() -> result.get() != null, 10000);
        // Null only when the limit passed with no callback.
        return result.get();
    }

    /**
     * Hands HTML straight to the JavaScript interface the fragment's WebView registered, as if the
     * page had reported its own content.
     */
    private static void parseShownPage(WebViewPage page, String html) {
        WebView webView = page.getFragment().webView();
        ((JSPageContent) shadowOf(webView).getJavascriptInterface("BitrixPageContent")).parse(html);
    }

    @Test
    public void anAuthExpiredPageRenewsTheSessionAndReloads() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            AppRun.storeAccount(run.activity);
            webLogin();
            WebViewPage page = (WebViewPage) run.firstPage();
            // The app's WebView reloads by loading its URL again: the shadow forgets the first load to see the second.
            ReflectionHelpers.setField(shadowOf(page.getFragment().webView()), "lastUrl", null);
            // The expired page makes the app check out again with the stored account and then
            // reload the portal root.
            parseShownPage(page, EXPIRED_PAGE);
            assertTrue(run.runUntil(() -> "http://localhost:47080/mobile/".equals(AppRun.loadedUrl(page)), 10000));
            // Two check-outs: the one webLogin made and the renewal.
            assertEquals(2, run.portal.requests().stream().filter("POST /mobile/checkout/"::equals).count());
        }
    }

    @Test
    public void anAuthExpiredPageWithoutASessionShowsTheUnreachablePage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            AppRun.storeAccount(run.activity);
            WebViewPage page = (WebViewPage) run.firstPage();
            // Without webLogin there is no session cookie, so the renewal fails and the app loads
            // its bundled unreachable page.
            parseShownPage(page, EXPIRED_PAGE);
            assertTrue(run.runUntil(() -> "file:///android_asset/www/unreach.html".equals(AppRun.loadedUrl(page)), 10000));
        }
    }

    @Test
    public void pageBasicAuthCallsFailureWithoutASessionAndSuccessWithOne() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            AppRun.storeAccount(run.activity);
            WebViewPage page = (WebViewPage) run.firstPage();
            // The bridge has to be open before exec can call a plugin action on the page.
            run.openBridge(page);
            // A JSON array holding one JSON string, escaped twice, once for Java and once for the
            // inner string; it names the callbacks the action calls on success and on failure.
            String args = "[\"{\\\"success\\\":\\\"ok7\\\",\\\"failture\\\":\\\"fail8\\\"}\"]";
            run.exec(page, "BasicAuth", args);
            // No session exists yet, so the failure callback runs.
            assertTrue(run.runUntil(() -> String.valueOf(AppRun.lastJs(page)).contains("CallBackExecute('fail8'"), 10000));

            // Once a session exists, the same call reaches the success callback, and the
            // callback's argument carries a success status.
            webLogin();
            run.exec(page, "BasicAuth", args);
            assertTrue(run.runUntil(() -> String.valueOf(AppRun.lastJs(page)).contains("CallBackExecute('ok7'"), 10000));
            assertTrue(AppRun.lastJs(page).contains("\"status\":\"success\""));
        }
    }

    @Test
    public void checkOutSendsNoBasicLoginInThisAppAndTellsNonPortalAnswers() throws Exception {
        // A second server on a free loopback port answers like a site that is not the portal. One
        // path redirects to the portal root and the other serves an ordinary page.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/moved/", exchange -> {
            exchange.getResponseHeaders().set("Location", "http://localhost:47080/");
            // A length of -1 tells the JDK server that no body follows.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        other.createContext("/page/", exchange -> {
            byte[] body = "<html><body>a shop</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        String otherUrl = "http://localhost:" + other.getAddress().getPort();
        try (AppRun run = AppRun.start(true)) {
            // This build uses no app accounts, so check-out sends no basic login and depends on
            // the session cookie; with no session yet it fails.
            assertFalse(run.activity.getResources().getBoolean(R.bool.usingAppAccounts));
            assertEquals(RequestState.StatusFail, checkOut(run, CHECKOUT).responseStatus);

            webLogin();
            Authorization.Response success = checkOut(run, CHECKOUT);
            assertEquals(RequestState.Success, success.responseStatus);
            // The session id hash comes back as 32 characters, the length of an MD5 hex digest.
            assertEquals(32, success.responseJson.getString("sessid_md5").length());

            // A redirect is reported as NotPortal and a plain page as NotAuthData, so the two
            // cases stay apart.
            assertEquals(RequestState.NotPortal, checkOut(run, otherUrl + "/moved/").responseStatus);
            assertEquals(RequestState.NotAuthData, checkOut(run, otherUrl + "/page/").responseStatus);
            // No server is expected on port 1, so the request cannot be carried out at all.
            assertEquals(RequestState.NotExecutedRequest, checkOut(run, "http://localhost:1/").responseStatus);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            other.stop(0);
        }
    }

    @Test
    public void anUntrustedCertificateAsksTheUserAndARefusalFailsTheCheckOut() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The HTTPS server presents a freshly made self-signed certificate, so the app's
        // certificate check fails and it asks the user.
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        try (AppRun run = AppRun.start(true)) {
            AtomicReference<Authorization.Response> result = new AtomicReference<>();
            Authorization.asyncRequest(new URL("https://localhost:" + https.getAddress().getPort() + "/mobile/checkout/"),
                    AppRun.LOGIN, AppRun.PASSWORD, Authorization.Cookie.USE, null, result::set);
            // The dialog appears only once the app has run, so the test polls for it instead of
            // checking once.
            assertTrue(run.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(run.activity.getString(R.string.trustCertificateDialog_title), shadowOf(dialog).getTitle().toString());
            // The negative button refuses the certificate, and the request then ends with
            // UntrustedCertificate.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(run.runUntil(() -> result.get() != null, 10000));
            assertEquals(RequestState.UntrustedCertificate, result.get().responseStatus);
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void anAccountChosenWithoutTheTrailingSlashIsTheStoredOne() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            UserAccount stored = AppRun.storeAccount(run.activity);
            // The same address saved without its trailing slash has to match the stored account
            // instead of adding a copy; assertSame checks that the very same object comes back.
            Authorization.saveAccountData(new UserAccount(Authorization.AuthType.MANUAL,
                    new URL("http://localhost:47080"), AppRun.LOGIN, AppRun.PASSWORD));
            assertSame(stored, AccountStorage.fromPreferences(run.activity));
        }
    }

    /** The app's own activities save no fragments; a host that does recreates the dialog. */
    @Test
    public void theCaptchaOtpDialogIsShownAgainWhenItsActivityIsRecreated() throws Exception {
        try (AppRun run = AppRun.launch(false)) {
            // setup() drives the host to resumed, so the dialog can be shown on it at once.
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            CaptchaOtpDialog dialog = new CaptchaOtpDialog();
            dialog.setData(new CaptchaOtp(false, true, "", null));
            dialog.show(host.get().getSupportFragmentManager(), "captchaOtp");
            // Idling lets the fragment transaction and the dialog's show finish before recreation.
            run.idle(300);
            host.recreate();
            run.idle(300);
            // Looked up by tag, because recreation builds a new dialog instance.
            CaptchaOtpDialog shown = (CaptchaOtpDialog) host.get().getSupportFragmentManager().findFragmentByTag("captchaOtp");
            assertTrue(shown.getDialog().isShowing());
            assertEquals(View.VISIBLE, shown.getDialog().findViewById(R.id.otpKey).getVisibility());
            // Driven to destroyed so that the host's fragments are torn down before AppRun closes.
            host.pause().stop().destroy();
        }
    }

    /** An account list screen with the views its base reads. */
    public static class AccountList extends AccountsListFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds only the views the base class looks up by id, in place of a layout; views and
            // ids pair up by index.
            LinearLayout root = new LinearLayout(getContext());
            View[] views = {new ImageView(getContext()), new ImageView(getContext()), new TextView(getContext()),
                    new ListView(getContext()), new TextView(getContext())};
            int[] ids = {R.id.addButton, R.id.workModeButton, R.id.workModeTextView, R.id.accountList, R.id.txtDummy};
            for (int i = 0; i < ids.length; i++) {
                views[i].setId(ids[i]);
                root.addView(views[i]);
            }
            return root;
        }

        /**
         * Left empty, since the test only looks at attaching, detaching and the dummy text.
         */
        @Override public void onClickAddButton(View view) { }
        @Override public void onClickItemList(AdapterView<?> parent, View view, int position, long id) { }
        @Override public void setEditMode(boolean isMode) { }
        @Override public void onAccountRemoved(UserAccount account) { }
    }

    @Test
    public void anAccountListKeepsItsActivityWhenAnotherDetachesAndLeavesTheConfigWhenItDetaches() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            AccountList first = new AccountList();
            AccountList second = new AccountList();
            run.activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, first).add(android.R.id.content, second).commitNow();
            // Removing the first list must leave the second one its activity, which showOrNotDummy
            // still needs.
            run.activity.getSupportFragmentManager().beginTransaction().remove(first).commitNow();
            second.showOrNotDummy(false);
            assertEquals(View.GONE, second.getView().findViewById(R.id.txtDummy).getVisibility());
            run.activity.getSupportFragmentManager().beginTransaction().remove(second).commitNow();
            // Once detached, the second list must no longer be among the config's observers.
            assertFalse(((Set<?>) ReflectionHelpers.getField(run.activity.getAppConfig(), "observers")).contains(second));
        }
    }

    /**
     * The same login and address give equal accounts, so lists built here compare equal to the
     * stored ones.
     */
    private static UserAccount account(String login) throws Exception {
        return new UserAccount(Authorization.AuthType.MANUAL, new URL("http://localhost:47080/"), login, AppRun.PASSWORD);
    }

    @Test
    public void storedAccountsOutliveAnUnreadableEntryAndAFailedWrite() throws Exception {
        // One key for writing and reading the file back, derived from a fixed passphrase.
        SecretKeySpec key = CryptoUtils.createSecretKeySpecAES256("test key");
        try (AppRun run = AppRun.launch(false)) {
            // Storage is pointed at the test's files directory and given this key by reflection.
            ReflectionHelpers.setStaticField(AccountStorage.class, "accountStoragePath", new File(run.activity.getFilesDir(), "accounts.dat"));
            ReflectionHelpers.setStaticField(AccountStorage.class, "storageSecretKeySpec", key);
            // A plain map among real accounts gives an entry that cannot be read back as an
            // account.
            Map<String, String> unreadable = new HashMap<>();
            unreadable.put("login", "old");
            unreadable.put("serverUrl", "no address");
            ReflectionHelpers.setStaticField(AccountStorage.class, "accounts",
                    new LinkedList<>(Arrays.asList(account("a"), unreadable, account("b"))));
            // Writing and reading back drops the unreadable entry and keeps a and b in order.
            AccountStorage.writeAccounts();
            ReflectionHelpers.callStaticMethod(AccountStorage.class, "readAccounts");
            assertEquals(Arrays.asList(account("a"), account("b")), AccountStorage.getAccounts());

            // The encryption fails: the stored file and the list stay as they were, and no observer is told.
            int[] changes = {0};
            AccountStorage.setDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    changes[0]++;
                }
            });
            // AES takes only 16, 24 or 32-byte keys, so a 5-byte key makes each write throw.
            ReflectionHelpers.setStaticField(AccountStorage.class, "storageSecretKeySpec", new SecretKeySpec(new byte[5], "AES"));
            // Both calls return false and leave the list as it was.
            assertFalse(AccountStorage.addOrUpdate(account("c")));
            assertFalse(AccountStorage.removeWithoutClearingPrefs(run.activity, account("a")));
            assertEquals(Arrays.asList(account("a"), account("b")), AccountStorage.getAccounts());
            assertEquals(0, changes[0]);
            ReflectionHelpers.setStaticField(AccountStorage.class, "storageSecretKeySpec", key);
            // Reading again with the good key shows the file still holds a and b.
            ReflectionHelpers.callStaticMethod(AccountStorage.class, "readAccounts");
            assertEquals(Arrays.asList(account("a"), account("b")), AccountStorage.getAccounts());
            assertTrue(AccountStorage.addOrUpdate(account("c")));
            // Only the add that succeeded told the observer.
            assertEquals(1, changes[0]);
        } finally {
            // Clears the static storage settings so later tests find AccountStorage unset.
            AccountStorage.setDataSetObserver(null);
            ReflectionHelpers.setStaticField(AccountStorage.class, "accountStoragePath", null);
            ReflectionHelpers.setStaticField(AccountStorage.class, "storageSecretKeySpec", null);
        }
    }

    /** A server certificate no trust store knows, made with the JDK's keytool. */
    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("portal", ".p12");
        // keytool has to create the keystore itself, and an existing empty file would not load as
        // one.
        store.delete();
        // Runs the keytool of the running JDK to make an RSA key pair with a certificate for
        // localhost, valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .inheritIO().start();
        // Exit code 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret1".toCharArray());
        }
        store.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret1".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are passed, because the server just presents its certificate; the null
        // trust managers and null randomness take the defaults.
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
