package com.midavel.android.lists;

import java.util.List;

/**
 * One load of list data: the rows in category order, the categories, and for disk file lists the
 * storage and folder they show.
 */
public class ListData {
    /**
     * The lists are kept as given, not copied. ListFragment reads the items' selected state from
     * them.
     */
    public final List<ListItem> items;
    public final List<ListItem.Category> categories;
    public final String storageId;
    public final String folderId;

    public ListData(List<ListItem> items, List<ListItem.Category> categories, String storageId, String folderId) {
        this.items = items;
        this.categories = categories;
        // The parser fills these with "" when the JSON has no ids.
        this.storageId = storageId;
        this.folderId = folderId;
    }
}
