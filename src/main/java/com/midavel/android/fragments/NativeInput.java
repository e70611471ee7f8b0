/*
 * A native text panel over a Cordova web view that edits BBCode text and sends it, with optional
 * attachments, emoticons, fast reactions and mention suggestions, to JavaScript callbacks named by
 * strings. The constructor finds the child views and applies any JSON parameters through
 * configure, whose setters fill the callback Options and button modes. show(page) attaches the
 * listeners and the drawer subscription, picks the attachment mode through updateAttachmentsParams
 * and makes the panel visible. hide undoes this and also runs when that page is removed. submit
 * and the text, focus and attachment events all reach the web view through executeCallback.
 */
package com.midavel.android.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.posting_form.Attachment;
import com.midavel.android.posting_form.Attachments;
import com.midavel.android.posting_form.AttachmentsManager;
import com.midavel.android.posting_form.DiskFileStyle;
import com.midavel.android.posting_form.EmoticonsManager;
import com.midavel.android.posting_form.UploadFileStyle;
import com.midavel.android.posting_form.fast_reactions.FastReactionSliderBuilder;
import com.midavel.android.posting_form.fast_reactions.FastReactionSliderManager;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.web.WebUtils;
import com.midavel.tools.Utils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.midavel.tools.log.Logger;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequences;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.subscriptions.CompositeSubscription;

/**
 * Takes three inputs from outside: back-key releases before the keyboard sees them, every edit of
 * the text field, and the activity's touches and taps, which it receives only between show and
 * hide.
 */
public class NativeInput implements RichEditText.KeyPreImeChange, TextWatcher, SliderContext.OnMotionListener {

    private final AppActivity activity;
    private final View view;
    /**
     * Web view in which every JavaScript callback runs, through WebUtils.executeBxCallback with
     * the "app" name.
     */
    private final CordovaWebView callbackTarget;
    /**
     * Stays null until setSmileButton calls activateReactions, and hide sets it back to null, so
     * onTouch and submit check it first.
     */
    private FastReactionSliderManager reactionsManager;
    private InputMethodManager inputMethodManager;
    private final RichEditText textField;
    private final ImageView emoticonButton;
    private final ImageView attachmentButton;
    private final ViewGroup submitButtonContainer;
    private final ImageView submitImageButton;
    private final TextView submitTextButton;
    private final ProgressBar submitProgressBar;
    /**
     * Holds the drawer subscription made in show; hide clears it, which unsubscribes it and leaves
     * the composite usable for the next show.
     */
    private CompositeSubscription subscription = new CompositeSubscription();
    /**
     * The emoticon panel view is added to this container in setSmileButton.
     */
    private ViewGroup webViewContainer;

    public enum SubmitButtonMode { TEXT, IMAGE }
    public enum LoadingMode { OFF, ON }
    /**
     * NONE hides the attachment button, PLUS makes it run the JavaScript plus callback, and CLIP
     * uses native attachments; submit sends form data only in CLIP.
     */
    private enum AttachmentButtonMode { NONE, PLUS, CLIP }

    private AttachmentsManager attachmentsManager;

    /**
     * none means the matching event reaches no JavaScript; reset returns all three to none.
     */
    private Option<String> plusButtonJsCallback = Option.none();
    private Option<String> submitButtonJsCallback = Option.none();
    private Option<String> onTextChangeJsCallback = Option.none();

    private SubmitButtonMode submitButtonMode = SubmitButtonMode.TEXT;
    /**
     * The progress bar is shown or hidden by submit, clear and reset only while this is ON.
     */
    private LoadingMode loadingMode = LoadingMode.OFF;
    private AttachmentButtonMode attachmentButtonMode = AttachmentButtonMode.NONE;
    /**
     * Passed to generateFormData only when a CLIP-mode submit runs; it is null until setExtraData
     * is called.
     */
    private JSONObject extraData;

    /**
     * Records whether the text field had focus when the attachment button was pressed, so the
     * sheet's onHide can reopen the keyboard.
     */
    private boolean keyboardUp = false;
    private final MentionSuggester mentionSuggester;

    private final Logger logger = new Logger(getClass().getSimpleName());

    private final boolean reationsEnabled = true;
    private EmoticonsManager emoticonsManager;
    /**
     * Flipped by each emoticon button click; it starts false, so the first click shows the panel.
     */
    private boolean showEmoticonPanel;

