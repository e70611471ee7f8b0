/*
 * Keeps one Navigator per bottom-bar tab and drives the bottom bar that switches between them.
 * initBottomBar wires the bar's select, reselect and interceptor callbacks to the private
 * handlers. Those handlers find the navigator by tab id, show or hide containers, animate the
 * switch and update the status bar from the new current page. Lookups by level, container or
 * current tab fall back to the LEVEL_ONE_DEFAULT navigator. clearNavigators tears down the bar and
 * resets the stack to that single navigator, while two subjects tell subscribers about tab taps
 * and bar setup until destroy completes them.
 */
package com.midavel.android.navigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.tabs.TabModel;
import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.fabric.FabricUtils;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaWebView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Stack для всех Navigator в каждом из всех табов.
 */
@SuppressWarnings("WeakerAccess")
public class NavigatorStack {
  /**
   * Event bus that initBottomBar subscribes the bar wrapper to for modal-layer events;
   * disableBottomBar removes that subscription.
   */
  private final Herald events = new Herald();
  /**
   * The list is synchronized, but iterating it still needs an explicit lock on the list, which
   * each loop over it in this class takes.
   */
  private final List<Navigator> navigators = Collections.synchronizedList(new ArrayList<Navigator>());

  /**
   * destroy sets this to null, and the null checks in initBottomBar, clearNavigators and the
   * animation filter rely on that.
   */
  private SliderContext context;
  private BottomBar bottomBar;
  /**
   * The bar's parent view; it is moved into the activity's bottom_bar_container and later removed
   * from it.
   */
  private ViewGroup bottomBarWrapper;
  /**
   * Holds the configuration and keyboard subscriptions; disableBottomBar clears them so a later
   * initBottomBar can add fresh ones.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();
  /**
   * Emits null on every tap the bar reports, whether a new selection, a reselection or an
   * intercepted repeat click.
   */
  private PublishSubject<?> onTabSelect = PublishSubject.create();
  /**
   * Emits once at the end of each initBottomBar call.
   */
  private PublishSubject<?> tabInitialized = PublishSubject.create();

  public boolean withBottomBar;

  //////////////////////////////////////////////////////////////////////////////
  /** Телефон, режим с BottomBar */
  public static final String LEVEL_ONE_DEFAULT = "LEVEL_ONE_DEFAULT";
  /**
   * getNavigatorByLevel matches these level names ignoring case.
   */
  public static final String LEVEL_TWO = "LEVEL_TWO";
  public static final String LEVEL_THREE = "LEVEL_THREE";
  public static final String LEVEL_FOUR = "LEVEL_FOUR";
  public static final String LEVEL_FIVE = "LEVEL_FIVE";

  /** Текущий таб */
  public static final String LEVEL_CURRENT = "LEVEL_CURRENT";
  //////////////////////////////////////////////////////////////////////////////

  /** Список доступных уровней навигатора */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Level {};

  public NavigatorStack(SliderContext context) {
    this.context = context;
  }

  public Observable<?> onTabSelectListener() {
    return onTabSelect;
  }

  public Observable<?> onTabInitialized() {
    return tabInitialized;
  }

