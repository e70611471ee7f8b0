/*
 * Keeps offline copies of a portal's files under the app's private "offline" folder, with a temp
 * and a production subfolder for each portal, and stores per-portal marks, app maps and settings
 * in SharedPreferences. One process-wide instance is shared, and createFolders must run before any
 * method that touches the temp or production folders. At startup, bundled assets are copied on
 * first run and temp is cleared if an earlier download failed. Files left in temp are moved into
 * production, and a changed mark starts a sequential download of the file list into temp.
 * makeStartsUrl then picks an online URL or a local path from the launch mode and network state.
 */
package com.midavel.android.offline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.app_config.Dictionary;
import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class OfflineManager {

    public static final String OFFLINE_PROTOCOL = "bxlocal://";
    public static final String OFFLINE_VIRTUAL_FOLDER = "__bxoffline__";

    /**
     * Folder names form offline/<portal>/temp and offline/<portal>/production. The flag and
     * version keys live in the activity's own preferences, and marks, app maps and settings each
     * get a named preferences file keyed by portal name.
     */
    private static final String
            OFFLINE_DIR = "offline",
            TEMP_DIR = "temp",
            PRODUCTION_DIR = "production",

    FIRST_TIME_FLAG_NAME = "app_starts_first_time",
            CLEAN_TEMP_BEFORE_START = "clean_temp_before_start",
            VERSION_CODE = "app_version_code",
            MARKS_FILENAME = "OfflineMarks",
            APPMAPS_FILENAME = "OfflineAppmap",
            SETTINGS_FILENAME = "OfflineSettings",
            DEF_MARK_VALUE = "default_bitrix";
    public enum LaunchMode {ONLINE, OFFLINE, MIXED}
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile OfflineManager uniqueInstance; //Синглтон с двойной проверкой
    private PreparationListener preparationListener;
    private ErrorDownloadingListener downloadingListener;
    /**
     * The download chain shares this iterator across its asynchronous callbacks; each successful
     * response advances it, and a new downloadFiles call replaces it.
     */
    private Iterator<String> fileNames;
    private File offlineDir;
    private File tempDir;
    private File productionDir;
    private LaunchMode appLaunchMode;

    /**
     * The context and listener are used only when the instance is first created, and later calls
     * ignore them and return the existing instance.
     */
    public static OfflineManager getInstance(Context context, PreparationListener preparationListener) {
        //Двойная проверка для синглтона, От многопоточности
        if (uniqueInstance == null) {
            synchronized (OfflineManager.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new OfflineManager(context, preparationListener);
                }
            }
        }
        return uniqueInstance;
    }

    public void destroy() {
        removePreparationListener();
        removeDownloadingListener();
        // Clearing the reference makes the next getInstance build a new instance with a new
        // listener.
        uniqueInstance = null;
    }

    public void removePreparationListener() {
        this.preparationListener = null;
    }

    public void setDownloadingListener(ErrorDownloadingListener downloadingListener) {
        this.downloadingListener = downloadingListener;
    }

    public void removeDownloadingListener() {
        this.downloadingListener = null;
    }

    /*
      Методы для взаимодействия с внешним миром
     */

    public File getProductionDir() {
        return productionDir;
    }

    public LaunchMode getLaunchMode() {
        return appLaunchMode;
    }

    /**
     * Null and any unrecognised value fall back to ONLINE, so "Offline_Only" with different case
     * also gives ONLINE.
     */
    public void setLaunchMode(String strVal) {
        if (strVal == null) {
            appLaunchMode = LaunchMode.ONLINE;
            return;
        }
        switch (strVal) {
            case "offline_only":
                appLaunchMode = LaunchMode.OFFLINE;
                break;
            case "mixed":
                appLaunchMode = LaunchMode.MIXED;
                break;
            default:
                // online_only
                appLaunchMode = LaunchMode.ONLINE;
        }
    }

    public void handleAssets(@NonNull Activity slider) {
        if (isAppStartsFirstTime(slider)) {
            // The first-run flag is cleared only after every asset copies successfully, so a
            // failed copy is retried on the next start.
            if (copyInitialFiles(slider)) resetFirstTimeFlag(slider);
        }
    }

    public void handleCleanTemp(@NonNull Activity slider) {
        // The flag is set when a download fails, and clearing it here discards the partial files
        // before they can be promoted.
        if (needCleanTemp(slider)) {
            deleteTempFiles();
            saveFlagToCleanTempNextStart(slider, false);
        }
    }

    public void handleNewFiles() {
        // Production is emptied first so stale files do not mix with new ones. After the move,
        // temp is emptied, which also removes any file whose rename failed.
        if (tempFilesExist()) {
            deleteProductionFiles();
            copyNewFiles();
            deleteTempFiles();
        }
    }

    public void handleChangeMark(@NonNull Activity slider, URL dispatcher, AppConfig.Offline offlineParam) {
        // An unknown portal reads as "", so any non-empty mark from the config starts a download.
        // The new mark is saved before the download ends, and a failed download overwrites it with
        // the default mark.
        if (! getChangeMark(slider, dispatcher).equals(offlineParam.changeMark)) {
            saveChangeMark(slider, dispatcher, offlineParam.changeMark);
            downloadFiles(slider, dispatcher, offlineParam.fileList);
        }
        else if (preparationListener != null) preparationListener.onPreparationDone();
    }

    private OfflineManager(Context context, PreparationListener preparationListener) {
        this.preparationListener = preparationListener;
        offlineDir = new File(context.getFilesDir(), OFFLINE_DIR);
        offlineDir.mkdirs();
    }

    public boolean isAppStartsFirstTime(@NonNull Activity slider) {
        SharedPreferences sharedPreferences = slider.getPreferences(Activity.MODE_PRIVATE);
        // Defaults to true when the flag has never been stored, so a fresh install counts as a
        // first run.
        return sharedPreferences.getBoolean(FIRST_TIME_FLAG_NAME, true);
    }

    public void createFolders(URL dispatcher) {
        String portalName = createFullPortalName(dispatcher);
        this.tempDir = createDir(File.separator + portalName + File.separator + TEMP_DIR);
        this.productionDir = createDir(File.separator + portalName + File.separator + PRODUCTION_DIR);

        tempDir.mkdirs();
        productionDir.mkdirs();
    }

    public boolean copyInitialFiles(@NonNull Activity slider) {
        AssetManager assetManager = slider.getAssets();
        boolean isSuccess = true;

        try {
            // Copies each entry of the bundled assets "offline" folder into production, stops at
            // the first failed copy, and returns false on any IOException.
            String[] fileNames = assetManager.list(OFFLINE_DIR);

            for (String name : fileNames) {
                InputStream in = assetManager.open(OFFLINE_DIR + File.separator + name);
                File dest = new File(productionDir + File.separator + name);
                isSuccess = IoUtils.copyStream(in, new FileOutputStream(dest));
                if (! isSuccess) break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    public void resetFirstTimeFlag(@NonNull Activity slider) {
        SharedPreferences.Editor editor = slider.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.putBoolean(FIRST_TIME_FLAG_NAME, false);
        editor.apply();
    }

    public void reEnableFirstTimeFlag(@NonNull Activity slider) {
        SharedPreferences.Editor editor = slider.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.putBoolean(FIRST_TIME_FLAG_NAME, true);
        editor.apply();
    }

    public void setCurrentVersionCode(@NonNull Activity slider, int code) {
        SharedPreferences.Editor editor = slider.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.putInt(VERSION_CODE, code);
        editor.apply();
    }

    public int getOldVersionCode(@NonNull Activity slider) {
        SharedPreferences sharedPreferences = slider.getPreferences(Activity.MODE_PRIVATE);
        // Returns 0 when no version code has been stored.
        return sharedPreferences.getInt(VERSION_CODE, 0);
    }

    public boolean tempFilesExist() {
        return tempDir.listFiles().length > 0;
    }

    public void deleteProductionFiles() {
        cleanDir(productionDir);
    }

    public void copyNewFiles() {
        for (File file : tempDir.listFiles()) {
            // The rename result is not checked, so a file that fails to move stays in temp until
            // the next cleanup.
            file.renameTo(new File(productionDir + File.separator + file.getName()));
        }
    }

    public void deleteTempFiles() {
        cleanDir(tempDir);
    }

    public String getAppmap(@NonNull Activity slider, URL dispatcher) {
        SharedPreferences sharedPreferences = slider.getSharedPreferences(APPMAPS_FILENAME, Activity.MODE_PRIVATE);
        return sharedPreferences.getString(createFullPortalName(dispatcher), "");
    }

    public void saveAppmap(@NonNull Activity slider, URL dispatcher, String appmap) {
        SharedPreferences.Editor editor = slider.getSharedPreferences(APPMAPS_FILENAME, Activity.MODE_PRIVATE).edit();
        editor.putString(createFullPortalName(dispatcher), appmap);
        editor.apply();
    }

    public String getSettings(@NonNull Activity slider, URL dispatcher) {
        SharedPreferences sharedPreferences = slider.getSharedPreferences(SETTINGS_FILENAME, Activity.MODE_PRIVATE);
        // Unlike the app map and the mark, a missing settings entry returns null rather than "".
        return sharedPreferences.getString(createFullPortalName(dispatcher), null);
    }

    public void saveSettings(@NonNull Activity slider, URL dispatcher, String settings) {
        SharedPreferences.Editor editor = slider.getSharedPreferences(SETTINGS_FILENAME, Activity.MODE_PRIVATE).edit();
        editor.putString(createFullPortalName(dispatcher), settings);
        editor.apply();
    }

    public String getChangeMark(@NonNull Activity slider, URL dispatcher) {
        SharedPreferences sharedPreferences = slider.getSharedPreferences(MARKS_FILENAME, Activity.MODE_PRIVATE);
        return sharedPreferences.getString(createFullPortalName(dispatcher), "");
    }

    public void saveChangeMark(@NonNull Activity slider, URL dispatcher, String mark) {
        SharedPreferences.Editor editor = slider.getSharedPreferences(MARKS_FILENAME, Activity.MODE_PRIVATE).edit();
        editor.putString(createFullPortalName(dispatcher), mark);
        editor.apply();
    }

    public void downloadFiles(@NonNull Activity slider, URL dispatcher, Dictionary dictionary) {
        // Keys are local file names and values are their remote URLs. An empty dictionary reports
        // preparation done at once, without showing the loader.
        fileNames = dictionary.keySet().iterator();

        if (fileNames.hasNext()) {
            download(slider, dispatcher, fileNames.next(), dictionary, 1);
        }
        else if (preparationListener != null) preparationListener.onPreparationDone();
    }

    private void download(@NonNull final Activity slider, final URL dispatcher, final String filename, final Dictionary fileList, int step) {
        // Shows the one-based step against the total, for example the second of five files reads
        // "2 / 5".
        String loadingMsg = "Скачивание оффлайн файлов:\n" + step + " / " + fileList.size();
        ((SliderContext) slider).mSplashController.showPopupLoader(loadingMsg);
        ((SliderContext) slider).mSplashController.setPopupLoaderText(loadingMsg);

        String url = UrlRecognizer.getFinalURL(fileList.get(filename).toString());

        // A new client without a cache is built for each file, and its listener cancels the call
        // as soon as the headers show an unsuccessful status.
        OkHttpClient client = NetUtils.getOkHttpClientBuilder()
            .cache(null)
            .eventListener(new EventListener() {
                @Override
                public void responseHeadersEnd(Call call, Response response) {
                    if (! response.isSuccessful()) {
                        call.cancel();
                    }
                }
            })
            .build();

        client.newCall(new Request.Builder().url(url).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Сбрасываем метку, чтобы файлы скачались заново при следующем запуске
                        saveChangeMark(slider, dispatcher, DEF_MARK_VALUE);
                        // With this flag set, handleCleanTemp empties temp on the next start, so
                        // partly downloaded files are never promoted.
                        saveFlagToCleanTempNextStart(slider, true);

                        // The failing file's last URL path segment is reported only when the
                        // showOfflineErrorLog resource is true and a listener is registered.
                        if (slider.getResources().getBoolean(R.bool.showOfflineErrorLog)
                                && downloadingListener != null) {
                            downloadingListener.onError(Uri.parse(url).getLastPathSegment());
                        }
                        ((SliderContext) slider).mSplashController.hidePopupLoader();
                        // A failure ends the chain with onPreparationDone, and the remaining files
                        // are not fetched.
                        if (preparationListener != null) preparationListener.onPreparationDone();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            File dest = new File(tempDir + File.separator + filename);
                            // The file name comes from the dictionary key, so a name such as
                            // "../x" that resolves outside temp is rejected through the failure
                            // path.
                            if (! isInsideDir(tempDir, dest)) {
                                onFailure(call, new IOException("Invalid file name: " + filename));
                                return;
                            }
                            // The sink is closed by try-with-resources; on a write error the
                            // response is closed and the failure path runs.
                            try (BufferedSink writer = Okio.buffer(Okio.sink(dest))) {
                                writer.writeAll(response.body().source());
                            } catch (IOException e) {
                                response.close();
                                onFailure(call, e);
                                return;
                            }

                            // The next download starts only from this callback, so files load one
                            // at a time in the iterator's order.
                            if (fileNames.hasNext()) {
                                download(slider, dispatcher, fileNames.next(), fileList, step + 1);
                            }
                            else {
                                ((SliderContext) slider).mSplashController.hidePopupLoader();
                                // A complete list ends with onEndDownloadingList instead of
                                // onPreparationDone.
                                if (preparationListener != null) preparationListener.onEndDownloadingList();
                            }
                        }
                        else onFailure(call, new IOException("Response isn't successful"));
                    }
                });
    }

    public boolean needCleanTemp(@NonNull Activity slider) {
        SharedPreferences sharedPreferences = slider.getPreferences(Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean(CLEAN_TEMP_BEFORE_START, false);
    }

    public void saveFlagToCleanTempNextStart(@NonNull Activity slider, boolean flag) {
        SharedPreferences.Editor editor = slider.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.putBoolean(CLEAN_TEMP_BEFORE_START, flag);
        editor.apply();
    }

    public File createDir(String path) {
        return new File(offlineDir + path);
    }

    public String makeStartsUrl(Context context, String globalUrl, String offlineUrl) {
        // The && binds tighter than the ||, so ONLINE, or MIXED with a network, uses the global
        // URL, while OFFLINE, or MIXED without a network, uses the offline path.
        if (appLaunchMode == LaunchMode.ONLINE || appLaunchMode == LaunchMode.MIXED && NetUtils.isNetworkAvailable(context)) {
            if (globalUrl != null && ! globalUrl.isEmpty()) {
                return UrlRecognizer.getFinalURL(globalUrl);
            }
            else return "";
        }
        else if (offlineUrl != null && ! offlineUrl.isEmpty()){
            return getLocalFilePath(offlineUrl);
        }
        else return "";
    }

    public static String getLocalFilePath(String remotePath) {
        if (remotePath != null && ! remotePath.isEmpty()) {
            try {
                URL url = new URL(UrlRecognizer.getFinalURL(remotePath));
                // Example: a remote path whose URL path is /mobile/index.html becomes
                // "__bxoffline__/mobile/index.html" before the final getFinalURL step; a malformed
                // URL gives "".
                String localPath = "__bxoffline__" + url.getPath();
                return UrlRecognizer.getFinalURL(localPath);
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }
        }
        else return "";
    }

    private String createFullPortalName(URL dispatcher) {
        // Every slash is removed, not just the outer ones, so a path of /a/b/ gives "host_ab".
        return dispatcher.getHost() + "_" + dispatcher.getPath().replace("/", "");
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator keeps a sibling folder such as "temp2" from passing as being
        // inside "temp".
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void cleanDir(File dir) {
        File[] files = dir.listFiles();

        // Only the folder's direct entries are deleted; the folder itself is kept for the next
        // download.
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * onPreparationDone fires when the mark is unchanged, when the list is empty, or after a
     * failed download; onEndDownloadingList fires once every file is stored in temp.
     */
    public interface PreparationListener {
        void onPreparationDone();
        void onEndDownloadingList();
    }

    public interface ErrorDownloadingListener {
        void onError(String filename);
    }
}
