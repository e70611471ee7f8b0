/*
 * Checks the two ways the launcher start through AppRun can end. A run started with true must have
 * requested the portal's checkout path and loaded the mobile home page. A run started with false
 * must end in a dialog titled with the serverConnectionError string and no first page.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstPageComesFromThePortalsAppMap() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // Requests are logged as method and path, so this shows the app asked the portal for
            // /mobile/checkout/ while starting.
            assertTrue(run.portal.requests().contains("GET /mobile/checkout/"));
            WebViewPage page = (WebViewPage) run.firstPage();
            assertNotNull(page);
            assertEquals("http://localhost:47080/mobile/", AppRun.loadedUrl(page));
        }
    }

    @Test
    public void unreachablePortalWithoutStoredMapShowsTheConnectionError() throws Exception {
        try (AppRun run = AppRun.start(false)) {
            // The dialog may appear well after start returns, so the looper is polled for up to 20
            // s until Robolectric has recorded an alert.
            assertTrue(run.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(run.activity.getString(R.string.serverConnectionError),
                    shadowOf(dialog).getTitle().toString());
            assertTrue(run.firstPage() == null);
        }
    }
}
