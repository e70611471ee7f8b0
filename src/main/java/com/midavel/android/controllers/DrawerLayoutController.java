/*
 * Drives the two side drawers of the activity's drawer layout: whether each may exist, whether the
 * user may swipe it, opening and closing, and which web fragment lives in each. Two flags combine
 * per side, the enable flag and the user lock. A side is unlocked only when it is enabled and not
 * user-locked; otherwise it is locked closed. Layout changes are posted to the UI thread, while
 * open and lock queries read the layout directly. As the layout's listener, it resumes a drawer's
 * fragment on open, pauses it on close, and republishes every drawer event as a string.
 */
package com.midavel.android.controllers;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.midavel.android.R;
import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Управление функционалом боковых панелей
 */
public class DrawerLayoutController implements DrawerLayout.DrawerListener {
	public enum DrawerSide {
		LEFT, RIGHT
	}

	private final SliderContext activity;
	private final DrawerLayoutWebView drawerLayout;
	private boolean isExistLeftDrawer;
	private boolean isExistRightDrawer;
	private boolean userLockLeftDrawer;
	private boolean userLockRightDrawer;
	private Option<WebViewFragment> leftFragment = Option.none();
	private Option<WebViewFragment> rightFragment = Option.none();
	/**
	 * Set when a close is posted and cleared only in onDrawerClosed, so repeated closeDrawers
	 * calls during the closing animation post a single close.
	 */
	private volatile boolean isClosing = false;

	/**
	 * A subject without replay: subscribers see only events emitted after they subscribe, each one
	 * of "Slide", "Opened", "Closed" or "StateChanged".
	 */
	private final Subject<String, String> onDrawerSatateChanged = PublishSubject.create();


	public DrawerLayoutController(final SliderContext activity) {
		this.activity = activity;

		drawerLayout = activity.getDrawerLayout();
		// Registered from construction, so drawer callbacks arrive even before any fragment is
		// set; they then find none and only emit strings.
		drawerLayout.addDrawerListener(this);
	}

	public WebViewFragment getLeft() {
		return leftFragment.getOrNull();
	}

	public WebViewFragment getRight() {
		return rightFragment.getOrNull();
	}

	public Iterable<WebViewFragment> fragments() {
		// Keeps only the sides that hold a fragment, left before right, giving zero, one or two
		// elements.
		return Sequences.sequence(leftFragment, rightFragment).filter(Option::isDefined).map(Option::get).toList();
	}

	public void removeFragments() {
		setLeftFragment(Option.none());
		setRightFragment(Option.none());
	}

	public void setLeftFragment(final Option<WebViewFragment> left) {
		leftFragment = left;
	}

	public void setRightFragment(final Option<WebViewFragment> right) {
		rightFragment = right;
	}

	/**
	 * Установка запрета открытия и закрытия левой боковой панели пользователем
	 */
	public void setUserLockLeftDrawer(boolean isLock) {
		userLockLeftDrawer = isLock;
	}

	/**
	 * Установка запрета открытия и закрытия правой боковой панелью пользователем
	 */
	public void setUserLockRightDrawer(boolean isLock) {
		userLockRightDrawer = isLock;
	}

	public void enableLeftDrawer(boolean isEnable) {
		isExistLeftDrawer = isEnable;
	}

	public void enableRightDrawer(boolean isEnable) {
		isExistRightDrawer = isEnable;
	}

	/**
	 * Открыть левую панель
	 */
	public void openLeft() {
		// Refused when the drawer is disabled or its current lock mode is anything but unlocked,
		// so a drawer locked by lockDrawers cannot be opened from code either.
		if (isExistLeftDrawer && !isDrawerLocked(DrawerSide.LEFT)) {
			openDrawer(DrawerSide.LEFT);
		}
	}

	/**
	 * Открыть правую панель
	 */
	public void openRight() {
		if (isExistRightDrawer && !isDrawerLocked(DrawerSide.RIGHT)) {
			openDrawer(DrawerSide.RIGHT);
		}
	}

	/**
	 * Проверка открыта ли левая панель
	 */
	public boolean isOpenLeft() {
		return isOpenDrawer(DrawerSide.LEFT);
	}

	/**
	 * Проверка открыта ли правая панель
	 */
	public boolean isOpenRight() {
		return isOpenDrawer(DrawerSide.RIGHT);
	}

