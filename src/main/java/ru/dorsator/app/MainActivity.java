/*
 * Startup activity for a web-backed app. onCreate registers the default Firebase app when
 * notifications are enabled, then runs the parent setup. The first resume waits 500 ms, then
 * starts the push service, builds the fatal error dialog, prepares offline storage and launches
 * AppMapJson. AppMapJson gets the app map from the network, or from the saved copy when offline,
 * and hands it to mAppStarter; any failure shows the error dialog. onNewIntent passes push
 * payloads to PushNotifications.
 */
package ru.dorsator.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.midavel.android.OldMenuActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.Utils;
import com.midavel.android.app.SiteMap;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.push.BXGCMIntentService;
import com.midavel.push.BXGoogleServiceUtils;
import com.midavel.push.FirebaseUtils;
import com.midavel.tools.cache.stream.JsonStreamIO;
import com.midavel.tools.misc.SingleShot;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends OldMenuActivity {

	private AlertDialog mErrorDialog;
	private final SingleShot onFirstResume = new SingleShot();

	@Override
	public String getMobileAppFolder() {
		return Uri.parse(getString(R.string.url)).getPathSegments().get(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Firebase initialization
		if(getResources().getBoolean(R.bool.useNotifications)) {
			final String CM_APP_NAME = "[DEFAULT]";

			// Checks the registered Firebase apps so that initializeApp is called only when no app
			// named "[DEFAULT]" exists yet.
			boolean isNewForFirebase = true;
			for (FirebaseApp app : FirebaseApp.getApps(this)) {
				if (app.getName().equals(CM_APP_NAME)) {
					isNewForFirebase = false;
					break;
				}
			}
			if (isNewForFirebase) {
				final String appId = getString(R.string.app_id);
				final String senderId = getString(R.string.sender_id);
				FirebaseApp.initializeApp(this, FirebaseUtils.getFirebaseOptions(appId, senderId));

				// If either configured ID fails validation, the instance ID is deleted on a
				// separate thread and the stored "token" preference is removed.
				if (!FirebaseUtils.isFirebaseDataValid(appId) || !FirebaseUtils.isFirebaseDataValid(senderId)) {
					Executors.newSingleThreadExecutor().execute(() -> {
						try {
							FirebaseInstanceId.getInstance().deleteInstanceId();
							PreferenceManager.getDefaultSharedPreferences(this).edit().remove("token").apply();
						} catch (IOException e) {
							e.printStackTrace();
						}
					});
				}
			}
		}

		// The parent onCreate runs after the Firebase setup, so the default app is already
		// registered before the parent setup starts.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The startup work goes through onFirstResume and is posted to topmost() with a 500 ms
		// delay.
		onFirstResume.fire(() ->
				topmost().postDelayed(() -> {
					// Start push notifications service
					if (getResources().getBoolean(R.bool.useNotifications) && BXGoogleServiceUtils.checkPlayServices(this)) {
						startService(new Intent(this, BXGCMIntentService.class));
					}

					// The dialog is built once and reused by AppMapJson. It cannot be cancelled,
					// and its OK button finishes the activity and exits the process.
					if (mErrorDialog == null) {
						mErrorDialog = new AlertDialog.Builder(this)
								.setTitle(R.string.serverConnectionError)
								.setMessage(R.string.close_app)
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok, (dialog, which) -> {
									finish();
									System.exit(0);
								})
								.create();
					}

					// The same validated URL keys the server preference, the offline folders, the
					// stored app map and AppMapJson.
					URL url = Utils.makeValidUrl(getString(R.string.url));
					mPref.setServer(url);
					getOfflineManager().createFolders(url);
					resetOfflineFilesAfterUpdate();

					//Copy appmap assets file on first launch and if internet is unavailable
					if (!NetUtils.isNetworkAvailable(this) && getOfflineManager().getAppmap(this, url).isEmpty()) {
						String appmap = null;
						try {
							appmap = JsonStreamIO.INSTANCE.read(getResources().openRawResource(R.raw.appmap)).toString();
							getOfflineManager().saveAppmap(this, url, appmap);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// An empty launch mode is passed when the app config has no offline section.
					// The offline handlers run in this order before the app map task starts.
					getOfflineManager().setLaunchMode(getAppConfig().offline != null ? getAppConfig().offline.launchMode : "");
					getOfflineManager().handleAssets(this);
					getOfflineManager().handleCleanTemp(this);
					getOfflineManager().handleNewFiles();
					new AppMapJson().execute(url);
				}, 500)
		);
	}

	@Override
	public void setupInterface() {
		// Init Fresco
		initializeFresco(getApplicationContext(), NetUtils.getUnsafeOkHttpClient(null, null));
		super.setupInterface();
	}

	/**
	 * Any difference between the stored and installed version codes resets the offline files and
	 * records the new code. For example, stored 12 and installed 13 leads to a reset, then 13 is
	 * stored. If the package lookup fails, the current code stays 0.
	 */
	public void resetOfflineFilesAfterUpdate() {
		int oldVersionCode = getOfflineManager().getOldVersionCode(this);
		int currentVersionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (oldVersionCode != currentVersionCode) {
			getOfflineManager().reEnableFirstTimeFlag(this);
			getOfflineManager().deleteProductionFiles();
			getOfflineManager().setCurrentVersionCode(this, currentVersionCode);
		}
	}

	@Override
	protected void initAccountStorage() {
		NetUtils.initWithoutAccountStorage(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extra = intent.getExtras();
		String json = extra != null
				? extra.getString("messageParams")
				: null;

		// Only intents carrying "messageParams" are treated as pushes. If "app_was_running" is
		// missing it reads as false, so true is passed to PushNotifications.
		if (json != null) {
			try {
				// parsing push-notification json
				final JSONObject json_msg = new JSONObject(json);
				final boolean bForeground = extra.getBoolean("app_was_running");
				PushNotifications.put(json_msg, !bForeground);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void clearDataAfterUpgradeApp(WebkitCookieManagerProxy cookieManager) {
		// nothing
	}

	private class AppMapJson extends AsyncTask<URL, Void, JSONObject> {
		private URL serverUrl;
		private OfflineManager offlineManager = getOfflineManager();

		@Override
		protected JSONObject doInBackground(URL... params) {
			serverUrl = params[0];

			// Offline, the stored map is read only in OFFLINE or MIXED mode. Other modes and parse
			// errors return null.
			OfflineManager.LaunchMode mode = offlineManager.getLaunchMode();
			if (!NetUtils.isNetworkAvailable(MainActivity.this)) {
				if (mode == OfflineManager.LaunchMode.OFFLINE || mode == OfflineManager.LaunchMode.MIXED) {
					try {
						return new JSONObject(offlineManager.getAppmap(MainActivity.this, serverUrl));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			} else {
				return NetUtils.getAppMapJson(MainActivity.this, serverUrl);
			}
		}

		@Override
		protected void onPostExecute(JSONObject appmap) {
			super.onPostExecute(appmap);
			if (appmap != null) {
				// The map is saved again even when it came from storage. Any status other than
				// SUCCESS, or a null map, shows the error dialog.
				offlineManager.saveAppmap(MainActivity.this, serverUrl, appmap.toString());
				mAppStarter.execute(serverUrl, appmap, status -> {
					if (status != SiteMap.Status.SUCCESS) {
						mErrorDialog.show();
					}
				});
			} else {
				mErrorDialog.show();
			}
		}
	}
}
