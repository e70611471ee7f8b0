/*
 * Builds a floating row of reaction icons over an activity's content view and places it next to a
 * target view. The constructor sets density-scaled defaults, and the chained setters overwrite
 * them. build() fills the icon list from a raw XML resource when none were added and can append a
 * delete entry. It then computes the row's bounds and screen position, lets the view copy what it
 * needs, and connects the view's callbacks to the manager. set(manager) and on(target) must come
 * before build(), which uses both.
 */
package com.midavel.android.posting_form.fast_reactions;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.tools.graphics.GraphicUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FastReactionSliderBuilder
{
    public ArrayList<FastReaction> list;
    public int backgroundResId;
    public int size;
    public int margin;
    public int padding;
    /**
     * Index 0 holds the horizontal alignment and index 1 the vertical one; setAlignment writes
     * into this same array.
     */
    public Align[] aligns;
    public boolean withDelButton;

    /**
     * Computed in adjustPosition relative to the view's own origin; the view keeps this Rect for
     * hit-testing finger moves.
     */
    public Rect boundary;
    /**
     * Set when the row is placed below the target, so the view lifts hovered icons downward
     * instead of upward.
     */
    public boolean isReversed;

    private Activity activity;
    public ViewGroup layout;
    public FastReactionSliderView view;
    public FastReactionSliderManager manager;
    public View target;
    public FastReactionSliderManager.OnReactionSelectedListener onSelectedlistener;

    public FastReactionSliderBuilder(Activity activity)
    {
        this.activity = activity;
        layout = activity.findViewById(android.R.id.content);
        view = new FastReactionSliderView(activity);

        list = new ArrayList<>();
        backgroundResId = R.drawable.fast_reactions_background;
        size = (int) GraphicUtils.dimenToPx(activity, 32);
        margin = (int) GraphicUtils.dimenToPx(activity, 4);
        // Padding follows the icon size, and both setIconSize overloads reset it as well.
        padding = size;
        aligns = new Align[]{ Align.LEFT, Align.TOP };
        isReversed = false;
    }

    public FastReactionSliderBuilder set(FastReactionSliderManager manager){
        this.manager = manager;
        return this;
    }

    public FastReactionSliderBuilder on(View target)
    {
        this.target = target;
        return this;
    }

    public FastReactionSliderBuilder addIcon(@DrawableRes int iconResId, String text)
    {
        list.add(new FastReaction(activity.getResources().getDrawable(iconResId), text));
        return this;
    }

    public FastReactionSliderBuilder setIconSize(float dimen) {
        size = (int)GraphicUtils.dimenToPx(activity, dimen);
        padding = size;
        return this;
    }

    public FastReactionSliderBuilder setIconSize(int size){
        this.size = size;
        padding = this.size;
        return this;
    }

    public FastReactionSliderBuilder setIconMargin(float dimen){
        margin = (int)GraphicUtils.dimenToPx(activity, dimen);
        return this;
    }

    public FastReactionSliderBuilder setIconMargin(int margin){
        this.margin = margin;
        return this;
    }

    public FastReactionSliderBuilder setSliderBackground(int backgroundResId){
        this.backgroundResId = backgroundResId;
        return this;
    }

    /**
     * Horizontal should be LEFT, RIGHT or CENTER and vertical TOP or BOTTOM; any other value falls
     * to the default branch, which is LEFT or TOP.
     */
    public FastReactionSliderBuilder setAlignment(Align horizontal, Align vertical){
        aligns[0] = horizontal;
        aligns[1] = vertical;
        return this;
    }

    public FastReactionSliderBuilder setOnSelectedListener(FastReactionSliderManager.OnReactionSelectedListener listener){
        onSelectedlistener = listener;
        return this;
    }

    public FastReactionSliderBuilder withDeleteButton(boolean isShowed){
        withDelButton = isShowed;
        return this;
    }

    public FastReactionSliderManager build()
    {
        // With no icons added, the list is replaced with the built-in set.
        if(list.isEmpty())
            list = loadBuildinIcons();

        // Appended after all other icons, so the delete entry always has the last index the view
        // reports.
        if(withDelButton)
            list.add(new FastReaction(activity.getResources().getDrawable(R.drawable.account_icon_delete_gray), "delete"));

        // Must run before view.build, which copies boundary and isReversed from this builder.
        adjustPosition();
        view.build(this);

        manager.set(this);
        view.setListener(manager);
        return manager;
    }

    private void adjustPosition()
    {
        // Vertical padding is doubled to leave room for icons that scale and lift while hovered.
        view.setPadding(padding, padding*2, padding, padding*2);

        int itemSize = size + margin + margin;
        // Example: size 32 and margin 4 give padding 32 and itemSize 40, so 5 icons give the Rect
        // (32, 32, 232, 168).
        boundary = new Rect(
                padding,
                padding,
                padding+list.size()*itemSize,
                padding*4+itemSize);

        int[] location = new int[2];
        target.getLocationOnScreen(location);

        float x, y;
        // Edge cases come first: a right-aligned row that would start left of the layout is pinned
        // so its icons start at x 0. A left-aligned row that would pass the right edge is shifted
        // so its last icon ends at the layout's right.
        if(location[0]-boundary.left < layout.getLeft() && aligns[0] == Align.RIGHT)
            x = -boundary.left;
        else if (location[0]+boundary.right > layout.getRight() && aligns[0] == Align.LEFT)
            x = layout.getRight()-boundary.right;
        else
        switch (aligns[0])
        {
            // LEFT lines up the first icon with the target's left edge. CENTER puts the middle of
            // boundary over the target's middle.
            case LEFT: default: x = location[0]-boundary.left; break;
            case RIGHT: x = location[0]+target.getWidth()-boundary.right-margin*2; break;
            case CENTER: x = location[0]+target.getWidth()/2-(boundary.left+boundary.right)/2; break;
        }

        // A TOP row that would rise above the layout flips below the target and marks itself
        // reversed.
        if(location[1]-boundary.bottom+padding < layout.getTop() && aligns[1] == Align.TOP)
        {
            y = location[1]+target.getHeight()-padding*2;
            isReversed = true;
        }
        else if (location[1]+boundary.bottom > layout.getBottom() && aligns[1] == Align.BOTTOM)
            y = location[1]-boundary.bottom+padding*2;
        else
        switch (aligns[1])
        {
            // Example: target at y 500 with padding 32 and boundary bottom 168 gives y = 500 - 168
            // + 32 = 364.
            case TOP: default: y = location[1]-boundary.bottom+padding; break;
            case BOTTOM: y = location[1]+target.getHeight()-padding*2; isReversed = true; break;
        }

        view.setX(x);
        view.setY(y);
    }

    /**
     * Each element child of the raw XML names a resource in resourceId, with the resource type
     * included because getIdentifier gets no default type. Its label comes from text. Non-element
     * nodes such as whitespace are skipped, and an element missing either attribute makes
     * getNamedItem return null and the call throw.
     */
    private ArrayList<FastReaction> loadBuildinIcons()
    {
        ArrayList<FastReaction> icons = new ArrayList<>();

        Resources resources = activity.getResources();
        NodeList root = Utils.readXmlDocument(resources.openRawResource(R.raw.fast_reactions)).get().getChildNodes();

        for(int i = 0; i < root.getLength(); i++)
        {
            Node node = root.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE)
            {
                int resId = resources.getIdentifier(node.getAttributes().getNamedItem("resourceId").getTextContent(), null, activity.getPackageName());
                String text = node.getAttributes().getNamedItem("text").getTextContent();
                icons.add(new FastReaction(resources.getDrawable(resId), text));
            }
        }
        return icons;
    }

    public enum Align { LEFT, RIGHT, TOP, BOTTOM, CENTER }
}
