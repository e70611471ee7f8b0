/*
 * Turns list items into compact tiles that show a short title and an optional icon. The adapter
 * inflates one layout per holder and, on bind, makes a click push the bound item into
 * itemSelected. The holder then fills the title and builds the icon. The icon gets a colored
 * background, an optional letter placeholder and an image loaded through Fresco, resized to the
 * icon container's height. The whole container is hidden when there are neither letters nor an
 * image.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amulyakhare.textdrawable.TextDrawable;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.tools.misc.Colors;
import com.midavel.tools.view.ResizeableDrawablesTextView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import org.jetbrains.annotations.NotNull;

public class SublistAdapter extends JSListAdapter<ListItem> {

    public SublistAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public @NonNull
    BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SublistViewHolder(LayoutInflater.from(activity).inflate(R.layout.js_sublist_item, parent, false));
    }

    @Override
    protected void bind(ListItem data, ListSection section, int position, BaseViewHolder holder) {
        // The click emits the bound item itself, so subscribers get the data rather than the
        // position.
        holder.onItemClick(view -> itemSelected.onNext(data));
    }

    public static class SublistViewHolder extends BaseViewHolder<ListItem, Object> {
        /**
         * Static, so every holder shares one value. Each constructor overwrites it with its own
         * container's layout height, and all later image requests use that value.
         */
        private static int maxIconSize;
        ResizeableDrawablesTextView titleView;
        SimpleDraweeView iconView;
        View iconContainer;

        public SublistViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            iconView = itemView.findViewById(R.id.icon);
            iconContainer = itemView.findViewById(R.id.badged_icon);
            maxIconSize = iconContainer.getLayoutParams().height;
        }

        @Override
        public void bind(ListItem data, Object payload, int position) {
            // An empty shortTitle falls back to the first word of the HTML-stripped title:
            // "<b>Inbox</b> today" gives "Inbox". A title with no space is used whole.
            String title = data.shortTitle;
            if (title.isEmpty()) {
                if (data.title.contains(" "))
                    title = Utils.getHtmlFreeText(data.title).split(" ")[0];
                else
                    title = Utils.getHtmlFreeText(data.title);
            }
            titleView.setText(title);
            manageIcon(data);
        }

        private void manageIcon(@NotNull ListItem data) {
            // The background is set on every bind so a recycled view never keeps the previous
            // item's color. "#556574" is the default passed to Colors.intColor.
            @ColorInt int iconBgnd = Colors.intColor(data.color, Color.parseColor("#556574"));
            iconView.getHierarchy().setBackgroundImage(new ColorDrawable(iconBgnd));
            final boolean withAbbreviation = data.useLetterImage;

            if (withAbbreviation) {
                TextDrawable abbreviation = Utils.createAbbreviationDrawable(Utils.getHtmlFreeText(data.title));
                iconView.getHierarchy().setPlaceholderImage(abbreviation);
            } else {
                // The placeholder is cleared so a recycled view does not keep the previous item's
                // letters.
                iconView.getHierarchy().setPlaceholderImage(null);
            }
            final boolean withImage = applyImageIcon(data.imageUrl);
            // The container stays visible if either the letters or a loaded image can fill it.
            iconContainer.setVisibility(withAbbreviation || withImage ? View.VISIBLE : View.GONE);
        }

        private boolean applyImageIcon(@NotNull String imageLink) {
            boolean iconDrawn = false;
            // Empty links and links ending in "blank.gif" both count as having no image.
            if (!imageLink.isEmpty() && !imageLink.endsWith("blank.gif")) {
                final Uri imageURI = Uri.parse(UrlRecognizer.getFinalURL(imageLink));
                final ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(imageURI)
                        .setResizeOptions(new ResizeOptions(maxIconSize, maxIconSize))
                        .build();
                final PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                // Passing the current controller lets Fresco reuse it when a holder is rebound.
                DraweeController controller = controllerBuilder.setOldController(iconView.getController()).setImageRequest(imageRequest).build();
                iconView.setController(controller);
                iconDrawn = true;
            } else {
                // This clears any image left over from an earlier binding.
                iconView.setImageURI((Uri) null);
            }
            return iconDrawn;
        }
    }
}
