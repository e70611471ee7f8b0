/*
 * Adapts a list of page menu items for a list widget, binding each row view to its item and
 * reporting taps through a stream. Each row's click handler pushes its item into one shared
 * subject, which callers subscribe to via onClick(). The page supplies a single color flag for all
 * rows. After destroy() the stream is completed and the flag falls back to false.
 */
package com.midavel.android.page_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.midavel.android.R;
import com.midavel.android.navigation.Page;

import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class PageMenuAdapter extends BaseAdapter {

	/**
	 * One subject is shared by all rows, so subscribers receive taps from every position; a
	 * PublishSubject delivers only taps made after subscribing.
	 */
	private Subject<PageMenuItem, PageMenuItem> onClick = PublishSubject.create();

	private LayoutInflater layoutInflater;
	private List<PageMenuItem> items;
	private Page page;

	public PageMenuAdapter(Context context, List<PageMenuItem> items, Page page) {
		this.layoutInflater = LayoutInflater.from(context);
		this.items = items;
		this.page = page;
	}

	/**
	 * Completing the subject ends every subscription; any later tap is not delivered to
	 * subscribers.
	 */
	public void destroy() {
		onClick.onCompleted();
		page = null;
	}

	public Observable<PageMenuItem> onClick() {
		return onClick;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PageMenuItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The list position doubles as the item id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageMenuItem item = getItem(position);
		// Recycled views are reused as is; the cast assumes the inflated layout's root is a
		// PageMenuItemView.
		PageMenuItemView itemView = (PageMenuItemView) (convertView != null ? convertView :
				layoutInflater.inflate(R.layout.page_menu_item, parent, false));
		// page is null after destroy(), so rows bound later use the plain colors.
		boolean useNavigationBarColor =  page != null ? page.isUseNavigationBarColor() : false;
		itemView.update(item, () -> onClick.onNext(item), useNavigationBarColor);
		return itemView;
	}
}
