// Stand-in for Answers (event analytics of the Fabric service, not rebuilt): events are logged locally only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }
}
