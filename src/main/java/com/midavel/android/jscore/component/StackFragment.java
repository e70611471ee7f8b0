/*
 * Builds the page content of a stack widget: a CoordinatorLayout that holds the subclass's content
 * view, filling the space, and a floating button fixed to the bottom end corner with 16 dp margins
 * that stays hidden until asked for. Subclasses supply their view through createContentView. The
 * created view is replayed to late subscribers through onViewLoaded. The show and hide calls post
 * to the button, so they work from any thread once the view exists.
 */
package com.midavel.android.jscore.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midavel.android.navigation.BXFragment;
import com.midavel.android.view.RippleFloatingActionButton;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Content fragment of a stack widget's page: the widget's view with a floating button above it.
 */
public class StackFragment extends BXFragment {

    /**
     * A BehaviorSubject keeps the last emitted view, so code that subscribes after onViewCreated
     * still gets it; a recreated view is emitted again.
     */
    private final BehaviorSubject<View> onViewLoaded = BehaviorSubject.create();
    /**
     * Stays null until onCreateView runs, which is why getFloatingButton is nullable and the show
     * and hide methods check for it.
     */
    private RippleFloatingActionButton floatingButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The button's behaviour from FABSettings is a CoordinatorLayout.Behavior, which only
        // takes effect on a direct child of a CoordinatorLayout.
        CoordinatorLayout root = new CoordinatorLayout(inflater.getContext());
        // The content is added before the button, so the button draws on top of it.
        root.addView(createContentView(inflater, root), new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        floatingButton = new RippleFloatingActionButton(inflater.getContext());
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px on each side.
        int margin = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        root.addView(floatingButton, params);
        // Hidden by default; showFloatingButton makes it visible.
        floatingButton.setVisibility(View.GONE);
        return root;
    }

    /**
     * The widget's own view; empty here.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Emitted after super.onViewCreated, so subscribers see a view the base fragment has
        // already set up.
        onViewLoaded.onNext(view);
    }

    /**
     * The fragment's view, once it is created; late subscribers get it too.
     */
    public Observable<View> onViewLoaded() {
        return onViewLoaded;
    }

    @Nullable
    public RippleFloatingActionButton getFloatingButton() {
        return floatingButton;
    }

    public void showFloatingButton() {
        if (floatingButton != null) {
            // Posting to the button runs the change on the UI thread, so JS callbacks on other
            // threads may call this.
            floatingButton.post(() -> floatingButton.setVisibility(View.VISIBLE));
        }
    }

    public void hideFloatingButton() {
        if (floatingButton != null) {
            floatingButton.post(() -> floatingButton.setVisibility(View.GONE));
        }
    }
}
