/*
 * Builds the main screen once startup preparation is done. It shows either a bottom bar with one
 * navigator per site map tab, or a single default page with optional side drawer web views.
 * onPreparationDone needs a stored account and a site map, and it creates the bundle downloader
 * first. For tab layouts each tab is set up on its own worker thread, and the last task to finish
 * attaches the bar on the UI thread. Start pages come either from push extras in the launching
 * intent or from configured start URLs.
 */
package com.midavel.android;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.app.tabs.TabModel;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.cache.CachableDownloader;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.net.NetUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.googlecode.totallylazy.Lists;
import com.googlecode.totallylazy.Option;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TabActivity extends AppActivity {
    /**
     * Created in onPreparationDone only when an account is stored, and null until then.
     */
    private CachableDownloader cachableDownloader;

    public CachableDownloader getCachableDownloader() {
        return cachableDownloader;
    }

    public void setupInterface () {
        // The stored account's credentials, if any, go into the HTTP client Fresco uses for
        // images; without an account both stay null.
        UserAccount userAccount = AccountStorage.fromPreferences(this);

        String auth = null;
        String password = null;

        if(userAccount != null) {
            auth = userAccount.login;
            password = userAccount.password;
        }

        initializeFresco(getApplicationContext(), NetUtils.getUnsafeOkHttpClient(auth, password));

        // The offline launch mode is applied before the base setup runs.
        if(getOfflineManager() != null) {
            getOfflineManager().setLaunchMode(getAppConfig().offline.launchMode);
        }

        super.setupInterface();
    }

    @Override
    public Navigator getNavigator(String level) {
        // LEVEL_CURRENT resolves to whichever navigator is active now; any other level is looked
        // up by name.
        switch (level){
            case "LEVEL_CURRENT":
                return getNavigatorStack().getCurrentNavigator();
        }

        return getNavigatorStack().getNavigatorByLevel(level);
    }

    @Override
    public void showNavigatorStack(final String level) {
        // Before the bottom bar is initialized there is no tab to switch to, so the call does
        // nothing.
        if(getNavigatorStack().isBottomBarInitialized()){
            final int tabId = getNavigatorStack().getTabIdByLevel(level);

            // Selects the tab only when it differs from the current one, and posts the selection
            // to the UI thread.
            if(getNavigatorStack().getBottomBar().getCurrentTabId() != tabId)
                runOnUiThread(() -> getNavigatorStack().getBottomBar().selectTabWithId(tabId));
        }
    }

    @Override
    public void onPreparationDone() {
        // Downloaded bundles are cached under bundle_cache in the app's files directory.
        File bundleSubDir = new File(getFilesDir(), "bundle_cache");
        UserAccount userAccount = AccountStorage.fromPreferences(this);

        // Without a stored account the splash is hidden and no interface is built.
        if(userAccount == null){
            mSplashController.hide();
            return;
        }

        // The supplier joins the server host, the login and the current device language with
        // slashes, so each account and language gets its own bundle namespace.
        cachableDownloader = new CachableDownloader(
                NetUtils.getOkHttpClientBuilder().build(),
                bundleSubDir, ((App)getApplicationContext()).getJsComponentManager()
                .getOrigin(), () -> userAccount.serverUrl.getHost() + "/" + userAccount.login + "/" +  Locale.getDefault().getLanguage());


        final SiteMap siteMap = this.siteMap.get();
        if (siteMap == null)
            return;
        // Tells the navigator stack whether tabs are used before any tab or drawer is set up.
        getNavigatorStack().withBottomBar = siteMap.isTabInterface();

        if (siteMap.isTabInterface()) {
            // Tab layouts clear and disable both drawers.
            drawerController.setLeftFragment(Option.none());
            drawerController.setRightFragment(Option.none());
            drawerController.enableLeftDrawer(false);
            drawerController.enableRightDrawer(false);

            ViewGroup mBottomBarContainer = findViewById(R.id.bottom_bar_container);

            LayoutInflater inflater = LayoutInflater.from(this);
            View bottomBarLayout = inflater.inflate(R.layout.bottom_bar, mBottomBarContainer, false);
            BottomBar mBottomBar = bottomBarLayout.findViewById(R.id.bottom_bar);

            final List<TabModel> tabModels = siteMap.getTabs();
            // Sorts ascending by sort value. Collections.sort is stable, so tabs with equal values
            // keep their site map order; sort values 20, 10, 10 end as the two 10 tabs in their
            // old order, then the 20 tab.
            Collections.sort(tabModels, (left, right) -> (left.sort < right.sort) ? -1 : (left.sort == right.sort ? 0 : 1));

            final BottomBarTab[] bottomBarTabs = new BottomBarTab[tabModels.size()];
            // One thread per tab lets all tabs load at once; a fixed pool needs a positive size,
            // so at least one tab must exist.
            final ExecutorService tabExecutor = Executors.newFixedThreadPool(tabModels.size());

            // Counts finished tab tasks and is shared by all workers, so the last task can tell it
            // is last.
            final AtomicInteger count = new AtomicInteger(0);

            // Tabs are set up in parallel; the last finished one attaches the bar and hides the splash
            for (final TabModel tabModel : tabModels) {
                tabExecutor.submit(() -> {
                    // The index in the sorted list is the tab id, so the tab with the lowest sort
                    // value gets id 0.
                    int tabId = tabModels.indexOf(tabModel);

                    try {
                        BottomBarTab tabView = getNavigatorStack().addTab(tabId, tabModel, mBottomBar.getTabConfig());
                        // Each task writes only its own slot, and the array is read only after the
                        // count shows every task has finished.
                        bottomBarTabs[tabId] = tabView;

                        String navigatorName;

                        // Ids 0 to 3 map to fixed levels, and every id from 4 up shares
                        // LEVEL_FIVE.
                        if (tabId == 0) {
                            navigatorName = "LEVEL_ONE_DEFAULT";
                        } else if (tabId == 1) {
                            navigatorName = "LEVEL_TWO";
                        } else if (tabId == 2) {
                            navigatorName = "LEVEL_THREE";
                        } else if (tabId == 3) {
                            navigatorName = "LEVEL_FOUR";
                        } else {
                            navigatorName = "LEVEL_FIVE";
                        }

                        // A tab with a component name is served by the JS component manager. Its
                        // page URL is used only when there is no component, and a tab with neither
                        // gets no content.
                        if(!tabModel.component.name.isEmpty()) {
                            Log.d("LoadTabs", "Tab: " + tabId + "  : " + tabModel.component.name);

                            // The first tab reuses the existing default navigator and only sets
                            // its badge code; every other tab gets a new navigator bound to its
                            // tab view id.
                            if (!navigatorName.equalsIgnoreCase("LEVEL_ONE_DEFAULT")) {
                                Navigator l2Navigator = new Navigator(this, navigatorName, tabView.getId(), tabModel.badgeCode);
                                getNavigatorStack().addNavigator(l2Navigator);
                            } else {
                                getNavigator(navigatorName).setTabCode(tabModel.badgeCode);
                            }

                            ((App) getApplicationContext()).getJsComponentManager().includeComponent(TabActivity.this, tabModel.component, navigatorName);
                        } else if(!tabModel.page.url.isEmpty()){
                            Log.d("LoadTabs", "Tab: " + tabId + "  : " + tabModel.page.url);

                            if (!navigatorName.equalsIgnoreCase("LEVEL_ONE_DEFAULT")) {
                                Navigator l2Navigator = new Navigator(TabActivity.this, navigatorName, tabView.getId(), tabModel.badgeCode);
                                getNavigatorStack().addNavigator(l2Navigator);
                                // Pages of non-first tabs are added without switching to them, and
                                // the tab's preload flag decides whether the web view loads now or
                                // postpones loading.
                                String url = UrlRecognizer.getFinalURL(tabModel.page.url);
                                WebViewPage webViewPage = createStartPage(url, navigatorName, tabModel.preload);
                                JsonPageSettings.apply(webViewPage, tabModel.page);
                                l2Navigator.addPageWithoutSwitching(webViewPage);
                            } else {
                                WebViewPage page = null;

                                // The first tab opens the push message page when the app was
                                // started from a push, and otherwise its own URL with loading not
                                // postponed.
                                Bundle extras = getIntent().getExtras();

                                if (extras != null && extras.getBoolean("startedFromPush", false)) {
                                    page = createPageFromPush(extras.getString("messageParams", ""));
                                } else {
                                    String url = UrlRecognizer.getFinalURL(tabModel.page.url);
                                    page = createStartPage(url, navigatorName, true);
                                }

                                // When no page was built, the first tab is left without a first
                                // page.
                                if (page != null) {
                                    JsonPageSettings.apply(page, tabModel.page);
                                    getNavigator(navigatorName).setTabCode(tabModel.badgeCode);
                                    showFirstPage(page);
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        // A tab that fails is still counted below, so the bar is attached and the splash hidden
                        Log.e("LoadTabs", "Tab: " + tabId, e);
                    }

                    // Counted after the try block, so tabs that failed also count toward
                    // finishing.
                    int c = count.incrementAndGet();

                    Log.d("LoadTabs", "Count: " + tabId + " : " + c);

                    // Only the task whose increment reaches the tab count sees equality, so the
                    // bar is attached exactly once.
                    if (c == tabModels.size()) {
                        runOnUiThread(() -> {
                            // Tab views are set in sorted order, and then the bar is handed to the
                            // navigator stack.
                            mBottomBar.setItems(Lists.list(bottomBarTabs));

                            getNavigatorStack().initBottomBar(mBottomBar);

                            // Reuses the tab pool to create a reserve JS context off the UI
                            // thread.
                            tabExecutor.submit(() -> App.jsEngineFactory.createReserveContext());

                        });

                        // Called from the worker right after posting, without waiting for the UI
                        // block to run.
                        mSplashController.hide();
                    }
                });
            }
        } else {
            // Drawers are set only when the site map has a main page, and each side gets a web
            // view fragment only when a URL is configured for it.
            if(siteMap.getMain() != null) {
                Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.LEFT), leftUrl -> {
                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setInitialUrl(leftUrl);
                    drawerController.setLeftFragment(Option.some(webViewFragment));
                    drawerController.enableLeftDrawer(true);
                });

                Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.RIGHT), rightUrl -> {
                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setInitialUrl(rightUrl);
                    drawerController.setRightFragment(Option.some(webViewFragment));
                    drawerController.enableRightDrawer(true);
                });
            }

            final AppConfig.Slider slider = getAppConfig().slider;

            // The slider config decides which drawers the user may open; the right drawer also
            // stays locked while a bottom bar is initialized.
            drawerController.setUserLockLeftDrawer(!slider.enableLeft);
            drawerController.unlockLeftDrawer(slider.enableLeft);
            drawerController.setUserLockRightDrawer(!getNavigatorStack().isBottomBarInitialized() && !slider.enableRight);
            drawerController.unlockRightDrawer(!getNavigatorStack().isBottomBarInitialized() && slider.enableRight);

            runForegroundAction(() -> {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // Only drawers that have a fragment are placed into their containers, tagged left
                // and right.
                Fn.ifSome(Option.option(drawerController::getLeft), fragment -> fragmentTransaction.replace(R.id.left_drawer, fragment, "left"));
                Fn.ifSome(Option.option(drawerController::getRight), fragment -> fragmentTransaction.replace(R.id.right_drawer, fragment, "right"));

                // The commit is posted to the UI thread and allows state loss, so it does not
                // throw if the activity state has already been saved.
                runOnUiThread(fragmentTransaction::commitAllowingStateLoss);
            });

            WebViewPage page = null;
            Bundle extras = getIntent().getExtras();

            // A push launch opens the page built from the message params; any other launch opens
            // the default start page.
            if(extras != null && extras.getBoolean("startedFromPush", false)){
                page = createPageFromPush(extras.getString("messageParams", ""));
            } else {
                page = createDefaultPage();
            }

            if(page != null) {
                showFirstPage(page);
            }

            // The splash is hidden even when no page was created.
            mSplashController.hide();
        }
    }

    @NonNull
    protected WebViewPage createStartPage(String url, String level, boolean preload) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setInitialUrl(url);
        // When preload is false, the fragment postpones loading its URL.
        webViewFragment.setPostponeLoad(!preload);
        return new WebViewPage(this, webViewFragment, level);
    }

    @Override
    public WebViewPage createDefaultPage() {
        // The offline manager builds the start URL from the site map's main entry and the offline
        // config; a null or empty result means no default page.
        String defaultPageUrl = this.getOfflineManager().makeStartsUrl(this, siteMap.get().getMain(), this.getAppConfig().offline.main);
        if (defaultPageUrl == null || defaultPageUrl.isEmpty())
            return null;

        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setInitialUrl(defaultPageUrl);
        WebViewPage page = new WebViewPage(this, webViewFragment, "LEVEL_ONE_DEFAULT");
        // The modern style flag comes from the site map stored for the stored server, not from the
        // in-memory site map.
        page.setUsingBx24ModernStyle(mPref.getSiteMap(mPref.getServer()).isModernB24Style());
        return page;
    }

    @Override
    public void sendEventToFabric(String eventID, HashMap<String, String> attributes) {
        // Events are dropped when Fabric is not initialized; otherwise every attribute is copied
        // into one custom event before it is logged.
        if(Fabric.isInitialized()) {
            Answers answers = Answers.getInstance();
            CustomEvent customEvent = new CustomEvent(eventID);

            for (String key : attributes.keySet()) {
                customEvent.putCustomAttribute(key, attributes.get(key));
            }

            answers.logCustom(customEvent);
        }
    }
}
