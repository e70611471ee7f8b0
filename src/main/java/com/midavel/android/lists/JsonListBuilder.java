/*
 * Builds a navigable list page from a JSON parameter object, with settings, data URL, selection
 * handling, title and header buttons, and opens nested sublists through new builders. createList
 * is the only entry point and fills the instance fields in a fixed order: settings are parsed, the
 * fragment is created and configured, then the page and its buttons are built from those fields.
 * Child builders inherit selection mode, title flags and the submit and close handlers through
 * ParentListData, so each nesting level chains onto its parent's behaviour. Static subjects
 * broadcast cache-clear requests and item-menu clicks across all builders. Per-list subscriptions
 * are released when the page leaves the navigator.
 */
package com.midavel.android.lists;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.remote_file_viewer.FileViewer;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.RxUtils;
import com.midavel.tools.Utils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Callers;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Predicates;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.Some;
import com.googlecode.totallylazy.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.CompositeSubscription;

public class JsonListBuilder {
    private final JSONObject parameters;
    private final AppActivity activity;
    private final Option<WebViewFragment> parentViewFragment;
    private final Option<ParentListData> parentData;
    /**
     * Emits each sublist this builder opens; it is a PublishSubject, so only subscribers present
     * at the time of emission receive it.
     */
    private final Subject<JsonList, JsonList> onSublistCreated = PublishSubject.create();
    private String navigatorLevel;
    private JsonListSettings jsonSettings;
    /**
     * Holds callback name, the parent web view (null when there is no parent fragment) and event
     * name; empty when markmode supplies no callback.
     */
    private Option<Triple<String, CordovaWebView, String>> rightButtonCallback;
    private ListSettings settings;
    private boolean showtitle;
    private boolean showNotifiers;
    private Option<String> initialTitle;
    private ListFragment listFragment;
    private ListPage listPage;
    private String url;
    private CustomButtonFactory buttonFactory;
    /**
     * Shared by every builder in the process: any list whose non-empty table_id equals an emitted
     * id reloads its data.
     */
    private static final Subject<String, String> onClearCacheById = PublishSubject.create();
    /**
     * Records every URL built so far in the process, so the cache is offered only for the first
     * build of a given URL.
     */
    private static HashSet<String> cachedUrlSet = new HashSet<>();
    private static final PublishSubject<Triple<ListItem, String, Integer>> onClickItemMenu = PublishSubject.create();

    /**
     * Shared by all buttons this builder creates, so the one-second click guard spans all of them.
     */
    private long lastClickTime = 0;

    public static void clearCacheById(String id) {
        onClearCacheById.onNext(id);
    }

    public JsonListBuilder(JSONObject parameters, AppActivity activity, Option<WebViewFragment> parentViewFragment, String navigatorLevel) {
        this(parameters, activity, parentViewFragment, Option.none(), navigatorLevel);
    }

    private JsonListBuilder(JSONObject parameters, AppActivity activity, Option<WebViewFragment> parentViewFragment, Option<ParentListData> parentData, String navigatorLevel) {
        this.parameters = parameters;
        this.activity = activity;
        this.parentViewFragment = parentViewFragment;
        this.parentData = parentData;
        this.navigatorLevel = navigatorLevel;
    }

    public JsonList createList() {
        return createList(ListFragment::new);
    }

