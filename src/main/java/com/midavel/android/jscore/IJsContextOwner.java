package com.midavel.android.jscore;

import com.midavel.tools.lang.Runnable1;

import java.util.Map;

/**
 * The component that owns a JS context and can open further widgets for it.
 */
public interface IJsContextOwner {

    /**
     * A failure may be thrown at once or passed later to callback.
     */
    void addWidget(String widgetCode, Map params, String level, Runnable1<JanativeException> callback) throws JanativeException;
}