  /**
   * Must run before tab selections arrive, since the handlers below read bottomBar; it can be
   * called again after disableBottomBar.
   */
  public void initBottomBar(BottomBar bottomBar) {
    // Read before the wrapper is added to the container below, so disableBottomBar can later
    // remove the same view.
    bottomBarWrapper = (ViewGroup) bottomBar.getParent();

    this.bottomBar = bottomBar;
    this.bottomBar.setBadgesHideWhenActive(false);

    if (context != null) {
      // Recomputes each tab's badge position after a configuration change; the filter skips events
      // that arrive after disableBottomBar has nulled the bar.
      subscriptions.add(
        context.onConfigurationChanged()
          .observeOn(AndroidSchedulers.mainThread())
          .onBackpressureDrop()
          .filter(config -> this.bottomBar != null)
          .subscribe(config -> {
            synchronized (navigators) {
              for (Navigator navigator : navigators) {
                BottomBarTab tab = this.bottomBar.getTabWithId(navigator.getTabId());
                if (tab != null) {
                  tab.updateBadgePosition();
                }
              }
            }
          })
      );
    }

    // The change is posted to the UI handler, so it runs on the main thread; an opened modal layer
    // hides the bar and a closed one shows it again.
    events()
      .subscribe(bottomBarWrapper, OnModalLayerEvent.class,
        event -> Utils.UI_HANDLER.post(() -> setBottomBarVisibility(
          event.isOpened() ? BottomBar.GONE : BottomBar.VISIBLE
        ))
      );

    ////////////////////////////////////////////////////////////////////////
    // BottomBar Events

    this.bottomBar.setOnTabSelectListener(tabId -> {
      onTabSelect.onNext(null);
      onTabSelectionHandler(tabId);
    });

    this.bottomBar.setOnTabReselectListener(tabId -> {
      onTabSelect.onNext(null);
      onTabReSelectionHandler(tabId);
    });

    // Only repeat clicks with equal old and new ids are handled here; any other change returns
    // false and is left to the bar.
    this.bottomBar.setTabSelectionInterceptor((oldTabId, newTabId) -> {
      // a click on the already selected tab is handled here and consumed
      if (oldTabId == newTabId) {
        onTabSelect.onNext(null);
        onTabReClickedHandler(newTabId);
        return true;
      }

      return false;
    });

    ////////////////////////////////////////////////////////////////////////

    if (context != null) {
      ViewGroup container = context.findViewById(R.id.bottom_bar_container);
      container.addView(bottomBarWrapper);

      // The bar is shown only when the current page is not modal, the navigator's top layer is
      // primary and the keyboard is closed; a null isOpen counts as closed through
      // Boolean.TRUE.equals. A modal page leaves the visibility as it is.
      subscriptions.add(
        context.getKeyboardOpen()
          .observeOn(AndroidSchedulers.mainThread())
          .onBackpressureDrop()
          .subscribe(isOpen -> {
            Page page = getCurrentNavigator().getCurrentPage();
            if (page != null) {
              if (!page.isModal()) {
                setBottomBarVisibility(
                  getCurrentNavigator().topLayer().isPrimary() && !Boolean.TRUE.equals(isOpen)
                    ? BottomBar.VISIBLE : BottomBar.GONE
                );
              }
            }
          })
      );
    }

    // Emitted last, after all listeners are attached and the wrapper is in place.
    tabInitialized.onNext(null);
  }

  /**
   * Does nothing once disableBottomBar has nulled the bar, which covers a modal-layer callback
   * that was already posted.
   */
  private void setBottomBarVisibility(int visibility) {
    if (isBottomBarInitialized())
      bottomBar.setVisibility(visibility);
  }

  /**
   * Only builds and configures the tab; nothing here attaches it to the bar.
   */
  public BottomBarTab addTab(int index, TabModel tab, BottomBarTab.Config config) {
    BottomBarTab bottomTab = new BottomBarTab(context);

    bottomTab.setConfig(config);
    bottomTab.setIndexInContainer(index);

    // Icon names are compared ignoring case, so "Chat" picks the chat icons; any other name falls
    // back to the menu icons, both here and for the inactive icon below.
    bottomTab.setIconResId(tab.imageName.equalsIgnoreCase("bell")
      ? R.drawable.icon_bottom_active_notifications
      : tab.imageName.equalsIgnoreCase("chat")
        ? R.drawable.icon_bottom_active_chat
        : tab.imageName.equalsIgnoreCase("menu_2")
          ? R.drawable.icon_bottom_active_menu
          : tab.imageName.equalsIgnoreCase("stream")
            ? R.drawable.icon_bottom_active_stream
            : tab.imageName.equalsIgnoreCase("task")
              ? R.drawable.icon_bottom_active_tasks
              : tab.imageName.equalsIgnoreCase("openlines")
                ? R.drawable.icon_bottom_active_openlines
              : R.drawable.icon_bottom_active_menu
    );

    bottomTab.setInactiveIconResId(tab.imageName.equalsIgnoreCase("bell")
      ? R.drawable.icon_bottom_notifications
      : tab.imageName.equalsIgnoreCase("chat")
        ? R.drawable.icon_bottom_chat
        : tab.imageName.equalsIgnoreCase("menu_2")
          ? R.drawable.icon_bottom_menu
          : tab.imageName.equalsIgnoreCase("stream")
            ? R.drawable.icon_bottom_stream
            : tab.imageName.equalsIgnoreCase("task")
              ? R.drawable.icon_bottom_tasks
              : tab.imageName.equalsIgnoreCase("openlines")
                ? R.drawable.icon_bottom_openlines
              : R.drawable.icon_bottom_menu
    );

    // Maps the index to a fixed id: 0 gives tab_one_default, 2 gives tab_three, and 4 or anything
    // larger, such as 7, gives tab_five, so there are only five distinct tab ids.
    bottomTab.setId(
      index == 0
        ? R.id.tab_one_default
        : index == 1
          ? R.id.tab_two
          : index == 2
            ? R.id.tab_three
            : index == 3 ? R.id.tab_four : R.id.tab_five
    );

    return bottomTab;
  }

