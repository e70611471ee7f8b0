package com.midavel.android.jscore.cordova_plugins_bridge;

import android.app.Activity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;

/**
 * Access to Cordova's config.xml (res/xml/config.xml) for the native plugin bridge; read once at the
 * activity's start.
 */
public class BXConfig {

    private static ConfigXmlParser parser;

    public static synchronized void init(Activity activity) {
        // Parses only once; later calls, even with another activity, keep the first result.
        if (parser == null) {
            ConfigXmlParser configParser = new ConfigXmlParser();
            configParser.parse(activity);
            // Assigned only after a successful parse, so a parse that throws leaves parser null
            // and a later init tries again.
            parser = configParser;
        }
    }

    /**
     * The preferences of config.xml; empty before init.
     */
    public static synchronized CordovaPreferences getPreferences() {
        return parser != null ? parser.getPreferences() : new CordovaPreferences();
    }
}
