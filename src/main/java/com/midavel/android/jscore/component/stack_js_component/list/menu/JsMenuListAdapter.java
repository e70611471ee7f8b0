/*
 * Supplies the menu list with its own row layouts by overriding the adapter's item and button
 * holder factories. Item rows reuse the shared item binding, then hide the divider on section
 * heads and show an unread count capped at 99. Their section header is hidden on the first row.
 * Button rows show the section title and show a divider only on section heads.
 */
package com.midavel.android.jscore.component.stack_js_component.list.menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.jscore.component.stack_js_component.list.ItemViewHolder;
import com.midavel.android.jscore.component.stack_js_component.list.JSListAdapter;
import com.midavel.android.jscore.component.stack_js_component.list.ListItem;
import com.midavel.android.jscore.component.stack_js_component.list.ListItemStyleModel;
import com.midavel.android.jscore.component.stack_js_component.list.ListSection;

class JsMenuListAdapter extends JSListAdapter<ListItem> {

    JsMenuListAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Inflates the menu item layout in place of the default item row.
     */
    @Override
    protected ItemViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater) {
        return new MenuItemViewHolder(
                inflater.inflate(R.layout.js_menu_list_item, parent, false));
    }

    /**
     * Inflates the menu button layout in place of the default button row.
     */
    @Override
    protected ButtonViewHolder createButonViewHolder(ViewGroup parent, LayoutInflater inflater) {
        return new MenuButtonViewHolder(
                inflater.inflate(R.layout.js_menu_list_button, parent, false));
    }

    protected static class MenuItemViewHolder extends ItemViewHolder<ListItem> {
        private View sectionContainer;

        MenuItemViewHolder(View itemView) {
            super(itemView);
            sectionContainer = itemView.findViewById(R.id.section_container);
        }

        @Override
        public void bind(ListItem data, ListSection section, int position) {
            super.bind(data, section, position);
            // A section head starts a new group, so the divider above it is dropped.
            if (data.sectionHead)
                dividerView.setVisibility(View.GONE);
            final int unreadCounter = data.messageCount;
            // Unlike chat rows, an empty counter here uses GONE and frees its space. A count of
            // 120 is shown as 99.
            if (unreadCounter > 0) {
                final int counter = unreadCounter < 0 ? 0 : (unreadCounter - 99 > 0) ? 99 : unreadCounter;
                counterView.setText(String.valueOf(counter));
                ListItemStyleModel counterStyle;
                // If the item has no "counter" style, a default model supplies the colors.
                if (data.styles.get("counter") != null)
                    counterStyle = data.styles.get("counter");
                else counterStyle = new ListItemStyleModel();
                counterView.applyStyle(null, counterStyle.color, counterStyle.backgroundColor);
                counterView.setVisibility(View.VISIBLE);
            } else counterView.setVisibility(View.GONE);
        }

        @Override
        protected void manageSection(ListSection section, boolean doApply, int position) {
            // An empty section title hides the text but not necessarily the container.
            sectionView.setText(section.title);
            sectionView.setVisibility(section.title.isEmpty() ? View.GONE : View.VISIBLE);
            // The container shows only when doApply is true and the row is not the first. At
            // position 0 it stays hidden even with doApply true.
            sectionContainer.setVisibility(!doApply || position == 0 ? View.GONE : View.VISIBLE);
        }
    }


    protected static class MenuButtonViewHolder extends ButtonViewHolder {
        private TextView sectionTextView;
        private View sectionDivider;

        MenuButtonViewHolder(View itemView) {
            super(itemView);
            sectionDivider = itemView.findViewById(R.id.section_divider);
            sectionTextView = itemView.findViewById(R.id.section_text);
        }

        @Override
        public void bind(ListItem data, ListSection section, int position) {
            super.bind(data, section, position);
            sectionTextView.setText(section.title);
            sectionTextView.setVisibility(section.title.isEmpty() ? View.GONE : View.VISIBLE);
            // Only section-head buttons show the divider; all other buttons hide it on every bind.
            sectionDivider.setVisibility(data.sectionHead ? View.VISIBLE : View.GONE);
        }
    }

}
