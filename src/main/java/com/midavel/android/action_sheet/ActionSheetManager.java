/*
 * Sheets are kept by id, and all of them share one overlay and container. show moves the chosen
 * sheet's item views into the container and attaches the overlay to the host; hide detaches the
 * overlay and empties the container. The shown flag makes hide act once per show, so the listener
 * hears one hide for each show. The sheets map and each sheet's item list are locked because
 * create, remove and addItem may run off the UI thread.
 */
package com.midavel.android.action_sheet;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The action sheets of one page. show(id) fills the sheet container with that sheet's title and
 * items and slides it over the bottom of the host view on a dimmed overlay; a tap on the overlay
 * hides it. Calls may come from any thread; view work runs on the UI thread.
 */
public class ActionSheetManager {
    public interface Listener {
        void onShowSheet(ActionSheet sheet);

        void onHideSheet();

        void onHideSheetAtSend();
    }

    private final AppActivity activity;
    private final ViewGroup host;
    private final Map<String, ActionSheet> sheets = new HashMap<>();
    private final FrameLayout overlay;
    private final LinearLayout container;
    private Listener listener;
    private boolean shown;

    public ActionSheetManager(AppActivity activity, android.view.View host) {
        this.activity = activity;
        // A host that is not a ViewGroup cannot hold the overlay, so the activity's content view
        // is used instead.
        this.host = host instanceof ViewGroup ? (ViewGroup) host : (ViewGroup) activity.findViewById(android.R.id.content);
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x66000000);
        overlay.setOnClickListener(v -> hide());
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        // Clickable so that a tap on the sheet itself stops here and does not reach the overlay's
        // listener, which would hide the sheet.
        container.setClickable(true);
        overlay.addView(container, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public ActionSheet create(String id, String title) {
        ActionSheet sheet = new ActionSheet(activity, id, title);
        synchronized (sheets) {
            // Creating a sheet with an id already in use replaces the earlier sheet.
            sheets.put(id, sheet);
        }
        return sheet;
    }

    public void remove(String id) {
        synchronized (sheets) {
            sheets.remove(id);
        }
    }

    /** The view holding the shown sheet's rows; it is emptied on every show. */
    public ViewGroup getContainer() {
        return container;
    }

    public void show(String id) {
        final ActionSheet sheet;
        synchronized (sheets) {
            sheet = sheets.get(id);
        }
        // An unknown or removed id shows nothing and does not call the listener.
        if (sheet == null)
            return;
        activity.runOnUiThread(() -> {
            container.removeAllViews();
            if (!TextUtils.isEmpty(sheet.title)) {
                TextView titleView = new TextView(activity);
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
                titleView.setPadding(pad, pad, pad, pad);
                titleView.setGravity(Gravity.CENTER);
                titleView.setText(sheet.title);
                container.addView(titleView);
            }
            synchronized (sheet.itemViews) {
                for (BXActionSheetItemView item : sheet.itemViews) {
                    // A view can have only one parent, so an item still attached elsewhere is
                    // detached before it is added here.
                    if (item.getParent() != null)
                        ((ViewGroup) item.getParent()).removeView(item);
                    container.addView(item);
                }
            }
            // Showing again without a hide leaves the overlay attached; only the container's rows
            // are rebuilt, and the overlay is not added twice.
            if (overlay.getParent() == null)
                host.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.bringToFront();
            shown = true;
            if (listener != null)
                listener.onShowSheet(sheet);
        });
    }

    public void hide() {
        hide(false);
    }

    /** Hides the sheet because its content is being sent; the listener may keep its state. */
    public void hideAtSend() {
        hide(true);
    }

    private void hide(boolean atSend) {
        activity.runOnUiThread(() -> {
            // A hide without a show, or a second hide, does nothing, so the listener is told only
            // once.
            if (!shown)
                return;
            shown = false;
            host.removeView(overlay);
            container.removeAllViews();
            if (listener != null) {
                if (atSend)
                    listener.onHideSheetAtSend();
                else
                    listener.onHideSheet();
            }
        });
    }

    public void clear() {
        // Off the UI thread, this hide is only posted and runs after the listener has been set to
        // null below, so the listener is not told of it.
        hide();
        synchronized (sheets) {
            sheets.clear();
        }
        listener = null;
    }
}