  public void disableBottomBar() {
    // Subscriptions are dropped at once, while the view removal is queued on the UI thread.
    subscriptions.clear();
    events().unsubscribe(bottomBarWrapper);

    // bottomBar becomes null only when this runnable runs, so isBottomBarInitialized stays true
    // until then.
    context.runOnUiThread(() -> {
      ViewGroup container = context.findViewById(R.id.bottom_bar_container);
      container.removeView(bottomBarWrapper);
      bottomBar = null;
      bottomBarWrapper = null;
    });
  }

  public void destroy() {
    // Completing the subjects ends every observer of onTabSelectListener and onTabInitialized, and
    // a completed PublishSubject ignores later onNext calls.
    onTabSelect.onCompleted();
    tabInitialized.onCompleted();
    // With context null, clearNavigators does nothing and pending tab animations are filtered out.
    context = null;
  }

  public boolean isBottomBarInitialized() {
    return bottomBar != null;
  }

  public BottomBar getBottomBar() {
    return bottomBar;
  }

  /**
   * Navigators are appended in argument order without a duplicate check, and that order matters
   * because lookups return the first match.
   */
  public synchronized void addNavigator(Navigator... navigators) {
    for (@SuppressWarnings("ParameterHidesMemberVariable") Navigator navigator : navigators) {
      synchronized (this.navigators) {
        this.navigators.add(navigator);
      }
    }
  }

  /**
   * Notifications are cleared right away; tearing down the navigators, removing the bar and
   * creating the replacement happen later on the UI thread.
   */
  public void clearNavigators() {
    if (context != null) {
      // clear all notifications
      context.getNotificationsManager().clear();

      // after it, clear all links
      context.runOnUiThread(() -> {
        synchronized (navigators) {
          // Each navigator is cleared and then destroyed before the list is emptied.
          for (Navigator navigator : navigators) {
            navigator.clear();
            navigator.destroy();
          }

          navigators.clear();
        }

        // disableBottomBar posts another UI runnable, so the bar is removed after this one
        // finishes.
        disableBottomBar();

        // Checked again because destroy may have run between posting this block and running it.
        if (context != null) {
          // Only the default navigator is recreated, so every level lookup now resolves to it
          // through the fallback; its events are registered as a clear event with the
          // notifications manager.
          Navigator navigator = new Navigator(context, LEVEL_ONE_DEFAULT, R.id.tab_one_default, null);
          addNavigator(navigator);
          context.getNotificationsManager().registerClearEvent(navigator.events);
        }
      });
    }
  }

  /** Возвращает Navigator по уровню */
  public Navigator getNavigatorByLevel(@Level String level) {
    // Returns the first navigator whose level matches ignoring case, so "level_two" finds
    // LEVEL_TWO; when none matches, it looks up LEVEL_ONE_DEFAULT instead.
    synchronized (navigators) {
      for (Navigator navigator : navigators) {
        if (navigator.getLevel().equalsIgnoreCase(level))
          return navigator;
      }
    }

    return getNavigatorByLevel(LEVEL_ONE_DEFAULT);
  }

  /** Когда у нас кнопка Назад в режиме телефона */
  public void showPreviousInStackTab() {
    if (isBottomBarInitialized()) {
      // Selects the tab one position left of the current one, with animation.
      int tabPosition = bottomBar.getCurrentTabPosition() - 1;
      bottomBar.selectTabAtPosition(tabPosition, true);
    }
  }

  /** Кнопка Домой, какой бы там таб ни был, покажем видимый первый таб */
  public void showHomeStackTab() {
    if (isBottomBarInitialized()) {
      bottomBar.selectTabAtPosition(0, true);
    }
  }

  /** Возвращает Navigator по его контейнеру */
  public Navigator getNavigatorByContainer(ViewGroup container) {
    // Compares containers by identity, not by equals.
    synchronized (navigators) {
      for (Navigator navigator : navigators) {
        if (navigator.getContainer() == container)
          return navigator;
      }
    }

    return getNavigatorByLevel(LEVEL_ONE_DEFAULT);
  }

  /** Возвращает tabId для level */
  public @IdRes int getTabIdByLevel(@Level String level) {
    // Because of the level fallback, an unknown level returns the default navigator's tab id.
    Navigator navigator = getNavigatorByLevel(level);
    return navigator.getTabId();
  }

  //////////////////////////////////////////////////////////////////
  // Навигаторы
  //////////////////////////////////////////////////////////////////

