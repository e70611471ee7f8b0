/*
 * Caches JavaScript sources on disk for each server host, user login and language, and decides for
 * each URL whether to download the script or serve the stored copy. A caller first selects the
 * active folder with makeDomainUserLangFolders. resolveScriptSource then compares the stored
 * version file with the URL's version query value and downloads over OkHttp when they differ. It
 * stores script and version side by side, and falls back to the stored copy when the request
 * fails, returns an error status, or a component script's headers fail the filter. Every result,
 * downloaded or local, reaches the caller through the ScriptDownloaded callback, and failed reads
 * of a component script's local copy are published to onReadLocalScriptError subscribers.
 */
package com.midavel.android.jscore.component.scripts_cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Okio;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.subjects.ReplaySubject;

/**
 * Manager for cached scripts.
 */
public class ScriptsManager {
    private static final String SCRIPTS_ROOT_DIR = "scriptscache";
    /**
     * Each cached URL path becomes a directory that holds two files: script.js with the source,
     * and version with the URL's version query value.
     */
    private static final String SCRIPT_FILENAME = "script.js";
    private static final String VERSION_FILENAME= "version";
    private static final String VERSION_QUERY_KEY = "version";
    private File scriptsRoot;
    /**
     * Active user folder set by makeDomainUserLangFolders; every script lookup, save and delete
     * resolves against it, so it must be set before resolveScriptSource or deleteScript run.
     */
    private File scriptsFolder;
    private Context context;
    /**
     * Allowed values for each response header that component scripts are checked against in
     * NetUtils.isFilterSuccess; filled in the constructor.
     */
    private Map<String, List<String>> filter = new HashMap<>();
    /**
     * Per-URL flag that tells the authenticator it has already answered a challenge, so
     * credentials are sent at most once until the flag is reset when the call ends.
     */
    private Map<String, Boolean> challenges = new HashMap<>();
    /**
     * Replays every URL whose local component script could not be read, so subscribers that attach
     * late still see earlier errors.
     */
    private ReplaySubject<URL> readLocalScriptError = ReplaySubject.create();

    private static volatile ScriptsManager uniqueInstance = null;

