package com.midavel.android.jscore;

/**
 * A native module that defines its JS objects in a context; initialised again when the scripts reload.
 */
public interface IJsModule {

    void initModule(JsBaseContext jsBaseContext);

    /**
     * Undoes initModule; a reload may be followed by a new initModule.
     */
    void destroyModule();
}
