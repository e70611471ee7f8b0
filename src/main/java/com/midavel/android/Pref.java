/*
 * Persists app settings in the private SharedPreferences file named after the package. Each getter
 * reopens that file and returns a fixed default when its key is absent. Each setter writes one key
 * and commits synchronously, so the next getter call sees the new value. Site maps are kept as
 * JSON text under a key built from the server URL, so each server keeps its own map.
 */
package com.midavel.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Pref {
    private final static String SITEMAP_BASE_KEY = "sitemap";

    private Context mContext;

    public Pref(Context context){
        mContext = context;
    }

    /**
     * The package name is the file name and the mode is private, so every Pref built on the same
     * app context reads and writes one shared store.
     */
    public SharedPreferences getDefaultSharedPreferences(){
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public URL getServer(){
        // An absent key yields null, and a stored string that the URL constructor rejects is
        // logged and also yields null.
        String server = getDefaultSharedPreferences().getString("server", null);
        if(server != null){
            try {
                return new URL(server);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public void setServer(URL url){
        // A null URL stores null, which SharedPreferences treats as removing the key, so the
        // getter returns null again.
        getDefaultSharedPreferences().edit().putString("server", (url != null ? url.toString() : null)).commit();
    }

    public String getLastVersion(){
        return getDefaultSharedPreferences().getString("lastVersion", null);
    }
    public void setLastVersion(String lastVersion){
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lastVersion", lastVersion);
        editor.commit();
    }

    public String getLastSuccessUrl(){
        // Unlike most string getters here, the default is an empty string rather than null.
        return getDefaultSharedPreferences().getString("lastSuccessUrl", "");
    }
    public void setLastSuccessUrl(String url){
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lastSuccessUrl", url);
        editor.commit();
    }

    public UserAccount getAccount(){
        // Reads the stored account hash, with 0 as the default, and hands it to AccountStorage to
        // resolve.
        return AccountStorage.find(getDefaultSharedPreferences().getInt("account", 0));
    }
    // Retries the commit while it fails and attempts remain
    public void setAccount(UserAccount account, int attempts){
        // Stores the account's hashCode, or -1 for null. commit returns false on failure, and each
        // retry lowers attempts by one, so attempts 3 allows up to three commits and attempts 1 or
        // less allows only one.
        if(!getDefaultSharedPreferences().edit().putInt("account", (account != null ? account.hashCode() : -1)).commit() && attempts > 1)
            setAccount(account, attempts - 1);
    }

    public boolean getAuthStatus(){
        return getDefaultSharedPreferences().getBoolean("status", false);
    }
    public void setAuthStatus(boolean status){
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putBoolean("status", status);
        editor.commit();
    }

    public String getBitrixMobileLanguage(){
        return getDefaultSharedPreferences().getString("lang", null);
    }
    public void setBitrixMobileLanguage(String language){
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lang", language);
        editor.commit();
    }

    public boolean getModernStyleFlag(){
        return getDefaultSharedPreferences().getBoolean("modernStyleFlag", false);
    }
    public void setModernStyleFlag(boolean modernStyleFlag){
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putBoolean("modernStyleFlag", modernStyleFlag);
        editor.commit();
    }

    public String getKeyboardHeightPortrait(){
        // Heights are kept as strings, and "0" is returned when none has been stored.
        return getDefaultSharedPreferences().getString("keyboardHeightPortrait", "0");
    }
    public void setKeyboardHeightPortrait(String keyboardHeight){
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("keyboardHeightPortrait", keyboardHeight);
        editor.commit();
    }
    public String getKeyboardHeightLandscape(){
        return getDefaultSharedPreferences().getString("keyboardHeightLandscape", "0");
    }
    public void setKeyboardHeightLandscape(String keyboardHeight){
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("keyboardHeightLandscape", keyboardHeight);
        editor.commit();
    }

    public String getLastServerHash(){
        return getDefaultSharedPreferences().getString("lastServerHash", null);
    }
    public void setLastServerHash(String serverHash){
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lastServerHash", serverHash);
        editor.commit();
    }

    public String getLastServerSettings(){
        return getDefaultSharedPreferences().getString("lastServerSettings", null);
    }
    public void setLastServerSettings(String settings){
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lastServerSettings", settings);
        editor.commit();
    }

    public SiteMap getSiteMap(URL server){
        // The key depends on the server URL, so a map saved under one server is not found when
        // asking with another.
        final String raw = getDefaultSharedPreferences().getString(getSiteMapKey(server), "");

        JSONObject object = null;
        try {
            // Text that does not parse as JSON is logged, and the method then returns null instead
            // of a SiteMap.
            object = new JSONObject(raw);
        } catch(JSONException e){
            e.printStackTrace();
        }

        return (object != null ? new SiteMap(server, object) : null);
    }
    /**
     * toJson may throw JSONException, which propagates before any key is put or committed.
     */
    public void saveSiteMap(SiteMap map) throws JSONException {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString(getSiteMapKey(map.getServer()), map.toJson().toString());
        editor.commit();
    }
    private String getSiteMapKey(URL server){
        // Joins the base key and the URL's string form with a colon; a null server formats as the
        // text null, so it still maps to one fixed key.
        return String.format("%s:%s", SITEMAP_BASE_KEY, server);
    }
}
