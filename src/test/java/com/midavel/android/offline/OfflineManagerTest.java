/*
 * Feeds OfflineManager.handleChangeMark offline file lists that cannot be installed and checks the
 * error path across two app starts. The first run writes a leftover file into temp. For each bad
 * entry it expects the popup loader to show, then a page to return with the loader hidden, the
 * stored change mark back at its default and the clean-temp flag set. The second start must have
 * deleted the leftover, fetched the portal's offline shell page and cleared the flag.
 */
package com.midavel.android.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import ru.dorsator.app.AppRun;
import ru.dorsator.app.MainActivity;

/** The offline files' error paths: a failed or unsafe download resets the change mark, hides the popup loader, and temp is cleaned on the next start. */
@RunWith(RobolectricTestRunner.class)
public class OfflineManagerTest {

    @Test
    public void failedDownloadResetsTheMarkStillFinishesPreparationAndCleansTempNextStart() throws Exception {
        URL server = new URL("http://localhost:47080/mobile/");
        File stale;
        try (AppRun run = AppRun.start(true)) {
            MainActivity activity = run.activity;
            OfflineManager manager = activity.getOfflineManager();
            // Lives in temp, beside the production folder; it is declared outside the try so the
            // second run can check that it was deleted.
            stale = new File(manager.getProductionDir().getParentFile(), "temp/stale.html");
            Files.write(stale.toPath(), "partial".getBytes());

            // a file the portal lacks, then a served file under a name outside temp
            for (String[] entry : new String[][]{{"missing.html", "missing.html"}, {"../escape.html", "offline.html"}}) {
                String name = entry[0];
                AppConfig.Offline offline = new AppConfig.Offline();
                offline.changeMark = "2";
                // Key is the name the file gets under temp, value its portal path; the second key
                // climbs out of temp while its path is a file the portal does serve.
                offline.fileList.put(name, "/mobile/shell/" + entry[1]);
                // The request count before this entry, so the check below proves the manager
                // contacted the portal for it.
                int before = run.portal.requests().size();
                // Empties the first navigator, so firstPage() stays null until preparation
                // finishes and shows a page; otherwise the wait below would pass at once.
                activity.getNavigatorStack().clearNavigators();
                manager.handleChangeMark(activity, server, offline);
                View popup = activity.findViewById(R.id.topmost).findViewById(R.id.popupProgressContainer);
                assertTrue(name, AppRun.shown(popup));
                assertTrue(name, run.runUntil(() -> run.firstPage() != null && !AppRun.shown(popup), 10000));
                assertTrue(run.portal.requests().size() > before);
                assertEquals("default_bitrix", manager.getChangeMark(activity, server));
                assertTrue(manager.needCleanTemp(activity));
            }
            // The escaping name wrote nothing next to temp.
            assertFalse(new File(manager.getProductionDir().getParentFile(), "escape.html").exists());
        }
        try (AppRun run = AppRun.start(true)) {
            assertFalse(stale.exists());
            // Each run has its own server, so this request comes from the second start.
            assertTrue(run.portal.requests().contains("GET /mobile/shell/offline.html"));
            assertFalse(run.activity.getOfflineManager().needCleanTemp(run.activity));
        }
    }
}
