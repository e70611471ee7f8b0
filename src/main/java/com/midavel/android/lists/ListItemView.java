package com.midavel.android.lists;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * One list row: icon, title and, in multiple selection, a check box. A click goes to the adapter,
 * which toggles or submits the row.
 */
public class ListItemView extends LinearLayout {
    final SimpleDraweeView icon;
    final TextView title;
    final CheckBox checkBox;
    ListItem item;

    public ListItemView(Context context, int iconSizeDp) {
        super(context);
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((iconSizeDp + 16) * dp);
        setPadding(12 * dp, 4 * dp, 12 * dp, 4 * dp);
        icon = new SimpleDraweeView(context);
        LayoutParams iconParams = new LayoutParams(iconSizeDp * dp, iconSizeDp * dp);
        iconParams.rightMargin = 12 * dp;
        addView(icon, iconParams);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(0xFF333333);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        checkBox = new CheckBox(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }
}