    /**
     * Retrieve single instance of ScriptsManager class.
     * @param context Context.
     * @return ScriptsManager single instance.
     */
    public static ScriptsManager getInstance(Context context) {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to the unlocked first check on other threads. Only the context from the first
        // call is kept; later contexts are ignored.
        if (uniqueInstance == null) {
            synchronized (ScriptsManager.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new ScriptsManager(context);
                }
            }
        }
        return uniqueInstance;
    }

    private ScriptsManager() {

    }

    private ScriptsManager(Context context) {
        this.context = context;
        filter.put("BX-Component", Arrays.asList("true",
                "false", ""));
        // The root lives in app-private storage; mkdir creates only this one level, and the user
        // folders below it are made later by mkdirs.
        scriptsRoot = new File(context.getFilesDir(), SCRIPTS_ROOT_DIR);
        scriptsRoot.mkdir();
    }

    public Observable<URL> onReadLocalScriptError() {
        // Buffers up to 5 URLs for slow subscribers and drops the oldest when a sixth arrives.
        return readLocalScriptError.onBackpressureBuffer(5, () -> {}, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST);
    }

    /**
     * Clear portal scripts for user.
     */
    public void clearPortalCache() {
        if (context == null) {
            return;
        }
        UserAccount account = AccountStorage.fromPreferences(context);
        if (account != null
                && account.login != null
                && account.serverUrl != null
                && account.serverUrl.getHost() != null) {
            // Passing null as lang stops the path at domain/login, so cached scripts for every
            // language of the stored account are removed.
            clearAllCache(new File(scriptsRoot, makeUserFoldersPath(account.serverUrl.getHost(), account.login, null)));
        }
    }

    /**
     * Clear all scripts cache.
     */
    public void clearCache() {
        clearAllCache(scriptsRoot);
    }

    /**
     * Deletes depth first because File.delete removes a directory only when it is empty, so
     * children must go before the folder itself.
     */
    private void clearAllCache(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                clearAllCache(child);
            }
        }
        dir.delete();
    }

    /**
     * Make folders for every user by domain.
     * @param domain Domain.
     * @param login Login of user.
     * @param lang Lang.
     */
    public void makeDomainUserLangFolders(String domain, String login, String lang) {
        // Example: domain d, login u and lang en give scriptsRoot/d/u/en; an empty or null lang
        // gives scriptsRoot/d/u.
        scriptsFolder = new File(scriptsRoot, makeUserFoldersPath(domain, login, lang));
        scriptsFolder.mkdirs();
    }

    /**
     * Resolve source for javascript from server or cache.
     * @param url Url of javascript.
     * @param debugScheme Debug script scheme.
     * @param scriptDownloaded Callbacks for script downloaded from server.
     * @param isComponentScript True if script url is not change, but need do filtering server errors.
     */
    public void resolveScriptSource(URL url, String debugScheme, JsBaseContext.ScriptDownloaded scriptDownloaded, boolean isComponentScript) {
        if (isNeedDownloadScript(url)) {
            OkHttpClient.Builder builder = NetUtils.getOkHttpClientBuilder();
            if (context != null) {
                final UserAccount account = AccountStorage.fromPreferences(context);
                if (account != null && account.login != null && account.password != null) {
                    // The authenticator is set on builder, which is then passed to
                    // AdvancedOkHttpClientBuilder. On the first challenge for this URL it retries
                    // with Basic credentials from the stored account. A second challenge returns
                    // null, so OkHttp stops retrying and hands back the failed response.
                    final OkHttpClient client = builder.authenticator((route, response) -> {
                        Boolean doChallenge = challenges.get(url.toString());
                        if (doChallenge != null && doChallenge) {
                            return null;
                        } else {
                            challenges.put(url.toString(), true);
                        }
                        final String credential = Credentials.basic(account.login, account.password, Charset.defaultCharset());
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }).build();
                }
            }
            OkHttpClient advancedClient = new AdvancedOkHttpClientBuilder(builder).jsContextDebugger(debugScheme).build();
            advancedClient.newCall(new Request.Builder()
                    .url(url.toString())
                    .build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            // On a network failure the cached copy is served, or an empty string
                            // if none can be read.
                            resetChallengeFlag();
                            scriptDownloaded.onScriptDownloaded(getContentFromLocalFile(url, isComponentScript));
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            resetChallengeFlag();
                            if (response.isSuccessful()) {
                                // Non-component scripts are accepted on any success status;
                                // component scripts must also pass the header filter, otherwise
                                // the cached copy is used instead.
                                if (!isComponentScript || filter == null || NetUtils.isFilterSuccess(response.headers().toMultimap(), filter)) {
                                    String content = response.body().string();
                                    // Stores the content with the URL's version, so a later call
                                    // with the same version is served from disk.
                                    saveScript(url, content);
                                    scriptDownloaded.onScriptDownloaded(content);
                                } else {
                                    scriptDownloaded.onScriptDownloaded(getContentFromLocalFile(url, isComponentScript));
                                }
                            } else {
                                scriptDownloaded.onScriptDownloaded(getContentFromLocalFile(url, isComponentScript));
                            }
                            // A body left unread is closed here, with its connection.
                            response.close();
                        }

                        // Clearing the flag lets the next download of this URL send credentials
                        // again.
                        private void resetChallengeFlag() {
                            challenges.put(url.toString(), false);
                        }
                    });
        } else {
            // Cache hit: no request is made, and the callback runs on the calling thread.
            scriptDownloaded.onScriptDownloaded(getContentFromLocalFile(url, isComponentScript));
        }
    }

    private boolean isNeedDownloadScript(URL url) {
        File scriptFile = new File(scriptsFolder, createRelativePath(url.getPath(), SCRIPT_FILENAME));
        File versionFile = new File(scriptsFolder, createRelativePath(url.getPath(), VERSION_FILENAME));
        if (scriptFile.exists() && versionFile.exists()) {
            String localVersion = getVersionFromLocalFile(url);
            String remoteVersion = NetUtils.getQueryValue(url, VERSION_QUERY_KEY);
            // Downloads unless both versions are non-empty and equal, ignoring case. Example: a
            // stored 3 with ?version=3 is served from disk; a stored 3 with ?version=4, or an
            // empty stored version, triggers a download.
            return !(!localVersion.isEmpty() && !remoteVersion.isEmpty() && localVersion.equalsIgnoreCase(remoteVersion));
        }
        // A missing script or version file always means a download.
        return true;
    }

    /**
     * Returns an empty string when the file cannot be read; only component scripts report the URL
     * to readLocalScriptError.
     */
    private String getContentFromLocalFile(URL url, boolean isComponentScript) {
        String result = "";
        try {
            result = getContent(new File(scriptsFolder, createRelativePath(url.getPath(), SCRIPT_FILENAME)));
        } catch (IOException e) {
            e.printStackTrace();
            if (isComponentScript) {
                readLocalScriptError.onNext(url);
            }
        }
        return result;
    }

    private String getVersionFromLocalFile(URL url) {
        // Falls back to 1 when the version file cannot be read.
        String version = "1";
        try {
            version = getContent(new File(scriptsFolder, createRelativePath(url.getPath(), VERSION_FILENAME)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return version;
    }

    private String getContent(File file) throws IOException {
        // Reads the whole file as UTF-8 text.
        return Okio.buffer(Okio.source(file)).readUtf8();
    }

    private void saveScript(URL url, String script) {
        deleteScript(url);
        // Example: URL path /js/app.js is stored as scriptsFolder/js/app.js/script.js and
        // scriptsFolder/js/app.js/version, the same files createRelativePath resolves when
        // reading.
        File scriptDir = new File(scriptsFolder, url.getPath());
        scriptDir.mkdirs();
        File scriptFile = new File(scriptDir, SCRIPT_FILENAME);
        File versionFile = new File(scriptDir, VERSION_FILENAME);
        try {
            scriptFile.createNewFile();
            versionFile.createNewFile();
            saveFile(script, scriptFile);
            String remoteVersion = NetUtils.getQueryValue(url, VERSION_QUERY_KEY);
            // The version file takes the URL's version query value, which the next
            // isNeedDownloadScript call compares against.
            saveFile(remoteVersion, versionFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete script files.
     * @param url Url of deleted script files.
     */
    public void deleteScript(URL url) {
        File deletedScriptFile = new File(scriptsFolder, createRelativePath(url.getPath(), SCRIPT_FILENAME));
        File deletedVersionFile = new File(scriptsFolder, createRelativePath(url.getPath(), VERSION_FILENAME));
        // Only the two files are removed; the directory named after the URL path stays.
        deletedScriptFile.delete();
        deletedVersionFile.delete();
    }

    private String makeUserFoldersPath(String domain, String login, @Nullable String lang) {
        return domain + "/" + login + (TextUtils.isEmpty(lang) ? "" : "/" + lang);
    }

    private void saveFile(String text, File file) throws IOException {
        Okio.buffer(Okio.sink(file))
                .writeUtf8(text)
                .close();
    }

    private String createRelativePath(String path, String filename) {
        // Avoids a double slash: /js/ and /js both give /js/script.js.
        return path.endsWith("/") ? (path + filename) : (path + "/" + filename);
    }
}
