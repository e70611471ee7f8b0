/*
 * Finishes startup once preparation is done, all on the UI thread. It builds web-view drawer
 * fragments from the configured drawer URLs when the site map has a main entry, and applies the
 * slider lock settings from the app config. It attaches the drawer fragments, picks the first page
 * from push extras or the default, and hides the splash.
 */
package com.midavel.android;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.midavel.android.app_config.AppConfig;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

public class OldMenuActivity extends AppActivity {
    @Override
    public void onPreparationDone() {
        runOnUiThread(() -> {
            // 1) определяем, необходимо ли показывать URL меню
            if ( siteMap.get().getMain() != null ) {
                Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.LEFT), url -> {
                    final WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setInitialUrl(url);
                    drawerController.setLeftFragment(Option.some(webViewFragment));
                    drawerController.enableLeftDrawer(true);
                });

                Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.RIGHT), url -> {
                    final WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setInitialUrl(url);
                    drawerController.setRightFragment(Option.some(webViewFragment));
                    drawerController.enableRightDrawer(true);
                });
            }

            AppConfig.Slider slider = getAppConfig().slider;
            // A side disabled in the config is locked for the user; enabled sides are unlocked.
            drawerController.setUserLockLeftDrawer(!slider.enableLeft);
            drawerController.setUserLockRightDrawer(!slider.enableRight);
            drawerController.unlockLeftDrawer(slider.enableLeft);
            drawerController.unlockRightDrawer(slider.enableRight);

            /**
             * Фрагменты слайдеров подставляются, когда Activity на переднем плане
             */
            runForegroundAction(() -> {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Only drawers that have a fragment are replaced into their containers.
                Fn.ifSome(Option.option(drawerController::getLeft), left ->
                        ft.replace(R.id.left_drawer, left, "left")
                );
                Fn.ifSome(Option.option(drawerController::getRight), right ->
                        ft.replace(R.id.right_drawer, right, "right")
                );
                // commitAllowingStateLoss lets the commit go through even if the activity state
                // has already been saved.
                ft.commitAllowingStateLoss();
            });

            final Bundle extras = getIntent().getExtras();
            final WebViewPage page;
            // An activity started from a push opens the page built from its messageParams instead
            // of the default page.
            if ( extras != null && extras.getBoolean("startedFromPush", false) ) {
                page = createPageFromPush(extras.getString("messageParams", ""));
            } else {
                page = createDefaultPage();
            }

            // A null page leaves nothing shown, but the splash is still hidden.
            if ( page != null ) {
                showFirstPage(page);
            }

            mSplashController.hide();
        });
    }
}
