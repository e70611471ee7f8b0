package com.midavel.android.lists;

import android.view.View;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.util.List;

/**
 * What a sub-list takes over from the list that opened it.
 */
class ParentListData {
    private ListSettings.SelectionMode selectionMode;
    private boolean showtitle;
    private boolean showNotifiers;
    private boolean stackFromBottom;
    private boolean showSearchField;
    private Fn.VoidUnary<Iterable<ListItem>> onSubmit;
    private Option<String> fallbackTitle = Option.none();
    private Option<List<View>> leftButton = Option.none();
    private Option<List<View>> rightButton = Option.none();
    private Fn.VoidProcedure onClose = () -> {};

    static ParentListData create() {
        return new ParentListData();
    }

    ParentListData withSelectionMode(ListSettings.SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    ParentListData withShowtitle(boolean showtitle) {
        this.showtitle = showtitle;
        return this;
    }

    ParentListData withShowNotifiers(boolean showNotifiers) {
        this.showNotifiers = showNotifiers;
        return this;
    }

    ParentListData withStackFromBottom(boolean stackFromBottom) {
        this.stackFromBottom = stackFromBottom;
        return this;
    }

    ParentListData withShowSearchField(boolean showSearchField) {
        this.showSearchField = showSearchField;
        return this;
    }

    ParentListData withOnSubmit(Fn.VoidUnary<Iterable<ListItem>> onSubmit) {
        this.onSubmit = onSubmit;
        return this;
    }

    ParentListData withFallbackTitle(Option<String> fallbackTitle) {
        this.fallbackTitle = fallbackTitle;
        return this;
    }

    ParentListData withLeftButton(Option<List<View>> leftButton) {
        this.leftButton = leftButton;
        return this;
    }

    ParentListData withRightButton(Option<List<View>> rightButton) {
        this.rightButton = rightButton;
        return this;
    }

    ParentListData withOnClose(Fn.VoidProcedure onClose) {
        this.onClose = onClose;
        return this;
    }

    ListSettings.SelectionMode selectionMode() {
        return selectionMode;
    }

    boolean showtitle() {
        return showtitle;
    }

    boolean showNotifiers() {
        return showNotifiers;
    }

    boolean stackFromBottom() {
        return stackFromBottom;
    }

    boolean showSearchField() {
        return showSearchField;
    }

    Fn.VoidUnary<Iterable<ListItem>> onSubmit() {
        return onSubmit;
    }

    Option<String> fallbackTitle() {
        return fallbackTitle;
    }

    Option<List<View>> leftButton() {
        return leftButton;
    }

    Option<List<View>> rightButton() {
        return rightButton;
    }

    Fn.VoidProcedure onClose() {
        return onClose;
    }
}
