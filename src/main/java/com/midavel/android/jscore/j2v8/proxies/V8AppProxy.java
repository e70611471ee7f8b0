/*
 * Bridges app-level features to JavaScript in a J2V8 context. Most exported methods forward to a
 * Listener supplied through setListener, converting V8 arguments on the way: badge objects become
 * maps of Integer values, and function arguments are wrapped by the engine factory. Shared storage
 * and per-group notification histories are created lazily and cached. Both are keyed by the host
 * of the context's origin and the stored account login. Apart from clearCache, the forwarding
 * methods dereference the listener directly, so setListener has to run before JavaScript calls
 * them. Destruction of the owning context clears the caches and references.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.midavel.android.App;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.jscore.IJsAppProxy;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.midavel.android.web.WebUtils;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class V8AppProxy implements IJsAppProxy<Object> {

    private J2V8BaseContext baseContext;
    private Listener listener;
    private V8SharedStorage sharedStorage;
    /**
     * One history object per group name, created on first request and dropped on destroy. The key
     * is the group name alone, so a history keeps the host and login it was created with.
     */
    private Map<String, V8PushNotificationHistory> pushHistory = new HashMap<>();

    public V8AppProxy(@NonNull JsBaseContext jsContext) {
        baseContext = (J2V8BaseContext)jsContext;

        // Runs destroy once, on the first destroy event for the context this proxy was built for.
        baseContext.onDestroy()
            .filter(ctx -> ctx.getJsContext() == jsContext.getJsContext())
            .take(1)
            .subscribe(ctx -> {
                destroy();
            });
    }

    private void destroy() {
        sharedStorage = null;
        pushHistory.clear();
        listener = null;
        baseContext = null;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    @V8JavaAdapter.jsexport
    public void exit() {
        listener.exit();
    }

    @Override
    @V8JavaAdapter.jsexport
    public String getLang() {
        return listener.getLang();
    }

    @Override
    @V8JavaAdapter.jsexport
    public String getPlatform() {
        return listener.getPlatform();
    }

    @Override
    @V8JavaAdapter.jsexport
    public String getAppVersion() {
        return listener.getAppVersion();
    }

    @Override
    @V8JavaAdapter.jsexport
    public String getBuildVersion() {
        return listener.getBuildVersion();
    }

    @Override
    @V8JavaAdapter.jsexport
    public boolean isBackground() {
        return listener.isBackground();
    }

    @Override
    @V8JavaAdapter.jsexport
    public int getApiVersion() {
        return listener.getApiVersion();
    }

    @Override
    @V8JavaAdapter.jsexport
    public V8Object getLastNotification() {
        // The listener's last notification is converted into an object in this context's V8
        // runtime.
        return J2V8Utils.toV8Object(baseContext.getJsContext().getV8(), listener.getLastNotification());
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setBadges(Object badges) {
        // Arguments that are not V8 objects are ignored, and only Integer values are kept. For
        // example, {mail: 3, chat: "2"} reaches the listener as {mail=3}.
        if (badges instanceof V8Object) {
            V8Object v8Object = (V8Object)badges;
            HashMap<String, Integer> map = new HashMap<>(v8Object.getKeys().length);
            for (String key: v8Object.getKeys()) {
                Object value = v8Object.get(key);
                if (value instanceof Integer) {
                    map.put(key, (Integer)value);
                }
            }
            listener.setBadges(map);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void registerPushNotifications(Object jsCallback) {
        // Arguments other than a V8Function are ignored. The wrapper ties the callback to this
        // proxy's context.
        if (jsCallback != null && jsCallback instanceof V8Function) {
            listener.registerPushNotifications(App.jsEngineFactory.createJsFunctionWrapper(baseContext, jsCallback));
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void refreshNotifications() {
        listener.refreshNotifications();
    }

    @Override
    @V8JavaAdapter.jsexport
    public void auth(Object jsCallback) {
        if (jsCallback != null && jsCallback instanceof V8Function) {
            listener.auth(App.jsEngineFactory.createJsFunctionWrapper(baseContext, jsCallback));
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setIconBadge(Object iconBadge) {
        // Only Integer values reach the listener; any other type, such as a Double, is ignored.
        if (iconBadge != null && iconBadge instanceof Integer) {
            listener.setIconBadge((int)iconBadge);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public V8Object sharedStorage() {
        // A released storage object is replaced by a new one built from the current host and
        // login.
        if (sharedStorage == null || sharedStorage.isReleased()) {
            Pair<String,String> accountIds = getAccountData();
            sharedStorage = new V8SharedStorage(baseContext, accountIds.first, accountIds.second);
        }
        return sharedStorage;
    }

    @Override
    @V8JavaAdapter.jsexport
    public void clearCache() {
        if (listener != null) {
            listener.clearCache();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public V8Object getNotificationHistory(Object group) {
        Pair<String,String> accountIds = getAccountData();

        String groupName = "";
        if (group instanceof String) {
            groupName = (String)group;
        }

        // A missing, non-string or empty group returns null to JavaScript instead of a history.
        if (groupName.isEmpty()) {
            return null;
        }

        V8PushNotificationHistory history = pushHistory.get(groupName);
        if (history == null) {
            history = new V8PushNotificationHistory(baseContext, accountIds.first, accountIds.second, groupName);
            pushHistory.put(groupName, history);
        }

        return history;
    }

    @Override
    @V8JavaAdapter.jsexport
    public boolean isWebComponentSupported() {
        // Requires both Lollipop or later and a WebView version that WebUtils accepts.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && WebUtils.isModernChromeVersion(baseContext.getContext());
    }

    /**
     * A malformed origin leaves the host empty after printing the stack trace. No stored account
     * gives an empty login. The host excludes any port.
     */
    private Pair<String, String> getAccountData() {
        String host = "";
        try {
            host = new URL(baseContext.getOrigin()).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        UserAccount account = AccountStorage.fromPreferences(baseContext.getContext());
        String login = (account != null) ? account.login : "";

        return new Pair<>(host, login);
    }

}