	/**
	 * Разблокировать управление левой боковой панелью свайпом
	 */
	public void unlockLeftDrawer(boolean isReady) {
		// isReady lets the caller keep an otherwise allowed side locked; passing false always
		// locks it closed.
		if (isExistLeftDrawer && !userLockLeftDrawer && isReady) {
			unlockSpecificDrawer(DrawerSide.LEFT);
		} else {
			lockSpecificDrawer(DrawerSide.LEFT);
		}
	}

	/**
	 * Разблокировать управление правой боковой панелью свайпом
	 */
	public void unlockRightDrawer(boolean isReady) {
		if (isExistRightDrawer && !userLockRightDrawer && isReady) {
			unlockSpecificDrawer(DrawerSide.RIGHT);
		} else {
			lockSpecificDrawer(DrawerSide.RIGHT);
		}
	}

	/**
	 * Закрыть все боковые панели
	 */
	public void closeDrawers() {
		// When neither side is open nothing is posted, so isClosing stays false and no closed
		// callback is awaited.
		if (!isClosing && (isOpenLeft() || isOpenRight())) {
			isClosing = true;
			activity.runOnUiThread(drawerLayout::closeDrawers);
		}
	}

	public void lockDrawers() {
		lockSpecificDrawer(DrawerSide.LEFT);
		lockSpecificDrawer(DrawerSide.RIGHT);
	}

	public void unlockDrawers() {
		if (isExistLeftDrawer && !userLockLeftDrawer) {
			unlockSpecificDrawer(DrawerSide.LEFT);
		} else {
			lockSpecificDrawer(DrawerSide.LEFT);
		}
		if (isExistRightDrawer && !userLockRightDrawer) {
			unlockSpecificDrawer(DrawerSide.RIGHT);
		} else {
			lockSpecificDrawer(DrawerSide.RIGHT);
		}
	}

	/**
	 * Запрет на управление боковой панелью свайпом
	 */
	private void lockSpecificDrawer(final DrawerSide side) {
		activity.runOnUiThread(() -> drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.getDrawerView(side)));
	}

	/**
	 * Разрешение управления боковой панелью свайпом
	 */
	private void unlockSpecificDrawer(final DrawerSide side) {
		activity.runOnUiThread(() -> drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, activity.getDrawerView(side)));
	}

	private void openDrawer(final DrawerSide side) {
		activity.runOnUiThread(() -> drawerLayout.openDrawer(activity.getDrawerView(side)));
	}

	/**
	 * Возвращает, заблокирована ли боковая панель
	 */
	private boolean isDrawerLocked(final DrawerSide side) {
		return drawerLayout.getDrawerLockMode(activity.getDrawerView(side)) != DrawerLayout.LOCK_MODE_UNLOCKED;
	}

	/**
	 * Возвращает открыта ли указанная боковая панель или нет
	 */
	private boolean isOpenDrawer(final DrawerSide side) {
		return drawerLayout.isDrawerOpen(activity.getDrawerView(side));
	}

	// DrawerListener
	// ---------------------------------------------------------------------------------------------------------
	@Override
	public void onDrawerSlide(final View drawerView, final float slideOffset) {
		onDrawerSatateChanged.onNext("Slide");
	}

	@Override
	public void onDrawerOpened(final View drawerView) {
		Fn.ifSome(getWebViewFragmentByDrawerSide(drawerView), WebViewFragment::resumeWeb);
		onDrawerSatateChanged.onNext("Opened");
	}

	@Override
	public void onDrawerClosed(final View drawerView) {
		Fn.ifSome(getWebViewFragmentByDrawerSide(drawerView), WebViewFragment::pauseWeb);
		onDrawerSatateChanged.onNext("Closed");
		// Cleared only after the fragment is paused and the event sent, reopening the guard in
		// closeDrawers.
		isClosing = false;
	}

	@Override
	public void onDrawerStateChanged(final int newState) {
		onDrawerSatateChanged.onNext("StateChanged");
	}

	private Option<WebViewFragment> getWebViewFragmentByDrawerSide(View side) {
		Option<WebViewFragment> result = Option.none();

		int id = side.getId();
		// Drawers are matched by view id; a view with any other id yields none, so no fragment is
		// resumed or paused.
		if (id == R.id.left_drawer) {
			result = leftFragment;
		} else if (id == R.id.right_drawer) {
			result = rightFragment;
		}
		return result;
	}
	// ---------------------------------------------------------------------------------------------------------


	public Observable<String> onDrawerSatateChanged() {
		return onDrawerSatateChanged;
	}
}
