/*
 * Base activity that routes back presses through key interceptors, drawers and the current
 * navigator, and turns the Android lifecycle into JavaScript events and listener callbacks. The
 * first resume runs a one-time startup step after 500 ms: it clears caches on a version change,
 * installs the cookie handler, re-handles the launch intent, fixes orientation, sets the language
 * and registers the connectivity receiver. A network change feeds onNetworkStateChanged and may
 * retry a postponed authorization. Activity results from the barcode scanner and from the file
 * picker go back to the JS callback or to the upload dialog.
 */
package com.midavel.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.appirater.Appirater;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.barcodescanner.BarcodeFormat;
import com.midavel.android.context.SliderContext;
import com.midavel.android.disk_uploading.DiskUploadingDialog;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.ListFragment;
import com.midavel.android.lists.ListPage;
import com.midavel.android.navigation.IScrollable;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.misc.SingleShot;
import com.midavel.tools.view.BitrixProgressBar;
import com.google.android.gms.vision.barcode.Barcode;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

/**
 * Subclasses override the hooks near the end, such as checkBackButton and
 * clearDataAfterUpgradeApp, to change the default behaviour.
 */
@SuppressWarnings("WeakerAccess")
public abstract class AppActivity extends SliderContext {

	private final static String mTAG = "AppActivity";

	/**
	 * LinkedHashSet keeps listeners in the order they were registered and ignores duplicates.
	 * Iterating a synchronized set still needs an explicit lock on the set, which onPause and
	 * onResume take.
	 */
	private final Set<StateChangeListener> stateChangeListeners = Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * Return true to consume the key; onKeyUp asks the most recently registered interceptor first.
	 */
	public interface KeyInterceptor {
		boolean interceptKey(int keyCode, KeyEvent event);
	}

	public interface StateChangeListener  {

		void onPause();

		void onResume();
	}

	/**
	 * Set by postponeAuthorization and cleared only when a renewal ends in Success or StatusFail,
	 * so any other outcome is retried on the next resume or reconnect.
	 */
	private boolean hasAuthorizationPending = false;
	private final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
	/**
	 * Emits true or false on every connectivity broadcast and is completed when the receiver is
	 * unregistered in onDestroy.
	 */
	private PublishSubject<Boolean> onNetworkStateChanged = PublishSubject.create();

	public PublishSubject<Boolean> onNetworkStateChanged() {
		return onNetworkStateChanged;
	}

	private class NetworkStateReceiver extends BroadcastReceiver {

		/**
		 * Guards both register and unregister, so repeated calls on every first-resume or destroy
		 * path do nothing the second time; unregisterReceiver would throw for a receiver that was
		 * never registered.
		 */
		private boolean registered = false;

		public void register() {
			if ( !registered ) {
				registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				registered = true;
			}
		}

		public void unregister() {
			if ( registered ) {
				unregisterReceiver(this);
				onNetworkStateChanged.onCompleted();
				registered = false;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// When the extra is missing it defaults to false, so the state is read as connected.
			boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			onNetworkStateChanged.onNext(isConnected);

			if ( isConnected ) {
				runForegroundAction(() -> processPendingAuthorization() );
			}
		}
	}

	/**
	 * Starts as true, so the very first resume does not post onAppActive; only a resume after a
	 * reported pause does.
	 */
	private boolean isAppActive = true;

	private final SingleShot onFirstResume = new SingleShot();

	/**
	 * If the Bitrix code conversion throws IllegalArgumentException, "en" is stored instead; the
	 * finally block stores whichever value was reached.
	 */
	private void setBitrixMobileLanguagePreference(){
		String languageBitrix = null;
		try {
			String systemLanguage = Locale.getDefault().getLanguage();
			languageBitrix = Utils.languageCodeFromAndroidToBitrixMobile(systemLanguage);
		} catch (IllegalArgumentException e){
			Log.w(getClass().getSimpleName(), e.getMessage());
			languageBitrix = "en";
		} finally {
			mPref.setBitrixMobileLanguage(languageBitrix);
		}
	}

