/*
 * Checks in Robolectric how ParameterResolver fills an AppConfig from server JSON. It checks which
 * source wins for each value, that an icon given as a URL is fetched from the portal and decoded,
 * and that a parameter deprecated by another takes that one's value when it has none of its own.
 */
package com.midavel.android.app_config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.googlecode.totallylazy.Option;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dorsator.app.AppRun;

/** The config's rules: server JSON over app_settings over base_settings; a server bitmap is a URL. */
@RunWith(RobolectricTestRunner.class)
public class ParameterResolverTest {

    @Test
    public void serverSettingsWinAndServerBitmapsComeFromTheirUrl() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            AppConfig config = new AppConfig();
            // Only three server keys are set, so every other value asserted below has to come from
            // the local settings files.
            JSONObject server = new JSONObject("{\"config\":{"
                    + "\"slider\":{\"enableLeft\":false},"
                    + "\"controllerSettings\":{\"progressBarColor\":\"#FF0000\"},"
                    + "\"nativeInputPanel\":{\"submitButtonIcon\":\"http://localhost:47080/mobile/shell/submit.png\"}}}");
            new ParameterResolver(run.activity).applyServerConfig(config, server, Option.none());

            assertEquals(false, config.slider.enableLeft);                    // server over app
            // The server's colour string is stored as an int, so it compares equal to Color.RED.
            assertEquals(Color.RED, config.controllerSettings.progressBarColor);
            assertEquals("mixed", config.offline.launchMode);                 // app over base
            assertEquals(Color.WHITE, config.controllerSettings.mainBackground.color); // base alone
            // The icon counts as fetched only if the portal recorded its GET; the width check then
            // shows a bitmap was decoded from it.
            assertTrue(run.portal.requests().contains("GET /mobile/shell/submit.png"));
            assertEquals(24, config.nativeInputPanel.submitButtonIcon.getWidth());
        }
    }

    /** A config whose old parameter is deprecated by a new one. */
    static class RenamedConfig extends AppConfig {
        /**
         * deprecatedBy names the replacing parameter by its path from the JSON root.
         */
        @Param(name = "oldTitle", deprecatedBy = "config.newTitle")
        String oldTitle;
        @Param(name = "newTitle")
        String newTitle;
    }

    @Test
    public void aParameterWithoutValueTakesTheValueOfTheOneDeprecatingIt() throws Exception {
        try (AppRun run = AppRun.launch(false)) {
            RenamedConfig config = new RenamedConfig();
            new ParameterResolver(run.activity)
                    .applyServerConfig(config, new JSONObject("{\"config\":{\"newTitle\":\"Portal\"}}"), Option.none());
            assertEquals("Portal", config.newTitle);
            // oldTitle gets no server value, so it copies newTitle's.
            assertEquals("Portal", config.oldTitle);
        }
    }
}
