/*
 * Plays the app's plugin actions for action sheets, popup notifications, the barcode scanner,
 * badges, vibration, clipboard, requests, the push token and the periodic send service the way a
 * page's JavaScript would, under Robolectric. Each test starts an AppRun in try-with-resources, so
 * the run is closed even when an assertion fails. It sends an action name and a JSON argument
 * array with run.exec, then either polls with runUntil for the script the app sent back to the
 * page or reads the Android shadows the action touched. Replies come as window.app.CallBackExecute
 * calls with the id the request gave. That id is sometimes quoted, as '4' for the number 4 in
 * createActionSheet, and sometimes bare, as 21 in getToken, so each expected string is spelled out
 * exactly.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.barcode.Barcode;
import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.buttons.BadgeList;
import com.midavel.android.services.SendPeriodicDataService;
import com.midavel.android.web.WebViewPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

/** Action sheets, popup notifications, barcode, badges, device and services, played as page JS. */
@RunWith(RobolectricTestRunner.class)
public class PluginServicesJobsTest {

    /**
     * Compares only the most recent script sent to the page, so a match on an earlier script no
     * longer counts once a newer one arrives. Because script is the receiver, a null from lastJs
     * gives false instead of a NullPointerException.
     */
    private static boolean lastJsIs(WebViewPage page, String script) {
        return script.equals(AppRun.lastJs(page));
    }

    @Test
    public void actionSheetIsCreatedShownAndItsButtonTapCallsBack() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // One sheet with id share, onCreate callback 4 and a single Mail button with callback
            // 5. Creation answers callback '4' with the descriptor's class name and the sheet id.
            run.exec(page, "createActionSheet",
                    "[{\"id\":\"share\",\"title\":\"Share\",\"onCreate\":4,"
                            + "\"buttons\":[{\"id\":\"mail\",\"title\":\"Mail\",\"callback\":5}]}]");
            assertTrue(run.runUntil(() -> lastJsIs(page, "window.app.CallBackExecute('4', {\"class\":\"com.midavel.android.plugin.BitrixMobile$ActionSheetDescriptor\",\"id\":\"share\"});"), 5000));

