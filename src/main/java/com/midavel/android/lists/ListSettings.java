package com.midavel.android.lists;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

/**
 * How a ListFragment shows and selects its rows. onSubmit and onItemClickListener are read when
 * used, so they may be replaced after the list is built.
 */
public class ListSettings {
    public enum SectionMode { USER_DEFINED, ALPHABETIC, DISABLED }

    public enum SelectionMode { DISABLED, SINGLE, MULTIPLE }

    public interface OnItemClickListener {
        /** @return true when the tap was handled (a link or sub-list opened). */
        boolean onItemClick(ListItem item);
    }

    public Option<String> type = Option.none();
    public SectionMode sectionMode = SectionMode.DISABLED;
    public SelectionMode selectionMode = SelectionMode.DISABLED;
    public String footerText = "";
    public boolean showSearchField;
    public boolean stackFromBottom;
    public Option<Integer> defaultItemIconResourceId = Option.none();
    public Fn.VoidUnary<Iterable<ListItem>> onSubmit = items -> {};
    public OnItemClickListener onItemClickListener = item -> false;
}
