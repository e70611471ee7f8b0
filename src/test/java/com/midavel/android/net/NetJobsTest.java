/*
 * Exercises the app's network helpers against a local portal server that AppRun runs on loopback:
 * cookies set at start, file downloads and their names, a temporary certificate trust store, and
 * the AJAX client's results. Each test starts the app with AppRun.start(true) inside
 * try-with-resources, so close resets process-wide statics and stops the server before the next
 * test. The download and ajax helpers turn asynchronous callbacks into blocking calls. Each stores
 * the first result in an AtomicReference and pumps the main looper with runUntil until the result
 * is set or 10 seconds pass.
 */
package com.midavel.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.midavel.android.jscore.modules.ajax.XHRInterceptor;
import com.midavel.android.net.ajax.OkHttpAjaxClient;
import com.googlecode.totallylazy.Triple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import ru.dorsator.app.AppRun;

/** The network layer against the portal stand-in, after the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {
    /**
     * Base URL of the local portal server; the app's configured URL names this port, and every
     * request path in these tests is appended to it.
     */
    private static final String PORTAL = "http://localhost:47080";
    /** A self-signed certificate for localhost that no key store here holds. */
    private static final String CERTIFICATE = "\n"
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIICBjCCAW+gAwIBAgIUWI2JsEWKVYe0JoQjQYL1sRUbvaIwDQYJKoZIhvcNAQEL\n"
            + "BQAwFDESMBAGA1UEAwwJbG9jYWxob3N0MCAXDTI2MTIxMjIyMTk1MVoYDzIxMjYx\n"
            + "MTE4MjIxOTUxWjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwgZ8wDQYJKoZIhvcNAQEB\n"
            + "BQADgY0AMIGJAoGBALzaeM0yuz9Mi3ZJK1FQdgCiPIHaze1x/IpkB9063tO8HVLX\n"
            + "yr4Uu27id00aZgeQBXncj2xyG5R15bC77TgQTcupxu6fxvhUKodNR26wDLlNHWhX\n"
            + "B8ylq6MMK+XvJshoyoDFzdYEU/vTap+cFCfNGZIzVU0iZqf4NifIfpe6AexVAgMB\n"
            + "AAGjUzBRMB0GA1UdDgQWBBQyzo5h52eZd1gAkwMMB/IlULfxDTAfBgNVHSMEGDAW\n"
            + "gBQyzo5h52eZd1gAkwMMB/IlULfxDTAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3\n"
            + "DQEBCwUAA4GBAJT13uX6mFnylwf01MCtegRYvKuNibTks7EhY/Gggf0SFLpRqE6O\n"
            + "isyrmaZLfgAnqd49VmSGdwT7LbvarfQIhUG5tQgEDYqdHvFiAM+wqJcFcwsfM4nx\n"
            + "KgJrGJxTHf22X8tVklo9c2zNbTUKu6XzQvc/e2EOgdx2fSgQKnYziqmz\n"
            + "-----END CERTIFICATE-----\n"
            ;

    /**
     * Downloads into the activity's cache folder and waits for either callback. Success and
     * failure both store into the same reference, so when the value is not a File the assertion
     * message shows what the failure callback gave. If neither fires within 10 seconds, the
     * message reads "null".
     */
    private static File download(AppRun run, String path) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        File folder = run.activity.getCacheDir();
        NetUtils.downloadFile(PORTAL + path, folder, result::set, result::set);
        run.runUntil(() -> result.get() != null, 10000);
        assertTrue(String.valueOf(result.get()), result.get() instanceof File);
        return (File) result.get();
    }

    @Test
    public void startSetsThePlatformCookiesForThePortal() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // The cookies must already exist for the portal's /mobile/ path right after start,
            // before this test makes any request.
            String cookies = CookieManager.getInstance().getCookie(PORTAL + "/mobile/");
            assertNotNull(cookies);
            assertTrue(cookies, cookies.contains("Bitrix-Platform=android"));
            assertTrue(cookies, cookies.contains("MOBILE_API_VERSION=25"));
        }
    }

    @Test
    public void downloadKeepsTheServersFileNameOrThePathsName() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            File report = download(run, "/mobile/net/report.txt");
            // The name comes from the server, not from the path ending in report.txt, with an
            // underscore and digits added before the extension, for example "Q3 report_12.pdf".
            assertTrue(report.getName(), report.getName().matches("Q3 report_\\d+\\.pdf"));
            assertEquals("report body\n", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
            // "inline" names no file: the name comes from the path, with the default extension.
            File photo = download(run, "/mobile/net/photo");
            assertTrue(photo.getName(), photo.getName().matches("photo_\\d+\\.jpg"));
        }
    }

    @Test
    public void aCertificateIsTrustedOnceAdded() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // Builds a one-element chain from the PEM text; US-ASCII is enough because PEM is
            // Base64 text.
            X509Certificate[] chain = {(X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.US_ASCII)))};
            // Must be false first, so that the true result below can only come from
            // addCertificatesTemporarily.
            assertFalse(NetUtils.areCertificatesTrusted(chain));
            NetUtils.addCertificatesTemporarily(chain);
            assertTrue(NetUtils.areCertificatesTrusted(chain));
        }
    }

    /**
     * Sends one request with no body through a new client and interceptor bound to the run's
     * activity, then returns the onComplete triple. As the tests read it, the first item is the
     * HTTP status, the second the body text and the third the exception.
     */
    private static Triple<Integer, String, Exception> ajax(AppRun run, String method, String url) throws InterruptedException {
        AtomicReference<Triple<Integer, String, Exception>> result = new AtomicReference<>();
        OkHttpAjaxClient client = new OkHttpAjaxClient(new XHRInterceptor(run.activity));
        client.onComplete().subscribe(result::set);
        client.open(method, url);
        client.send(null, true);
        // If nothing completes within 10 seconds, the helper returns null and callers fail on
        // first().
        run.runUntil(() -> result.get() != null, 10000);
        return result.get();
    }

    @Test
    public void ajaxGetCarriesThePortalSession() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // Stores and selects the demo account first, so the request below runs with a portal
            // session.
            AppRun.storeAccount(run.activity);
            Triple<Integer, String, Exception> result = ajax(run, "GET", PORTAL + "/mobile/components/demo.list/data.json");
            assertEquals(Integer.valueOf(200), result.first());
            assertTrue(result.second().contains("hello"));
            // The token is taken from the headers the server recorded for this path. It must then
            // appear as the sessid query parameter in the server's request log; a token "abc"
            // expects "GET /mobile/components/demo.list/data.json?sessid=abc".
            String token = run.portal.headers("/mobile/components/demo.list/data.json").getFirst("X-Bitrix-Csrf-Token");
            assertFalse(token == null || token.isEmpty());
            assertTrue(run.portal.requests().contains("GET /mobile/components/demo.list/data.json?sessid=" + token));
        }
    }

    @Test
    public void ajaxReportsMissingFilesAndUnreachableHosts() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // A path the portal lacks still completes with a status, 404, rather than an
            // exception.
            assertEquals(Integer.valueOf(404), ajax(run, "GET", PORTAL + "/mobile/none.json").first());
            // Nothing answers on port 1 here, so the request ends without a status and the failure
            // arrives as the exception in the third item.
            Triple<Integer, String, Exception> offline = ajax(run, "GET", "http://localhost:1/data.json");
            assertTrue(offline.first() == null && offline.third() != null);
        }
    }
}