  public Navigator getCurrentNavigator() {
    // Maps the current tab's id to a navigator and then resolves it again through its level, so
    // the first navigator registered for that level is returned. With no bar or no current tab,
    // the default navigator is returned.
    if (bottomBar != null) {
      BottomBarTab tab = bottomBar.getCurrentTab();

      if (tab != null) {
        @IdRes int tabId = tab.getId();

        synchronized (navigators) {
          for (Navigator navigator : navigators) {
            if (tabId == navigator.getTabId()) {
              return getNavigatorByLevel(navigator.getLevel());
            }
          }
        }
      }
    }

    return getNavigatorByLevel(LEVEL_ONE_DEFAULT);
  }

  /**
   * The Option is empty when no navigator holds the interceptor; otherwise it holds the first such
   * navigator in list order.
   */
  public Option<Navigator> findNavigatorByKeyInterceptor(AppActivity.KeyInterceptor interceptor) {
    synchronized (navigators) {
      return Sequences.sequence(navigators).find(navigator -> navigator.getKeyEventInterceptors().contains(interceptor));
    }
  }

  public Option<Navigator> findNavigator(Page page) {
    synchronized (navigators) {
      return Sequences.sequence(navigators).find(navigator -> navigator.hasPage(page));
    }
  }

  /**
   * Searches the navigators in list order and returns the first page any of them finds, or an
   * empty Option.
   */
  public Option<? extends Page> findPage(Class<? extends Page> page, Fragment fragment) {
    synchronized (navigators) {
      return Sequences.sequence(navigators)
        .flatMap(navigator -> navigator.findPage(page, fragment))
        .headOption();
    }
  }

  public Option<WebViewPage> findWebPage(CordovaWebView webView) {
    synchronized (navigators) {
      return Sequences.sequence(navigators)
        .flatMap(navigator -> navigator.findWebPage(webView))
        .headOption();
    }
  }

  /////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////

  public interface TabSelection {
    void onHidePage();
    void onOpenPage();
  }

  public Herald events() {
    return events;
  }

  //////////////////////////////////////////////////////////////////
  // TabListeners
  //////////////////////////////////////////////////////////////////

  private void onTabSelectionHandler(@IdRes int tabId) {
    // For the navigator that owns tabId, the page being left gets onHidePage, the containers
    // switch, and the selected navigator's current page gets onOpenPage last.
    synchronized (navigators) {
      for (Navigator navigator : navigators) {

        if (tabId == navigator.getTabId()) {
          // getCurrentNavigator reads the bar's current tab; when it already returns the target
          // navigator, the switch happens without animation.
          Navigator currentNavigator = getCurrentNavigator();
          Page currentPage = currentNavigator.getCurrentPage();

          Page selectPage = navigator.getCurrentPage();

          if (currentPage != null)
            currentPage.onHidePage();

          if (currentNavigator == navigator) {
            selectTabWithoutAnimation(currentNavigator);
          } else {
            selectTab(currentNavigator, navigator);

            // A web page on the newly selected tab is asked to load its initial URL each time the
            // user switches to that tab.
            if (selectPage instanceof WebViewPage) {
              ((WebViewPage) selectPage).getFragment().loadInitialUrl();
            }
          }

          if (selectPage != null) selectPage.onOpenPage();
        }
      }
    }
  }

  /**
   * A repeat click on a tab whose stack is deeper than its first page pops back to the first page
   * and updates the status bar. On the first page, it acts like a reselection. Nothing happens
   * while either page is null.
   */
  private void onTabReClickedHandler(@IdRes int tabId) {
    synchronized (navigators) {
      for (Navigator navigator : navigators) {
        if (tabId == navigator.getTabId()) {
          Page first = getNavigatorByLevel(navigator.getLevel()).getFirstPage();
          Page current = getNavigatorByLevel(navigator.getLevel()).getCurrentPage();

          if (current != null && first != null) {
            if (current != first) {
              getNavigatorByLevel(navigator.getLevel()).removeAllAfterFirst();
              processStatusBar(navigator.getLevel());
            } else {
              onTabReSelectionHandler(tabId);
            }
          }
        }
      }
    }
  }

  /**
   * On reselection, the current page's fragment is scrolled to the top if it is IScrollable. When
   * scrollToTop returns false and the fragment is also IRefreshable, it is refreshed instead.
   */
  private void onTabReSelectionHandler(@IdRes int tabId) {
    synchronized (navigators) {
      for (Navigator navigator : navigators) {
        if (tabId == navigator.getTabId()) {
          Page first = getNavigatorByLevel(navigator.getLevel()).getFirstPage();
          Page current = getNavigatorByLevel(navigator.getLevel()).getCurrentPage();

          if (current != null && first != null) {
            Fragment fragment = current.getFragment();

            if (fragment instanceof IScrollable) {
              if (!((IScrollable) fragment).scrollToTop()) {
                if (fragment instanceof IRefreshable) {
                  ((IRefreshable) fragment).refresh();
                }
              }
            }
          }
        }
      }
    }
  }

