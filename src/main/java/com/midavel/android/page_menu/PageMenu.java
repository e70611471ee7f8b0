package com.midavel.android.page_menu;

import android.graphics.drawable.ColorDrawable;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebViewPage;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/** The slide-down menu of a page: its items in the page's menu list, on the given background. */
public class PageMenu {

	private final PageMenuAdapter adapter;
	private final Subscription subscription;

	public PageMenu(AppActivity activity, WebViewPage page, List<PageMenuItem> items, ColorDrawable background) {
		adapter = new PageMenuAdapter(activity, items, page);
		// take(1) gives the adapter only to the first list view emitted. observeOn keeps
		// setAdapter on the main thread.
		subscription = page.menuListView
				.take(1)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(listView -> {
					listView.setAdapter(adapter);
					listView.setBackground(background);
				}, Throwable::printStackTrace);
	}

	/** Taps on the items. */
	public Observable<PageMenuItem> onClick() {
		return adapter.onClick();
	}

	public void destroy() {
		// Unsubscribing first keeps a list view that arrives late from getting a destroyed
		// adapter.
		subscription.unsubscribe();
		adapter.destroy();
	}
}
