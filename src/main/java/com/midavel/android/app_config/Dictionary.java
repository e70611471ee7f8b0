package com.midavel.android.app_config;

import java.util.LinkedHashMap;

/**
 * Config values keyed by the names found in the settings, in the order they were written.
 */
public class Dictionary extends LinkedHashMap<String, Object> {
}
