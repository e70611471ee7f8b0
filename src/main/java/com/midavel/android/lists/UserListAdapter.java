package com.midavel.android.lists;

import android.content.Context;

import com.facebook.drawee.generic.RoundingParams;

/**
 * A list of people: round avatars.
 */
class UserListAdapter extends BaseListAdapter {
    UserListAdapter(Context context, ListSettings settings) {
        super(context, settings);
    }

    @Override
    protected ListItemView createItemView() {
        ListItemView view = super.createItemView();
        view.icon.getHierarchy().setRoundingParams(RoundingParams.asCircle());
        return view;
    }
}
