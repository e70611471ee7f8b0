package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A1, A2: the start from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstPageComesFromThePortalsAppMap() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            assertTrue(run.portal.requests().contains("GET /mobile/checkout/"));
            WebViewPage page = (WebViewPage) run.firstPage();
            assertNotNull(page);
            assertEquals("http://localhost:47080/mobile/", AppRun.loadedUrl(page));
        }
    }

    @Test
    public void unreachablePortalWithoutStoredMapShowsTheConnectionError() throws Exception {
        try (AppRun run = AppRun.start(false)) {
            assertTrue(run.runUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            assertEquals(run.activity.getString(R.string.serverConnectionError), title.getText().toString());
        }
    }
}