    public NativeInput(
        AppActivity activity,
        View view,
        CordovaWebView callbackTarget,
        ListView suggestContainer,
        ViewGroup webViewContainer,
        String navigatorLevel,
        JSONObject parameters
    ) {
        this.activity = activity;
        this.view = view;
        this.callbackTarget = callbackTarget;
        this.webViewContainer = webViewContainer;

        inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        textField = this.view.findViewById(R.id.text_field);
        emoticonButton = view.findViewById(R.id.button_emoticon);
        attachmentButton = this.view.findViewById(R.id.attach_button);
        submitButtonContainer = this.view.findViewById(R.id.button_send_container);
        submitImageButton = this.view.findViewById(R.id.button_send_image);
        submitTextButton = this.view.findViewById(R.id.button_send_text);
        submitProgressBar = this.view.findViewById(R.id.button_send_progress_bar);

        attachmentsManager = new AttachmentsManager(activity, navigatorLevel);

        mentionSuggester = new MentionSuggester(activity, textField, suggestContainer);
        textField.addDefaultBBTags(null, Option.none(), Option.none());

        submitImageButton.setImageDrawable(new BitmapDrawable(view.getResources(), activity.getAppConfig().nativeInputPanel.submitButtonIcon));

        // length() counts the object's keys, so an empty object skips configure as null does.
        if (parameters != null && parameters.length() > 0) {
            configure(parameters);
        }
    }

    /**
     * Passes every activity touch to the reaction slider while one exists and returns its result,
     * so the slider can consume a gesture; with no reactions it returns false.
     */
    @Override
    public boolean onTouch(MotionEvent ev) {
        return reactionsManager != null && reactionsManager.dispatchTouchEvent(ev);
    }

    /**
     * A tap outside the panel's visible rect and outside any suggestion item closes the suggestion
     * list if it is open, otherwise the keyboard, and returns true as handled.
     */
    @Override
    public boolean onTap(MotionEvent event) {
        final Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // getItemPosition returns -1 when the point is over no suggestion item.
        if (!rect.contains(x, y) && mentionSuggester.getItemPosition(x, y) == -1) {
            if (mentionSuggester.isVisible()) {
                mentionSuggester.hide();
            } else {
                toggleKeyboard(false);
            }

            return true;
        }

        return false;
    }

    /**
     * Only key releases of Back count, and they close things in the same order as onTap. The
     * listener is set only while toggleKeyboard(true) has the keyboard up.
     */
    @Override
    public void onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (mentionSuggester.isVisible()) {
                mentionSuggester.hide();
            } else {
                toggleKeyboard(false);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs after each edit: it reports an onKeyPress event and enables submit only for non-empty
     * text, so deleting the last character disables the button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        sendJsTextChangeEvent();
        setSubmitButtonState(s.length() > 0);
    }

    /**
     * Each key present in the object calls its setter and a missing key leaves the current state
     * unchanged. "useImageButton" chooses IMAGE when Utils.yesOrTrue accepts its string, and the
     * attachment settings are passed before the attached files.
     */
    public void configure(JSONObject parameters) {
        Fn.ifSome(JsonUtils.optString(parameters, "placeholder"), this::setHint);
        Fn.ifSome(JsonUtils.optString(parameters, "button_name"), this::setCustomSubmitButtonText);
        Fn.ifSome(JsonUtils.optJson(parameters, "mentionDataSource"), this::setMentionDataSource);
        Fn.ifSome(JsonUtils.optString(parameters, "action"), this::setSubmitButtonJsCallback);
        Fn.ifSome(JsonUtils.optJson(parameters, "smileButton"), this::setSmileButton);
        Fn.ifSome(JsonUtils.optString(parameters, "plusAction"), this::setPlusButtonJsCallback);
        Fn.ifSome(JsonUtils.optString(parameters, "callback"), this::setOnTextChangeJsCallback);
        Fn.ifSome(JsonUtils.optString(parameters, "useImageButton").map(Utils::yesOrTrue),
            (Boolean value) -> setSubmitButtonMode(value ? SubmitButtonMode.IMAGE : SubmitButtonMode.TEXT));
        Fn.ifSome(JsonUtils.optString(parameters, "text"), this::setText);

        Fn.ifSome(JsonUtils.optJson(parameters, "attachFileSettings"), this::setAttachFileSettings);
        Fn.ifSome(JsonUtils.optJson(parameters, "attachButton"), this::setAttachButton);
        Fn.ifSome(JsonUtils.optJsonArray(parameters, "attachedFiles"), this::setAttachedFiles);

        Fn.ifSome(JsonUtils.optJson(parameters, "extraData"), this::setExtraData);
    }

