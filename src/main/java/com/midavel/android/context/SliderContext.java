/*
 * Hosts the application's single main screen, combining a drawer layout, stacked page layers, a
 * topmost overlay and a fullscreen-video container. onCreate sets up config, networking,
 * preferences and the splash screen. The first onResume then, after a 500 ms delay, builds the
 * Picasso loader, the drawer controller, the navigator stack and its first navigator. Screen
 * rotation, keyboard visibility, NFC intents and activity creation are published as Rx subjects
 * for other components. Work that needs the activity visible is queued until onPostResume, and
 * touch and tap gestures go to the registered motion listeners before the views see them.
 */
package com.midavel.android.context;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.app.AppStarter;
import com.midavel.android.app.SiteMap;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.app_config.AppConfigInitializer;
import com.midavel.android.auth.Authorization;
import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.controllers.JsSelectPickerController;
import com.midavel.android.controllers.PassVarController;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.android.jscore.cordova_plugins_bridge.BXConfig;
import com.midavel.android.navigation.ActionBar;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.popup_notifications.PopupNotificationsManager;
import com.midavel.android.utils.PageUtils;
import com.midavel.android.web.CustomCordovaInterface;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.activity.ResultActivityHelper;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.misc.SingleShot;
import com.midavel.tools.okhttp.OkUtils;
import com.midavel.tools.permissions.RuntimePermissionHelper;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;
import com.squareup.picasso.Picasso;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.Subscriptions;

public class SliderContext extends AppCompatActivity implements OfflineManager.PreparationListener, ViewTreeObserver.OnGlobalLayoutListener {

    public static final int THEME_DEFAULT = 0;
    public static final int THEME_LIGHT = 1;

    /**
     * Static BehaviorSubject, so a subscriber that arrives after any activity has been created
     * still receives the most recently created one at once.
     */
    private final static Subject<Context, Context> onCreate = BehaviorSubject.create();

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to the destroyed activity,
     * so a newer activity's reference is kept.
     */
    public static AppActivity instance = null;

    // views
    private View background;

    private DrawerLayoutWebView drawerLayout;
    private FrameLayout leftDrawer;
    private FrameLayout rightDrawer;

    public DrawerLayoutController drawerController;

    private ViewGroup pageLayers;

    /**
     * Topmost view which contains application-related stuff like splash screen.
     */
    private ViewGroup topmost;

    /**
     * This view is visible when playing fullscreen video.
     */
    private ViewGroup fullscreenVideo;

    /**
     * Custom cordova interface implementation.
     */
    private final CustomCordovaInterface cordovaInterface = new CustomCordovaInterface(this);

    // actions must be called only when activity is in foreground
    private final Queue<Runnable> foregroundActions = new LinkedBlockingQueue<>();
    /**
     * Volatile because runForegroundAction may be called from any thread while the UI thread flips
     * this flag in onPause and onPostResume.
     */
    private volatile boolean inFront = false;

    /**
     * PublishSubject: subscribers only get configurations that change after they subscribe.
     */
    private final Subject<Configuration, Configuration> onConfigurationChanged = PublishSubject.create();

    public Pref mPref;
    public AppStarter mAppStarter;

    public SplashScreenController mSplashController;

    // app config
    protected AppConfigInitializer mAppConfigInitializer;
    private AppConfig appConfig;

    // application state
    public boolean externalActivityStarted;

    private NavigatorStack navigatorStack;

    private OfflineManager offlineManager;
    protected PopupNotificationsManager notificationsManager;

    public DisplayInfo displayInfo;

    public final PassVarController passVarController = new PassVarController();

    /**
     * Must hold a value before setupInterface, getDrawerUrl or createDefaultPage are called; each
     * of them reads it through get().
     */
    public AtomicReference<SiteMap> siteMap = new AtomicReference<>();

    /**
     * Carries only intents whose action is one of the three NFC discovery actions; completed in
     * onDestroy.
     */
    public PublishSubject<Intent> onNfcIntent = PublishSubject.create();

