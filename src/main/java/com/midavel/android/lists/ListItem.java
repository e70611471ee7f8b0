package com.midavel.android.lists;

import com.googlecode.totallylazy.Option;

/**
 * One row of a list page: its title, optional icon and the category (section) it came in.
 */
public class ListItem {
    /** A category of list data, e.g. "users" with its display title. */
    public static class Category {
        private final String id;
        private final String title;

        public Category(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String id() {
            return id;
        }

        public String title() {
            return title;
        }
    }

    private final String title;
    private final Option<String> iconUri;
    private final Category category;
    private boolean selected;

    public ListItem(String title, Option<String> iconUri, Category category) {
        this.title = title;
        this.iconUri = iconUri;
        this.category = category;
    }

    public String title() {
        return title;
    }

    public Option<String> iconUri() {
        return iconUri;
    }

    public Category category() {
        return category;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
