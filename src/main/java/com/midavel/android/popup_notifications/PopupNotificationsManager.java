/*
 * Creates, shows, replaces and hides popup notifications inside the notification containers of web
 * fragments, through one shared manager. handleAddAction registers a notification under its group
 * id and id; handleShowAction then builds a fresh copy from those stored params and shows it,
 * keeping at most one visible notification per group. Swipes, taps, auto-hide timers, hide
 * requests and page changes all end in the private hideNotification, which removes the view on the
 * UI thread and fires the onHideAfter callback with id, groupId, extra and isAutoHide. The gesture
 * fields are shared by every touch listener, so they track one gesture at a time.
 */
package com.midavel.android.popup_notifications;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageChanged;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupNotificationsManager {
    private static volatile PopupNotificationsManager uniqueInstance;

    /**
     * Obtained on the first touch-down, cleared on later ones, and recycled and nulled when a
     * gesture ends.
     */
    private VelocityTracker velocityTracker = null;
    /**
     * Group id to (notification id to notification) registered by handleAddAction; show requests
     * look up entries here.
     */
    private static HashMap<String, HashMap<String, PopupNotification>> createdNotifications = new HashMap<>();
    /**
     * Group id to the notification currently on screen in that group.
     */
    private static HashMap<String, PopupNotification> visibleNotifications = new HashMap<>();
    /**
     * Raw screen X of the finger at touch-down.
     */
    private float downClickX;
    /**
     * Offset from the finger to the view's left edge, so the view keeps its grip point while
     * dragged.
     */
    private float viewClickDX;
    /**
     * Horizontal distance in pixels since touch-down; positive means a drag to the right.
     */
    private float distanceX;
    /**
     * Latest horizontal velocity in pixels per second.
     */
    private float velocityX;

    private SliderContext activity;

    /**
     * Subscribing here makes every page change of the default navigator hide all visible
     * notifications.
     */
    private PopupNotificationsManager(final SliderContext activity) {
        this.activity = activity;
        registerClearEvent(activity.getNavigator("LEVEL_ONE_DEFAULT").events);
    }

    /**
     * Only registered notifications are forgotten; views already on screen stay visible.
     */
    public void clear() {
        createdNotifications.clear();
    }

    /**
     * Double-checked locking on the volatile field; a later call with another activity (one
     * recreated, for example) moves the manager to it and to its navigator's page changes.
     */
    public static PopupNotificationsManager getInstance(final SliderContext activity) {
        if (uniqueInstance == null) {
            synchronized (PopupNotificationsManager.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new PopupNotificationsManager(activity);
                }
            }
        }
        if (uniqueInstance.activity != activity) {
            uniqueInstance.activity = activity;
            uniqueInstance.registerClearEvent(activity.getNavigator("LEVEL_ONE_DEFAULT").events);
        }

        return uniqueInstance;
    }

    public void handleAddAction(final JSONObject params) {
        final PopupNotification notification = new PopupNotification(activity, params);
        HashMap<String, PopupNotification> notifications = createdNotifications.get(notification.getGroupId());
        if (notifications == null) {
            notifications = new HashMap<>();
        }

        // A second add with the same group id and id replaces the earlier entry; the map is stored
        // again because it may be new.
        notifications.put(notification.getId(), notification);
        createdNotifications.put(notification.getGroupId(), notifications);

        ((WebViewFragment) notification.getOwner()).executeCallback(params.optString("onCreate"), null);
    }

    public void handleShowAction(final WebViewFragment fragment, final JSONObject params) {
        final Page currentPage = activity.getNavigator("LEVEL_CURRENT").getCurrentPage();
        final PopupNotification paramsNotification = new PopupNotification(activity, params);
        HashMap<String, PopupNotification> groupNotifications = createdNotifications.get(paramsNotification.getGroupId());
        PopupNotification originalNotification = groupNotifications != null
                ? groupNotifications.get(paramsNotification.getId())
                : null;
        // Only a notification that was added earlier, by this same fragment, can be shown.
        if (originalNotification == null || fragment != originalNotification.getOwner()) return;
        // A non-global notification is shown only while its owner is the current web page; for
        // example, it is skipped if a non-web page is current.
        if ((!(currentPage instanceof WebViewPage) || (fragment != currentPage.getFragment())) && !originalNotification.isGlobal()) return;

        // The copy is built from the registered params, so the show request only has to carry the
        // group id and id.
        final PopupNotification newNotification = new PopupNotification(activity, originalNotification.getParams());
        final String groupId = newNotification.getGroupId();
        final View invisibleView = newNotification.getNotificationView();
        // A global notification shown over a page of another type goes to its owner's container.
        final WebViewFragment fragmentPage = currentPage instanceof WebViewPage ? currentPage.as(WebViewPage.class).getFragment() : fragment;
        this.setTouchListener(fragmentPage, invisibleView, newNotification);

        // If the group already shows a notification, the new one takes its place instead of
        // stacking.
        final PopupNotification oldNotification = visibleNotifications.get(groupId);
        if (oldNotification != null) {
            replaceNotification(fragmentPage, oldNotification, newNotification);
        } else {
            showNotification(newNotification, fragmentPage, invisibleView);
        }

        newNotification.setDisplayParent(fragmentPage);
        // The auto-hide timer reads this map only when it fires, so storing the notification after
        // the timer is set still lets it match.
        visibleNotifications.put(groupId, newNotification);
    }

    /**
     * Matching uses only the group id, so whichever notification of that group is visible gets
     * hidden, and it is reported as an auto-hide.
     */
    public void handleHideAction(final JSONObject params) {
        final PopupNotification notification = new PopupNotification(activity, params);
        String groupId = notification.getGroupId();
        final PopupNotification visibleNotification = visibleNotifications.get(groupId);
        final Page currentPage = activity.getNavigator("LEVEL_CURRENT").getCurrentPage();
        // Hiding acts only while a web page is current, on the container the notification was
        // added to.
        if (visibleNotification == null || !(currentPage instanceof WebViewPage)) return;

        final WebViewFragment fragment = visibleNotification.getDisplayParent();
        hideNotification(fragment, visibleNotification, true);
        visibleNotifications.remove(groupId);
    }

    /**
     * Reports isAutoHide as false, unlike hides from timers, replacements and page changes.
     */
    public void hideNotification(PopupNotification notification) {
        hideNotification(notification.getDisplayParent(), notification, false);
        visibleNotifications.remove(notification.getGroupId());
    }

    /**
     * Every event is consumed by returning true. The fragment's pull control is turned off for the
     * length of the gesture and turned back on at up or cancel.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener(final WebViewFragment fragment, final View invisibleView, final PopupNotification notice) {
        invisibleView.setOnTouchListener((v, event) -> {
            final int index = event.getActionIndex();
            final int pointerId = event.getPointerId(index);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (fragment.getPull() != null) {
                        fragment.getPull().setEnabled(false);
                    }

                    downClickX = event.getRawX();
                    // Example: view x 20 and finger at 150 give -130; when the finger moves to 200
                    // the view is placed at 70.
                    viewClickDX = v.getX() - event.getRawX();

                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(event);

                    break;

                case MotionEvent.ACTION_MOVE:
                    velocityTracker.addMovement(event);
                    // The argument 1000 makes the computed velocity pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = VelocityTrackerCompat.getXVelocity(velocityTracker, pointerId);
                    distanceX = event.getRawX() - downClickX;

                    v.animate()
                        .x(event.getRawX() + viewClickDX)
                        .setDuration(0)
                        .start();

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A short touch with almost no horizontal movement counts as a tap
                    if (event.getEventTime() - event.getDownTime() < 100 && Math.abs(distanceX / activity.getResources().getDisplayMetrics().density) < 4) {
                        // A tap snaps the view back to translationX 0 over 50 ms, then runs onTap
                        // and an optional hide.
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(
                                Glider.glide(Skill.QuadEaseOut, 50, ObjectAnimator.ofFloat(v, "translationX", 0.0f))
                        );
                        set.addListener(new OnAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                String callback = notice.getOnTap();
                                JSONObject eventParams = createCallbackParams(notice);

                                if (!callback.isEmpty() && eventParams != null) {
                                    ((WebViewFragment) notice.getOwner()).executeCallback(callback, eventParams.toString());
                                }

                                if (notice.isHideOnTap()) {
                                    hideNotification(fragment, notice, false);
                                    visibleNotifications.remove(notice.getGroupId());
                                }
                            }
                        });
                        set.start();
                    } else {
                        int invisibleViewWidth = v.getWidth();
                        // Since && binds tighter than ||, with width 800 a drag of 120 px hides
                        // the view if its speed is over 500 px/s, while a drag over 400 px hides
                        // it at any speed.
                        boolean needToHide = Math.abs(distanceX) > invisibleViewWidth / 8 && Math.abs(velocityX) > 500 || Math.abs(distanceX) > invisibleViewWidth / 2;

                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(
                                Glider.glide(Skill.QuadEaseOut, 500.0f, ObjectAnimator.ofFloat(v, "translationX", needToHide ? (distanceX >= 0 ? invisibleViewWidth : -invisibleViewWidth) : 0)),
                                Glider.glide(Skill.QuadEaseOut, 500.0f, ObjectAnimator.ofFloat(v, "alpha", needToHide ? 0 : 1))
                        );
                        if (needToHide) {
                            set.addListener(new OnAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    hideNotification(fragment, notice, false);
                                    visibleNotifications.remove(notice.getGroupId());
                                }
                            });
                        }

                        set.start();
                    }

                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }

                    downClickX = 0;
                    distanceX = 0;
                    viewClickDX = 0;
                    velocityX = 0;

                    if (fragment.getPull() != null) {
                        fragment.getPull().setEnabled(true);
                    }

                    break;
            }

            return true;
        });
    }

    /**
     * Without a container nothing is added and no auto-hide timer starts.
     */
    private void showNotification(final PopupNotification notification, final WebViewFragment fragment, final View view) {
        final ViewGroup container = fragment.getNotificationContainer();

        if (container == null) return;

        // The view is added through runOnUiThread, while the timer below is set up at once on the
        // calling thread.
        activity.runOnUiThread(() -> {
            container.addView(view);
        });

        setVisibilityTimeout(notification, fragment, notification.getGroupId(), notification.getAutoHideTimeout());
    }

    /**
     * An index of -1 makes addView append the view at the end.
     */
    private void showNotificationAtPosition(final PopupNotification notification, final WebViewFragment fragment, final View view, final int index) {
        final ViewGroup container = fragment.getNotificationContainer();

        if (container == null) return;

        activity.runOnUiThread(() -> {
            container.addView(view, index);
        });

        setVisibilityTimeout(notification, fragment, notification.getGroupId(), notification.getAutoHideTimeout());
    }

    /**
     * The timeout is in milliseconds; zero or a negative value leaves the notification up until
     * something else hides it. Handler() binds to the calling thread's looper.
     */
    private void setVisibilityTimeout(final PopupNotification notification, final WebViewFragment fragment, final String groupId, long autoHideTimeout) {
        if (autoHideTimeout > 0) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                PopupNotification candidate = visibleNotifications.get(groupId);
                // The identity check makes a timer do nothing if its group has since been hidden
                // or replaced.
                if (candidate != null && candidate == notification) {
                    hideNotification(fragment, candidate, true);
                    visibleNotifications.remove(groupId);
                }
            }, autoHideTimeout);
        }
    }

    /**
     * The view is removed through runOnUiThread, but the callback is sent right away, so it can
     * run before the view is gone.
     */
    private void hideNotification(final WebViewFragment fragment, final PopupNotification notification, boolean isAutoHide) {
        activity.runOnUiThread(() -> {
            final ViewGroup container = fragment.getNotificationContainer();
            if (container != null) {
                container.removeView(notification.getNotificationView());
            }
        });

        JSONObject eventParams = createCallbackParams(notification);
        String callback = notification.getOnHideAfter();

        if (!callback.isEmpty() && eventParams != null) {
            try {
                eventParams.put("isAutoHide", isAutoHide);
                ((WebViewFragment) notification.getOwner()).executeCallback(callback, eventParams.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void replaceNotification(final WebViewFragment fragment, final PopupNotification oldNotification, final PopupNotification newNotification) {
        final View oldView = oldNotification.getNotificationView();
        final View newView = newNotification.getNotificationView();

        // A detached old view gives no position to reuse, so the new one is simply added.
        if (oldView.getParent() != null) {
            ViewGroup parent = (ViewGroup) oldView.getParent();
            // The index is read before the old view is removed, so the new one takes its place in
            // the stacking order; an old view in another page's container gives no index here.
            int indexOfView = parent == fragment.getNotificationContainer() ? parent.indexOfChild(oldView) : -1;

            // The old notification leaves its own display parent and reports isAutoHide as true.
            hideNotification(oldNotification.getDisplayParent(), oldNotification, true);
            showNotificationAtPosition(newNotification, fragment, newView, indexOfView);
        } else {
            showNotification(newNotification, fragment, newView);
        }
    }

    public void registerClearEvent(Herald events) {
        events.subscribe(activity, PageChanged.class, pageChanged -> hideAllVisibleNotifications());
    }

    /**
     * Every visible notification is hidden as an auto-hide; the map is cleared only after the loop
     * so the key set is not changed while it is iterated.
     */
    private void hideAllVisibleNotifications() {
        for (String notificationKey : visibleNotifications.keySet())
        {
            final PopupNotification notification = visibleNotifications.get(notificationKey);
            hideNotification(notification.getDisplayParent(), notification, true);
        }

        visibleNotifications.clear();
    }

    /**
     * Returns null only when a put fails; callers then skip their callback.
     */
    private JSONObject createCallbackParams(PopupNotification notification) {
        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("id", notification.getId());
            eventParams.put("groupId", notification.getGroupId());
            eventParams.put("extra", notification.getExtra());

            return eventParams;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