    public JsSelectPickerController jsSelectPickerController;

    private Picasso picasso;

    /**
     * Starts as an empty subscription so onDestroy can unsubscribe it even when the delayed setup
     * in onResume never ran.
     */
    private Subscription picassoClientUpdater = Subscriptions.empty();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The cast requires the running activity to be an AppActivity; any other subclass throws
        // ClassCastException here.
        instance = (AppActivity)this;

        // inflate root view
        setContentView(R.layout.main);

        // Emitted right after the content view is set, so subscribers can already look up views
        // from the layout.
        onCreate.onNext(SliderContext.this);

        // get app config instance
        this.appConfig = new AppConfig();
        // The callback ignores whether a cookie was removed.
        Authorization.removeSessionCookie(removed -> {
        });
        initAccountStorage();
        Config.init(this);

        // Cordova opens its url connections with URL.openConnection(): they take the defaults
        // (socket factory, hostname verifier) that NetUtils sets on HttpsURLConnection.

        // access policy for whitelisted urls: BitrixMobile.shouldAllowBridgeAccess allows every url

        // accessor to cordova config.xml
        BXConfig.init(this);

        // get preferences instance
        mPref = new Pref(this);

        // init infos what can be usable
        mAppStarter = new AppStarter(this);
        displayInfo = new DisplayInfo(this);

        background = findViewById(R.id.background);

        drawerLayout = findViewById(R.id.drawer_layout);
        pageLayers = findViewById(R.id.pageLayers);

        topmost = findViewById(R.id.topmost);

        fullscreenVideo = findViewById(R.id.fullscreen_video);
        leftDrawer = findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            drawerLayout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // initialize offline manager immediately
        offlineManager = OfflineManager.getInstance(this, this);

        mSplashController = new SplashScreenController(this);

        // Posting defers showing the splash until the view is attached and has been laid out.
        topmost.post(mSplashController::show);

        // Receives the splash controller so that applying the preset in onResume can work with the
        // splash screen.
        mAppConfigInitializer = new AppConfigInitializer(this, appConfig, mSplashController);

