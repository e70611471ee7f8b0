/*
 * Renders each ListItem picked in the token field as a rounded chip inflated from a layout.
 * Optional JSON keys override its colours, an icon URI adds a cached avatar, and the label falls
 * back through two name keys to a default string.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.ListItem;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

public class ContactsCompletionView extends TokenCompleteTextView<ListItem> {

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(ListItem person) {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TokenView token = (TokenView)inflater.inflate(R.layout.post_recipient_token, (ViewGroup)getParent(), false);

        // The item must be a JsonListItem; any other ListItem makes the cast throw.
        JSONObject json = Option.some(person).map(JsonListItem.class::cast).get().json;

        // Each colour is applied only when its key is present and parses; otherwise the inflated
        // token keeps its own default.
        Fn.ifSome(
                JsonUtils.optString(json, "bubble_background_color").flatMap(Utils::parseColor),
                token::setDefaultBackgroundColor);

        Fn.ifSome(
                JsonUtils.optString(json, "bubble_text_color").flatMap(Utils::parseColor),
                token::setDefaultTextColor);

        Fn.ifSome(
                JsonUtils.optString(json, "bubble_selected_background_color").flatMap(Utils::parseColor),
                token::setSelectedBackgroundColor);

        Fn.ifSome(
                JsonUtils.optString(json, "bubble_selected_text_color").flatMap(Utils::parseColor),
                token::setSelectedTextColor);

        ImageUpdater updater = new ImageUpdater(getContext());
        // The URI's string form is the cache key. The name padding changes so the label leaves
        // room for the avatar.
        Fn.ifSome(person.iconUri(), url -> {
            String id = url.toString();
            token.setAvatar(updater.getFromCache(id));
            token.getName().setPadding(getResources().getDimensionPixelSize(R.dimen.list_searchbar_token_padding_with_avatar), 0, getResources().getDimensionPixelSize(R.dimen.list_searchbar_token_padding_without_avatar), 0);
        });

        // Built after the colour overrides so it uses the final default background; the large
        // radius rounds the chip's ends.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(token.getDefaultBackgroundColor());
        drawable.setCornerRadius(90f);
        token.setBackground(drawable);

        // Tries "name", then "NAME", then the app's unknown string.
        token.setName(
                JsonUtils.optString(json, "name")
                        .orElse(() -> JsonUtils.optString(json, "NAME"))
                        .getOrElse(getResources().getString(R.string.unknown)),
                token.getDefaultTextColor());

        return token;
    }
}
