package ru.dorsator.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CordovaConfigTest {
    @Test
    public void configXmlMapsBitrixMobileToThePlugin() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        String pluginClass = null;
        for (PluginEntry entry : parser.getPluginEntries()) {
            if (entry.service.equals("BitrixMobile")) pluginClass = entry.pluginClass;
        }
        assertEquals("com.midavel.android.plugin.BitrixMobile", pluginClass);
    }
}
