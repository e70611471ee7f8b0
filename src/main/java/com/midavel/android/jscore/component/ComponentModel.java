package com.midavel.android.jscore.component;

import java.util.HashMap;
import java.util.Map;

/**
 * Description of a JS component as the portal sends it (parsed by Gson and jsoniter).
 */
public class ComponentModel {

    /**
     * Empty defaults stay in place when the portal leaves a key out.
     */
    public String componentCode = "";
    public String name = "";
    public String title = "";
    public String scriptPath = "";
    public Map params = new HashMap();
    public Map settings = new HashMap();
    public RootWidget rootWidget = new RootWidget();

    public static class RootWidget {
        public String name = "";
        /**
         * This has no default, so it is null when missing; BaseWidget reads null settings as an
         * empty map.
         */
        public Map settings;
    }
}
