// Stand-in for the tab of the app's modified roughike BottomBar (no registry serves it): an icon with an
// active and an inactive image and a badge count, written from the app's callers.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class BottomBarTab extends FrameLayout {

    /**
     * The look the tabs of one bar share.
     */
    public static class Config {
        public int badgeBackgroundColor = Color.RED;
        public int badgeTextColor = Color.WHITE;
        public boolean badgesHideWhenActive = true;
    }

    private final ImageView iconView;
    private final TextView badgeView;
    private Config config = new Config();
    private int indexInContainer;
    private int iconResId;
    private int inactiveIconResId;
    private int badgeCount;
    private boolean active;

    public BottomBarTab(Context context) {
        super(context);
        final int iconSize = dp(24);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(iconSize, iconSize, Gravity.CENTER));
        badgeView = new TextView(context);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth(dp(16));
        badgeView.setPadding(dp(4), 0, dp(4), 0);
        badgeView.setVisibility(GONE);
        addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.START));
        setClickable(true);
    }

    public void setConfig(Config config) {
        this.config = config;
        updateBadge();
    }

    public void setIndexInContainer(int index) {
        indexInContainer = index;
    }

    public int getIndexInContainer() {
        return indexInContainer;
    }

    public void setIconResId(int resId) {
        iconResId = resId;
        updateIcon();
    }

    public void setInactiveIconResId(int resId) {
        inactiveIconResId = resId;
        updateIcon();
    }

    /**
     * Hides the badge at 0 or less.
     */
    public void setBadgeCount(int count) {
        badgeCount = count;
        updateBadge();
    }

    void setActive(boolean active) {
        this.active = active;
        updateIcon();
        updateBadge();
    }

    /**
     * Puts the badge on the icon's top right corner, as the layout now places the icon.
     */
    public void updateBadgePosition() {
        badgeView.setX(iconView.getX() + iconView.getWidth() - badgeView.getWidth() / 2f);
        badgeView.setY(Math.max(0, iconView.getY() - badgeView.getHeight() / 2f));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBadgePosition();
    }

    private void updateIcon() {
        final int resId = active || inactiveIconResId == 0 ? iconResId : inactiveIconResId;
        if (resId != 0) {
            iconView.setImageResource(resId);
        }
    }

    private void updateBadge() {
        final boolean hidden = badgeCount <= 0 || (active && config.badgesHideWhenActive);
        badgeView.setVisibility(hidden ? GONE : VISIBLE);
        badgeView.setText(String.valueOf(badgeCount));
        badgeView.setTextColor(config.badgeTextColor);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(config.badgeBackgroundColor);
        background.setCornerRadius(dp(8));
        badgeView.setBackground(background);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