    public JsonList createList(Callable<ListFragment> fragmentFactory) {
        // Gathers the subscriptions tied to this list so they can be released together when the
        // page is removed.
        final CompositeSubscription internalSubscription = new CompositeSubscription();

        buttonFactory = new CustomButtonFactory(activity);
        // Settings come from a nested TABLE_SETTINGS or table_settings object, or from the
        // parameters themselves when neither exists.
        jsonSettings = new JsonListSettings(
                JsonUtils.optJson(parameters, "TABLE_SETTINGS")
                        .orElse(JsonUtils.optJson(parameters, "table_settings"))
                        .getOrElse(parameters)
        );

        // Values inherited from a parent list take priority over this list's own JSON settings.
        showtitle = parentData
                .map(ParentListData::showtitle)
                .getOrElse(jsonSettings.showtitle);

        showNotifiers = parentData
                .map(ParentListData::showNotifiers)
                .getOrElse(jsonSettings.showNotifiers);

        // Event name defaults to "". The callback comes from the button object, then from the
        // top-level callback only in markmode, otherwise "", so only markmode without a callback
        // leaves this empty.
        rightButtonCallback = jsonSettings.button
                .flatMap(JsonUtils.optString("eventName"))
                .orElse(Option.some(""))
                .flatMap((String eventName) -> jsonSettings.button
                        .flatMap(JsonUtils.optString("callback"))
                                .orElse(jsonSettings.markmode ? jsonSettings.callback : Some.some(""))
                                .flatMap((String callback) -> parentViewFragment
                                        .map(WebViewFragment::cordovaWebView)
                                        .map((CordovaWebView view) -> Triple.triple(callback, view, eventName))
                                        .orElse(() -> Option.option(Triple.<String, CordovaWebView, String>triple(callback, null, eventName)))
                                )
                );

        initialTitle = jsonSettings.name
                .orElse(() -> parentData.flatMap(ParentListData::fallbackTitle));

        // The fragment must exist before createListSettings and the data source are attached.
        listFragment = Callers.call(fragmentFactory);

        settings = createListSettings();
        listFragment.setListSettings(settings);

        // Lookup order is a nested URL object's URL field, then the URL, url, source_url and
        // TABLE_URL strings; if all are missing, get() on the empty Option throws.
        url = JsonUtils.optJson(parameters, "URL")
                .flatMap(JsonUtils.optString("URL"))
                .orElse(() -> JsonUtils.optString(parameters, "URL"))
                .orElse(() -> JsonUtils.optString(parameters, "url"))
                .orElse(() -> JsonUtils.optString(parameters, "source_url"))
                .orElse(() -> JsonUtils.optString(parameters, "TABLE_URL"))
                .map(UrlRecognizer::getFinalURL)
                .get();

        // add runs first, so the URL is recorded even when caching is off; a second list for the
        // same URL therefore never uses the cache.
        boolean shouldUseCache = cachedUrlSet.add(url) && jsonSettings.cache;

        listFragment.setDataSource(createDataSource(shouldUseCache));

        // Only the first view creation shows the refresh spinner, and only when cached data may be
        // shown first.
        listFragment.onViewCreated().take(1)
                .subscribe(view -> view.refreshView().setRefreshing(shouldUseCache));

        if (jsonSettings.isUserList()) {
            listFragment.setAdapterFactory(UserListAdapter::new);
        } else if(jsonSettings.isMentionList()) {
            listFragment.setAdapterFactory(MentionListAdapter::new);
        }

        // With no selection the handler does nothing. A parent's handler is wrapped to pop this
        // page first, so each nesting level adds one page removal before the inherited handler
        // runs. Otherwise a callback handler is used when the callback or event name is non-empty.
        settings.onSubmit = settings.selectionMode == ListSettings.SelectionMode.DISABLED ?
                (items -> {})
                : parentData
                .map(ParentListData::onSubmit)
                .map(onSubmit -> (Fn.VoidUnary<Iterable<ListItem>>) (Iterable<ListItem> items) -> {
                    activity.getNavigator(navigatorLevel).removeTopPage();
                    onSubmit.apply(items);
                })
                .orElse(
                        () -> rightButtonCallback
                                .filter(triple -> !TextUtils.isEmpty(triple.first()) || !TextUtils.isEmpty(triple.third()))
                                .map(this::createSelectionSubmitHandler)
                )
                .getOrElse(items -> {});

        // Clicks are routed through followLink with the same fragment factory, so sublists use the
        // same fragment type.
        settings.onItemClickListener = item -> followLink(item, fragmentFactory);

        listPage = new ListPage(activity, listFragment, navigatorLevel);
        listPage.setShowNotifiers(showNotifiers);
        listPage.setIsModal(jsonSettings.modal);

        if (showtitle && this.initialTitle.isDefined()) {
            this.listPage.setTitle(this.initialTitle.get());
            if (jsonSettings.modal) {
                this.listPage.setTitleGravity(Page.TitleGravity.CENTER);
            }
            this.listPage.showTitle();
        }

        // A left button exists only in single selection: the parent's buttons if inherited, else a
        // cancel button when cancelname is set.
        if (settings.selectionMode == ListSettings.SelectionMode.SINGLE) {
            listPage.setLeftButton(parentData.map(ParentListData::leftButton)
                    .getOrElse(() -> jsonSettings.cancelname
                            .map(name -> {
                                List<View> list = new ArrayList<>();
                                list.add(createCancelButton(name));
                                return list;
                            })));
        }

        /* Init parent page title */
        internalSubscription.add(
                listFragment.onCategorySelect()
                        .subscribe(RxUtils.onNextSubscriber(category -> {
                            // Empty category titles are skipped so the current title stays.
                            if (this.showtitle && !category.title().isEmpty()) {
                                this.listPage.setTitle(category.title());
                            }
                        }))
        );

        // A user reload drops the stored response for this URL, so the next retrieval goes to the
        // network.
        internalSubscription.add(
            listFragment.onReload()
                    .subscribe(RxUtils.onNextSubscriber(__ -> CacheManager.getMemDiskStorage().remove(url)))

        );

        // Only non-empty table ids subscribe; the match check runs on the main thread because it
        // reloads the fragment.
        Fn.ifSome(JsonUtils.optString(parameters, "table_id")
                .filter(Predicates.not(String::isEmpty))
                .map(tableId -> onClearCacheById.observeOn(AndroidSchedulers.mainThread()).subscribe(RxUtils.onNextSubscriber(tid -> {
                    if (tid.equals(tableId)) {
                        listFragment.reloadData();
                    }
                }))),
                internalSubscription::add);

        // Multiple selection gets a submit button; single selection gets a close button only for
        // file lists; without selection the custom or inherited right button is used.
        listPage.setRightButton(settings.selectionMode == ListSettings.SelectionMode.MULTIPLE ?
                Option.option(this::createSubmitButton)
                :
                settings.selectionMode == ListSettings.SelectionMode.SINGLE ?
                        (jsonSettings.isFileList() ? Option.option(this::createClosePathButton) : Option.none())
                        : getCustomRightButton()
        );

        listPage.setUsingBx24ModernStyle(
                JsonUtils.optString(parameters, "bx24ModernStyle")
                        .map(Utils::yesOrTrue)
                        .getOrElse(false)
        );

        final JsonList list = new JsonList(activity, listFragment, listPage);
        list.setClearNavigationLayer(
                JsonUtils.optString(parameters, "isroot")
                .map(Utils::yesOrTrue)
                .getOrElse(false)
        );

        // Other pages removed first are passed over; the removal of this list page releases these
        // subscriptions.
        Navigator.onPageRemove.filter(listPage::equals)
                .take(1)
                .subscribe((page) -> {
                    // Unsubscribing also tears down the table-id and category subscriptions added
                    // above.
                    internalSubscription.unsubscribe();
                    internalSubscription.clear();
                });

        return list;
    }

