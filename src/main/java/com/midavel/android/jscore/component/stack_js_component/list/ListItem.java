package com.midavel.android.jscore.component.stack_js_component.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a JS list, as the component sends it. Sizes are in dp; 0 means the layout default.
 */
public class ListItem {
    /**
     * Only the exact value TYPE_BUTTON changes how the row is shown.
     */
    public String type = "";
    /**
     * The id of the row's section.
     */
    public String sectionCode = "";
    public String title = "";
    public String subtitle = "";
    public String shortTitle = "";
    public String imageUrl = "";
    public String color = "";
    public String backgroundColor = "";
    public float height;
    public float imageHeight;
    public boolean checked;
    public boolean unselectable;
    /**
     * ListWidget sets this for the first row of each run of equal sectionCodes; a true value sent
     * by JS is kept.
     */
    public boolean sectionHead;
    public boolean useLetterImage;
    /**
     * The count is shown by the chat row holder.
     */
    public int messageCount;
    public Map<String, ListItemStyleModel> styles = new HashMap<>();
    public List<ListItemAction> actions = new ArrayList<>();

    /**
     * Rows of this type are shown as buttons.
     */
    public static final String TYPE_BUTTON = "button";
}
