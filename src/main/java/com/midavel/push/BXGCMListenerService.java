/*
 * Base Firebase messaging service that turns a data-only push into a system notification, with an
 * optional app-icon badge count. onMessageReceived calls init, which merges the payload into data,
 * loads prefs and picks a notification channel. It then reconciles removed notifications, updates
 * the badge if withBadgeUpdate allows, and builds and posts a notification if
 * isNotificationAllowed allows. Subclasses supply the permission checks and the activity to open,
 * and can override the text, icon and reply hooks. A static notificationId is shared by every
 * instance; each posted notification uses it and then increments it.
 */
package com.midavel.push;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.midavel.tools.Utils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.okhttp.OkUtils;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BXGCMListenerService extends FirebaseMessagingService {

    public static final String MESSAGE_SOUND = "sound";
    public static final String MESSAGE_CATEGORY = "category";
    public static final String MESSAGE_SENDER_NAME = "senderName";
    public static final String MESSAGE_CALL_WITH_VIBRO = "useVibration";
    public static final String MESSAGE_CONTENT_TITLE = "contentTitle";
    public static final String MESSAGE_SENDER_MSG = "senderMessage";
    public static final String MESSAGE_AUTHOR_NAME = "authorName";
    public static final String MESSAGE_CONTENT_TEXT = "contentText";
    public static final String MESSAGE_AVATAR_URL = "avatarUrl";
    public static final String MESSAGE_BADGE = "badge";
    public static final String MESSAGE_HIGH_PRIORITY = "androidHighPriority";
    public static final String MESSAGE_TARGET = "target";
    public static final String MESSAGE_PARAMS = "params";
    public static final String MESSAGE_INNER_PARAMS = "PARAMS";
    public static final String MESSAGE_ID = "id";
    public static final String MESSAGE_EMAIL = "email";

    public static final String BUNDLE_KEY_FROM_PUSH = "startedFromPush";
    public static final String BUNDLE_KEY_APP_WAS_RUNNING = "app_was_running";
    public static final String BUNDLE_KEY_MESSAGE_PARAMS = "messageParams";

    protected SharedPreferences prefs;
    /**
     * Replaced on every message by init; nearly every getter below reads it, so they are valid
     * only after init.
     */
    protected JSONObject data = new JSONObject();

    protected NotificationChannel notificationChannel;
    /**
     * Starts at a random value so ids are unlikely to collide with notifications left by an
     * earlier process; incremented after each post.
     */
    protected static int notificationId = (int) (Math.random() * Integer.MAX_VALUE);

    /**
     * In an Android vibration pattern the first entry is a delay, then on and off times alternate,
     * so this gives repeated 1.5 s pulses.
     */
    protected static final long[] callVibroPattern = new long[] { 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500 };
    /**
     * Vibrates at once: 250 ms on, 250 ms off, 250 ms on.
     */
    protected static final long[] mainVibroPattern = new long[] { 0, 250, 250, 250 };

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Must come first, because the badge, the notification and the channel choice all read
        // data and prefs set here.
        init(message.getData());

        // Delete notification from list, if we have removed it.
        NotificationsPrefs.checkRemovedNotifications(this, data);

        // Update badge
        if (withBadgeUpdate()) {
            updateBadge(data.optString(MESSAGE_BADGE));
        }
        // Show notification
        if (isNotificationAllowed()) {
            handleNotification();
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is stored under the key "token" in default preferences, and a null token is
        // ignored.
        if(token != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putString("token", token).apply();
        }
    }


    // //////////////////////
    // Processing initial data
    // //////////////////////

    @CallSuper
    protected void init(Map<String, String> messageParams) {
        // data is merged first because isIncomingCall, used just below, reads it.
        data = getMergedData(new JSONObject(messageParams));
        Fabric.with(this, new Crashlytics());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = getNotificationChannel(isIncomingCall());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel getNotificationChannel(boolean incomingCall) {
        String channelId = incomingCall ? "pcc" : "pmc";
        // The cached channel is reused only while its id matches, so a call push after a message
        // push switches from "pmc" to "pcc".
        if(notificationChannel != null && notificationChannel.getId().equals(channelId)) {
            return notificationChannel;
        }
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if(channel == null) {
            channel = incomingCall ? createCallNotificationChannel() : createMainNotificationChannel();
        }
        // Creating a channel that already exists is allowed; Android keeps the user's sound and
        // vibration settings for it.
        manager.createNotificationChannel(channel);
        return channel;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel createMainNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("pmc", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setVibrationPattern(mainVibroPattern);
        return channel;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel createCallNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("pcc", getString(R.string.app_name) + " Calls", NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes attrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
        channel.setSound(getCallSoundUri(), attrs);
        // Android fixes a channel's vibration when it is first created, so only the first call
        // push decides whether "pcc" vibrates.
        if(vibroRequested()) {
            channel.setVibrationPattern(callVibroPattern);
        }
        return channel;
    }

    protected void updateBadge(String value) {
        try {
            // A missing badge gives an empty string and a non-number throws; both, like a negative
            // count, leave the badge unchanged.
            final int badge = Integer.parseInt(value);
            if (badge >= 0) {
                ShortcutBadger.applyCount(this, badge);
            }
        } catch (NumberFormatException ex) {
        }
    }


    // //////////////////////
    // Notifications
    // //////////////////////

    protected void handleNotification() {
        if (withNotification()) {
            String notificationText = getNotificationText();
            // An empty text, such as when contentText is absent, suppresses the notification
            // entirely.
            if (!notificationText.isEmpty()) {
                showNotification(createNotification(notificationText));
            }
        }
    }

    protected Notification createNotification(String notificationText) {
        NotificationCompat.Builder builder = createNotificationBuilder(notificationText);
        // BigTextStyle lets long text expand beyond one line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder).bigText(notificationText);
        return bigTextStyle.build();
    }

    protected NotificationCompat.Builder createNotificationBuilder(String notificationText) {
        NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, notificationChannel.getId());
        } else {
            // NotificationCompat ignores the channel id before Android O.
            builder = new NotificationCompat.Builder(this, "bitrix");
        }
        if(isAnswer()) {
            addReplyActions(builder, notificationText);
        }
        // createNotificationPendingIntent runs here, before showNotification increments
        // notificationId, so the intent's request code equals the id the notification is posted
        // with.
        return builder
            .setColor(getResources().getColor(R.color.colorAccent))
            .setSmallIcon(R.drawable.icon24)
            .setLargeIcon(getNotificationIcon())
            .setAutoCancel(true)
            .setTicker(notificationText)
            .setContentText(notificationText)
            .setContentTitle(getNotificationTitle())
            .setContentIntent(createNotificationPendingIntent())
            .setWhen(System.currentTimeMillis())
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(getNotificationPriority());
    }

    protected void showNotification(Notification notification) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        try {
            manager.notify(notificationId, notification);
        } catch (RuntimeException re) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Adds the ticker length and large-icon size to the logged exception; the ticker
                // equals the notification text set in createNotificationBuilder.
                String debugInfo = "Text length: " + notification.tickerText.length() + ". " + "Large Icon Size: " + notification.getLargeIcon()
                        .loadDrawable(this).getIntrinsicHeight() + "x" + notification
                        .getLargeIcon().loadDrawable(this).getIntrinsicWidth();
                FabricUtils.logException(new RuntimeException(debugInfo, re));
            } else {
                FabricUtils.logException(re);
            }
        }
        // Runs even when notify threw, so the push id is still recorded with this notification id.
        NotificationsPrefs.appendNotificationId(this, data.optString(MESSAGE_ID), String.valueOf(notificationId));
        // Wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative value.
        notificationId = notificationId < Integer.MAX_VALUE ? notificationId + 1 : 0;
    }

    protected PendingIntent createNotificationPendingIntent() {
        Intent intent = createNotificationIntent(createNotifiactionIntentExtras());
        // The request code is the current notificationId. With FLAG_UPDATE_CURRENT, each
        // notification keeps its own extras, because the codes differ.
        return PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected Intent createNotificationIntent(Bundle extras) {
        Intent intent = new Intent(this, getActivityClass());
        intent.replaceExtras(extras);
        // CLEAR_TOP with SINGLE_TOP reuses the activity if it is already at the top, delivering
        // the intent via onNewIntent instead of a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    protected Bundle createNotifiactionIntentExtras() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_APP_WAS_RUNNING, isAppRunning());
        // Forwards the raw messageParams string so the opened activity can read the push
        // parameters.
        bundle.putString(BUNDLE_KEY_MESSAGE_PARAMS, data.optString(BUNDLE_KEY_MESSAGE_PARAMS));
        bundle.putBoolean(BUNDLE_KEY_FROM_PUSH, true);
        return bundle;
    }

    protected String getNotificationTitle() {
        String title = data.optString(MESSAGE_SENDER_NAME);
        String contentTitle = data.optString(MESSAGE_CONTENT_TITLE);
        // Priority order: sender name, then content title, then app name.
        if (title.isEmpty()) {
            if (contentTitle.isEmpty()) {
                title = getResources().getString(R.string.app_name);
            } else {
                title = contentTitle;
            }
        }
        return title;
    }

    protected String getNotificationText() {
        String senderName = data.optString(MESSAGE_SENDER_NAME);
        String senderMessage = data.optString(MESSAGE_SENDER_MSG);
        // senderMessage is used only when there is no sender name and it is non-empty; for
        // example, a sender of "Ann" with a message "hi" still yields the content text.
        return !senderName.isEmpty() || senderMessage.isEmpty() ? getContentText() : senderMessage;
    }

    protected String getContentText() {
        String author = data.optString(MESSAGE_AUTHOR_NAME);
        String contentText = data.optString(MESSAGE_CONTENT_TEXT);
        // With author "Ann" and text "hi" the result is "Ann: hi"; without an author, just "hi".
        return !author.isEmpty() && !contentText.isEmpty()
                ? author + ": " + contentText
                : contentText;
    }

    protected Bitmap getNotificationIcon() {
        return getAppLogo();
    }

    protected Bitmap downloadImage(OkHttpClient.Builder clientBuilder, String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Picasso picasso = OkUtils.createPicasso(this, clientBuilder);
                RequestCreator creator = picasso.load(url);
                // Picasso's get() loads synchronously, which suits onMessageReceived running off
                // the main thread; the image is only scaled down to the large-icon size.
                return creator
                    .resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_height)
                    .onlyScaleDown()
                    .get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return getAppLogo();
    }

    protected Bitmap getAppLogo() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.icon64);
    }

    protected int getNotificationPriority() {
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        if (data.optBoolean(MESSAGE_HIGH_PRIORITY)) {
            priority = NotificationCompat.PRIORITY_MAX;
        }
        return priority;
    }

    protected void fixAvatarUrl(String domain) {
        try {
            String avatarUrl = data.optString(MESSAGE_AVATAR_URL);
            if (!avatarUrl.isEmpty()) {
                // Relative paths get the domain prepended; absolute http and https URLs are left
                // unchanged.
                if (!avatarUrl.startsWith("http://") && !avatarUrl.startsWith("https://")) {
                    data.put(MESSAGE_AVATAR_URL, domain + avatarUrl);
                }
            }
        } catch (JSONException ignore) {
        }
    }

    protected Uri getNotificationSoundUri() {
        return isIncomingCall() ?
                getCallSoundUri() :
                Utils.createFromFile(this, prefs.getString("pushSoundUri", ""), Settings.System.DEFAULT_NOTIFICATION_URI);
    }

    protected Uri getCallSoundUri() {
        // getIdentifier returns 0 when no raw resource named call_incoming exists, which selects
        // the default sound.
        int resourceId = getResources().getIdentifier("call_incoming", "raw", getPackageName());
        return (resourceId != 0) ?
                Uri.parse("android.resource://" + getPackageName() + "/" + resourceId) :
                Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    protected Bundle createAnswerMessageExtras(String answerText) {
        Bundle bundle = new Bundle();
        try {
            // params is stored as a JSON string, since getMergedData copies values with optString,
            // so it is parsed again here; a missing value parses as an empty object.
            JSONObject params = new JSONObject(data.optString(MESSAGE_PARAMS, "{}"));
            bundle.putString(MESSAGE_TARGET, data.optString(MESSAGE_TARGET));
            bundle.putString("replyToMessage", answerText);
            // Lets the reply handler address the notification being answered; this is the id the
            // current notification will be posted with.
            bundle.putInt("notificationId", notificationId);
            bundle.putString("postUrl", params.optString("URL"));

            JSONObject innerParams = params.optJSONObject(MESSAGE_INNER_PARAMS);
            if(innerParams != null) {
                bundle.putString("postParams", innerParams.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    private JSONObject getMergedData(@NotNull JSONObject data) {
        try {
            // Starts from the object encoded in messageParams, then overlays every top-level key
            // as a string, so top-level values win. For example, messageParams
            // {"id":"7","target":"x"} plus top-level id "8" gives id "8" and target "x". If
            // messageParams does not parse, data ends up empty.
            JSONObject temp_data = new JSONObject(data.optString(BUNDLE_KEY_MESSAGE_PARAMS, "{}"));
            Iterator<String> iter = data.keys();
            while(iter.hasNext()) {
                String key = iter.next();
                temp_data.put(key, data.optString(key));
            }
            return temp_data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    protected Bitmap getContactPhoto(String email) {
        if (!email.isEmpty()) {
            if (Utils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
                ContentResolver cr = getContentResolver();
                Cursor ec = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Email.DATA1 + "=?",
                        new String[]{email},
                        null);
                // Only the first matching contact is used.
                if (ec != null && ec.moveToNext()) {
                    InputStream contactPhoto = null;
                    BufferedInputStream stream = null;
                    try {
                        final String contactId = ec.getString(ec.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                        final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                        // The true argument asks for the high-resolution photo where one exists.
                        contactPhoto = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri, true);
                        if (contactPhoto != null) {
                            stream = new BufferedInputStream(contactPhoto);
                            // The finally block still closes the cursor and both streams after
                            // this return.
                            return RoundedDrawable.fromBitmap(BitmapFactory.decodeStream(stream)).setOval(true).toBitmap();
                        }
                    } finally {
                        Utils.closeQuietly(ec);
                        Utils.closeQuietly(contactPhoto);
                        Utils.closeQuietly(stream);
                    }
                } else {
                    // Closes a cursor that exists but has no rows; a null cursor needs no closing.
                    Utils.closeQuietly(ec);
                }
            }
        }
        // Reached when the email is empty, the contacts permission is missing, nothing matches, or
        // the contact has no photo.
        return getAppLogo();
    }


    // //////////////////////
    // Prefs
    // //////////////////////

    protected abstract boolean isNotificationAllowed();

    protected boolean withBadgeUpdate() {
        // Subclasses override this to enable badge updates.
        return false;
    }

    protected boolean withNotification() {
        return prefs.getBoolean("pushEnabled", true);
    }

    protected boolean withIcon() {
        return prefs.getBoolean("showPushIcon", true);
    }

    protected boolean withSound() {
        return prefs.getBoolean("allowPushSound", true);
    }

    protected boolean withVibro() {
        return prefs.getBoolean("allowPushVibro", true);
    }

    protected boolean vibroRequested() {
        // Reads the push's useVibration flag, defaulting to "false"; only the call channel uses
        // it.
        return Utils.yesOrTrue(data.optString(MESSAGE_CALL_WITH_VIBRO, "false"));
    }

    protected boolean isIncomingCall() {
        // A push counts as a call when its sound field is "call.aif", ignoring case; this picks
        // the call channel and the call ringtone.
        return data.optString(MESSAGE_SOUND).equalsIgnoreCase("call.aif");
    }

    protected boolean isAnswer() {
        // A category of "answer" makes createNotificationBuilder call addReplyActions.
        return data.optString(MESSAGE_CATEGORY).equalsIgnoreCase("answer");
    }

    /**
     * A hook for subclasses to add reply actions; createAnswerMessageExtras builds the extras a
     * reply needs.
     */
    protected void addReplyActions(NotificationCompat.Builder builder, String notificationText) {
        // nothing to do
    }


    /**
     * Sent as app_was_running in the notification intent extras.
     */
    protected abstract boolean isAppRunning();

    protected abstract Class<? extends Activity> getActivityClass();
}