    private ListSettings createListSettings() {
        ListSettings settings = new ListSettings();
        // Type defaults to "list" when the settings give none.
        settings.type = jsonSettings.type.orElse(Option.option("list"));
        // use_sections wins over alphabet_index; with neither set, sections are disabled.
        settings.sectionMode = jsonSettings.use_sections ?
                ListSettings.SectionMode.USER_DEFINED
                : jsonSettings.alphabet_index ?
                ListSettings.SectionMode.ALPHABETIC
                : ListSettings.SectionMode.DISABLED;
        // Inherited mode wins; otherwise markmode off means DISABLED, and in markmode multiple
        // chooses MULTIPLE over SINGLE.
        settings.selectionMode = parentData.map(ParentListData::selectionMode)
                .getOrElse(!jsonSettings.markmode ?
                        ListSettings.SelectionMode.DISABLED
                        : jsonSettings.multiple ?
                        ListSettings.SelectionMode.MULTIPLE : ListSettings.SelectionMode.SINGLE);
        settings.footerText = jsonSettings.footer;
        settings.showSearchField = parentData.map(ParentListData::showSearchField)
                .getOrElse(jsonSettings.searchField);
        settings.stackFromBottom = parentData.map(ParentListData::stackFromBottom)
                .getOrElse(jsonSettings.stack_from_bottom);
        // File lists fall back to a generic file icon, other lists to an avatar.
        settings.defaultItemIconResourceId = Option.some(jsonSettings.isFileList() ?
                R.drawable.unknown_file : R.drawable.default_avatar);
        return settings;
    }

    private Observable<ListData> createDataSource(boolean useCache) {
        return new UrlJsonListDataSource(jsonSettings).retrieve(url, useCache);
    }

    private Fn.VoidUnary<Iterable<ListItem>> createSelectionSubmitHandler(Triple<String, CordovaWebView, String> cb) {
        // Without a web view no page is popped and no callback runs, but the button event is still
        // posted.
        return (Iterable<ListItem> items) -> {
            if (cb.second() != null) {
                activity.getNavigator(navigatorLevel).removeTopPage();
                // Selected items are grouped by category id into a multimap of their raw JSON,
                // which becomes the callback's only argument.
                Map map = Maps.multiMap(Sequences.sequence(items)
                        .map(JsonListItem.class::cast)
                        .map(item -> Pair.pair(item.category().id(), item.json))
                );
                WebUtils.executeBxCallback(cb.second(), "app", cb.first(), new Object[]{ map });
            }
            JavascriptEventModule.postButtonClickEvent(activity, cb.third());
        };
    }