	/**
	 * Мега важный метод, ловит нажатие на кнопку назад
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Interceptors of the current navigator are tried from the end of the list backwards, so
		// the last one registered wins; the first that returns true ends handling.
		NavigatorStack navStack = getNavigatorStack();

		if ( navStack != null ) {
			ArrayList<KeyInterceptor> list = navStack.getCurrentNavigator().getKeyEventInterceptors();
			for ( int i = list.size() - 1; i >= 0; --i ) {
				if ( list.get(i).interceptKey(keyCode, event) ) {
					return true;
				}
			}
		}

		// пока показан прогресс операции, нажатия игнорируются
		if ( TopmostFragments.isShowing(OperationProgressFragment.class) ) {
			return true;
		}

		// 1) обработка событий левого и правого слайдеров (если меню поддерживается данным приложением)
		if ( keyCode == KeyEvent.KEYCODE_BACK && drawerController != null ) {
			if ( drawerController.isOpenLeft() || drawerController.isOpenRight() ) {
				drawerController.closeDrawers();
				return true;
			}

			// 2) обрабатывает ли приложение кнопку назад само
			if ( !checkBackButton() ) {
				// 3) является ли последняя страница
				if ( getNavigator("LEVEL_CURRENT").getPageCount() < 1
						|| getNavigator("LEVEL_CURRENT").getCurrentPage() == getNavigator(
						"LEVEL_CURRENT").getFirstPage() ) {

					final Navigator navigator = getNavigator("LEVEL_CURRENT");
					Page currentPage = navigator.getCurrentPage();
					if ( currentPage != null ) {
						Fragment currentFragment = currentPage.getFragment();
						// On the first page, a scrollable fragment is scrolled to top first; only
						// when it is already at the top (or does not scroll) does back leave the
						// tab or send the task to the background.
						if ( !(currentFragment instanceof IScrollable) || !((IScrollable) currentFragment).scrollToTop() ) {
							// Outside the default level-one navigator, back returns to the home
							// tab; on that level the task is moved to the background rather than
							// finished.
							if ( navStack != null && !navigator.getLevel().equals("LEVEL_ONE_DEFAULT") ) {
								navStack.showHomeStackTab();
							} else {
								moveTaskToBack(true);
							}
						}
					} else {
						moveTaskToBack(true);
					}
				} else { // 4) если не является последней страницей - переходим на предыдущую и возвращаем true
					getNavigator("LEVEL_CURRENT").switchToPreviousPage(); // получаем предыдущую страницу и закрываем текущую
				}
			}

			// Back is consumed here in every case, including when checkBackButton reported that
			// the app handled it itself.
			return true;
		}

		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Barcode Scanner
		if ( requestCode == 49374 ) {
			String format = "", text = "";
			// Reported as canceled unless the result code is 0, a JS callback name is set and a
			// barcode came back (a cancel is also result code 0, with no data).
			int canceled = 1;
			if ( BitrixMobile.barcodeWebview != null ) {
				// With an empty callback name, canceled stays 1 and empty format and text are
				// still sent.
				if ( resultCode == 0 && BitrixMobile.barCodeCallback.length() > 0 ) {
					if ( data != null ) {
						canceled = 0;
						Barcode barcode = data.getParcelableExtra("Barcode");
						format = BarcodeFormat.getFormat(barcode.format);
						text = barcode.displayValue;
					}
				}

				// The callback runs only if the scanner web view still has a parent fragment;
				// otherwise the result is dropped.
				if ( BitrixMobile.barcodeWebview.getParentFragment() != null ) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("format", format);
						obj.put("text", text);
						obj.put("canceled", canceled);
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
					BitrixMobile.barcodeWebview.getParentFragment().executeCallback(BitrixMobile.barCodeCallback, obj.toString());
				}
			}
		} else if ( requestCode == 1234 ) {
			// A cancelled pick, or no navigator stack yet, ends handling with nothing shown.
			if ( resultCode != RESULT_OK || getNavigatorStack() == null ) return;
			Fn.castSwitch(getNavigator("LEVEL_CURRENT").getCurrentPage(), Fn.castCase(ListPage.class, lp -> {
				final ListFragment lf = lp.getFragment();
				final ArrayList<Uri> arr = new ArrayList<>();
				// A single pick arrives in getData and a multiple pick in ClipData; getData is
				// checked first.
				if ( data.getData() != null ) {
					arr.add(data.getData());
				} else if ( data.getClipData() != null ) {
					for ( int i = 0; i < data.getClipData().getItemCount(); i++ ) {
						arr.add(data.getClipData().getItemAt(i).getUri());
					}
				}
				final int count = arr.size();
				// One to ten files open the upload dialog; for example, 12 files only show the
				// count error toast, and 0 files do nothing.
				if ( count > 0 && count <= 10 ) {
					final Bundle args = new Bundle();
					args.putString("com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.STORAGE_ID", lf.getStorageId());
					args.putString("com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.FOLDER_ID", lf.getFolderId());
					args.putParcelableArrayList("com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.DATA", arr);
					final DiskUploadingDialog diskUploadingDialog = new DiskUploadingDialog();
					diskUploadingDialog.setArguments(args);
					// After the upload the list page reloads its data.
					diskUploadingDialog.setCallback(lf::reloadData);
					diskUploadingDialog.show(getSupportFragmentManager(), "DiskUploadingDialog");
				} else if ( count > 10 ) {
					Toast.makeText(this, getString(R.string.sharing_error_count_files), Toast.LENGTH_LONG).show();
				}
			}));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		PushNotifications.clearLastPushData();

		Fn.forEach(drawerWebViews(), v -> v.handlePause(false));

		// While an external activity is started, the pause is not reported: isAppActive stays
		// true, so the later resume posts no onAppActive event.
		if ( !externalActivityStarted ) {
			isAppActive = false;
			JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onAppPaused"));

			synchronized (stateChangeListeners) {
				for ( StateChangeListener stateChangeListener : stateChangeListeners ) {
					stateChangeListener.onPause();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Startup work is posted on the topmost view with a 500 ms delay, and is passed to
		// onFirstResume so it runs only on the first resume.
		onFirstResume.fire(() -> {
			topmost().postDelayed(() -> {

				final BitrixProgressBar progressView = findViewById(R.id.progress);
				if ( progressView != null ) {
					progressView.setColor(getAppConfig().controllerSettings.progressBarColor);
				}
				if ( getResources().getBoolean(R.bool.useAppRater) ) {
					Appirater.appLaunched(this);
				}

				CookieSyncManager.createInstance(this);
				CookieManager.getInstance().setAcceptCookie(true);
				final WebkitCookieManagerProxy coreCookieManager = WebkitCookieManagerProxy.getInstance();

				try {
					String currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
					String lastVersion = mPref.getLastVersion();
					// A missing stored version or a different one clears the scripts cache and
					// cookies, then stores the current version, so this runs once for each new
					// version.
					if ( lastVersion == null || !lastVersion.equalsIgnoreCase(currentVersion)) {
						((App) this.getApplicationContext()).getScriptsManager().clearCache();
						clearDataAfterUpgradeApp(coreCookieManager);
						mPref.setLastVersion(currentVersion);
					}
				} catch ( PackageManager.NameNotFoundException e ) {
					e.printStackTrace();
				}
				// Installed after any clearing, so java.net cookie handling uses the proxy from
				// here on.
				CookieHandler.setDefault(coreCookieManager);

				/**
				 * Повторно обрабатываем Intent, сохраненный в Activity
				 */
				onNewIntent(getIntent());