    /**
     * Uses native attachments in CLIP mode, through the page's action sheet manager, when the
     * manager reports it is operational. Otherwise a click on the attachment button runs the plus
     * callback, if one is set.
     */
    public void updateAttachmentsParams(Page page) {
        if (attachmentsManager.isOperational()) {
            final ActionSheetManager actionSheetManager = page.pageFragment().getActionSheetManager();
            final ViewGroup attachmentContainer = view.findViewById(R.id.attachment_container);
            initializeAttachments(attachmentContainer, actionSheetManager);
        } else {
            attachmentButton.setOnClickListener(v -> Fn.ifSome(plusButtonJsCallback, NativeInput.this::pressPlusButton));
        }
    }

    /**
     * Enabled shows the button fully opaque with the enabled icon, and disabled at 0.5 alpha with
     * the plain icon. It runs on the UI thread because it is also called from callbacks.
     */
    private void setSubmitButtonState(boolean enabled) {
        activity.runOnUiThread(() -> {
            submitButtonContainer.setEnabled(enabled);
            submitButtonContainer.setAlpha(enabled ? 1f : 0.5f);
            submitImageButton.setImageResource(enabled ? R.drawable.text_panel_btn_submit_enabled : R.drawable.text_panel_btn_submit);
        });
    }

    /**
     * Restores the default hint, button text and mode, disables submit and drops all JavaScript
     * callbacks. Text and attachments are left for clear.
     */
    public void reset() {
        setHint(activity.getString(R.string.input_text_hint));
        setSubmitButtonState(false);
        setSubmitButtonMode(SubmitButtonMode.TEXT);
        setCustomSubmitButtonText(activity.getString(R.string.post_send));
        if (loadingMode == LoadingMode.ON) setSubmitProgressVisibility(false);

        plusButtonJsCallback = Option.none();
        submitButtonJsCallback = Option.none();
        onTextChangeJsCallback = Option.none();

        mentionSuggester.destroy();
    }

    /**
     * Posted to the view's queue so it runs on the UI thread after work already posted there.
     * setText("") does nothing when the field is already empty.
     */
    public void clear() {
        view.post(() -> {
            attachmentsManager.clearAttachments();
            setText("");
            if (loadingMode == LoadingMode.ON) setSubmitProgressVisibility(false);
            submitButtonContainer.setEnabled(true);
        });

        // The suggestion list is hidden at once, not in the posted block.
        mentionSuggester.hide();
    }

    /**
     * The early return keeps a second show from adding the listeners twice.
     */
    public void show(Page page) {
        if (view.getVisibility() == View.VISIBLE) return;

        // Only the removal of this page is watched, and take(1) makes hide run at most once for
        // it.
        Navigator.onPageRemove.filter(page::equals).take(1)
            .subscribe(FabricUtils.fabricSubscriber(removedPage -> hide()));

        activity.addMotionListener(this);
        textField.addTextChangedListener(this);
        // Returning false lets the field still handle the touch after the keyboard is opened on
        // release, for example to place the cursor.
        textField.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                toggleKeyboard(true);
            }

