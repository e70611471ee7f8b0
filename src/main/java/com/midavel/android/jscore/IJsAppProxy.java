/*
 * The proxy's methods take and return engine values of type T, while the parallel Listener methods
 * use plain Java types: Map, IJsFunction or int. sharedStorage, getNotificationHistory and
 * isWebComponentSupported have no Listener counterpart.
 */
package com.midavel.android.jscore;

import java.util.Map;

/**
 * The JS "Application" object.
 *
 * @param <T> - the engine's type of JS values
 */
public interface IJsAppProxy<T> {

    /**
     * The native object that receives the calls JS makes on Application.
     */
    void setListener(Listener listener);

    void exit();

    String getLang();

    String getPlatform();

    String getAppVersion();

    String getBuildVersion();

    boolean isBackground();

    int getApiVersion();

    T getLastNotification();

    void setBadges(T badges);

    void registerPushNotifications(T jsCallback);

    void refreshNotifications();

    void auth(T jsCallback);

    void setIconBadge(T iconBadge);

    T sharedStorage();

    void clearCache();

    T getNotificationHistory(T group);

    boolean isWebComponentSupported();

    interface Listener {

        void exit();

        String getLang();

        String getPlatform();

        String getAppVersion();

        String getBuildVersion();

        boolean isBackground();

        int getApiVersion();

        Map getLastNotification();

        /**
         * Badge counts by name, where the proxy's setBadges takes a single JS value.
         */
        void setBadges(Map<String, Integer> badges);

        void registerPushNotifications(IJsFunction jsFunction);

        void refreshNotifications();

        void auth(IJsFunction jsRenew);

        void setIconBadge(int badgeCount);

        void clearCache();
    }
}
