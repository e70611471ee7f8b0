package com.midavel.android.web;

/**
 * Web page of a web component whose bundle is already cached; it is shown from the bundle folder
 * once the bundle is resolved (see setBundleDir and updateUrl).
 */
public class BundleWebViewFragment extends WebViewFragment {
}
