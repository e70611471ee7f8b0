package com.midavel.android.navigation;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One stack of pages in a navigator: the primary layer, or a modal ("ordinary") layer above it.
 * Each page's PageFragment lives in the layer's own container; only the current page is shown.
 * Changes of the shown page are posted as PageChanged on events, and every page removed is
 * detached, emitted on Navigator.onPageRemove and disposed. Called on the UI thread.
 */
public class NavigationLayer {
    /**
     * PRIMARY is the bottom layer; ORDINARY layers are opaque and take touches.
     */
    public enum Type { PRIMARY, ORDINARY }

    /**
     * Receives PageChanged whenever the current page or the page count changes the shown page.
     */
    public final Herald events = new Herald();

    private final Type type;
    private final SliderContext activity;
    private final ViewGroup parent;
    private final FrameLayout container;
    /**
     * Copy-on-write, so pages() and iteration stay consistent while pages are removed.
     */
    private final List<Page> pages = new CopyOnWriteArrayList<>();
    /**
     * -1 exactly when the layer is empty; otherwise it indexes the shown page.
     */
    private volatile int current = -1;

    public NavigationLayer(ViewGroup parent, Type type, SliderContext activity) {
        this.parent = parent;
        this.type = type;
        this.activity = activity;
        container = new FrameLayout(activity);
        // A fresh id per layer, so fragment transactions target this layer's container and no
        // other.
        container.setId(View.generateViewId());
        if (type != Type.PRIMARY) {
            // a modal layer covers the layers below and keeps their touches
            container.setBackgroundColor(Color.WHITE);
            container.setClickable(true);
        }
        // Added last to the parent, so each new layer is drawn above the earlier ones.
        parent.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public boolean isPrimary() {
        return type == Type.PRIMARY;
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    public int getPageCount() {
        return pages.size();
    }

    public Sequence<Page> pages() {
        return Sequences.sequence(new ArrayList<>(pages));
    }

    public boolean contains(Page page) {
        return pages.contains(page);
    }

    public int indexOf(Page page) {
        return pages.indexOf(page);
    }

    public Page getPage(int index) {
        return pages.get(index);
    }

    public int getCurrentPageIndex() {
        return current;
    }

    public Page getFirstPage() {
        return pages.isEmpty() ? null : pages.get(0);
    }

    public Page getLastPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public Page getCurrentPage() {
        // current is read once, so the bounds check and get use the same index.
        final int index = current;
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    private FragmentManager fragments() {
        final FragmentManager manager = activity.getSupportFragmentManager();
        // Once the activity's fragment manager is destroyed, callers update only the page list and
        // run no transaction.
        return manager.isDestroyed() ? null : manager;
    }

    /**
     * Appends the page; with switchTo it becomes the shown page, else it is added hidden.
     */
    public void addPage(Page page, boolean switchTo) {
        final Page previous = getCurrentPage();
        pages.add(page);
        page.setLayer(Option.some(this));

        final FragmentManager manager = fragments();
        if (manager != null) {
            final FragmentTransaction transaction = manager.beginTransaction()
                    .add(container.getId(), page.pageFragment());
            // The first page is always shown and made current, even when switchTo is false.
            if (switchTo || previous == null) {
                if (previous != null)
                    transaction.hide(previous.pageFragment());
            } else {
                transaction.hide(page.pageFragment());
            }
            // Allowing state loss keeps a change made after the state was saved from throwing.
            transaction.commitAllowingStateLoss();
        }

        if (switchTo || previous == null) {
            current = pages.size() - 1;
            events.post(new PageChanged());
        }
    }

    /**
     * Shows the page at index and hides the others; an index outside the layer is ignored.
     */
    public void switchToPage(int index) {
        // Switching to the page already shown does nothing and posts no event.
        if (index < 0 || index >= pages.size() || index == current)
            return;
        final FragmentManager manager = fragments();
        if (manager != null) {
            final FragmentTransaction transaction = manager.beginTransaction();
            // Every other page is hidden, not only the previous current one.
            for (int i = 0; i < pages.size(); i++) {
                final PageFragment fragment = pages.get(i).pageFragment();
                if (i == index)
                    transaction.show(fragment);
                else
                    transaction.hide(fragment);
            }
            transaction.commitAllowingStateLoss();
        }
        current = index;
        events.post(new PageChanged());
    }

    // goes back one page, dropping the pages after it
    public void switchToPreviousPage() {
        // Switching comes before removal, so the removed pages are never current and post no
        // further events. For example, with pages 0..2 and current 2, page 1 is shown and page 2
        // removed. On the first page nothing happens.
        final int index = current - 1;
        if (index >= 0) {
            switchToPage(index);
            removeAfter(index);
        }
    }

    public void removeLastPage() {
        if (!pages.isEmpty())
            removePage(pages.size() - 1);
    }

    // removes every page after index
    public void removeAfter(int index) {
        // Runs from the end, so the indices still to be removed do not shift. An index of -1
        // removes every page.
        for (int i = pages.size() - 1; i > index && i >= 0; i--)
            removePage(i);
    }

    public void clear() {
        for (int i = pages.size() - 1; i >= 0; i--)
            removePage(i);
    }

    private void removePage(int index) {
        final Page page = pages.get(index);
        final boolean wasCurrent = index == current;
        final PageFragment fragment = page.pageFragment();
        // Removing below the current page keeps the same page current. Removing the current page
        // moves current to the page below it. For example, with current 2, removing index 0 leaves
        // current 1 on the same page.
        pages.remove(index);
        if (current >= index)
            current--;

        final FragmentManager manager = fragments();
        if (fragment != null) {
            // The content is detached before the fragment is removed.
            fragment.detachContent();
            if (manager != null)
                manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // Listeners get the page before it is disposed.
        Navigator.onPageRemove.onNext(page);
        page.dispose();

        if (pages.isEmpty()) {
            current = -1;
            events.post(new PageChanged());
        } else if (wasCurrent) {
            // the page below the removed one is shown
            current = Math.max(current, 0);
            if (manager != null)
                manager.beginTransaction().show(pages.get(current).pageFragment()).commitAllowingStateLoss();
            events.post(new PageChanged());
        }
    }

    /**
     * The current page is about to be closed: its menu and the soft keyboard go first.
     */
    public void onBeforePageClose() {
        final Page page = getCurrentPage();
        if (page != null)
            page.hideMenu();
        // With no focused view the keyboard is left as it is, since no window token is at hand.
        final View focus = activity.getCurrentFocus();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * The layer is on top again after the layers above it were removed.
     */
    public void onSwitchedTo() {
        final Page page = getCurrentPage();
        final FragmentManager manager = fragments();
        if (page != null && manager != null)
            manager.beginTransaction().show(page.pageFragment()).commitAllowingStateLoss();
        // Posted even when the layer is empty, so listeners re-read the top layer.
        events.post(new PageChanged());
    }

    public void dispose() {
        // Clearing first removes and disposes every page, and posts its last PageChanged, before
        // the proxy is dropped and the container detached.
        clear();
        events.setProxy(null);
        parent.removeView(container);
    }
}