        // get keyboard height value
        if(displayInfo.isOrientationLandscape()) {
            // Preference values are stored as strings and must parse as integers; Integer.parseInt
            // throws NumberFormatException otherwise.
            displayInfo.setKeyboardHeight(Integer.parseInt(mPref.getKeyboardHeightLandscape()));
        } else {
            displayInfo.setKeyboardHeight(Integer.parseInt(mPref.getKeyboardHeightPortrait()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // skip initialization preparations, if not first resuming
        onFirstResume.fire(() -> {
            // Everything in this block runs 500 ms after the first resume, so getNavigatorStack,
            // drawerController, getPicasso, notificationsManager and jsSelectPickerController stay
            // null until then.
            topmost.postDelayed(() -> {
                mAppConfigInitializer.applyAppPreset();
                picasso = OkUtils.createPicasso(this, NetUtils.getOkHttpClientBuilder());
                // Each time NetUtils reports a newly added invalid certificate, Picasso is rebuilt
                // from a fresh OkHttp builder so image loading uses the updated client settings;
                // onBackpressureLatest drops stale notifications if several arrive quickly.
                picassoClientUpdater = NetUtils.onInvalidCertificateAdded()
                        .subscribeOn(Schedulers.computation())
                        .onBackpressureLatest()
                        .observeOn(Schedulers.io())
                        .subscribe(FabricUtils.fabricSubscriber(v -> {
                            picasso = OkUtils.createPicasso(this, NetUtils.getOkHttpClientBuilder());
                        }));

                drawerController = new DrawerLayoutController(this);
                // init draw hardware acceleration
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

                // The navigator added here, level "LEVEL_ONE_DEFAULT", is the one showFirstPage
                // and createDefaultPage target.
                navigatorStack = new NavigatorStack(this);
                // add first navigator line
                navigatorStack.addNavigator(new Navigator(this, "LEVEL_ONE_DEFAULT", R.id.tab_one_default, null));

                notificationsManager = PopupNotificationsManager.getInstance(this);
                jsSelectPickerController = new JsSelectPickerController(this);

                // Drawers start locked.
                drawerController.lockDrawers();

                // we need listen keyboard changing to improve page layout
                pageLayers.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }, 500);
        });
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass; it reads the navigator stack, so it relies on the listener
        // being registered only after the stack exists.
        Page page = getNavigatorStack().getCurrentNavigator().getCurrentPage();
        if (page != null) {
            DisplayInfo displayInfo = new DisplayInfo(this);
            int displayHeight = displayInfo.getHeight();
            float keyboardVisibleDimension;
            if (!displayInfo.isOrientationLandscape()) {
                // In portrait the keyboard counts as open once it takes at least 200 dp; for
                // example at density 3 the threshold is 600 px.
                keyboardVisibleDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
            } else {
                // In landscape the threshold is the display height minus the action bar height, so
                // the fragment must shrink to about the action bar's height before the keyboard
                // counts as open.
                keyboardVisibleDimension = displayHeight - ActionBar.actionBarHeight(this);
            }
            Fragment fragment = page.getFragment();
            if (fragment != null) {
                int viewHeight;
                View fragmentView = fragment.getView();
                if (fragmentView != null) {
                    viewHeight = fragmentView.getHeight();
                } else {
                    viewHeight = 0;
                }
                // The keyboard height is estimated as the space the fragment view has lost; a
                // missing view counts as height 0, which reads as fully covered. Example: display
                // 1920 px, view 1100 px gives 820 px, which is above a 600 px portrait threshold,
                // so the state becomes open.
                float keyboardHeight = displayHeight - viewHeight;
                // Emits only when the state flips, so repeated layout passes with the same state
                // send nothing.
                if (keyboardHeight >= keyboardVisibleDimension && !softKeyboardOpened) {
                    softKeyboardOpened = true;
                    getKeyboardOpen().onNext(softKeyboardOpened);
                } else if (keyboardHeight < keyboardVisibleDimension && softKeyboardOpened){
                    softKeyboardOpened = false;
                    getKeyboardOpen().onNext(softKeyboardOpened);
                }
            }
        }
    }

    /**
     * Guards the delayed setup in onResume.
     */
    private final SingleShot onFirstResume = new SingleShot();

    private boolean softKeyboardOpened;
    /**
     * Completed in onDestroy; subscribers then receive onCompleted and no more values.
     */
    private final PublishSubject<Boolean> keyboardOpen = PublishSubject.create();

    public PublishSubject<Boolean> getKeyboardOpen() {
        return keyboardOpen;
    }

    public NavigatorStack getNavigatorStack() {
        return navigatorStack;
    }

    public Navigator getNavigator(String level) {
        return getNavigatorStack().getNavigatorByLevel(level);
    }

    public Picasso getPicasso() {
        return picasso;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // displayInfo is created in onCreate, so this check covers a call that arrives before it
        // exists; the new keyboard height and status bar padding are applied before subscribers
        // are notified.
        if(displayInfo != null){
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                displayInfo.setKeyboardHeight(Integer.parseInt(mPref.getKeyboardHeightLandscape()));
            } else {
                displayInfo.setKeyboardHeight(Integer.parseInt(mPref.getKeyboardHeightPortrait()));
            }

            // Top padding keeps the background clear of the status bar.
            background.setPadding(0, displayInfo.getStatusBarHeight(), 0, 0);
        }

        // Emitted even when displayInfo is still null.
        onConfigurationChanged.onNext(newConfig);
    }

    public DrawerLayoutWebView getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Maps a drawer side to its container view; any side other than LEFT or RIGHT throws
     * IllegalArgumentException.
     */
    public FrameLayout getDrawerView(DrawerLayoutController.DrawerSide drawerSide) {
        switch (drawerSide) {
            case RIGHT:
                return rightDrawer;
            case LEFT:
                return leftDrawer;
            default:
                throw new IllegalArgumentException(drawerSide.toString());
        }
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public OfflineManager getOfflineManager() {
        return offlineManager;
    }

    public PopupNotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    public ViewGroup pageLayers() {
        return pageLayers;
    }

    public ViewGroup topmost() {
        return topmost;
    }

    public ViewGroup getFullscreenVideo() {
        return fullscreenVideo;
    }

    public static Observable<Context> onCreate() {
        return onCreate;
    }

    public Observable<Configuration> onConfigurationChanged() {
        return onConfigurationChanged;
    }

    /**
     * Precondition: siteMap must hold a value, otherwise a NullPointerException naming "siteMap"
     * is thrown. The offline change mark is updated only when the offline manager still exists.
     */
    public void setupInterface() {
        SiteMap sitemap = siteMap.get();
        if(sitemap == null){
            throw new NullPointerException("siteMap");
        }

        if(offlineManager != null){
            offlineManager.handleChangeMark(this, sitemap.getServer(), appConfig.offline);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, queued foreground actions stay queued until the next onPostResume.
        inFront = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Reverses onResume and onCreate registrations: stops the Picasso updater, destroys the
     * offline manager, completes the subjects and removes the layout listener before the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if(picassoClientUpdater != null && !picassoClientUpdater.isUnsubscribed()) {
            picassoClientUpdater.unsubscribe();
            picassoClientUpdater = Subscriptions.empty();
        }
        offlineManager.destroy();

        keyboardOpen.onCompleted();

        // Removing a listener that was never added, because the delayed setup did not run, has no
        // effect.
        pageLayers.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (navigatorStack != null) {
            navigatorStack.destroy();
        }

        onNfcIntent.onCompleted();

        offlineManager = null;
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set here, not in onResume, so queued actions run only after the activity has fully
        // resumed.
        inFront = true;
        processForegroundActions();
    }

    /**
     * Can be called from any thread; the action is queued at once and the queue is drained on the
     * UI thread, running immediately if the activity is in front and otherwise at the next
     * onPostResume.
     */
    public void runForegroundAction(Runnable action) {
        foregroundActions.add(action);
        runOnUiThread(this::processForegroundActions);
    }

    private void processForegroundActions() {
        // Rechecks inFront before each action, so an action that pauses the activity leaves the
        // remaining ones queued; actions run in the order they were added.
        while (inFront && !foregroundActions.isEmpty()) {
            final Runnable action = foregroundActions.poll();
            action.run();
        }
    }

    public boolean isInFront() {
        return inFront;
    }

    public void showNavigatorStack(String level) {

    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Cleared for every result, whichever request code it has.
        externalActivityStarted = false;
        // 901 is the file chooser request: on Lollipop and later the platform parses the result
        // into a Uri array; earlier versions send the single data Uri when the result is OK (-1),
        // otherwise null.
        if (requestCode == 901) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ResultActivityHelper.getInstance().getOnLollipopFileChooserResult().onNext(WebChromeClient.FileChooserParams.parseResult(responseCode, intent));
            } else {
                ResultActivityHelper.getInstance().getOnFileChooserResult().onNext(intent != null && responseCode == -1 ? intent.getData() : null);
            }
        } else if (requestCode == 902) {
            // null tells a canceled capture; a recording the app names no uri for gives Uri.EMPTY
            ResultActivityHelper.getInstance().onMediaCaptureResult().onNext(responseCode != RESULT_OK ? null
                    : intent != null && intent.getData() != null ? intent.getData() : Uri.EMPTY);
        } else {
            // All other request codes go to the Cordova interface, which remembered its code in
            // startActivityForResult.
            cordovaInterface.onActivityResult(requestCode, responseCode, intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Starts the activity only if some installed app can handle the intent; otherwise nothing
        // happens and no result will arrive.
        if (intent.resolveActivity(getPackageManager()) != null) {
            externalActivityStarted = true;
            // The request code is recorded before starting so the Cordova interface can match the
            // later result.
            cordovaInterface.setActivityResultRequestCode(requestCode);
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes listed by RuntimePermissionHelper are answered with a single boolean; every other
        // code goes to Cordova.
        if (ArrayUtils.contains(RuntimePermissionHelper.requestCodes, requestCode)) {
            boolean allAccessesGranted = false;
            // An empty grantResults array, as when the request is interrupted, counts as not
            // granted; otherwise one denied permission makes the whole result false.
            if (grantResults.length > 0) {
                allAccessesGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allAccessesGranted = false;
                        break;
                    }
                }
            }
            RuntimePermissionHelper.getInstance(this).getOnPermissionGranted().onNext(allAccessesGranted);
        } else {
            try {
                // Cordova may throw JSONException while handling the result; it is only printed.
                cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private int startX;
    private int startY;
    private ArrayList<OnMotionListener> motionListeners = new ArrayList<>();

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        boolean ignoreTouchEvent = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement is measured from the ACTION_DOWN point, divided by the display scale
                // factor and compared with 1.5, so the threshold does not depend on pixel density;
                // the flag reflects only the latest move event.
                final boolean movedX = Math.abs((x - startX) / displayInfo.getScaleFactor()) >= 1.5;
                final boolean movedY = Math.abs((y - startY) / displayInfo.getScaleFactor()) >= 1.5;
                lastMotionEventMove = movedX || movedY;
                break;
            case MotionEvent.ACTION_UP:
                // A tap is reported on ACTION_UP only if no move event crossed the threshold;
                // onTap return values are ignored.
                if (!lastMotionEventMove) {
                    for (OnMotionListener listener : motionListeners) {
                        listener.onTap(event);
                    }
                }
                lastMotionEventMove = false;
                break;
        }

        // Every event, including ones reported as taps, is also offered to the listeners in order;
        // the first that returns true stops the rest.
        for (OnMotionListener listener : motionListeners) {
            if (listener.onTouch(event)) {
                ignoreTouchEvent = true;
                break;
            }
        }
        // A consumed event returns false and never reaches the activity's views.
        return ignoreTouchEvent ? false : super.dispatchTouchEvent(event);
    }

    private boolean lastMotionEventMove = false;

    protected void initAccountStorage() {
        AccountStorage.init(this);

        NetUtils.init(this);
    }

    /**
     * Any running Fresco instance is shut down first so it can be set up again, for example with a
     * different OkHttp client.
     */
    public void initializeFresco(Context context, @Nullable OkHttpClient client) {
        if (Fresco.hasBeenInitialized()) {
            Fresco.shutDown();
        }
        // 200L * 1024 * 1024 is 209,715,200 bytes (200 MiB); the long literal keeps the product in
        // long arithmetic.
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setMaxCacheSize(200L * 1024 * 1024)
                .build();
        // With a client, images are fetched through that OkHttp client; with null, Fresco's
        // default network fetcher is used.
        ImagePipelineConfig.Builder pipelineConfigBuilder = client != null ?
                OkHttpImagePipelineConfigFactory.newBuilder(context, client) :
                ImagePipelineConfig.newBuilder(context);

        ImagePipelineConfig pipelineConfig = pipelineConfigBuilder
                .setMainDiskCacheConfig(diskCacheConfig)
                .setDownsampleEnabled(true)
                .build();

        Fresco.initialize(context, pipelineConfig);
    }
    public void addMotionListener(OnMotionListener listener) {
        motionListeners.add(listener);
    }
    public void removeMotionListener(OnMotionListener listener) {
        motionListeners.remove(listener);
    }

    /**
     * Listeners are kept in a plain list and called on the UI thread by dispatchTouchEvent; adding
     * the same listener twice makes it run twice.
     */
    public interface OnMotionListener {
        boolean onTouch(MotionEvent event);
        boolean onTap(MotionEvent event);
    }

    /**
     * Requires the delayed setup in onResume to have created the navigator stack.
     */
    public void showFirstPage(Page page) {
        getNavigator("LEVEL_ONE_DEFAULT")
                .addPage(page);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        final String action = intent.getAction();
        // Intents without an action are ignored, as are any non-NFC actions below.
        if(action == null) {
            return;
        }
        switch(action) {
            case NfcAdapter.ACTION_NDEF_DISCOVERED:
            case NfcAdapter.ACTION_TAG_DISCOVERED:
            case NfcAdapter.ACTION_TECH_DISCOVERED:
                onNfcIntent.onNext(intent);
                break;
        }
    }

    public CordovaInterface cordovaInterface() {
        return cordovaInterface;
    }

    public View background() {
        return background;
    }

    /**
     * Chooses the online and offline URL for the drawer side, lets the offline manager pick the
     * start URL, and yields an empty Option when that result is null or an empty string; sides
     * other than LEFT and RIGHT throw IllegalArgumentException.
     */
    protected Option<String> getDrawerUrl(DrawerLayoutController.DrawerSide side) {
        String url = null, offlineUrl = null;
        switch (side) {
            case LEFT:
                url = siteMap.get().getLeft();
                offlineUrl = appConfig.offline.left;
                break;
            case RIGHT:
                url = siteMap.get().getRight();
                offlineUrl = appConfig.offline.right;
                break;
            default:
                throw new IllegalArgumentException(side.toString());
        }
        return Option.option(offlineManager.makeStartsUrl(this, url, offlineUrl))
                .filter(Predicates.not(String::isEmpty));
    }

    /**
     * Expects JSON like {"action":{"name":"openUrl","params":{...}}}, with the name compared
     * ignoring case. Invalid JSON, a missing action or params, another name or a null page from
     * PageUtils all lead to the default page instead.
     */
    public WebViewPage createPageFromPush(String messageParams) {
        try {
            final JSONObject data = new JSONObject(messageParams);
            final JSONObject action = data.optJSONObject("action");
            if (action != null) {
                final String actionName = action.optString("name", "");
                final boolean isOpenUrl = actionName.equalsIgnoreCase("openUrl");
                if (isOpenUrl) {
                    final JSONObject params = action.optJSONObject("params");
                    if (params != null) {
                        WebViewPage page = PageUtils.createPageFromPush(this, params);
                        if (page != null) {
                            return page;
                        }
                    }
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return createDefaultPage();
    }

    public WebViewPage createDefaultPage() {
        // Requires siteMap and the offline manager to be set; the offline manager chooses between
        // the online main URL and the offline one.
        String url = offlineManager.makeStartsUrl(this, siteMap.get().getMain(), appConfig.offline.main);
        // Returns null when no usable start URL exists, so callers of this method and of
        // createPageFromPush must handle null.
        if(url != null && !url.isEmpty()) {
            final WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setInitialUrl(url);
            WebViewPage page = new WebViewPage(this, webViewFragment, "LEVEL_ONE_DEFAULT");
            page.setUsingBx24ModernStyle(mPref.getSiteMap(mPref.getServer()).isModernB24Style());
            return page;
        }
        return null;
    }

    @Override
    public void onPreparationDone() {

    }

    @Override
    public void onEndDownloadingList() {
        onPreparationDone();
    }

    /**
     * Returns theme of the activity
     */
    @AppTheme
    public int getAppTheme() {
        // Always returns THEME_DEFAULT here.
        return THEME_DEFAULT;
    }

    /**
     * Source-retained IntDef that limits annotated ints to THEME_DEFAULT and THEME_LIGHT for lint
     * checks only; it has no effect at runtime.
     */
    @IntDef({THEME_DEFAULT, THEME_LIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppTheme {
    }

}