    /**
     * Returns true when the click was handled. A sublist URL takes precedence over a link URL;
     * links are ignored in single selection so a click there only selects. Any exception,
     * including a failed cast, is printed and yields false.
     */
    private boolean followLink(ListItem listItem, Callable<ListFragment> fragmentFactory) {
        try {
            JsonListItem item = (JsonListItem) listItem;
            return JsonListDataParser.itemSubListUrl(item)
                    .map(url -> {
                        showSubList(item, fragmentFactory);
                        return true;
                    })
                    .orElse(() -> JsonListDataParser.itemLinkUrl(item)
                            .filter(__ -> settings.selectionMode != ListSettings.SelectionMode.SINGLE)
                            .map(itemLinkUrl -> {
                                UrlRecognizer recognizer = UrlRecognizer.get(itemLinkUrl);
                                String finalUrl = recognizer.getFinalUrl();
                                // File lists always open the file viewer. Valid mobile-app or
                                // whitelisted URLs open an in-app web page. Anything else goes to
                                // an external Intent.ACTION_VIEW.
                                if (jsonSettings.isFileList()) {
                                    FileViewer.openFile(activity, item.title(), finalUrl, false, navigatorLevel);
                                } else if (recognizer.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(recognizer.getFinalUrl())) {
                                    WebViewFragment fragment = new WebViewFragment();
                                    fragment.setInitialUrl(finalUrl);
                                    WebViewPage page = new WebViewPage(activity, fragment, navigatorLevel);
                                    // Page settings from the item are applied before the page is
                                    // added so they take effect on first display.
                                    Fn.ifSome(
                                            JsonListDataParser.itemLinkPageSettings(item),
                                            pageSettings -> JsonPageSettings.apply(page, pageSettings)
                                    );

                                    activity.getNavigator(navigatorLevel).addPage(page);
                                } else {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
                                }
                                return true;
                            })
                    )
                    .getOrElse(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showSubList(final JsonListItem item, Callable<ListFragment> fragmentFactory) {
        // The child inherits this list's resolved settings and submit handler. It does not inherit
        // buttons. File lists pass the item title as the child's fallback title.
        Option<ParentListData> parentListData = Option.some(
                ParentListData.create()
                        .withSelectionMode(settings.selectionMode)
                        .withShowtitle(showtitle)
                        .withShowNotifiers(showNotifiers)
                        .withStackFromBottom(settings.stackFromBottom)
                        .withOnSubmit(settings.onSubmit)
                        .withFallbackTitle(jsonSettings.isFileList() ? Option.some(item.title()) : Option.none())
                        .withLeftButton(Option.none())
                        .withRightButton(Option.none())
                        .withOnClose(() -> {
                            // Closing pops one page and then runs the parent's close, so a close
                            // at depth n unwinds every page back to the root list.
                            activity.getNavigator(navigatorLevel).removeTopPage();
                            Fn.ifSome(parentData, d -> d.onClose().call());
                        })
                        .withShowSearchField(settings.showSearchField)
        );

        final JsonListBuilder builder = new JsonListBuilder(item.json, activity, parentViewFragment, parentListData, navigatorLevel);
        final JsonList list = builder.createList(fragmentFactory);

        // For BX24 lists, sublists opened from the child copy its list id and adapter and forward
        // item-menu clicks, tagged with the page hash, to the shared onClickItemMenu.
        if(builder.listFragment instanceof BX24List) {
            builder.onSublistCreated().subscribe(fragment -> {
                BX24List listFragment = (BX24List) fragment.fragment();

                listFragment.setListId(((BX24List) builder.listFragment).getListId());
                listFragment.setAdapterFactory(BX24ListAdapter::new);

                listFragment.onItemMenuClick().subscribe(menuItem -> onClickItemMenu.onNext(Triple.triple(menuItem, listFragment.getListId(), fragment.page().hashCode())));
            });
        }

        // Emitted after the child is built so subscribers can reconfigure its fragment before it
        // is shown.
        onSublistCreated.onNext(list);

        list.show();
    }

    @SuppressWarnings("unused")
    private List<View> createClosePathButton() {
        View view = createPageCloseButton();
        // Replaces the listener set in createPageCloseButton, so this button runs closePath rather
        // than clearing the current level.
        view.setOnClickListener(
                createClickListener(this::closePath)
        );
        List<View> buttonContainer = new ArrayList<>();
        buttonContainer.add(view);
        return buttonContainer;
    }

    /**
     * Uses the current navigation level rather than navigatorLevel, removing this page and
     * everything above it.
     */
    private View createPageCloseButton() {
        final ButtonSetting buttonSetting = new ButtonSetting();
        buttonSetting.format = ButtonSetting.Format.SMALL;
        buttonSetting.icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_page);
        View view = buttonFactory.getButtonFromSettings(buttonSetting);
        view.setOnClickListener(createClickListener(() -> {
            activity.getNavigator("LEVEL_CURRENT").removeCurrentAndSubsequentPages();
            JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
        }));
        return view;
    }

    private void closePath() {
        activity.getNavigator(navigatorLevel).removeTopPage();
        // Runs the inherited close only when this list is a sublist; a root list just pops its
        // page.
        Fn.ifSome(parentData.map(ParentListData::onClose), Fn.VoidProcedure::call);
    }

    private View createCancelButton(String name) {
        final ButtonSetting buttonSetting = new ButtonSetting();
        buttonSetting.format = ButtonSetting.Format.WIDE;
        // The button text is read from cancelname again, not from name. The posted event name is
        // the ButtonSetting's own eventName, not the argument.
        buttonSetting.text = jsonSettings.cancelname.getOrElse(() -> activity.getString(R.string.cancel));
        View view = buttonFactory.getButtonFromSettings(buttonSetting);
        view.setOnClickListener(createClickListener(() -> {
            activity.getNavigator(navigatorLevel).removeTopPage();
            JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
        }));
        return view;
    }

    private Option<List<View>> getCustomRightButton() {
        // An inherited right button list wins even when it is empty; otherwise a button appears
        // only when the callback or event name is non-empty.
        return parentData.map(parentData -> parentData.rightButton())
                .getOrElse(
                        () -> rightButtonCallback
                                .filter(triple -> !TextUtils.isEmpty(triple.first()) || !TextUtils.isEmpty(triple.third()))
                                .map(triple -> {
                                    List<View> buttonContainer = new ArrayList<>();
                                    buttonContainer.add(createCustomRightButton(triple));
                                    return buttonContainer;
                                })
                );
    }

    private List<View> createSubmitButton() {
        ButtonSetting buttonSetting = createButtonSettingsForGenericRightButton();
        View view = buttonFactory.getButtonFromSettings(buttonSetting);
        view.setOnClickListener(createClickListener(() -> {
            // Submits whatever is selected at click time; the handler chosen in createList decides
            // pages popped and callbacks run.
            settings.onSubmit.apply(listFragment.getSelectedItems());
            JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
        }));
        List<View> buttonContainer = new ArrayList<>();
        buttonContainer.add(view);
        return buttonContainer;
    }

    private View createCustomRightButton(Triple<String, CordovaWebView, String> cb) {
        ButtonSetting buttonSetting = createButtonSettingsForGenericRightButton();
        View view = buttonFactory.getButtonFromSettings(buttonSetting);
        view.setOnClickListener(createClickListener(() -> {
            if (cb.second() != null) {
                // Custom buttons pass an empty map because no selection is involved.
                WebUtils.executeBxCallback(cb.second(), "app", cb.first(), new Object[]{ Collections.emptyMap() });
            }
            JavascriptEventModule.postButtonClickEvent(activity, cb.third());
        }));
        return view;
    }

    /**
     * Проверка на частые клики
     */
    private View.OnClickListener createClickListener(@Nullable final Runnable clickTransaction) {
        // For example, a click at 5000 ms runs, one at 5600 ms is dropped (600 < 1000), one at
        // 6100 ms runs; dropped clicks leave lastClickTime unchanged.
        return view -> {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            if (clickTransaction != null) {
                clickTransaction.run();
            }
        };
    }

    private ButtonSetting createButtonSettingsForGenericRightButton() {
        JSONObject settingsObject = new JSONObject();
        try {
            // Label order is button.name, then okname, then the localized OK string; type defaults
            // to "default".
            settingsObject.put("name",
                    jsonSettings.button.flatMap(JsonUtils.optString("name")).orElse(() -> jsonSettings.okname)
                            .getOrElse(() -> activity.getString(R.string.ok)));
            settingsObject.put("type", jsonSettings.button.flatMap(JsonUtils.optString("type")).getOrElse("default"));
        } catch (JSONException e) {
            // put only throws for a null key or non-finite number, so this wraps an error that
            // should not occur.
            throw new RuntimeException(e);
        }
        return new ButtonSetting(settingsObject);
    }

    public Subject<JsonList, JsonList> onSublistCreated() {
        return onSublistCreated;
    }

    /**
     * Static and shared by all builders, so subscribers receive menu clicks from every BX24
     * sublist along with its list id and page hash.
     */
    public static PublishSubject<Triple<ListItem, String, Integer>> onClickItemMenu() {
        return onClickItemMenu;
    }
}
