// Stand-in for Fabric (an analytics service, not rebuilt): remembers that it was started, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    /**
     * A part of the service, such as Crashlytics.
     */
    public static class Kit {
    }

    private Fabric() {
    }

    /**
     * The context and kits are ignored; Fabric itself would start each kit here.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
