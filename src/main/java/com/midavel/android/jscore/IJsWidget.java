package com.midavel.android.jscore;

import rx.Observable;

/**
 * A native widget driven by a JS component.
 */
public interface IJsWidget {

    boolean isViewLoaded();

    Class getSettingsModel();

    Observable<?> onReady();

    String getDefaultObjectName();

    void destroy();

    class Settings {
        /**
         * Defaults to empty rather than null.
         */
        public String title = "";
    }
}
