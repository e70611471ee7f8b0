package com.midavel.android.accounts;

import com.midavel.android.Utils;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.Authorization.AuthType;

import java.net.URL;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserAccount {
    public AuthType accountType = null;
    public URL serverUrl = null;
    public String login = null;
    public String password = null;
    public URL avatarUrl = null;
    public String pushNotificationId = null;
    public String siteMap = null;
    public boolean askedForAndroidContactsSync = false;

    private UserAccount() {

    }

    public UserAccount(AuthType accountType, URL serverUrl, String login,
                       String password, URL avatarUrl, String pushNotificationId, String siteMap) {
        this.accountType = accountType;
        this.serverUrl = serverUrl;
        this.login = login;
        this.password = password;
        this.avatarUrl = avatarUrl;
        this.pushNotificationId = pushNotificationId;
        this.siteMap = siteMap;
    }

    public UserAccount(AuthType accountType, URL serverUrl, String login,
                       String password) {
        // Leaves the avatar URL, push notification id and site map null.
        this(accountType, serverUrl, login, password, null, null, null);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserAccount)) {
            return false;
        }
        UserAccount otherUA = (UserAccount) o;

        return cutLastSlashFromUrl(this.serverUrl).equals(cutLastSlashFromUrl(otherUA.serverUrl)) && this.login.equals(otherUA.login);
    }

    private String cutLastSlashFromUrl(URL url) {
        String urlString = url.toString();
        return urlString.endsWith("/") ? urlString.substring(0, urlString.length() - 1) : urlString;
    }

    /**
     * The URL string without its trailing slash is used here, as in equals, so two equal accounts
     * hash alike in hash-based lookups and find(int).
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(cutLastSlashFromUrl(serverUrl)).append(login).toHashCode();
    }

    @Override
    public String toString() {
        return String.format("\"%s\" at \"%s\" via \"%s\"%s",
                login,
                serverUrl.getHost(),
                serverUrl.getProtocol().toUpperCase(),
                Utils.formatPortIfNotDefault(serverUrl, " (port %s)"));
    }

    public URL getAuthorizationUrl() {
        return Utils.appendUrlPath(serverUrl, Utils.getCheckoutUrlPath());
    }

    public String getServerWithPort() {
        return String.format("%s%s", serverUrl.getHost(), Utils.formatPortIfNotDefault(serverUrl, ":%s"));
    }

    /**
     * Changes only this object; the change reaches the file only when AccountStorage saves the
     * list again.
     */
    public void updateFromAuthorizationResponse(Authorization.Response response) {
        avatarUrl = Authorization.getAvatarUrl(serverUrl, response);
        pushNotificationId = Authorization.getPushNotificationID(response);
        siteMap = response.responseJson.toString();
    }

    public String getUniqueAccountName() {
        // Example: "h/bob". Protocol and port are left out, so two accounts that differ only in
        // those get the same name.
        return serverUrl.getHost() + "/" + login;
    }
}
