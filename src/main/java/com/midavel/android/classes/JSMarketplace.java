package com.midavel.android.classes;

/**
 * "BXMobileAppContext" of marketplace pages in the browser: the platform queries without an
 * activity (versions answer "", isBackground false).
 */
public class JSMarketplace extends JSPlatform {
}
