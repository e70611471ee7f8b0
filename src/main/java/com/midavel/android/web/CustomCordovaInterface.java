package com.midavel.android.web;

import com.midavel.android.context.SliderContext;

import org.apache.cordova.CordovaInterfaceImpl;

/**
 * The CordovaInterface every page's web view is initialised with: Cordova's own implementation
 * over the slider activity, which routes activity results and permission results to the plugin
 * that asked for them and runs plugin work on its thread pool.
 */
public class CustomCordovaInterface extends CordovaInterfaceImpl {

    public CustomCordovaInterface(SliderContext activity) {
        super(activity);
    }
}