				// Forces portrait when landscape is disabled for this screen class; for example,
				// on a phone with enableLandscapeForSmartphones false and no portrait request yet,
				// portrait is requested.
				if ( ((!displayInfo.isLarge() && !getResources().getBoolean(R.bool.enableLandscapeForSmartphones)) || (displayInfo.isLarge() && !getResources().getBoolean(R.bool.enableLandscapeForTablet))) && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				setBitrixMobileLanguagePreference();

				UrlRecognizer.init(this, mPref);

				networkStateReceiver.register();

				showStartFragment();

			}, 500);
		});
		
		// Unlike the startup block, this delayed block runs on every resume.
		topmost().postDelayed(() -> {
			/**
			 * Убираем все Notifications после захода в приложение
			 */
			final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			try{
				mNotificationManager.cancelAll();
			} catch (Exception e){
				e.printStackTrace();
			}

			CookieSyncManager.getInstance().stopSync();

			JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("UIApplicationDidBecomeActiveNotification"));
			PushNotifications.processImmediate(this);

			Fn.forEach(drawerWebViews(), v -> v.handleResume(true));
			processPendingAuthorization();

			// Listeners and JS are told of the resume only if a pause was reported before it.
			if ( !isAppActive ) {
				isAppActive = true;
				JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onAppActive"));

				synchronized (stateChangeListeners) {
					for ( StateChangeListener stateChangeListener : stateChangeListeners ) {
						stateChangeListener.onResume();
					}
				}
			}

		}, 500);
	}

	/**
	 * Hook run on a version change; by default it removes all cookies from the proxy.
	 */
	protected void clearDataAfterUpgradeApp(WebkitCookieManagerProxy coreCookieManager){
		coreCookieManager.removeAllCookies();
	}

	/**
	 * Yields an empty sequence without a drawer controller and skips drawer fragments that have no
	 * Cordova web view.
	 */
	private Iterable<CordovaWebView> drawerWebViews() {
		return Option.option(drawerController)
				.map(dc ->
						Sequences.sequence(dc.fragments())
								.map(WebViewFragment::cordovaWebView)
								.filter(Predicates.notNullValue())
				)
				.getOrElse((Callable<Sequence<CordovaWebView>>) Sequences::empty);
	}

	@Override
	public void onDestroy() {
		LOG.d(mTAG, "onDestroy()");

		// Also completes onNetworkStateChanged, so subscribers get no further states.
		networkStateReceiver.unregister();

		if ( drawerController != null ) {
			drawerController.setLeftFragment(Option.none());
			drawerController.setRightFragment(Option.none());
		}
		super.onDestroy();
	}

	/**
	 * Stores the site map, clears all navigators and shows the splash before asking for the server
	 * configuration.
	 */
	public void startApp(final SiteMap siteMap) {
		this.siteMap.set(siteMap);

		getNavigatorStack().clearNavigators();

		mSplashController.show();

		resolveGetSettings();
	}

	public void resolveGetSettings() {
		// Called with an empty JSON object and a null second argument.
		mAppConfigInitializer.asyncApplyServerConfig(
				new JSONObject(),
				null
		);
	}

	/**
	 * By default only clears the navigators; subclasses add the start page.
	 */
	public void showStartFragment() {
		getNavigatorStack().clearNavigators();
	}

	protected void postponeAuthorization() {
		hasAuthorizationPending = true;
	}

	private void processPendingAuthorization() {
		// Runs from every resume and every reconnect, but does nothing without a pending flag and
		// an available network.
		if ( hasAuthorizationPending && NetUtils.isNetworkAvailable(this) ) {

			renewAuthorization(response -> {
				final RequestState state = response.responseStatus;
				if ( state == RequestState.Success || state == RequestState.StatusFail ) {
					hasAuthorizationPending = false;
					// The onEnterOnline event is posted through runOnUiThread so it goes out from
					// the UI thread.
					if (state == RequestState.Success) runOnUiThread(() -> JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onEnterOnline")));
				}
			});
		}
	}

	private void renewAuthorization(Fn.VoidUnary<Authorization.Response> callback) {
		// Logs in again with the server URL, login and password saved in preferences, reusing
		// cookies.
		final UserAccount account = AccountStorage.fromPreferences(this);

		Authorization.asyncRequest(
				Utils.appendUrlPath(account.serverUrl, Utils.getCheckoutUrlPath()),
				account.login, account.password,
				Authorization.Cookie.USE, null, callback);
	}

	/**
	 * Removing before adding moves an interceptor that is already registered to the end, giving it
	 * top priority without duplicates.
	 */
	public void registerKeyEventInterceptor(KeyInterceptor keyEventInterceptor) {
		ArrayList<KeyInterceptor> list = getNavigatorStack().getCurrentNavigator().getKeyEventInterceptors();
		list.remove(keyEventInterceptor);
		list.add(keyEventInterceptor);
	}

	public void unregisterKeyEventInterceptor(KeyInterceptor keyEventInterceptor) {
		// Searches all navigators, not only the current one, since the interceptor may have been
		// registered on another one.
		Fn.ifSome(getNavigatorStack().findNavigatorByKeyInterceptor(keyEventInterceptor), navigator -> {
			ArrayList<KeyInterceptor> list = navigator.getKeyEventInterceptors();
			list.remove(keyEventInterceptor);
		});
	}

	public void registerStateListener(StateChangeListener stateChangeListener) {
		synchronized (stateChangeListeners) {
			stateChangeListeners.add(stateChangeListener);
		}
	}

	public void unregisterStateListener(StateChangeListener stateChangeListener) {
		synchronized (stateChangeListeners) {
			stateChangeListeners.remove(stateChangeListener);
		}
	}

	public void setProgressVisibility(final int visibility) {
		// Wrapped in runOnUiThread so it may be called from any thread.
		runOnUiThread(() ->
				findViewById(R.id.authProgress).setVisibility(visibility)
		);
	}

	public void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public void sendEventToFabric(String key, HashMap<String, String> values){}
	@SuppressWarnings("WeakerAccess")
	public String getMobileAppFolder(){ return ""; }
	public void showAccountsForm(){}

	public String getCurrentNavLevel(){
		return getNavigatorStack().getCurrentNavigator().getLevel();
	}

	/**
	 * Default false means the app does not handle back itself and onKeyUp's page navigation
	 * applies.
	 */
	public boolean checkBackButton(){
		return false;
	}
}