  //////////////////////////////////////////////////////////////////
  // Animations
  //////////////////////////////////////////////////////////////////

  private void selectTab(Navigator previousNavigator, Navigator currentNavigator) {
    // Every navigator other than the two being switched is hidden at once; the animation handles
    // the two involved.
    synchronized (navigators) {
      ArrayList<Navigator> hideNavigators = new ArrayList<>(navigators);
      hideNavigators.remove(previousNavigator);
      hideNavigators.remove(currentNavigator);

      for (Navigator navigator : hideNavigators) {
        navigator.getContainer().setVisibility(View.INVISIBLE);
      }
    }

    int nextTabPosition = bottomBar.findPositionForTabWithId(currentNavigator.getTabId());
    int previousTabPosition = bottomBar.findPositionForTabWithId(previousNavigator.getTabId());
    // The direction follows tab positions: moving from position 1 to position 3 gives true, so the
    // old content slides left and the new content enters from the right.
    final boolean isMoveRight = nextTabPosition > previousTabPosition;

    View currentView = previousNavigator.getContainer();
    View nextView = currentNavigator.getContainer();

    Page previous = previousNavigator.getFirstPage();
    Page next = currentNavigator.getFirstPage();

    // The animation runs only when both navigators have a first page; otherwise neither of the two
    // containers changes visibility here.
    if (previous != null && next != null) {
      // zipWith pairs the two pages' actionbar-and-content emissions, so the animation waits until
      // both have emitted.
      previous.actionbarAndContent
        .zipWith(next.actionbarAndContent, Pair::new)
        .observeOn(AndroidSchedulers.mainThread())
        .filter(tuple -> context != null)
        .subscribe(FabricUtils.<Pair<Pair<ViewGroup, ViewGroup>, Pair<ViewGroup, ViewGroup>>>fabricSubscriber(tuple -> {
          final View previousActionbar = tuple.first.first;
          final View previousContent = tuple.first.second;
          final View nextActionbar = tuple.second.first;
          final View nextContent = tuple.second.second;

          // 40 dp converted to pixels; at a density of 2.0 that is 80 px, used as the slide
          // distance.
          float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f,
            context.getResources().getDisplayMetrics());

          previousContent.animate()
            .setDuration(200)
            .alpha(0f)
            .x(isMoveRight ? -offset : offset)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationStart(Animator animation) {
                // When the outgoing animation starts, the incoming content is made transparent and
                // moved to the opposite side, so it slides back to x 0 over the same 200 ms.
                nextContent.setAlpha(0f);
                nextContent.setX(isMoveRight ? offset : -offset);
              }

              @Override
              public void onAnimationEnd(Animator animation) {
                // The old container is hidden only after its content has faded out.
                currentView.setVisibility(View.INVISIBLE);
              }
            })
            .start();

          nextContent.animate()
            .setDuration(200)
            .alpha(1f)
            .x(0f)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationStart(Animator animation) {
                // The new container becomes visible as its content starts fading in.
                nextView.setVisibility(View.VISIBLE);
              }
            })
            .start();

          previousActionbar.animate().setDuration(200).alpha(0f).start();
          nextActionbar.animate().setDuration(200).alpha(1f).start();

          // Once the animations have started, the status bar is updated to match the new
          // navigator's current page.
          processStatusBar(currentNavigator.getLevel());
        }));
    }
  }

  /**
   * Shows the target container, updates the status bar, then hides every other container; used
   * when the selected tab already belongs to the current navigator.
   */
  private void selectTabWithoutAnimation(Navigator currentNavigator) {
    synchronized (navigators) {
      ArrayList<Navigator> hideNavigators = new ArrayList<>(navigators);
      hideNavigators.remove(currentNavigator);

      View nextView = currentNavigator.getContainer();
      nextView.setVisibility(View.VISIBLE);

      processStatusBar(currentNavigator.getLevel());

      for (Navigator navigator : hideNavigators) {
        navigator.getContainer().setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Skips when the navigator has no current page; the background comes from that page's
   * actionbarBackground.
   */
  private void processStatusBar(@Level String level) {
    Navigator navigator = getNavigatorByLevel(level);
    if (navigator != null && navigator.getCurrentPage() != null) {
      ActionBar.setStatusBarBackground(navigator.getCurrentPage().actionbarBackground());
    }
  }
}
