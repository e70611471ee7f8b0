/*
 * Fills one list row from a ListItem model and its ListSection. bind() sets row and icon sizes
 * first, then the divider, section header and background, up to three swipe actions, the icon, the
 * styled title and subtitle, and finally the avatar badges. The constructor looks up the child
 * views and records their layout sizes and text sizes from the layout, so any model value of zero
 * or less falls back to those defaults. Extra methods switch the row into checkbox mode and read
 * or toggle its checked state.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.midavel.android.R;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.swipe_menu.SwipeRevealLayout;
import com.midavel.tools.Utils;
import com.midavel.tools.graphics.DrawableUtils;
import com.midavel.tools.misc.Colors;
import com.midavel.tools.view.CompoundDrawableStyle;
import com.midavel.tools.view.ResizeableDrawablesTextView;
import com.midavel.tools.view.StyleableCounter;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ItemViewHolder<MODEL extends ListItem> extends BaseViewHolder<MODEL, ListSection> {

    /**
     * Taken from system metrics and used to turn model sizes given in dp into pixels.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Static, but every constructor overwrites it with the same dimension resource.
     */
    private static int listActionImageSize;

    protected View dividerView;
    protected TextView sectionView;
    protected View cellItem;
    protected CheckBox checkBox;
    protected View iconContainer;
    protected SimpleDraweeView iconView;
    protected SimpleDraweeView leftTopBadge;
    protected SimpleDraweeView rightBottomBadge;
    protected ResizeableDrawablesTextView titleView;
    protected ResizeableDrawablesTextView subtitleView;
    protected ImageView followIconView;
    protected SwipeRevealLayout swipeLayout;
    protected StyleableCounter counterView;
    protected LinearLayout actionContainer;

    /**
     * Read before any bind changes the views, so they keep the layout's original sizes for the
     * fallbacks.
     */
    private int itemHeightPx;
    private int iconSizePx;
    private float defaultTitleSize;
    private float defaultSubtitleSize;
    private float defaultSectionTitleSize;

    public ItemViewHolder(View itemView) {
        super(itemView);
        final Resources resources = itemView.getContext().getResources();
        dividerView = itemView.findViewById(R.id.item_divider);
        sectionView = itemView.findViewById(R.id.section);
        cellItem = itemView.findViewById(R.id.cell_item);
        checkBox = itemView.findViewById(R.id.check_box);
        iconContainer = itemView.findViewById(R.id.badged_icon);
        iconView = itemView.findViewById(R.id.icon);
        leftTopBadge = itemView.findViewById(R.id.left_top_badge);
        rightBottomBadge = itemView.findViewById(R.id.right_bottom_badge);
        titleView = itemView.findViewById(R.id.title);
        subtitleView = itemView.findViewById(R.id.subtitle);
        followIconView = itemView.findViewById(R.id.follow_icon);
        swipeLayout = itemView.findViewById(R.id.swipe_layout);
        counterView = itemView.findViewById(R.id.counter);
        // The action views are looked up inside the swipe layout, not the whole item view.
        actionContainer = swipeLayout.findViewById(R.id.action_container);
        itemHeightPx = swipeLayout.getLayoutParams().height;
        iconSizePx = iconContainer.getLayoutParams().height;
        listActionImageSize = resources.getDimensionPixelSize(R.dimen.js_list_action_image_size);
        defaultTitleSize = titleView.getTextSize();
        defaultSubtitleSize = subtitleView.getTextSize();
        defaultSectionTitleSize = sectionView.getTextSize();
    }


    @Override
    public void onItemClick(View.OnClickListener listener) {
        cellItem.setOnClickListener(listener);
    }

    @Override
    public void bind(MODEL model, ListSection section, int position) {
        Context context = itemView.getContext();

        // The checkbox is null-checked here because the inflated layout may not contain one.
        if (checkBox != null)
            checkBox.setChecked(model.checked);

        manageLayoutParams(model, section);
        manageDivider(position);
        manageSection(section, model.sectionHead, position);

        // Model colors that Colors.intColor cannot use fall back to white.
        int backgroundColor = Colors.intColor(model.backgroundColor, Color.WHITE);
        itemView.setBackgroundColor(backgroundColor);
        // Unselectable rows get a plain color, while the others get a state drawable built from
        // the background color and #c9c9c9.
        cellItem.setBackground(!model.unselectable
                ? Colors.createStatesDrawable(backgroundColor, Color.parseColor("#c9c9c9"))
                : new ColorDrawable(backgroundColor));

        populateActionContainer(context, model);

        manageIcon(model);

        // A missing style entry is replaced by an empty model, so the calls below always get an
        // object with default fields.
        ListItemStyleModel title = model.styles.get("title") != null ? model.styles.get("title") : new ListItemStyleModel();

        manageTitle(context, model.title, title);

        ListItemStyleModel subtitle = model.styles.get("subtitle") != null ? model.styles.get("subtitle") : new ListItemStyleModel();

        manageSubtitle(context, model.subtitle, subtitle);

        ListItemStyleModel avatar = model.styles.get("avatar") != null ? model.styles.get("avatar") : new ListItemStyleModel();

        // The avatar's image goes to the bottom-right badge and its additionalImage to the
        // top-left badge, both tinted with avatar.color when template rendering is on.
        final ListItemImageModel avatarBottomRight = avatar.image;
        final ListItemImageModel avatarTopLeft = avatar.additionalImage;
        com.midavel.android.Utils.resolveDrawable(context, avatarBottomRight, rightBottomDrawable ->
                applyBadgeDrawable(rightBottomBadge,
                        rightBottomDrawable,
                        avatar.color,
                        Utils.yesOrTrue(avatarBottomRight.useTemplateRender)));

        com.midavel.android.Utils.resolveDrawable(context, avatarTopLeft, leftTopDrawable ->
                applyBadgeDrawable(leftTopBadge,
                        leftTopDrawable,
                        avatar.color,
                        Utils.yesOrTrue(avatarTopLeft.useTemplateRender)));
    }

    private void manageLayoutParams(MODEL model, ListSection section) {

        //manage section height
        ViewGroup.LayoutParams params = sectionView.getLayoutParams();
        // A section height of 30 on a density of 2.0 gives 60 px; zero or less makes the header
        // wrap its content.
        params.height = section.height > 0 ? (int) (section.height * density) : ViewGroup.LayoutParams.WRAP_CONTENT;
        sectionView.setLayoutParams(params);

        //manage top level item view height
        params = swipeLayout.getLayoutParams();
        // A model height of zero or less restores the height recorded from the layout, undoing any
        // height a reused holder set earlier.
        params.height = model.height > 0 ? (int) (model.height * density) : itemHeightPx;
        swipeLayout.setLayoutParams(params);

        //manage icon height
        params = iconContainer.getLayoutParams();
        // The icon stays square, so width and height get the same pixel value.
        params.width = params.height = model.imageHeight > 0 ? (int) (model.imageHeight * density) : iconSizePx;
        iconContainer.setLayoutParams(params);
    }

    protected void manageTitle(Context context, String text, ListItemStyleModel titleStyleModel) {

        final ListItemImageModel titleImage = titleStyleModel.image;
        final ListItemImageModel titleAdditionalImage = titleStyleModel.additionalImage;

        // The two drawables are resolved one inside the other, and the styling runs only in the
        // inner callback, once both are available.
        com.midavel.android.Utils.resolveDrawable(context, titleImage, imageDrawable ->
                com.midavel.android.Utils.resolveDrawable(context, titleAdditionalImage, additionalImageDrawable -> {

                    final CompoundDrawableStyle leftStyle = new CompoundDrawableStyle(imageDrawable, titleImage.sizeMultiplier, Utils.yesOrTrue(titleImage.useTemplateRender));
                    final CompoundDrawableStyle rightStyle = new CompoundDrawableStyle(additionalImageDrawable, titleAdditionalImage.sizeMultiplier, Utils.yesOrTrue(titleAdditionalImage.useTemplateRender));

                    Map<String, CompoundDrawableStyle> modifiers = new HashMap<String, CompoundDrawableStyle>() {{
                        put("left_drawable", leftStyle);
                        put("right_drawable", rightStyle);
                    }};

                    final FontStyle styleFont = titleStyleModel.font;

                    // A non-empty font color takes priority over the style's own color.
                    final String colorString = !styleFont.color.isEmpty() ? styleFont.color : titleStyleModel.color;

                    titleView.applyStyle(modifiers, colorString, titleStyleModel.backgroundColor);

                    // Truncated to int: size 15 at density 2.625 gives 39.375, which becomes 39
                    // px; size zero keeps the layout's title size.
                    int textSize = (int) (styleFont.size > 0 ? styleFont.size * density : defaultTitleSize);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    titleView.setTypeface(null, styleFont.getTextTypeface());
                }));

        // The text is set outside the callbacks, so it appears whatever the drawables turn out to
        // be.
        titleView.setText(com.midavel.android.Utils.getHtmlFreeText(text));
    }

    protected void manageSubtitle(Context context, String text, ListItemStyleModel subtitleStyleModel) {
        // An empty subtitle skips both the text and the styling and is only hidden.
        final boolean visible = !text.isEmpty();

        if (visible) {
            subtitleView.setText(com.midavel.android.Utils.getHtmlFreeText(text));

            final ListItemImageModel subtitleImage = subtitleStyleModel.image;
            final ListItemImageModel subtitleAdditionalImage = subtitleStyleModel.additionalImage;

            com.midavel.android.Utils.resolveDrawable(context, subtitleImage, imageDrawable ->
                    com.midavel.android.Utils.resolveDrawable(context, subtitleAdditionalImage, additionalImageDrawable -> {

                        // The image model is drawn on the left and the additional image on the
                        // right.
                        final CompoundDrawableStyle leftStyle = new CompoundDrawableStyle(imageDrawable, subtitleImage.sizeMultiplier, Utils.yesOrTrue(subtitleImage.useTemplateRender));
                        // Built the same way as the title's styles.
                        final CompoundDrawableStyle rightStyle = new CompoundDrawableStyle(additionalImageDrawable, subtitleAdditionalImage.sizeMultiplier, Utils.yesOrTrue(subtitleAdditionalImage.useTemplateRender));

                        Map<String, CompoundDrawableStyle> modifiers = new HashMap<String, CompoundDrawableStyle>() {{
                            put("left_drawable", leftStyle);
                            put("right_drawable", rightStyle);
                        }};

                        final FontStyle styleFont = subtitleStyleModel.font;

                        final String colorString = !styleFont.color.isEmpty() ? styleFont.color : subtitleStyleModel.color;

                        subtitleView.applyStyle(modifiers, colorString, subtitleStyleModel.backgroundColor);

                        // Falls back to the subtitle's layout size when the font gives no size.
                        int textSize = (int) (styleFont.size > 0 ? styleFont.size * density : defaultSubtitleSize);
                        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        subtitleView.setTypeface(null, styleFont.getTextTypeface());
                    }));

        }

        subtitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void populateActionContainer(Context context, MODEL model) {
        // Only the first three actions are shown; the container must have at least three TextView
        // children, and extra actions are ignored.
        final Iterator<ListItemAction> iterator = model.actions.iterator();
        for (int i = 0; i < 3; i++) {
            TextView textView = (TextView) actionContainer.getChildAt(i);
            if (iterator.hasNext()) {
                ListItemAction action = iterator.next();
                textView.setTag(action.identifier);
                textView.setText(action.title);
                // Color.parseColor throws IllegalArgumentException for a color string it cannot
                // parse.
                textView.setBackgroundColor(Color.parseColor(action.color));
                // A row without an icon, or with one that does not resolve, shows none.
                textView.setCompoundDrawables(null, null, null, null);
                if (!action.iconName.isEmpty()) {
                    Drawable drawable = DrawableUtils.getDrawableByName(context, action.iconName);
                    if (drawable != null) {
                        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        // The icon is tinted white and sized to the shared action image size, then
                        // placed above the text.
                        drawable.setBounds(0, 0, listActionImageSize, listActionImageSize);
                        textView.setCompoundDrawables(null, drawable, null, null);
                    }
                }
                textView.setVisibility(View.VISIBLE);
            } else
                textView.setVisibility(View.GONE);
        }
    }

    protected void applyBadgeDrawable(ImageView view, @Nullable Drawable drawable, @Nullable String color, boolean isTemplate) {
        // A null drawable clears the image but leaves the badge's visibility as it was.
        if (drawable != null) {
            view.setVisibility(View.VISIBLE);
            // The tint is applied only when template rendering is on and a color is given.
            if (isTemplate && !TextUtils.isEmpty(color))
                drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        }

        view.setImageDrawable(drawable);
    }

    protected void manageIcon(MODEL model) {
        // Model colors that cannot be used fall back to #556574 as the icon's background.
        int iconColor = Colors.intColor(model.color, Color.parseColor("#556574"));

        iconView.getHierarchy().setBackgroundImage(new ColorDrawable(iconColor));

        boolean shouldBeUsedAbbreviation = withAbbreviation(model);

        if (shouldBeUsedAbbreviation) {
            // Letters are taken from the title after markup is stripped and shown as the
            // placeholder until an image loads.
            TextDrawable textDrawable = com.midavel.android.Utils.createAbbreviationDrawable(com.midavel.android.Utils.getHtmlFreeText(model.title));
            iconView.getHierarchy().setPlaceholderImage(textDrawable);
        } else {
            iconView.getHierarchy().setPlaceholderImage(null);
        }

        boolean isImageApplied = applyImageIcon(model.imageUrl);

        // The icon area is hidden only when there is neither an abbreviation nor an image.
        iconContainer.setVisibility(!shouldBeUsedAbbreviation && !isImageApplied ? View.GONE : View.VISIBLE);
    }

    protected boolean applyImageIcon(String imageUrl) {
        // An empty URL or one ending in "blank.gif" counts as no image, and any previous image is
        // cleared.
        final boolean hasImage = !imageUrl.isEmpty() && !imageUrl.endsWith("blank.gif");

        if (hasImage) {
            // The decode size uses the layout's icon size, not the model's imageHeight.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(UrlRecognizer.getFinalURL(imageUrl)))
                    .setResizeOptions(new ResizeOptions(iconSizePx, iconSizePx))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(iconView.getController())
                    .setImageRequest(request)
                    .build();
            iconView.setController(controller);
        } else
            iconView.setImageURI((Uri) null);
        return hasImage;
    }

    protected void manageSection(ListSection section, boolean headSection, int position) {
        // The header shows only for the first item of a section that has a non-empty title.
        boolean visible = headSection && !section.title.isEmpty();
        if (visible) {
            final ListItemSectionStyle styleModel = section.styles.get("title") != null ? section.styles.get("title") : new ListItemSectionStyle();
            final String colorValue = styleModel.getTextColor();
            sectionView.setTextColor(Colors.intColor(colorValue, Color.parseColor("#c9c9c9")));

            final FontStyle styleFont = styleModel.font;
            // Unlike the title, the section text size is not rounded down before it is set.
            sectionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleFont.size > 0 ? styleFont.size * density : defaultSectionTitleSize);
            sectionView.setTypeface(null, styleFont.getTextTypeface());

            sectionView.setBackgroundColor(Colors.intColor(section.backgroundColor, Color.WHITE));
            sectionView.setText(section.title);
            sectionView.setVisibility(View.VISIBLE);
        } else
            sectionView.setVisibility(View.GONE);
    }


    public void manageDivider(int position) {
        // The first row, position 0, has no divider above it.
        dividerView.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
    }

    public void enableCheckBox() {
        // The checkbox takes the place of the follow icon.
        checkBox.setVisibility(View.VISIBLE);
        followIconView.setVisibility(View.GONE);
    }

    public boolean switchCheckBox() {
        // Flips the checkbox and returns the new state, so the caller can record it without
        // reading it back.
        boolean checked = !checkBox.isChecked();
        checkBox.setChecked(checked);
        return checked;
    }

    public void showSection(boolean isFirst) {
        sectionView.setVisibility(isFirst ? View.VISIBLE : View.GONE);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    protected boolean withAbbreviation(MODEL model) {
        // A hook that subclasses can override to decide when the letter placeholder is used.
        return model.useLetterImage;
    }
}
