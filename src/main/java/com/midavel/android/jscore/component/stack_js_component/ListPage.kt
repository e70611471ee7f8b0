/*
 * Adds a search feature to a stack page that hosts a searchable list fragment. Clicks on the
 * search button and on the action bar's search bar all lead to showSearch, which publishes the
 * open state, updates the action bar and tells the fragment to show or hide results. The search
 * button exists only after enableSearch is called.
 */
package com.midavel.android.jscore.component.stack_js_component

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View

import com.midavel.android.AppActivity
import com.midavel.android.R
import com.midavel.android.buttons.ButtonSetting
import com.midavel.android.buttons.CustomButtonFactory
import com.midavel.android.jscore.component.stack_js_component.list.SearchableListFragment
import com.midavel.android.plugin.JavascriptEventModule
import com.googlecode.totallylazy.Option

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

class ListPage(context: Context?, fragment: SearchableListFragment<*, *>?, navigatorLevel: String?) : StackPage<SearchableListFragment<*, *>>(context, fragment, navigatorLevel) {
    /**
     * A hot subject, so subscribers see only the states emitted after they subscribe.
     */
    private val searchBarOpened = PublishSubject.create<Boolean>()

    init {

        subscriptions.add(actionBar.flatMap { it.onSearchBarClicked() }
                .subscribe { clickView -> handleSearchBarClick(clickView) })

        // Pressing back in the search bar always closes search, using the fragment's activity.
        subscriptions.add(actionBar.flatMap { it.onSearchBarBackClicked() }
                .subscribe { _ -> showSearch(this.fragment.activity as AppActivity, false) })
    }

    fun enableSearch(activity: AppActivity) {
        val buttonSetting = ButtonSetting()
        buttonSetting.icon = BitmapFactory.decodeResource(activity.resources, R.drawable.b_search)
        val menuButton = CustomButtonFactory(activity).getButtonFromSettings(buttonSetting)

        // Clicks within 1000 ms of an accepted click are dropped, and handling runs on the io
        // scheduler.
        subscriptions.add(menuButton.onButtonClicked()
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe {
                    showSearch(activity, true)
                    JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName)
                })

        setRightButton(Option.some(mutableListOf<View>(menuButton)))
    }

    fun showSearch(activity: AppActivity?, enable: Boolean) {
        searchBarOpened.onNext(enable)
        // take(1) updates the current action bar once, without keeping a subscription to later
        // ones.
        actionBar.take(1).subscribe { it.showSearchBar(activity, enable) }
        fragment.showSearchResults(enable)
    }

    private fun handleSearchBarClick(clickView: Int) {
        val activity = fragment.activity as AppActivity
        // 0 closes the search and 1 submits it; any other value is ignored.
        when (clickView) {
            0 -> showSearch(activity, false)
            1 -> actionBar.take(1).subscribe { it.onSearchSubmit(activity) }
        }
    }

    /**
     * Returned as an Observable, so callers can listen but not emit.
     */
    fun onSearchBarOpened(): Observable<Boolean> {
        return searchBarOpened
    }
}
