/*
 * Feeds hand-built RemoteMessages straight into NotificationListener and checks two things: what
 * the listener posts to Robolectric's notification manager, and what an app started from a
 * notification tap does. setUp builds a fresh listener service and keeps the system
 * NotificationManager's shadow. tearDown resets AppRun's process state, so a run in one test does
 * not carry over. message gives every push the same openUrl action aimed at TASK_URL. tap recovers
 * the intent a notification would fire, which the tests hand to AppRun or to the activity
 * controller.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.web.WebViewPage;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.dorsator.app.push.NotificationListener;

/** Push messages delivered to the app's NotificationListener (the push service's part is played here). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Every built message's openUrl action carries this URL, so tests check the first page and the
     * JS event params against it.
     */
    private static final String TASK_URL = "http://localhost:47080/mobile/tasks/?id=7";

    private NotificationListener listener;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // create() runs onCreate, so the listener is set up as a started service would be before
        // messages arrive.
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        // The shadow records every notification the listener posts during the test.
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        AppRun.resetProcessState();
    }

    /**
     * Extra arguments are read in key/value pairs after id and messageParams, and a pair may
     * overwrite either. For example, ("m1", "authorName", "Ann", "contentText", "New task") adds
     * two entries. An odd count throws on the last key.
     */
    private static RemoteMessage message(String id, String... keyValues) throws Exception {
        Bundle data = new Bundle();
        data.putString("id", id);
        // messageParams is JSON text: {"action":{"name":"openUrl","params":{"url":TASK_URL}}}.
        data.putString("messageParams", new JSONObject().put("action", new JSONObject()
                .put("name", "openUrl").put("params", new JSONObject().put("url", TASK_URL))).toString());
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(data);
    }

    private static Intent tap(Notification notification) {
        // The shadow PendingIntent keeps the intent it was made from, so the test reads what a tap
        // would send without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void tapOnAPushStartsTheAppOnItsPageAndPagesReadTheToken() throws Exception {
        // With no app run started, the message posts a notification whose text joins author and
        // content with ": ".
        listener.onMessageReceived(message("m1", "authorName", "Ann", "contentText", "New task"));
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Ann: New task", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), tap(notification).getComponent().getClassName());

        try (AppRun run = AppRun.start(true, tap(notification))) {
            WebViewPage page = (WebViewPage) run.firstPage();
            assertEquals(TASK_URL, AppRun.loadedUrl(page));

            // The token arrives after start, yet getToken with callback 5 still answers with
            // CallBackExecute(5,"token-42") in page JS.
            listener.onNewToken("token-42");
            run.openBridge(page);
            // The argument is a JSON array whose only element is a JSON string holding
            // {"callback":5}.
            run.exec(page, "getToken", "[\"{\\\"callback\\\":5}\"]");
            assertTrue(AppRun.lastJs(page), AppRun.lastJs(page).contains("CallBackExecute(5,\"token-42\")"));
        }
    }

    @Test
    public void noNotificationInFrontAndATapFromTheBackgroundTellsThePages() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            listener.onMessageReceived(message("m2", "contentText", "Seen in the app"));
            // While the activity is in front, a message posts nothing.
            assertEquals(0, notifications.size());

            // Pausing and stopping sends the app to the background, so the next message posts, and
            // its tap intent marks app_was_running.
            run.controller.pause().stop();
            listener.onMessageReceived(message("m3", "contentText", "Back later"));
            assertEquals(1, notifications.size());
            Intent tap = tap(notifications.getAllNotifications().get(0));
            assertTrue(tap.getBooleanExtra("app_was_running", false));

            List<String> toPages = new CopyOnWriteArrayList<>();
            // Subscribed before the tap is delivered, so the onPushNotification event cannot be
            // missed.
            JavascriptEventModule.events.subscribe(toPages, JavascriptEventModule.JsCustomEvent.class,
                    event -> toPages.add(event.name + " " + event.params));
            run.controller.newIntent(tap).restart().resume();
            assertTrue(run.runUntil(() -> toPages.stream().anyMatch(e -> e.startsWith("onPushNotification ")), 3000));
            // JSON escapes slashes as \/, so the URL appears in the params as
            // http:\/\/localhost...
            assertTrue(toPages.stream().anyMatch(e -> e.contains(TASK_URL.replace("/", "\\/"))));
            // Handling the tap also clears the notification.
            assertEquals(0, notifications.size());
            JavascriptEventModule.events.unsubscribe(toPages);
        }
    }

    @Test
    public void aMessageSentAgainReplacesItsNotificationAndCallsRingOnTheCallChannel() throws Exception {
        // Both messages share id m4, so the second replaces the first and one notification with
        // the text "second" stays.
        listener.onMessageReceived(message("m4", "contentText", "first"));
        listener.onMessageReceived(message("m4", "contentText", "second"));
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("second", notifications.getActiveNotifications()[0].getNotification()
                .extras.getString(Notification.EXTRA_TEXT));

        // sound "call.aif" routes this message to channel "pcc", while the others stay on "pmc".
        listener.onMessageReceived(message("m5", "contentText", "Ann calls", "sound", "call.aif"));
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            String text = shown.getNotification().extras.getString(Notification.EXTRA_TEXT);
            assertEquals(text, "Ann calls".equals(text) ? "pcc" : "pmc", shown.getNotification().getChannelId());
        }
        // m4 and m5 have different ids, so both stay active.
        assertEquals(2, notifications.getActiveNotifications().length);
    }
}