            run.exec(page, "showActionSheet", "[{\"id\":\"share\"}]");
            // The sheet sits in the container of the page fragment's action sheet manager, and its
            // buttons are looked up by a tag equal to their title, so Mail is found as "Mail".
            ViewGroup sheet = page.pageFragment().getActionSheetManager().getContainer();
            assertTrue(run.runUntil(() -> AppRun.shown(sheet.findViewWithTag("Mail")), 5000));
            // A tap answers callback '5' with index set to the button's id mail (not a position)
            // together with the sheet id. By the time that reply is seen, the sheet is no longer
            // shown.
            sheet.findViewWithTag("Mail").performClick();
            assertTrue(run.runUntil(
                    () -> lastJsIs(page, "window.app.CallBackExecute('5', {\"index\":\"mail\",\"id\":\"share\"});"), 5000));
            assertFalse(sheet.isShown());
        }
    }

    @Test
    public void popupNotificationIsAddedShownTappedAndHidden() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // Callback ids are given as strings here. The extra object comes back unchanged in
            // both the tap reply and the hide reply.
            String notification = "\"id\":\"n1\",\"groupId\":\"chat\",\"message\":\"New message\",\"hideOnTap\":\"NO\","
                    + "\"onCreate\":\"7\",\"onTap\":\"8\",\"onHideAfter\":\"9\",\"extra\":{\"chat\":3}";
            // add answers its onCreate callback '7' with an empty object.
            run.exec(page, "notificationBar", "[{\"action\":\"add\",\"params\":{" + notification + "}}]");
            assertTrue(run.runUntil(() -> lastJsIs(page, "window.app.CallBackExecute('7',{});"), 5000));

            // show is addressed by id and groupId and must put exactly one child into the page
            // fragment's notification container.
            run.exec(page, "notificationBar", "[{\"action\":\"show\",\"params\":{\"id\":\"n1\",\"groupId\":\"chat\"}}]");
            ViewGroup container = page.getFragment().getNotificationContainer();
            assertTrue(run.runUntil(() -> container.getChildCount() == 1 && container.getChildAt(0).isShown(), 5000));

            View view = container.getChildAt(0);
            // A tap is synthesized as a DOWN and an UP 20 ms apart at (5, 5) in the view's own
            // coordinates. The onTap reply '8' holds id, groupId and extra, but not the message.
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 5, 5, 0));
            assertTrue(run.runUntil(() -> lastJsIs(page,
                    "window.app.CallBackExecute('8',{\"id\":\"n1\",\"groupId\":\"chat\",\"extra\":{\"chat\":3}});"), 5000));

            // hide by groupId alone removes the group's notification. The onHideAfter reply '9'
            // adds isAutoHide true, and the container is empty afterwards.
            run.exec(page, "notificationBar", "[{\"action\":\"hide\",\"params\":{\"groupId\":\"chat\"}}]");
            assertTrue(run.runUntil(() -> lastJsIs(page, "window.app.CallBackExecute('9',"
                    + "{\"id\":\"n1\",\"groupId\":\"chat\",\"extra\":{\"chat\":3},\"isAutoHide\":true});"), 5000));
            assertEquals(0, container.getChildCount());
        }
    }

    @Test
    public void aGlobalNotificationShownOverAListGoesToItsOwnersPage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // The global notification is added on the first page, a list is opened over it, and
            // only then is the notification shown.
            run.exec(page, "notificationBar", "[{\"action\":\"add\",\"params\":{\"id\":\"g1\",\"isGlobal\":\"YES\"}}]");
            ListJobsTest.openList(run, page, "{" + ListJobsTest.PEOPLE + "}");
            run.exec(page, "notificationBar", "[{\"action\":\"show\",\"params\":{\"id\":\"g1\"}}]");
            // Counted on the first page's own container with no runUntil, so the view must be
            // there by the time exec returns, even though the list is on top.
            assertEquals(1, page.getFragment().getNotificationContainer().getChildCount());
        }
    }

    @Test
    public void aNotificationShowsOnTheRecreatedActivitysPage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // After recreation the new activity is taken from the controller, not from
            // run.activity. The longest wait here lasts until its navigator stack exists and the
            // LEVEL_ONE_DEFAULT navigator shows a WebViewPage again.
            run.controller.recreate();
            MainActivity activity = run.controller.get();
            assertTrue(run.runUntil(() -> activity.getNavigatorStack() != null
                    && activity.getNavigator("LEVEL_ONE_DEFAULT").getCurrentPage() instanceof WebViewPage, 20000));
            WebViewPage page = (WebViewPage) activity.getNavigator("LEVEL_ONE_DEFAULT").getCurrentPage();
            run.exec(page, "notificationBar", "[{\"action\":\"add\",\"params\":{\"id\":\"n1\"}}]");
            run.exec(page, "notificationBar", "[{\"action\":\"show\",\"params\":{\"id\":\"n1\"}}]");
            assertTrue(run.runUntil(() -> page.getFragment().getNotificationContainer().getChildCount() == 1, 5000));
        }
    }

    @Test
    public void barcodeScannerResultAndCancelAreCalledBack() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            ShadowActivity activity = shadowOf(run.activity);
            // The scanner is started for result with BarcodeCaptureActivity as its component and
            // 49374 as its request code. The started intent is handed back with receiveResult so
            // the result reaches that same request.
            run.exec(page, "openBarCodeScanner", "[{\"callback\":\"12\"}]");
            ShadowActivity.IntentForResult scan = activity.getNextStartedActivityForResult();
            assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
            assertEquals(49374, scan.requestCode);

            // The result data carries a Barcode under the "Barcode" extra, reported back as the
            // format's name, displayValue as text, and canceled 0. Both this result and the cancel
            // below pass the code 0 (Activity.RESULT_CANCELED), so the only input that differs
            // between them is the data.
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.displayValue = "INV-0042";
            activity.receiveResult(scan.intent, 0, new Intent().putExtra("Barcode", barcode));
            assertTrue(run.runUntil(() -> lastJsIs(page,
                    "window.app.CallBackExecute('12',{\"format\":\"QR_CODE\",\"text\":\"INV-0042\",\"canceled\":0});"), 5000));

            run.exec(page, "openBarCodeScanner", "[{\"callback\":\"13\"}]");
            // A second scan with callback 13 gets null data. The reply keeps the same shape with
            // an empty format and text and canceled 1.
            activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertTrue(run.runUntil(() -> lastJsIs(page,
                    "window.app.CallBackExecute('13',{\"format\":\"\",\"text\":\"\",\"canceled\":1});"), 5000));
        }
    }

    @Test
    public void buttonBadgesCountersAndTheLauncherBadge() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // One button named Tasks with badgeCode tasks. Its badge is the button view's child at
            // index 1 and stays hidden until a value arrives.
            run.exec(page, "addButtons", "[{\"tasks\":{\"name\":\"Tasks\",\"callback\":\"b1\",\"badgeCode\":\"tasks\"}}]");
            android.widget.TextView badge = (android.widget.TextView) ((ViewGroup) page.getRightButton().get().get(0)).getChildAt(1);
            assertFalse(AppRun.shown(badge));
            // setButtonBadge addresses the badge by its code. setCounters then sets other codes
            // while BadgeList still holds 5 for tasks, so counters add to the stored values rather
            // than replacing all of them.
            run.exec(page, "setButtonBadge", "[{\"code\":\"tasks\",\"value\":5}]");
            assertTrue(run.runUntil(() -> AppRun.shown(badge) && "5".equals(badge.getText().toString()), 3000));
            run.exec(page, "setCounters", "[{\"messages\":3,\"calendar\":2}]");
            assertEquals(5, BadgeList.getBadgeValue("tasks"));
            assertEquals(3, BadgeList.getBadgeValue("messages"));
            assertEquals(2, BadgeList.getBadgeValue("calendar"));

            // the launcher is the device's part: one that takes the badge broadcast
            ShadowPackageManager apps = shadowOf(run.activity.getPackageManager());
            // A home activity (MAIN with HOME and DEFAULT) and a receiver for BADGE_COUNT_UPDATE
            // are registered in the same package. The receiver's filter is attached to a component
            // built from its packageName and name.
            ComponentName home = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.MainActivity");
            apps.addActivityIfNotPresent(home);
            IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
            homeFilter.addCategory(Intent.CATEGORY_HOME);
            homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            apps.addIntentFilterForActivity(home, homeFilter);
            ActivityInfo receiver = new ActivityInfo();
            receiver.packageName = "fr.neamar.kiss";
            receiver.name = "fr.neamar.kiss.BadgeReceiver";
            apps.addOrUpdateReceiver(receiver);
            apps.addIntentFilterForReceiver(new ComponentName(receiver.packageName, receiver.name),
                    new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
            // setBadge [7] must already have sent BADGE_COUNT_UPDATE with badge_count 7 when exec
            // returns. Any of the application's broadcasts may match, and the others are ignored.
            run.exec(page, "setBadge", "[7]");
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                    i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()) && i.getIntExtra("badge_count", 0) == 7));
        }
    }

    @Test
    public void vibrationClipboardAndAsyncRequest() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // callVibration with no arguments must vibrate for 10 ms, read back from the Vibrator
            // shadow.
            run.exec(page, "callVibration", "[]");
            assertEquals(10, shadowOf((android.os.Vibrator) run.activity.getSystemService(Context.VIBRATOR_SERVICE))
                    .getMilliseconds());

            // copyToClipboard must put the text as the first item of the primary clip, checked
            // with no wait.
            run.exec(page, "copyToClipboard", "[{\"text\":\"INV-0042\"}]");
            ClipboardManager clipboard = (ClipboardManager) run.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("INV-0042", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // fire and forget: the portal gets the GET of the page's URL, nothing waits for an answer
            run.exec(page, "asyncRequest", "[{\"url\":\"/mobile/verify/ping.html\"}]");
            // The portal logs each request as "METHOD path", so the relative url must have been
            // resolved against the portal host and sent as a GET.
            assertTrue(run.runUntil(() -> run.portal.requests().contains("GET /mobile/verify/ping.html"), 5000));
        }
    }

    @Test
    public void pushTokenAndPageInfoAreSentToThePage() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // The bridge is opened before getToken. The token is committed synchronously under the
            // "token" key of the default shared preferences, so it is stored before the action
            // runs.
            run.openBridge(page);
            PreferenceManager.getDefaultSharedPreferences(run.activity).edit().putString("token", "push-7f3a").commit();
            run.exec(page, "getToken", "[{\"callback\":21}]");
            // contains is used rather than equals, so text around the reply is allowed. Here the
            // id 21 is bare and the token is a JSON string.
            assertTrue(run.runUntil(() -> String.valueOf(AppRun.lastJs(page))
                    .contains("window.app.CallBackExecute(21,\"push-7f3a\");"), 5000));

            // getInfo must leave Localize(); as the page's last script.
            run.exec(page, "getInfo", "[]");
            assertTrue(run.runUntil(() -> "Localize();".equals(AppRun.lastJs(page)), 5000));
        }
    }

    @Test
    public void sendServiceIsScheduledWithItsFormDataAndStopped() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // data is a JSON string inside the JSON argument, so it is escaped once for Java and
            // once for JSON. The service receives it form-encoded as lat=55&lon=37.
            ShadowAlarmManager alarms = shadowOf((AlarmManager) run.activity.getSystemService(Context.ALARM_SERVICE));
            run.exec(page, "startSendService", "[{\"period\":60000,\"url\":\"http://localhost:47080/mobile/gps\","
                    + "\"data\":\"{\\\"lat\\\":55,\\\"lon\\\":37}\"}]");
            // A scheduled alarm must exist with the period 60000 as its interval, and its pending
            // intent must target SendPeriodicDataService.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertNotNull(alarm);
            assertEquals(60000, alarm.interval);
            Intent service = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(SendPeriodicDataService.class.getName(), service.getComponent().getClassName());
            assertEquals("lat=55&lon=37", service.getStringExtra("data"));

            // stopSendService must leave no alarm scheduled.
            run.exec(page, "stopSendService", "[]");
            assertNull(alarms.getNextScheduledAlarm());
        }
    }
}
