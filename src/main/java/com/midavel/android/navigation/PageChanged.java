package com.midavel.android.navigation;

/**
 * Posted on a layer's events (and so on its navigator's) when the page shown in it changes.
 */
public class PageChanged {
}
