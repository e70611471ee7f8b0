package com.midavel.android.lists;

import android.content.Context;

import com.facebook.drawee.generic.RoundingParams;

/**
 * People to mention: compact rows with small round avatars.
 */
class MentionListAdapter extends BaseListAdapter {
    MentionListAdapter(Context context, ListSettings settings) {
        super(context, settings);
    }

    @Override
    protected ListItemView createItemView() {
        ListItemView view = new ListItemView(context, 28);
        view.icon.getHierarchy().setRoundingParams(RoundingParams.asCircle());
        return view;
    }
}
