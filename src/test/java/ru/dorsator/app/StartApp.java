/*
 * Boots the launcher activity through AppRun under Robolectric and lets it run for a fixed time.
 * It then prints what was built: the portal's request log, the navigator's page count, the first
 * page's title and URL, each drawer's child count and the window title. Nothing is asserted. The
 * run ends by drawing the window into a PNG through screenshot, which StartTabs reuses; NATIVE
 * graphics mode is what lets View.draw put real pixels into the bitmap.
 */
package ru.dorsator.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the app from its launcher activity against the portal stand-in; prints what it
 * shows and saves a screenshot to target/screenshots/main.png. Not a test (Surefire's patterns skip it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // true is the argument StartTest passes where it expects the portal's first page; with
        // false it expects the connection-error dialog instead.
        try (AppRun run = AppRun.start(true)) {
            // No condition is waited for after this, so anything not loaded by then prints as 0
            // pages, no page line or a drawer of none.
            run.idle(2000);
            System.out.println("== portal requests: " + run.portal.requests());
            Navigator navigator = run.navigator();
            System.out.println("== pages in the navigator: " + (navigator == null ? 0 : navigator.getPageCount()));
            Page page = run.firstPage();
            if (page instanceof WebViewPage) {
                System.out.println("== current page: " + page.getTitle() + " " + AppRun.loadedUrl((WebViewPage) page));
            }
            for (DrawerLayoutController.DrawerSide side : DrawerLayoutController.DrawerSide.values()) {
                FrameLayout drawer = run.activity.getDrawerView(side);
                System.out.println("== drawer " + side + ": " + (drawer == null ? "none" : drawer.getChildCount() + " view(s)"));
            }
            System.out.println("== title: " + run.activity.getTitle());
            // The decor view is the whole window, so the picture includes the drawers and the
            // title area, not only the page.
            screenshot(run.activity.getWindow().getDecorView(), new File("target/screenshots/main.png"));
        }
    }

    /**
     * The bitmap is sized from the view's laid-out width and height; a view never laid out has
     * zero size, which Bitmap.createBitmap rejects with IllegalArgumentException.
     */
    static void screenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so compress ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }
}
