/*
 * Hosts a page's content fragment inside the page_fragment layout and publishes its
 * PageFragmentView to Page. setContent must be called before the view is created, because
 * onViewCreated adds contentFragment as a child fragment and then emits the view through a
 * replaying subject. view() replays that single view on the main thread to every subscriber.
 * onDestroyView completes the subject, and onDetach clears the child fragment manager.
 */
package com.midavel.android.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.action_sheet.ActionSheetManager;

import java.lang.reflect.Field;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.ReplaySubject;
import rx.subjects.Subject;

public class PageFragment extends Fragment {

    /**
     * Static across all instances, so each content fragment tag gets a distinct number, such as
     * com.midavel.android.navigation.PageFragment(0) and then PageFragment(1).
     */
    private static int counter;

    private Fragment contentFragment;

    private final Subject<PageFragmentView, PageFragmentView> viewSubject =
            ReplaySubject.create();

    /**
     * take(1) completes after the first view, cache() keeps that view for late subscribers, and
     * observeOn moves delivery to the main thread. If the subject completes before any view
     * arrives, subscribers receive only completion.
     */
    private final Observable<PageFragmentView> viewObservable = viewSubject
            .take(1)
            .cache()
            .observeOn(AndroidSchedulers.mainThread());
    private ActionSheetManager actionSheetManager = null;

    public Fragment getContentFragment() {
        return contentFragment;
    }

    public Observable<PageFragmentView> view() {
        return viewObservable;
    }

    void setContent(Fragment contentFragment) {
        this.contentFragment = contentFragment;
    }

    /**
     * Removes the content on the UI thread with commitNowAllowingStateLoss, so the removal applies
     * at once even after state is saved. It is skipped when either fragment is not added, and
     * contentFragment is cleared only after the removal.
     */
    void detachContent() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (isAdded() && contentFragment.isAdded()) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    fragmentManager
                            .beginTransaction()
                            .remove(contentFragment)
                            .commitNowAllowingStateLoss();
                    contentFragment = null;
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // сбрасываем mChildFragmentManager через reflection
        try {
            // Sets the support Fragment's private child fragment manager field to null, so a later
            // attach builds a new manager; a missing or inaccessible field is rethrown as
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(PageFragment.this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A finishing activity gets no child content, no view emission and no action sheet
        // manager.
        if (!getActivity().isFinishing()) {
            PageFragmentView pageFragmentView = view.findViewById(R.id.main_content);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(pageFragmentView.contentContainer().getId(), contentFragment,
                            String.format("%s(%s)", getClass().getName(), counter++))
                    .commit();
            // Emitted right after commit(), which is asynchronous, so subscribers may see the view
            // before the child fragment is actually added.
            viewSubject.onNext(pageFragmentView);
            actionSheetManager = new ActionSheetManager((AppActivity) getActivity(), (View) pageFragmentView.getParent());
        }
    }

    @Override
    public void onDestroyView() {
        // Completing the subject ends any pending take(1) waits; a completed subject ignores later
        // onNext calls, so a recreated view would not be emitted.
        viewSubject.onCompleted();
        if (actionSheetManager != null) {
            actionSheetManager.clear();
        }
        super.onDestroyView();
        App.getRefWatcher(getActivity()).watch(this);
    }

    public ActionSheetManager getActionSheetManager() {
        return actionSheetManager;
    }
}
