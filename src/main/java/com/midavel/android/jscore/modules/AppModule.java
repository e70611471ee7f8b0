/*
 * Exposes app-level services to the JS engine as the "Application" property, with this object as
 * the proxy's listener so script calls arrive at the methods here. Most of them work through the
 * activity taken from the context at construction: package versions, the stored push token, icon
 * badges, cache clearing and exiting to the accounts form. destroyModule drops pending auth
 * renewals and nulls the activity, after which several methods return an empty value or do
 * nothing. A static subject carries notification refresh requests to whoever subscribes through
 * onRefreshNotifications.
 */
package com.midavel.android.jscore.modules;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.R;
import com.midavel.android.auth.Authorization;
import com.midavel.android.buttons.BadgeList;
import com.midavel.android.context.SliderContext;
import com.midavel.android.jscore.IJsAppProxy;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.navigation.ActionBar;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.tools.RxUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.googlecode.totallylazy.Some;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class AppModule implements IJsAppProxy.Listener, IJsModule {

    private SliderContext activity;
    /**
     * Static, so it is shared by every AppModule instance; refreshNotifications() on any instance
     * reaches all subscribers.
     */
    private static PublishSubject<String> refreshNotifications = PublishSubject.create();
    /**
     * Holds one subscription per auth() call; clearing it in destroyModule unsubscribes them all
     * at once.
     */
    private final CompositeSubscription authSubscriptions = new CompositeSubscription();

    public AppModule(@NonNull JsBaseContext jsBaseContext) {
        activity = jsBaseContext.getContext();
    }

    public static Observable<String> onRefreshNotifications() {
        // Each subscriber may fall behind by up to 5 requests; a sixth pending one drops the
        // oldest, and the empty overflow action does nothing more.
        return refreshNotifications.onBackpressureBuffer(5, () -> {
        }, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST);
    }

    @Override
    public void initModule(JsBaseContext jsBaseContext) {
        IJsAppProxy jsAppProxy = App.jsEngineFactory.createAppProxy(jsBaseContext);
        jsAppProxy.setListener(this);
        jsBaseContext.addProperty("Application", null, jsAppProxy);
    }

    @Override
    public void destroyModule() {
        authSubscriptions.clear();
        // From here on, methods that check activity for null return their defaults instead of
        // touching the destroyed screen.
        activity = null;
    }

    @Override
    public void exit() {
        // When the usingAppAccounts resource flag is false, exit does nothing at all.
        if (!activity.getResources().getBoolean(R.bool.usingAppAccounts))
            return;
        // with multiple accounts, return to the accounts form
        ((AppActivity) activity).showAccountsForm();
        // The status bar and drawer changes are posted to the UI thread, and the null check inside
        // is needed because destroyModule may run before the runnable does.
        activity.runOnUiThread(() -> {
            if (activity != null) {
                ActionBar.setStatusBarBackground(Some.none());
                activity.drawerController.closeDrawers();
                activity.drawerController.lockDrawers();
            }
        });
    }

    @Override
    public String getLang() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getAppVersion() {
        if (activity == null) {
            return "";
        }

        String version = "";
        try {
            // Flag 0 asks for no extra package detail; if the package is not found the method
            // still returns "".
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public String getBuildVersion() {
        if (activity == null) {
            return "";
        }

        String version = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // versionCode is returned as its decimal string, so a code of 42 gives "42".
            version = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public boolean isBackground() {
        // A destroyed module reports false, not background.
        return activity != null && !activity.isInFront();
    }

    @Override
    public int getApiVersion() {
        return Integer.parseInt(BitrixMobile.API_VERSION);
    }

    @Override
    public Map getLastNotification() {
        JSONObject notificationData = PushNotifications.getLastNotificationData();
        if (notificationData != null) {
            // The notification is round-tripped through its JSON text into a map; Gson maps JSON
            // numbers to Double in an Object-valued map, so 3 arrives as 3.0.
            return new Gson().fromJson(notificationData.toString(), new TypeToken<HashMap<String, Object>>() {
            }.getType());
        }
        // An empty map rather than null is returned when there is no stored notification.
        return new HashMap();
    }

    @Override
    public void setBadges(Map<String, Integer> badges) {
        for (Map.Entry<String, Integer> badge : badges.entrySet()) {
            // One badge update is issued per entry; keys absent from the map are not touched here.
            BadgeList.updateBadgeList(badge.getKey(), badge.getValue());
        }
    }

    @Override
    public void registerPushNotifications(IJsFunction jsFunction) {
        if (activity != null) {
            // The token is read from the default shared preferences under "token" and is null if
            // none was stored; the callback still receives a map holding that null.
            String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null);
                jsFunction.call(new HashMap<String, String>() {{
                    put("token", token);
                }});
                jsFunction.destroy();
        }
    }

    @Override
    public void refreshNotifications() {
        // The payload is a fixed string, so subscribers learn only that a refresh was asked for.
        refreshNotifications.onNext("notifications");
    }

    @Override
    public void auth(IJsFunction jsRenew) {
        // Each call waits for one renewal; the callback is used once and then destroyed, and a
        // renewal still running when the module is destroyed no longer reaches it.
        authSubscriptions.add(Authorization.renew.subscribe(RxUtils.onNextSubscriber(authResponse -> {
            // The renewal response is turned into a map the same way as getLastNotification.
            jsRenew.call(new Gson().fromJson(authResponse.responseJson.toString(), new TypeToken<HashMap<String, Object>>() {
            }.getType()));
            jsRenew.destroy();
        })));
    }

    @Override
    public void setIconBadge(int badgeCount) {
        // Negative counts are ignored; zero and above go to the launcher badge.
        if (activity != null && badgeCount >= 0) {
            ShortcutBadger.applyCount(activity, badgeCount);
        }
    }

    @Override
    public void clearCache() {
        if (activity != null) {
            // The application context is cast to App to reach the scripts manager.
            App app = (App) activity.getApplicationContext();
            app.getScriptsManager().clearCache();
        }
    }

    @Override
    public String getPlatform() {
        return "android";
    }
}
