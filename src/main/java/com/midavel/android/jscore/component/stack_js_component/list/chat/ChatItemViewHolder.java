/*
 * Renders a chat row on top of the shared item holder, adding an unread counter, a timestamp and a
 * typing animation. bind first lets the superclass fill the common views. It then sets the counter
 * and styles the timestamp with left and right drawables resolved from the "date" style. Finally
 * it formats the timestamp from the item's epoch-seconds date. When the subtitle style asks for a
 * "bubbles" animation, the typing indicator takes the subtitle's place. Every chat item reports
 * true for withAbbreviation.
 */
package com.midavel.android.jscore.component.stack_js_component.list.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.midavel.android.R;
import com.midavel.android.jscore.component.stack_js_component.list.ItemViewHolder;
import com.midavel.android.jscore.component.stack_js_component.list.ListItemImageModel;
import com.midavel.android.jscore.component.stack_js_component.list.ListItemStyleModel;
import com.midavel.android.jscore.component.stack_js_component.list.ListSection;
import com.midavel.tools.Utils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.misc.Colors;
import com.midavel.tools.view.CompoundDrawableStyle;
import com.midavel.tools.view.ResizeableDrawablesTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ChatItemViewHolder extends ItemViewHolder<JsChatListItem> {
    private ResizeableDrawablesTextView timeStampView;
    private AVLoadingIndicatorView typingIndicatorView;

    ChatItemViewHolder(View itemView) {
        super(itemView);
        timeStampView = itemView.findViewById(R.id.timestamp);
        typingIndicatorView = itemView.findViewById(R.id.typing_indicator);
    }

    @Override
    public void bind(JsChatListItem data, ListSection section, int position) {
        super.bind(data, section, position);

        Context context = itemView.getContext();
        final int unreadCounter = data.messageCount;
        // Zero or negative counts hide the counter with INVISIBLE, so its space in the row stays
        // reserved.
        if (unreadCounter > 0) {
            // The displayed count is capped at 99: 150 shows "99" and 5 shows "5".
            final String counter = String.valueOf(unreadCounter >= 99 ? 99 : unreadCounter);
            counterView.setText(counter);
            ListItemStyleModel counterStyle;
            // If the item has no "counter" style, a default model supplies the colors.
            if (data.styles.get("counter") != null)
                counterStyle = data.styles.get("counter");
            else counterStyle = new ListItemStyleModel();
            // The default background is set before applying the style's colors, so a fallback
            // color is in place.
            counterView.setDefaultBackgroundColor(Color.parseColor("#17b0e1"));
            counterView.applyStyle(null, counterStyle.color, counterStyle.backgroundColor);
            counterView.setVisibility(View.VISIBLE);
        } else counterView.setVisibility(View.INVISIBLE);

        final ListItemStyleModel styleModel = data.styles.get("date") != null
                ? data.styles.get("date") : new ListItemStyleModel();
        final ListItemImageModel dateImage = styleModel.image;
        final ListItemImageModel dateAdditionalImage = styleModel.additionalImage;
        // The second drawable is resolved only inside the first one's callback, so both are
        // available together. The timestamp is styled only from the innermost callback,
        // independently of the setText call that follows.
        com.midavel.android.Utils.resolveDrawable(context,
                dateImage,
                imageDrawable -> com.midavel.android.Utils.resolveDrawable(
                        context,
                        dateAdditionalImage,
                        additionalImageDrawable -> {
                            CompoundDrawableStyle leftStyle = new CompoundDrawableStyle(imageDrawable, dateImage.sizeMultiplier, Utils.yesOrTrue(dateImage.useTemplateRender));
                            CompoundDrawableStyle rightStyle = new CompoundDrawableStyle(additionalImageDrawable, dateAdditionalImage.sizeMultiplier, Utils.yesOrTrue(dateAdditionalImage.useTemplateRender));
                            // Each drawable style is stored under its side of the timestamp text,
                            // together with its size multiplier and template-render flag.
                            final HashMap stylesMap = new HashMap<String, CompoundDrawableStyle>() {{
                                put("left_drawable", leftStyle);
                                put("right_drawable", rightStyle);
                            }};
                            timeStampView.applyStyle(stylesMap,
                                    styleModel.color, styleModel.backgroundColor);
                        }
                ));

        timeStampView.setText(convertTimeStamp(data));
    }

    @Override
    protected void manageSubtitle(Context context, String subtitle, ListItemStyleModel styleModel) {
        // A "bubbles" animation replaces the subtitle with the typing indicator. The indicator
        // color falls back to the style's text color, then to black.
        final boolean displayAnimeIndicator = TextUtils.equals(styleModel.animation.type, "bubbles");
        switchSubtitleMode(displayAnimeIndicator);
        if (displayAnimeIndicator) {
            final int color = Colors.intColor(styleModel.color, Color.BLACK);
            typingIndicatorView.setIndicatorColor(Colors.intColor(styleModel.animation.color, color));
        } else {
            super.manageSubtitle(context, subtitle, styleModel);
        }
    }

    /**
     * The indicator and the subtitle are always shown one at a time, never together.
     */
    protected void switchSubtitleMode(boolean useAnimation) {
        typingIndicatorView.setVisibility(useAnimation ? View.VISIBLE : View.GONE);
        subtitleView.setVisibility(useAnimation ? View.GONE : View.VISIBLE);
    }

    // Today: time only; within the last week: weekday; otherwise the full date
    private String convertTimeStamp(JsChatListItem data) {
        SimpleDateFormat ft = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        final Calendar currentCalendar = Calendar.getInstance();
        final Calendar inputCalendar = makeCalendar(data);
        // Within the same year, a date up to seven days back gets the weekday. With today at day
        // 100, day 93 passes and day 92 gets the full date; later days in the same year also pass.
        // Across New Year, with today at day 3 and a 365-day previous year, the threshold is
        // 3-7+365=361, so day 362 shows its weekday.
        if (currentCalendar.get(Calendar.YEAR) == inputCalendar.get(Calendar.YEAR)
            && currentCalendar.get(Calendar.DAY_OF_YEAR) == inputCalendar.get(Calendar.DAY_OF_YEAR))
            ft = new SimpleDateFormat("HH:mm", Locale.getDefault());
        else if (currentCalendar.get(Calendar.YEAR) == inputCalendar.get(Calendar.YEAR)
            && currentCalendar.get(Calendar.DAY_OF_YEAR) -7 <= inputCalendar.get(Calendar.DAY_OF_YEAR)
            // the last days of the year before, early in January
            || currentCalendar.get(Calendar.YEAR) == inputCalendar.get(Calendar.YEAR) + 1
            && currentCalendar.get(Calendar.DAY_OF_YEAR) -7 + inputCalendar.getActualMaximum(Calendar.DAY_OF_YEAR) <= inputCalendar.get(Calendar.DAY_OF_YEAR))
            ft = new SimpleDateFormat("EEE", Locale.getDefault());
        return ft.format(inputCalendar.getTime());
    }

    /**
     * Builds the calendar from the item's date string, read as seconds since the epoch. If that
     * string is empty, it falls back to the "date" param. If parsing fails, the calendar keeps the
     * current time, so the row shows today's time. Index errors are also reported through
     * FabricUtils.
     */
    private Calendar makeCalendar(JsChatListItem data) {
        final Calendar inputCalendar = Calendar.getInstance();
        try {
            String inputDate = data.date;

            if (inputDate.isEmpty())
                inputDate = String.valueOf(data.params.get("date").toLong());

            // Seconds are converted to milliseconds: "60" becomes 60000.
            inputCalendar.setTimeInMillis(Long.valueOf(inputDate) * 1000);
        } catch (ClassCastException | NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            FabricUtils.logException(e);
            e.printStackTrace();
        }
        return inputCalendar;
    }

    /**
     * Answers true for every chat item, whatever its data.
     */
    @Override
    protected boolean withAbbreviation(JsChatListItem data) {
        return true;
    }
}
