/*
 * Declares one no-argument callback, refresh, with no result.
 */
package com.midavel.android.navigation;

public interface IRefreshable {
    void refresh();
}