            return false;
        });

        // A click does nothing until a submit callback is set.
        submitButtonContainer.setOnClickListener(v -> Fn.ifSome(submitButtonJsCallback, this::submit));
        subscription.add(
                activity.drawerController.onDrawerSatateChanged()
                .subscribe(s -> {
                    // The keyboard closes when the drawer reports the "Opened" state.
                    if ("Opened".equals(s)) {
                        toggleKeyboard(false);
                    }
                })
        );

        updateAttachmentsParams(page);

        // Focus is cleared so the panel appears without opening the keyboard.
        activity.runOnUiThread(() -> {
            view.setVisibility(View.VISIBLE);
            textField.clearFocus();
        });
    }

    /**
     * Undoes what show set up. It also releases the emoticon and reaction managers, so a later
     * setSmileButton can build them again, because setSmileButton returns early while
     * emoticonsManager is set.
     */
    public void hide() {
        if (view.getVisibility() == View.GONE) return;

        subscription.clear();

        activity.runOnUiThread(() -> view.setVisibility(View.GONE));

        activity.removeMotionListener(this);
        textField.setKeyPreImeChangeListener(null);
        textField.removeTextChangedListener(this);
        textField.setOnTouchListener(null);

        attachmentsManager.clear();
        if (null != emoticonsManager) {
            emoticonsManager.clear();
            emoticonsManager = null;
        }
        mentionSuggester.destroy();

        attachmentButton.setOnClickListener(null);
        submitButtonContainer.setOnClickListener(null);

        if (null != reactionsManager) {
            reactionsManager.setReactionSelectedListener(null);
            reactionsManager = null;
        }
    }

    /**
     * Opens the keyboard and moves the cursor to the end of the text, on the UI thread.
     */
    public void requestFocus() {
        view.post(() -> {
            toggleKeyboard(true);
            textField.setSelection(textField.length());
        });
    }

    public void blur() {
        this.view.post(textField::clearFocus);
    }

    public void setHint(final String hint) {
        view.post(() -> textField.setHint(hint));
    }

    public void setText(final String text) {
        // Equal text is skipped, and setTextSilently is used so setting text does not echo back to
        // JavaScript as a key press.
        if (!text.equals(textField.getText().toString())) {
            // The BBCode is turned into spans on the calling thread, and only the assignment runs
            // on the UI thread.
            final Spanned spanned = textField.bbCodeToSpans(text);
            activity.runOnUiThread(() -> textField.setTextSilently(spanned));
        }
    }

    /**
     * Returns the field as BBCode, the reverse of the conversion setText does.
     */
    public String getText() {
        return textField.getBBCodeText();
    }

    public void setSubmitButtonMode(final SubmitButtonMode mode) {
        // The mode is stored at once, outside the UI block, so setSubmitProgressVisibility can
        // read it later.
        submitButtonMode = mode;

        activity.runOnUiThread(() -> {
            submitTextButton.setVisibility(mode == SubmitButtonMode.TEXT ? View.VISIBLE : View.GONE);
            submitImageButton.setVisibility(mode == SubmitButtonMode.IMAGE ? View.VISIBLE : View.GONE);
        });
    }

    public void setCustomSubmitButtonText(final String buttonText) {
        view.post(() -> submitTextButton.setText(buttonText));
    }

    /**
     * The button is disabled first so a second click cannot send twice; it is enabled again by
     * text edits, by attachments, or by a failed form-data build.
     */
    public void submit(String callback) {
        setSubmitButtonState(false);
        if (loadingMode == LoadingMode.ON) setSubmitProgressVisibility(true);

        if (null != reactionsManager && null != reactionsManager.getSelectedReaction()) {
            // A selected reaction is added to the text before sending, with a space only when the
            // field has more than one character: "ok" gives "ok :)", while an empty or
            // one-character field gets the reaction text with no space.
            textField.insertText(
                    textField.getText().length() > 1
                            ? (" " + reactionsManager.getSelectedReaction().text)
                            : reactionsManager.getSelectedReaction().text
            );
            // The selection is cleared and the emoticon icon restored, so the next submit does not
            // send the reaction again.
            reactionsManager.setSelectedReaction(null);
            emoticonButton.setImageResource(R.drawable.button_emoticon);
        }

        // In CLIP mode the callback gets form data built from extraData and the text; otherwise it
        // gets only the BBCode text. An attached file that cannot be read sends nothing: text and
        // files stay, and submit is enabled again.
        if (attachmentButtonMode == AttachmentButtonMode.CLIP) {
            try {
                executeCallback(
                    callback,
                    attachmentsManager.generateFormData(extraData, textField.getBBCodeText())
                );
            } catch (RuntimeException e) {
                e.printStackTrace();
                Toast.makeText(activity, R.string.post_form_data_error, Toast.LENGTH_LONG).show();
                setSubmitButtonState(true);
                if (loadingMode == LoadingMode.ON) setSubmitProgressVisibility(false);
            }
        } else {
            executeCallback(callback, textField.getBBCodeText());
        }
    }

    /**
     * Focus is cleared before the plus callback runs, and no arguments are passed.
     */
    private void pressPlusButton(String callback) {
        textField.clearFocus();
        executeCallback(callback);
    }

    public void setLoadingMode(final LoadingMode loadingMode) {
        this.loadingMode = loadingMode;
    }

    /**
     * The callback string must parse as an int: "3" shows the button and stores it, "abc" hides
     * the button and stores nothing. "-1" hides the button, but the string is still stored,
     * because the assignment comes after setPlusButtonActive.
     */
    public void setPlusButtonJsCallback(final String callback) {
        view.post(() -> {
            try {
                setPlusButtonActive(Integer.parseInt(callback) >= 0);
                plusButtonJsCallback = Option.some(callback);
            } catch (NumberFormatException e) {
                setPlusButtonActive(false);
            }
        });
    }

    /**
     * The mode changes at once while the visibility change is posted; turning it off also drops
     * the plus callback.
     */
    private void setPlusButtonActive(Boolean active) {
        if (!active) {
            attachmentButtonMode = AttachmentButtonMode.NONE;
            view.post(() -> attachmentButton.setVisibility(View.GONE));
            plusButtonJsCallback = Option.none();
        } else {
            attachmentButtonMode = AttachmentButtonMode.PLUS;
            view.post(() -> attachmentButton.setVisibility(View.VISIBLE));
        }
    }

    /**
     * Posted to the view's queue, so the callback is set only after earlier posted work has run.
     */
    public void setSubmitButtonJsCallback(final String callback) {
        view.post(() -> submitButtonJsCallback = Option.some(callback));
    }

    /**
     * Builds the emoticon panel once for each emoticon manager. Tapping an emoticon inserts it
     * with a space on each side and gives focus back to the field, and fast reactions are turned
     * on at the same time.
     */
    public void setSmileButton(JSONObject config) {
        if (null != emoticonsManager) return;

        emoticonsManager = new EmoticonsManager(activity, config);
        final View view = emoticonsManager.createView(webViewContainer, emoticon -> {
            textField.insertText(" " + emoticon.text + " ");
            textField.requestFocus();
        });

        activateReactions();

        emoticonButton.setOnClickListener(
            v -> {
                showEmoticonPanel ^= true;
                animateViewVisibility(view, showEmoticonPanel);
            }
        );
        activity.runOnUiThread(() -> {
            // Index childCount - 1 puts the panel just before the container's last child, so with
            // two children it goes in at index 1 and the last child stays drawn on top.
            webViewContainer.addView(view, (webViewContainer.getChildCount() - 1));
            emoticonButton.setVisibility(View.VISIBLE);
        });
    }

    /**
     * When shown from GONE, the view is first moved down by its measured height and then slides to
     * 0 over 300 ms. Hiding slides it down by its height and leaves it VISIBLE.
     */
    private void animateViewVisibility(final View view, final boolean visibility) {
        activity.runOnUiThread(() -> {
            if (view.getVisibility() == View.GONE && visibility) {
                view.setTranslationY(view.getMeasuredHeight());
                view.setVisibility(View.VISIBLE);
            }

            view.animate().translationY(view.getMeasuredHeight() * (visibility ? 0 : 1)).setDuration(300).start();
        });
    }

    private void activateReactions() {
        reactionsManager = new FastReactionSliderManager();
        // Each long press builds a new slider on the same manager. The delete button is offered
        // only when a reaction is already selected.
        emoticonButton.setOnLongClickListener(v -> {
            new FastReactionSliderBuilder(activity)
                .set(reactionsManager)
                .on(emoticonButton)
                .setAlignment(FastReactionSliderBuilder.Align.RIGHT, FastReactionSliderBuilder.Align.TOP)
                .setIconSize(activity.getResources().getDimensionPixelSize(R.dimen.fast_reaction_size))
                .setIconMargin(activity.getResources().getDimensionPixelSize(R.dimen.fast_reaction_spacing))
                .setOnSelectedListener(fastReaction -> {
                    // With an empty field a chosen reaction submits at once through the submit
                    // button; the manager has already stored the reaction, so submit sends it.
                    if ("".equals(textField.getText().toString())) {
                        submitButtonContainer.performClick();
                    } else if ("delete".equals(fastReaction.text)) {
                        reactionsManager.setSelectedReaction(null);

                        activity.runOnUiThread(
                            () -> emoticonButton.setImageResource(R.drawable.button_emoticon)
                        );
                    } else {

                        // Any other reaction becomes the button icon and stays selected until the
                        // next submit adds it to the text.
                        activity.runOnUiThread(
                            () -> emoticonButton.setImageDrawable(fastReaction.drawable)
                        );
                    }
                })
                .withDeleteButton(null != reactionsManager.getSelectedReaction())
                .build().show();

            return true;
        });
    }

    public void setOnTextChangeJsCallback(final String callback) {
        view.post(() -> onTextChangeJsCallback = Option.some(callback));
    }

    public void setMentionDataSource(JSONObject params) {
        if (activity.getResources().getBoolean(R.bool.useMentionSuggester)) {
            // Keys are tried in order url, URL, source_url, TABLE_URL; optString returns an empty
            // string rather than null when none is present, and then the suggester is not
            // initialized.
            final String sourceUrl = params.optString("url", params.optString("URL", params.optString("source_url", params.optString("TABLE_URL"))));

            if (sourceUrl.isEmpty()) {
                return;
            }

            // The suggester is told to treat the source as mentions and stack its list from the
            // bottom; any failure is printed and the suggester stays uninitialized.
            try {
                final JSONObject extraParams = new JSONObject()
                                    .put("type", "mentions")
                                    .put("stack_from_bottom", true)
                                ;

                mentionSuggester.initialize(sourceUrl, extraParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.log("-- setMentionDataSource -> mentionDataSource has no URL field");
        }
    }

    /**
     * These three setters only pass settings to the attachments manager and change nothing on
     * screen.
     */
    public void setAttachFileSettings(final JSONObject settings) {
        attachmentsManager.setFileSettings(settings);
    }

    public void setAttachButton(final JSONObject settings) {
        attachmentsManager.setButtonSettings(settings);
    }

    public void setAttachedFiles(final JSONArray attachedFiles) {
        attachmentsManager.setAttachedFiles(attachedFiles);
    }

    /**
     * Stored as given, null included, and read only by CLIP-mode submits.
     */
    public void setExtraData(JSONObject data) {
        extraData = data;
    }

    /**
     * Sends an event such as {"event":"getFocus","text":"hi"} to the text-change callback, if one
     * is set.
     */
    private void sendJsKeyboardFocusEvent(boolean focus) {
        Fn.ifSome(onTextChangeJsCallback, callback -> executeCallback(
                callback, Maps.map(Pair.pair("event", (focus ? "getFocus" : "removeFocus")), Pair.pair("text", textField.getBBCodeText()))
        ));
    }

    private void sendJsTextChangeEvent() {
        Fn.ifSome(onTextChangeJsCallback, callback -> executeCallback(
                callback, Maps.map(Pair.pair("event", "onKeyPress"), Pair.pair("text", textField.getBBCodeText()))
        ));
    }

    private void setSubmitProgressVisibility(final boolean visible) {
        activity.runOnUiThread(() -> {
            // While loading, the active submit button keeps its space but is hidden behind the progress bar
            final int invisibility = visible ? View.INVISIBLE : View.VISIBLE;

            submitTextButton.setVisibility(
                    submitButtonMode == SubmitButtonMode.TEXT ? invisibility : View.GONE
            );

            submitImageButton.setVisibility(
                    submitButtonMode == SubmitButtonMode.IMAGE ? invisibility : View.GONE
            );

            // The progress bar takes space only while loading; otherwise it is GONE.
            submitProgressBar.setVisibility(
                    visible ? View.VISIBLE : View.GONE
            );
        });
    }

    /**
     * Every JavaScript call from the panel goes through here, with the "app" name and any
     * arguments.
     */
    private void executeCallback(final String callback, final Object... args) {
        WebUtils.executeBxCallback(callbackTarget, "app", callback, args);
    }

    /**
     * Switches the attachment button to CLIP with the clip icon and sets up the attachment list
     * and its listeners. It always returns true.
     */
    private boolean initializeAttachments(ViewGroup parent, ActionSheetManager actionSheetManager) {
        attachmentButtonMode = AttachmentButtonMode.CLIP;
        attachmentButton.post(() -> {
            attachmentButton.setImageResource(R.drawable.button_clip);
            attachmentButton.setVisibility(View.VISIBLE);
        });

        // The parent comes from the panel view; one file is the limit unless the settings give
        // another.
        Attachments attachments = attachmentsManager.initialize(actionSheetManager, parent, 1);
        textField.addDefaultAttachmentBBTag(attachments);
        attachments.setAnimate(false);

        final View attachmentDivider = view.findViewById(R.id.attachment_divider);

        attachments.setOnDataChangeListener(new Attachments.OnDataChangeListener() {
            @Override
            public void onDataChanged(int count) {
                // When the count is above zero, the attachments are either sent at once or kept
                // and submit enabled; at zero the button is enabled again.
                if (count > 0) {
                    if (attachmentsManager.isSendFileSeparately()) {
                        // A separate send carries no extra data and no text; the attachments are
                        // cleared before the callback, so the panel never keeps them. A file that
                        // cannot be read is cleared unsent.
                        final JSONObject formData;
                        try {
                            formData = attachmentsManager.generateFormData(null, "");
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, R.string.post_form_data_error, Toast.LENGTH_LONG).show();
                            attachmentsManager.clearAttachments();
                            return;
                        }
                        attachmentsManager.clearAttachments();

                        // This is reached only when the manager sends files separately; without
                        // a submit callback configured by then nothing is sent.
                        Fn.ifSome(submitButtonJsCallback, callback -> executeCallback(callback, formData));
                    } else {
                        // Reaching the limit disables the attachment button; with the default
                        // limit of 1, the first file disables it.
                        if (count >= attachmentsManager.maxAttachedFilesCount) {
                            attachmentButton.setAlpha(0.5f);
                            attachmentButton.setEnabled(false);
                        }

                        activity.runOnUiThread(() -> attachmentDivider.setVisibility(View.VISIBLE));
                        setSubmitButtonState(true);
                    }
                } else {
                    attachmentButton.setAlpha(1f);
                    attachmentButton.setEnabled(true);
                    activity.runOnUiThread(() -> attachmentDivider.setVisibility(View.GONE));

                    // With no attachments, submit stays enabled only if the field still has text.
                    if (textField.length() < 1) {
                        setSubmitButtonState(false);
                    }
                }

                // The web view is redrawn 50 ms after every count change.
                callbackTarget.getView().postInvalidateDelayed(50);
            }

            // Deletes from the text every span tied to the removed attachment, compared by
            // identity, so the field has no reference left to it.
            @Override
            public void onRemoved(Attachment attachment) {
                Editable editable = textField.getText();

                for (Object o : editable.getSpans(0, textField.length(), DiskFileStyle.class)) {
                    if (
                            (o instanceof UploadFileStyle && ((UploadFileStyle) o).attachment == attachment) ||
                            (o instanceof DiskFileStyle && ((DiskFileStyle) o).attachment == attachment)
                    ) {
                        int s = editable.getSpanStart(o);
                        int e = editable.getSpanEnd(o);
                        editable.replace(s, e, "");
                    }
                }
            }
        });

        // When the field has focus, the keyboard is hidden first and the sheet opens 100 ms later.
        // keyboardUp records this so onHide can bring the keyboard back.
        attachmentButton.setOnClickListener(v -> {
            if (textField.hasFocus()) {
                keyboardUp = true;
                toggleKeyboard(false);
                attachmentButton.postDelayed(() -> attachmentsManager.showAttachmentSheet(), 100);
            } else {
                keyboardUp = false;
                attachmentsManager.showAttachmentSheet();
            }
        });

        attachmentsManager.setListener(new AttachmentsManager.Listener() {
            @Override
            public void onShow() { }

            @Override
            public void onRemoteAttachment(Attachment attachment, CloneableStyle span) {
                // A remote attachment is shown in the text as its file name carrying the given
                // style span.
                textField.insertTextWithStyles(attachment.filename, Sequences.sequence(span));
            }

            @Override
            public void onHide() {
                if (keyboardUp) {
                    toggleKeyboard(true);
                }
            }
        });

        return true;
    }

    /**
     * The JavaScript focus event is sent first. The pre-IME listener is attached only while the
     * keyboard is shown, so Back is handled only then.
     */
    private void toggleKeyboard(boolean visible) {
        sendJsKeyboardFocusEvent(visible);
        if (visible) {
            textField.requestFocus();
            inputMethodManager.showSoftInput(textField, 0);
            textField.setKeyPreImeChangeListener(this);
        } else {
            inputMethodManager.hideSoftInputFromWindow(textField.getWindowToken(), 0);
            textField.setKeyPreImeChangeListener(null);
            textField.clearFocus();
        }
    }

}
