/*
 * A modal posting form: the host calls initContext to build its Page, then onViewCreated reads a
 * JSON argument and wires the rich text field, attachments, emoticons, recipients and mentions
 * from it. Text edits, attachment changes and recipient picks from the native list set a modified
 * flag, which the cancel button checks before it closes the form. Send checks for text and, when
 * recipients are configured, for a non-empty recipient list; generateFormData then builds the JSON
 * in a background task and passes it to the submit listener. Recipients come from a native list
 * page or from a web page that sends data back, and both paths replace the shared recipients
 * sequence that the bar label and the form data read. onDestroyView releases what onViewCreated
 * bound.
 */
package com.midavel.android.posting_form;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.fragments.MentionSuggester;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.JsonList;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.ListFragment;
import com.midavel.android.lists.ListItem;
import com.midavel.android.lists.ListItemView;
import com.midavel.android.lists.ListPage;
import com.midavel.android.lists.ListSettings;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.navigation.Page;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.spannable_searchbar.ContactsCompletionView;
import com.midavel.android.posting_form.spannable_searchbar.TokenCompleteTextView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.concurrency.Async;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.midavel.tools.log.Logger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Exceptions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import static com.midavel.tools.json.JsonUtils.optJson;
import static com.midavel.tools.json.JsonUtils.optString;
import static com.googlecode.totallylazy.Sequences.sequence;

/**
 * Acts as the activity's key interceptor for the back key, as the field's pre-IME key listener
 * while the keyboard is up, and as the field's TextWatcher for the modified flag.
 */
public class PostingForm extends BXFragment
		implements AppActivity.KeyInterceptor, RichEditText.KeyPreImeChange, TextWatcher {

	/**
	 * The fragment arguments must hold the initial JSON as a string under this key; onViewCreated
	 * stops early when it is absent or not valid JSON, because the empty-string default does not
	 * parse either.
	 */
	public static final String ARGUMENT_INITIAL_DATA = "initial-data";

	/**
	 * Gets the built form data after send passes its checks; the form closes right after this call
	 * returns.
	 */
	public interface OnSubmitListener {
		void onSubmit(JSONObject formData);
	}

	/**
	 * Gets the form data after the user confirms cancel, but cancel() closes the form without
	 * waiting for this call.
	 */
	public interface OnCancelListener {
		void onCancel(JSONObject formData);
	}

	private Logger logger;
	private Page postFormPage;
	private AppActivity activity;
	private ActionBarButton cancelButton;
	private ActionBarButton sendButton;
	private OnSubmitListener onSubmitListener;
	private OnCancelListener onCancelListener;
	private RichEditText textField;
	private JSONObject initialData;
	private Button postAttachmentVisibilityButton;
	private AttachmentsManager attachmentsManager;
	private InputMethodManager inputMethodManager;
	private ImageView emoticonButton;
	private ImageView attachmentButton;
	/**
	 * Flipped by each emoticon button click; true means the emoticon panel should be shown.
	 */
	private boolean emoticonButtonChecked;
	private TextView postRecipientsTextView;
	private View postRecipientBar;
	/**
	 * The "recipients" object of the initial data; when it is none, send does not require
	 * recipients, and the bar is hidden unless a web recipient list is given.
	 */
	private Option<JSONObject> recipientSettings = Option.none();
	/**
	 * Passed as is to attachmentsManager.generateFormData; null when the initial data has no
	 * "extraData" object.
	 */
	private JSONObject extraData;
	/**
	 * Set by text edits, attachment changes and recipient picks from the native list; cancel asks
	 * for confirmation only while it is true.
	 */
	private boolean postIsModified;
	private View view;
	/**
	 * Holds the button click and web recipient subscriptions; cleared in onDestroyView.
	 */
	private CompositeSubscription subscriptions = new CompositeSubscription();
	/**
	 * Whether the text field had focus when the attachment sheet was opened, so that hiding the
	 * sheet can bring the keyboard back.
	 */
	private boolean keyboardUp;
	private EmoticonsManager emoticonsManager;
	private ViewGroup postContentContainer;
	private ImageView mentionButton;
	/**
	 * Stays null when the mention suggester is turned off by resource, which makes chooseMention
	 * do nothing.
	 */
	private JSONObject mentionDataSource;
	private MentionSuggester mentionSuggester;
	/**
	 * Null until onViewCreated calls setRecipients; later changes replace the whole sequence
	 * rather than changing it in place.
	 */
	private Sequence<Recipient> recipients;

	public PostingForm() {
	}

	/**
	 * Must be called before the view is created, because onViewCreated uses the activity, logger
	 * and page set here. The default close button is turned off so that the form's own cancel
	 * button handles closing.
	 */
	public void initContext(AppActivity activity, String id) {
		this.activity = activity;
		logger = new Logger(getClass().getSimpleName());
		logger.setFileName("post-form.log");
		inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		postFormPage = new Page(activity, this, id);
		postFormPage.setTitleGravity(Page.TitleGravity.LEFT);
		postFormPage.setIsModal(true);
		postFormPage.setCloseModalButtonDefault(false);
	}

	/**
	 * Returns null once onDestroyView has run.
	 */
	public Page asPage() {
		return postFormPage;
	}

	/**
	 * Only attached while toggleKeyboard shows the keyboard. A released back key first closes the
	 * mention suggestion list when it is visible, and hides the keyboard otherwise.
	 */
	@Override
	public void onKeyPreIme(int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mentionSuggester.isVisible())
				mentionSuggester.hide();
			else
				toggleKeyboard(false);
		}
	}

	/**
	 * When the form is the current page at its navigator level, back acts exactly like the cancel
	 * button, including the unsaved-changes prompt, and the event is consumed. In every other case
	 * the event is passed on, and on a back release the text field is focused again.
	 */
	@Override
	public boolean interceptKey(int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (activity
					.getNavigator(postFormPage.getNavigatorLevel())
					.getCurrentPage()
					.getFragment() == this) {
				cancelButton.callOnClick();
				return true;
			}
			switchToTextField();
		}
		return false;
	}
	
	/**
	 * Registered only after the initial text is set, so loading that text does not count as a
	 * change.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		postIsModified = true;
	}

	/**
	 * throttleFirst ignores further clicks for one second after a handled click, and the button is
	 * disabled while the click is handled.
	 */
	private void setCancelButton(CustomButtonFactory buttonFactory, final ButtonSetting setting) {
		cancelButton = buttonFactory.getButtonFromSettings(setting);

		subscriptions.add(
				cancelButton
						.onButtonClicked()
						.throttleFirst(1000L, TimeUnit.MILLISECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(_void -> {
							cancelButton.setEnabled(false);
							// With changes, a confirmation dialog is shown; only "yes" runs
							// cancel(). The button is enabled again as soon as the dialog is
							// shown, not when it is answered. Without changes the form closes and
							// the button stays disabled.
							if (postIsModified) {
								new AlertDialog.Builder(activity)
										.setMessage(R.string.post_cancel_warning)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setNegativeButton(R.string.nope, (dialog, which) -> {
											//ignore
										})
										.setPositiveButton(R.string.yes, (dialog, which) -> cancel()).show();
								cancelButton.setEnabled(true);
							}
							else
								close();
							JavascriptEventModule.postButtonClickEvent(activity, setting.eventName);
						})
		);

		final List<View> leftButtons = new ArrayList<>();
		leftButtons.add(cancelButton);
		// The cancel button becomes the page's only left button.
		postFormPage.setLeftButton(Option.<List<View>>some(leftButtons));
	}

	/**
	 * Clicks are throttled to one per second and disable the button until the checks below decide
	 * the outcome.
	 */
	private void setSendButton(CustomButtonFactory buttonFactory, final ButtonSetting setting) {
		sendButton = buttonFactory.getButtonFromSettings(setting);
		subscriptions.add(
				sendButton
						.onButtonClicked()
						.throttleFirst(1000L, TimeUnit.MILLISECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(_void -> {
							sendButton.setEnabled(false);

							// Any character counts as text, so a field holding only spaces passes
							// this check.
							boolean textPresent = textField.getText().length() > 0;

							// An empty field shows its warning but does not stop the recipient
							// check, so both dialogs can appear for one press.
							if (!textPresent)
								new AlertDialog.Builder(activity)
										.setMessage(R.string.post_empty_text_warning)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(R.string.yes, (dialog, which) -> {
											//intentional
										})
										.show();

							// Recipients are required only when the initial data has a
							// "recipients" object: with that object and no selection this is true;
							// without it, an empty selection is accepted.
							boolean emptyRecipients = recipientSettings.isDefined() && recipients.isEmpty();

							if (emptyRecipients)
								new AlertDialog.Builder(activity)
										.setMessage(R.string.post_choose_recipients)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(R.string.yes, (dialog, which) -> {
											//intentional
										})
									.show();

							// When a check fails or there is no submit listener, nothing is sent
							// and the button is enabled again.
							if (textPresent && !emptyRecipients && onSubmitListener != null) {
								// generateFormData finishes asynchronously; the form closes once
								// the consumer has the data, and stays open if building it fails.
								final OnSubmitListener listener = onSubmitListener;
								generateFormData(formData -> {
									listener.onSubmit(formData);
									close();
								});
							}
							else
								sendButton.setEnabled(true);
							// The click event goes to the web side on every press, whether or not
							// the form was sent.
							JavascriptEventModule.postButtonClickEvent(activity, setting.eventName);
						})
		);

		final List<View> rightButtons = new ArrayList<>();
		rightButtons.add(sendButton);
		postFormPage.setRightButton(Option.<List<View>>some(rightButtons));
	}

	/**
	 * The form page is removed right after the data build starts, so the cancel listener is called
	 * later, from the task's after step, and is not called at all if building fails.
	 */
	private void cancel() {
		if (onCancelListener != null)
			generateFormData(onCancelListener::onCancel);
		close();
	}

	/**
	 * Removes the form's page and every page above it at the form's navigator level.
	 */
	private void close() {
		activity.getNavigator(postFormPage.getNavigatorLevel()).removeCurrentAndSubsequentPages();
	}
	
	/**
	 * The box carries the JSON from the background action to the after step. Checked exceptions
	 * are wrapped in RuntimeException so that they reach onException.
	 */
	private void generateFormData(final Fn.VoidUnary<JSONObject> consumer) {
		final Fn.Box<JSONObject> result = new Fn.Box<>();
		// Builds the data off the UI thread with a progress indicator. A failure skips the consumer:
		// onException hides the progress indicator and tells the user that nothing was sent.
		new Async.Task()
				.before(Utils::showOperationProgress)
				.action(() -> {
					try {
						final JSONObject jsonObject = attachmentsManager.generateFormData(extraData, textField.getBBCodeText());
						// "selectedRecipients" is left out when no recipient is chosen.
						if (!recipients.isEmpty())
							jsonObject.put("selectedRecipients", generateRecipients());
						result.put(jsonObject);
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
				})
				.after(() -> {
					Utils.hideOperationProgress();
					consumer.apply(result.get());
				})
				.onException(e -> {
					e.printStackTrace();
					Utils.hideOperationProgress();
					sendButton.setEnabled(true);
					new AlertDialog.Builder(activity)
							.setMessage(R.string.post_form_data_error)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.yes, null)
							.show();
				})
				.execute();
	}

	/**
	 * Builds one key per recipient category, each holding an array of the original JSON of that
	 * category's recipients; for example, two recipients in category X and one in Y give {X:[a,b],
	 * Y:[c]}.
	 */
	private JSONObject generateRecipients() {
		return sequence(recipients)
				.groupBy(Recipient::category)
				.fold(
						new JSONObject(),
						(jsonObject, group) ->
								jsonObject.put(
										group.key(),
										group
												.map(Recipient::originalJson)
												.fold(new JSONArray(), JSONArray::put)
								)
				);
	}

	public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
		this.onSubmitListener = onSubmitListener;
	}

	public void setOnCancelListener(OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without attaching it, so the fragment framework can add it to the
		// container itself.
		return inflater.inflate(R.layout.posting_form, container, false);
	}

	@Override
	public void onViewCreated(View postFormLayout, Bundle savedInstanceState) {
		super.onViewCreated(postFormLayout, savedInstanceState);
		view = postFormLayout;

		try {
			// Without valid initial data the method returns before any view is bound, and
			// onDestroyView then has nothing to release.
			initialData = new JSONObject(getArguments().getString(ARGUMENT_INITIAL_DATA, ""));
		}
		catch (JSONException e) {
			logger.log(Logger.Level.ERROR, "missing fragment argument '%s'", ARGUMENT_INITIAL_DATA);
			return;
		}
		logger.log(Logger.Level.INFO, "----POST FORM DATA----\n%s", initialData);

		// These lookups depend on ids in the posting_form layout; any missing id leaves a null
		// field that later calls would use.
		textField = postFormLayout.findViewById(R.id.postContent);
		emoticonButton = postFormLayout.findViewById(R.id.postEmoticonAddButton);
		attachmentButton = postFormLayout.findViewById(R.id.postAttachmentAddButton);
		postAttachmentVisibilityButton = postFormLayout.findViewById(R.id.postAttachmentVisibilityButton);
		postContentContainer = postFormLayout.findViewById(R.id.attachment_container);

		// Created before addDefaultBBTags reads its attachments list.
		attachmentsManager = new AttachmentsManager(activity, postFormPage.getNavigatorLevel());

		// The attachment sheet needs the parent of the page's own view, so attachments and
		// emoticons are set up only when that view is emitted, possibly after the rest of this
		// method has run; take(1) keeps this to one run.
		postFormPage.pageFragment()
				.view()
				.take(1)
				.subscribe(pageView -> {
					initilizeAttachments(new ActionSheetManager(activity, (View) pageView.getParent()), postContentContainer);

					Fn.OptionMatcher
							.optionSwitch(optJson(initialData, "smileButton"))
							.caseSome(smileButton -> {
								// The emoticon panel exists only when the initial data has
								// "smileButton"; otherwise the emoticon button is hidden and
								// emoticonsManager stays null.
								emoticonsManager = new EmoticonsManager(activity, smileButton);
								// Each chosen emoticon's text is inserted with a space on each
								// side so it stays apart from the words around it.
								View emoticonsView = emoticonsManager.createView(postContentContainer, smile -> {
									textField.insertText(" " + smile.text + " ");
								});
								emoticonButton.setOnClickListener(v -> {
									emoticonButtonChecked ^= true;
									animateViewVisibility(emoticonsView, emoticonButtonChecked);
								});
								// The panel starts pushed down by the panel-size dimension, out of
								// view, until the first toggle slides it up.
								activity.runOnUiThread(() -> {
									postContentContainer.addView(emoticonsView);
									emoticonsView.setTranslationY(activity.getResources().getDimension(R.dimen.emoticon_panel_size));
								});
							})
							.caseNone(() -> emoticonButton.setVisibility(View.GONE));
				});

		// Returning false lets the field still handle the touch itself, so the cursor moves to
		// where the user tapped.
		textField.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP)
				toggleKeyboard(true);
			return false;
		});

		textField.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus)
				toggleKeyboard(false);
		});

		// A missing "message" object becomes an empty one, so the placeholder falls back to the
		// string resource.
		JSONObject message = JsonUtils.optJson(initialData, "message")
				.getOrElse(JSONObject::new);
		String hint = message.optString("placeholder", getString(R.string.post_text_hint));
		textField.setHint(hint);


		// Each colour is none when its key is missing or Utils.parseColor returns none.
		final Option mentionStyle = optJson(message, "mentionStyle");
		final Option textColor = mentionStyle.flatMap(optString("textColor")).flatMap(Utils::parseColor);
		final Option bgColor = mentionStyle.flatMap(optString("backgroundColor")).flatMap(Utils::parseColor);

		// The BB tags must be registered before the initial BBCode is turned into spans two steps
		// below.
		textField.addDefaultBBTags(attachmentsManager.getAttachments(), textColor, bgColor);
		String initialContent = JsonUtils.optJson(initialData, "message")
				.flatMap(optString("text"))
				.getOrElse("");

		// Set before the TextWatcher is added, so the initial text does not mark the form as
		// modified.
		textField.setText(textField.bbCodeToSpans(initialContent));
		textField.addTextChangedListener(this);

		postRecipientsTextView = postFormLayout.findViewById(R.id.postRecipientList);
		postRecipientBar = postFormLayout.findViewById(R.id.postRecipientBar);
		recipientSettings = optJson(initialData, "recipients");
		String webUrl = optJson(initialData, "webRecipientsList")
				.flatMap(optString("url"))
				.getOrElse("");
		// With a web list URL, tapping the bar opens the web page, and recipients sent back by
		// that page replace the current set without marking the form modified; the bar then stays
		// visible even without recipient settings.
		if (!webUrl.isEmpty()) {
			postRecipientBar.setOnClickListener(v -> {
				// mentionSuggester is assigned later in this method, before any click on the bar
				// can be handled.
				mentionSuggester.cancel();
				openWebRecipientList(webUrl);
			});
			subscriptions.add(
					BitrixMobile.onSendDataToForm()
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(data -> setRecipients(Option.some(data)))
			);
		}
		else {
			postRecipientBar.setOnClickListener(v -> {
				mentionSuggester.cancel();
				chooseRecipients();
			});
			Fn.ifNone(recipientSettings, () -> postRecipientBar.setVisibility(View.GONE));
		}
		// Also gives recipients its first value; missing or unreadable "selectedRecipients" gives
		// an empty sequence.
		setRecipients(recipientSettings.flatMap(optJson("selectedRecipients")));

		Option<String> prompt = recipientSettings.flatMap(optString("title"));

		TextView whom = postFormLayout.findViewById(R.id.postToWhom);
		// The fold is used only to set the label when a "title" exists; otherwise the layout's
		// text stays.
		prompt.fold(whom, (j, s) -> {
			whom.setText(s);
			return j;
		});

		final SimpleDraweeView addRecepientIcon = postFormLayout.findViewById(R.id.postAddRecipientIcon);
		// The icon address is resolved through UrlRecognizer.getFinalURL; if that throws, the
		// error becomes a left value and is dropped, so the icon keeps its layout image.
		recipientSettings
				.flatMap(optString("imageUrl"))
				.map(Exceptions.<String, String>either(UrlRecognizer::getFinalURL))
				.flatMap(Either::rightOption)
				.each(url -> {
					final DraweeController draweeController = Fresco.newDraweeControllerBuilder()
							.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build())
							.setOldController(addRecepientIcon.getController())
							.build();
					addRecepientIcon.setController(draweeController);
				});

		// A missing "showAddButton" keeps the icon visible; a given value hides it unless
		// yesOrTrue accepts it.
		boolean showImage = recipientSettings.flatMap(optString("showAddButton"))
				.map(com.midavel.tools.Utils::yesOrTrue)
				.getOrElse(true);
		if (!showImage)
			addRecepientIcon.setVisibility(View.GONE);

		CustomButtonFactory buttonFactory = new CustomButtonFactory(activity);

		// Button labels come from the "name" of "cancelButton" and "okButton", with string
		// resources as fallbacks.
		String cancelLabel = JsonUtils.optJson(initialData, "cancelButton")
				.getOrElse(JSONObject::new)
				.optString("name", activity.getString(R.string.cancel));
		final ButtonSetting cancelSetting = new ButtonSetting();
		cancelSetting.position = ButtonSetting.Position.LEFT;
		cancelSetting.format = ButtonSetting.Format.WIDE;
		cancelSetting.text = cancelLabel;
		setCancelButton(buttonFactory, cancelSetting);

		String sendLabel = JsonUtils.optJson(initialData, "okButton")
				.getOrElse(JSONObject::new)
				.optString("name", activity.getString(R.string.post_send));
		final ButtonSetting sendSetting = new ButtonSetting();
		sendSetting.position = ButtonSetting.Position.LEFT;
		sendSetting.format = ButtonSetting.Format.WIDE;
		sendSetting.text = sendLabel;
		setSendButton(buttonFactory, sendSetting);

		// Read only when form data is built.
		extraData = initialData.optJSONObject("extraData");
		// Removed again in onDestroyView.
		activity.registerKeyEventInterceptor(this);

		mentionButton = postFormLayout.findViewById(R.id.postMentionAddButton);
		final ListView mentionList = postFormLayout.findViewById(R.id.mentionListView);
		// Created even when the resource flag turns suggestions off, because the back-key and bar
		// handlers call it unconditionally.
		mentionSuggester = new MentionSuggester(activity, textField, mentionList);
		if (activity.getResources().getBoolean(R.bool.useMentionSuggester)) {

			Option<JSONObject> mentionButtonJson = JsonUtils.optJson(initialData, "mentionButton");
			mentionDataSource = mentionButtonJson
					.flatMap(JsonUtils.optJson("dataSource"))
					.getOrElse(new JSONObject());
			// Tries the keys in order "url", "URL", "source_url" and "TABLE_URL". The last lookup
			// has no fallback, so suggesterUrl is empty (not null) when none of them exists, and
			// then neither the suggester nor the mention button is set up.
			String suggesterUrl = mentionDataSource.optString("url", mentionDataSource.optString("URL",
					mentionDataSource.optString("source_url", mentionDataSource.optString("TABLE_URL"))));
			if (!suggesterUrl.isEmpty()) {
				mentionSuggester.initialize(suggesterUrl, mentionDataSource);
				mentionButton.setOnClickListener(v -> {
					mentionSuggester.cancel();
					chooseMention();
				});
			}

			// The button shows whenever "mentionButton" exists, even when no URL was found and so
			// no click listener was set.
			mentionButton.setVisibility(mentionButtonJson.isDefined() ? View.VISIBLE : View.GONE);
		}
		else
			mentionButton.setVisibility(View.GONE);

		// The cursor goes to the end of the initial text before the field takes focus.
		textField.setSelection(textField.length());
		switchToTextField();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Removes every listener and subscription so nothing keeps a reference to the destroyed
		// view. A form whose initial data could not be read bound none of them.
		if (initialData == null) {
			super.onDestroyView();
			return;
		}
		activity.unregisterKeyEventInterceptor(this);
		cancelButton.setOnClickListener(null);
		sendButton.setOnClickListener(null);
		textField.setOnFocusChangeListener(null);
		textField.setKeyPreImeChangeListener(null);
		textField.setOnTouchListener(null);
		textField.removeTextChangedListener(this);
		postAttachmentVisibilityButton.setOnClickListener(null);
		emoticonButton.setOnClickListener(null);
		attachmentButton.setOnClickListener(null);
		postRecipientBar.setOnClickListener(null);
		mentionButton.setOnClickListener(null);

		// emoticonsManager is null when there was no "smileButton" or the page view was never
		// emitted.
		attachmentsManager.clear();
		mentionSuggester.destroy();
		if (emoticonsManager != null)
			emoticonsManager.clear();
		subscriptions.clear();
		
		// Dropping these references means asPage returns null from now on.
		onSubmitListener = null;
		onCancelListener = null;
		postFormPage = null;

		super.onDestroyView();
		// Hands the fragment to the app's reference watcher once its view is gone.
		App.getRefWatcher(getActivity()).watch(this);
	}

	@Override
	public void onDetach() {
		// Uses reflection to set the support Fragment's private mChildFragmentManager field to
		// null after detaching; if the field does not exist or cannot be set, only the stack trace
		// is printed.
		super.onDetach();
		try {
			Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
			field.set(this, null);
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slides the view along Y by its measured height over 300 ms on the UI thread. For a 200 px
	 * view shown from GONE: it is placed at 200, made visible and moves to 0; hiding moves it to
	 * 200 and sets GONE at the end.
	 */
	private void animateViewVisibility(View view, boolean isShow) {
		activity.runOnUiThread(() -> {
			if ((view.getVisibility() == View.GONE) && isShow) {
				view.setTranslationY(view.getMeasuredHeight());
				view.setVisibility(View.VISIBLE);
			}
			view
					.animate()
					.translationY(isShow ? 0 : view.getMeasuredHeight())
					.setDuration(300L)
					.withStartAction(() -> {
						if (isShow)
							view.setVisibility(View.VISIBLE);
					})
					.withEndAction(() -> {
						if (!isShow)
							view.setVisibility(View.GONE);
					})
					.start();
		});
	}

	/**
	 * Expects an object whose keys are category ids and whose values are arrays of recipient
	 * objects, so {X:[a,b]} gives two recipients in category X. The sequence is lazy, so errors in
	 * the JSON appear only when it is iterated, which setRecipients does inside its error
	 * handling.
	 */
	private Sequence<Recipient> parseSelectedRecipientsJson(JSONObject json) {
		return JsonUtils.iterateJson(json)
				.flatMap(categoryId -> Fn.let(json.getJSONArray(categoryId), array ->
						JsonUtils.iterateJson(array).map(array::getJSONObject).map(each -> new Recipient(categoryId, each))));
	}

	private void logMissingOrInvalidParameter(String parameterName) {
		logger.log(Logger.Level.ERROR, "parameter '%s' is missing or has invalid format", parameterName);
	}

	/**
	 * Reads "attachFileSettings", "attachButton" and "attachedFiles" from the initial data. When
	 * the manager is not operational, the attachment button is dimmed and gets no click listener,
	 * and the files label and its arrow are hidden.
	 */
	private void initilizeAttachments(ActionSheetManager actionSheetManager, ViewGroup dropdownContainer) {
		attachmentsManager.setFileSettings(initialData.optJSONObject("attachFileSettings"));
		attachmentsManager.setButtonSettings(initialData.optJSONObject("attachButton"));
		attachmentsManager.setAttachedFiles(initialData.optJSONArray("attachedFiles"));
		ImageView rightArrow = view.findViewById(R.id.postAttachmentVisibilityArrow);
		if (!attachmentsManager.isOperational()) {
			attachmentButton.setAlpha(0.5f);
			postAttachmentVisibilityButton.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			return;
		}
		// Up to 10 files unless the settings give maxAttachedFilesCount.
		Attachments attachments = attachmentsManager.initialize(actionSheetManager, dropdownContainer, 10);
		// Lets the text field render attachment tags against this attachment list.
		textField.addDefaultAttachmentBBTag(attachments);
		postAttachmentVisibilityButton.setOnClickListener(v -> attachments.togglePanelVisibility());
		// A shown panel gets the down arrow and the visible colour; a hidden one gets the up arrow
		// and the hidden colour.
		attachments.setOnPanelVisibilityListener(isShown -> {
			rightArrow.setImageDrawable(getResources().getDrawable(isShown
					? R.drawable.post_attachment_arrow_down
					: R.drawable.post_attachment_arrow_up));
			postAttachmentVisibilityButton.setTextColor(getResources().getColor(isShown
					? R.color.postFilesAttachedColorVisible
					: R.color.postFilesAttachedColorHidden));
		});
		// The keyboard is hidden while the attachment sheet is open, and onHide shows it again
		// only if the field had focus before.
		attachmentButton.setOnClickListener(v -> {
			if (textField.hasFocus())
				keyboardUp = true;
			else
				keyboardUp = false;
			toggleKeyboard(false);
			attachmentsManager.showAttachmentSheet();
		});
		attachmentsManager.setListener(new AttachmentsManager.Listener() {
			@Override
			public void onShow() {
			}

			@Override
			public void onHide() {
				if (keyboardUp)
					toggleKeyboard(true);
			}

			@Override
			public void onRemoteAttachment(Attachment attachment, CloneableStyle style) {
				// A remote file is inserted into the text as its file name carrying the given
				// style.
				textField.insertTextWithStyles(attachment.filename, sequence(style));
			}
		});

		attachments.setOnDataChangeListener(new Attachments.OnDataChangeListener() {
			@Override
			public void onDataChanged(int attachmentsCount) {
				// Every change in the count marks the form modified and rewrites the label with
				// the new count.
				postIsModified = true;
				postAttachmentVisibilityButton.setText(activity.getString(R.string.post_files_attached, String.valueOf(attachmentsCount)));
			}

			@Override
			public void onRemoved(Attachment attachment) {
				// When an attachment is removed, the text carrying a style linked to that same
				// attachment object is deleted from the field.
				Editable editable = textField.getText();
				for (Object span : editable.getSpans(0, textField.length(), DiskFileStyle.class))
					if (
							(span instanceof UploadFileStyle && (((UploadFileStyle) span).attachment == attachment))
									|| (span instanceof DiskFileStyle && (((DiskFileStyle) span).attachment == attachment))
					) {
						int start = editable.getSpanStart(span);
						int end = editable.getSpanEnd(span);
						editable.replace(start, end, "");
					}
			}
		});

		// The label starts with the count of files already attached from the initial data.
		String attachedFilesTitle = getActivity().getResources().getString(R.string.post_files_attached, String.valueOf(attachments.getAttachmentList().size()));
		postAttachmentVisibilityButton.setText(attachedFilesTitle);
	}

	/**
	 * The synthetic event also reaches the touch listener set in onViewCreated, which shows the
	 * keyboard. The selection is saved first because a touch at the corner would otherwise move
	 * the cursor.
	 */
	private void switchToTextField() {
		int startSelection = textField.getSelectionStart();
		int endSelection = textField.getSelectionEnd();
		int metaState = 0;
		// a synthetic touch-up focuses the field; the selection is restored afterwards
		textField.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, metaState));
		textField.setSelection(startSelection, endSelection);
	}

	/**
	 * Left empty; only afterTextChanged is needed for the modified flag.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
	/**
	 * Showing focuses the field, opens the soft keyboard, records the state in displayInfo and
	 * attaches the pre-IME listener so back can close the keyboard; hiding undoes each step,
	 * clearing focus last.
	 */
	private void toggleKeyboard(boolean show) {
		if (show) {
			textField.requestFocus();
			inputMethodManager.showSoftInput(textField, 0);
			activity.displayInfo.setKeyboardOn(true);
			textField.setKeyPreImeChangeListener(this);
		}
		else {
			inputMethodManager.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			activity.displayInfo.setKeyboardOn(false);
			textField.setKeyPreImeChangeListener(null);
			textField.clearFocus();
		}
	}

	/**
	 * Opens a multi-select users list built from "recipients.dataSource", or only logs an error
	 * when that key is missing. TABLE_SETTINGS is written into the dataSource object itself, so
	 * each opening overwrites it; "okname" and "cancelname" are copied only when present. Any
	 * failure while building the list only prints its stack trace.
	 */
	private void chooseRecipients() {
		Fn.OptionMatcher
				.optionSwitch(recipientSettings.flatMap(optJson("dataSource")))
				.caseNone(() -> logMissingOrInvalidParameter("recipients.dataSource"))
				.caseSome(jsonObject -> {
					try {
						final JSONObject table_settings = new JSONObject();
						table_settings.put("type", "users");
						table_settings.put("name", " ");
						table_settings.put("markmode", true);
						table_settings.put("multiple", true);
						table_settings.put("outsection", true);
						table_settings.put("alphabet_index", true);
						optString(jsonObject, "okname")
								.each(s -> table_settings.put("okname", s));
						optString(jsonObject, "cancelname")
								.each(s -> table_settings.put("cancelname", s));
						table_settings.put("showTitle", true);
						jsonObject.put("TABLE_SETTINGS", table_settings);
						final JsonListBuilder listBuilder = new JsonListBuilder(jsonObject, activity, Option.none(), postFormPage.getNavigatorLevel());
						final JsonList list = listBuilder.createList();
						final ListPage page = list.page();
						final ListFragment listFragment = page.getFragment();
						// Once the list view exists, the tokens in the search field are kept in
						// step with the checked rows.
						listFragment
								.onViewCreated()
								.subscribe(fragmentView -> {
									final ContactsCompletionView searchField = (ContactsCompletionView) fragmentView.searchTextView();
									searchField.setTokenListener(new TokenCompleteTextView.TokenListener<ListItem>() {
										@Override
										public void onTokenAdded(ListItem listItem) {
											fragmentView.searchIcon().setVisibility(View.GONE);
										}

										@Override
										public void onTokenRemoved(ListItem listItem) {
											// Removing a token unchecks its row by clicking it
											// when the row view exists and is checked; otherwise
											// only the item's selected flag is cleared. The search
											// icon shows only while no tokens are left.
											ListItemView itemView = listFragment.getListAdapter().getListItemView(listItem);
											if (itemView != null && itemView.isChecked())
												itemView.performClick();
											else
												listItem.setSelected(false);
											fragmentView.searchIcon().setVisibility(searchField.getObjects().isEmpty() ? View.VISIBLE : View.GONE);
										}

									});

									listFragment.getListAdapter().setItemClickListener((listItem, itemCheckedState) -> {
										if (itemCheckedState)
											searchField.addObject(listItem, listItem.title());
										else
											searchField.removeObject(listItem);
									});

									// With no tokens yet, items matching current recipients by
									// category id and item id are checked and get tokens. With
									// tokens already present, they are rebuilt on the new items,
									// matched by category title and item title instead; for
									// example, a token titled T in category C moves to the new
									// item titled T in C.
									listFragment.onData().subscribe(listData -> {
										if (searchField.getObjects().isEmpty()) {
											Fn.forEach(sequence(listData.items).map(JsonListItem.class::cast), listItem -> {
												boolean isListItemAlreadySelected = sequence(recipients)
														.filter(recipient -> listItem.category().id().equals(recipient.category()))
														.find(recipient -> listItem.id.is(recipient.id::equals))
														.isDefined();

												if (isListItemAlreadySelected) {
													listItem.setSelected(true);
													searchField.addObject(listItem, listItem.title());
												}
											});
										} else {
											// A copy is needed because clear() below empties the
											// field's own list.
											final List<ListItem> selectedList = (ArrayList<ListItem>) searchField.getObjects().clone();
											searchField.clear();
											Fn.forEach(sequence(listData.items).map(JsonListItem.class::cast), listItem -> {
												for (ListItem il : selectedList) {
													if (il.category().title().equals(listItem.category().title()) && il.title().equals(listItem.title())) {
														listItem.setSelected(true);
														searchField.addObject(listItem, listItem.title());
														break;
													}
												}
											});
										}
									});
								});

						// If parsing fails, the stack trace is printed and the old sequence is
						// kept; because it is the same object, the check below fails and the list
						// stays open. A successful parse always gives a new object, so the
						// selection is stored, the form is marked modified and the list page is
						// removed.
						listFragment.getListSettings().onSubmit = fragmentSettings -> {
							final Either<Exception, Sequence<Recipient>> selected = Exceptions.either(this::parseSelectedRecipients).apply(fragmentSettings);
							final Sequence<Recipient> selectedRecipients = selected.mapLeft(e -> {
								e.printStackTrace();
								return e;
							}).rightOption().getOrElse(recipients);
							if (selectedRecipients != recipients) {
								postIsModified = true;
								recipients = selectedRecipients;
								updateRecipientsTextView();
								activity.getNavigator(postFormPage.getNavigatorLevel()).removeTopPage();
								switchToTextField();
							}
						};
						// The list page is modal and has no left button, so it closes only through
						// submit.
						page.setLeftButton(Option.<List<View>>none());
						page.setUsingBx24ModernStyle(false);
						page.setIsModal(true);
						list.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
		}

	/**
	 * Every selected item must be a JsonListItem; a failed cast is caught by the either wrapper in
	 * the submit handler.
	 */
	private Sequence<Recipient> parseSelectedRecipients(Iterable<ListItem> iterable) {
		return sequence(iterable)
				.map(JsonListItem.class::cast)
				.map(listItem -> new Recipient(listItem.category().id(), listItem.json));
	}

	/**
	 * Opens a single-choice mentions list from the mention data source, writing TABLE_SETTINGS
	 * into that object each time, with "Cancel" as the default cancel label. Any failure while
	 * building the list only prints its stack trace.
	 */
	private void chooseMention() {
		if (mentionDataSource != null) {
			try {
				final JSONObject tableSettings = new JSONObject();
				tableSettings.put("type", "mentions");
				tableSettings.put("markmode", true);
				tableSettings.put("multiple", false);
				tableSettings.put("outsection", false);
				tableSettings.put("alphabet_index", true);
				tableSettings.put("cancelname", mentionDataSource.optString("cancelname", "Cancel"));
				mentionDataSource.put("TABLE_SETTINGS", tableSettings);
				final JsonListBuilder listBuilder = new JsonListBuilder(mentionDataSource, activity, Option.none(), postFormPage.getNavigatorLevel());
				final JsonList mentionJsonList = listBuilder.createList();
				final ListPage listPage = mentionJsonList.page();
				final ListFragment mentionListFragment = listPage.getFragment();
				final ListSettings listSettings = mentionListFragment.getListSettings();
				listSettings.selectionMode = ListSettings.SelectionMode.SINGLE;
				listSettings.onSubmit = fragmentSettings -> {
					Fn.forEach(
							sequence(fragmentSettings).map(JsonListItem.class::cast),
							item -> {
								try {
									// An item without "ID" or "NAME" is skipped with a printed
									// stack trace; others are inserted as the name plus a space,
									// styled as a mention of that id.
									String userId = item.json.getString("ID");
									String userName = item.json.getString("NAME") + " ";

									textField.insertTextWithStyles(userName, textField.createMentionStyles(userId, Option.none(), Option.none()));
								} catch (Exception e) {
									e.printStackTrace();
								}
							});

					// Removes the list, which is the current page at this level, and returns focus
					// to the text field.
					activity.getNavigator(postFormPage.getNavigatorLevel()).removeCurrentAndSubsequentPages();
					switchToTextField();
				};
				listPage.setUsingBx24ModernStyle(false);
				listPage.setIsModal(true);
				mentionJsonList
						.fragment()
						.onViewCreated()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(view -> view.setBackground(new ColorDrawable(Color.WHITE)));
				mentionJsonList.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used both for the initial data and for data sent back by the web recipient page. toList
	 * forces the lazy parse inside the either wrapper, so bad JSON yields an empty selection
	 * rather than an exception; a none argument does the same.
	 */
	public void setRecipients(Option<JSONObject> recipientsData) {
		recipients =
				recipientsData
						.flatMap(data ->
										Exceptions.<JSONObject, Sequence<Recipient>>either(json -> sequence(parseSelectedRecipientsJson(json).toList())).apply(data).rightOption()
						)
						.getOrElse(Sequences.<Recipient>empty());
		updateRecipientsTextView();
	}

	/**
	 * Joins the names with ", " and colours each name when its recipient has a bubble text colour.
	 * For a 3-character name followed by another, the second name's span starts at 5, after the
	 * first name and the separator.
	 */
	private void updateRecipientsTextView() {
		if (recipients.isEmpty())
			postRecipientsTextView.setText(R.string.post_choose_recipients);
		else {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			for (Recipient recipient : recipients) {
				if (builder.length() > 0)
					builder.append(", ");
				int start = builder.length();
				builder.append(recipient.name);
				for (int textColor : recipient.bubbleTextColor)
					builder.setSpan(
							new ForegroundColorSpan(textColor),
							start,
							start + recipient.name.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
					);
			}
			postRecipientsTextView.setText(builder);
		}
	}

	/**
	 * Does nothing when the URL is not recognised as valid. The web page gets the current
	 * selection as {"selected":{category:[ids]}}, with each id converted by Integer.parseInt; a
	 * JSONException only prints its stack trace and the page opens without that data.
	 */
	private void openWebRecipientList(String url) {
		final UrlRecognizer parser = UrlRecognizer.get(url);
		if (parser.isValid()) {
			final WebViewFragment fragment = new WebViewFragment();
			fragment.setInitialUrl(parser.getFinalUrl());
			fragment.setPageId("webRecipientList");
			try {
				fragment.setData(
						new JSONObject().put("selected",
								sequence(recipients)
										.groupBy(Recipient::category)
										.fold(
												new JSONObject(),
												(j, g) -> j.put(
														g.key(),
														g.map(r -> Integer.parseInt(r.id)).fold(new JSONArray(), JSONArray::put)
												)
										)
						)
								.toString()
				);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			final WebViewPage page = new WebViewPage(activity, fragment, postFormPage.getNavigatorLevel());
			page.setLeftButton(Option.<List<View>>none());
			final ButtonSetting doneSetting = new ButtonSetting();
			doneSetting.position = ButtonSetting.Position.RIGHT;
			doneSetting.format = ButtonSetting.Format.WIDE;
			doneSetting.text = activity.getString(R.string.done);
			final CustomButtonFactory buttonFactory = new CustomButtonFactory(activity);
			final ActionBarButton doneButton = buttonFactory.getButtonFromSettings(doneSetting);
			// Done only removes the web page and anything above it; the chosen recipients arrive
			// through the onSendDataToForm subscription set in onViewCreated.
			subscriptions.add(
					doneButton
							.onButtonClicked()
							.throttleFirst(1000L, TimeUnit.MILLISECONDS)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(_void -> {
								activity.getNavigator(postFormPage.getNavigatorLevel()).removeCurrentAndSubsequentPages();
								JavascriptEventModule.postButtonClickEvent(activity, doneSetting.eventName);
							})
			);
			final List<View> rightButton = new ArrayList<>();
			rightButton.add(doneButton);
			page.setRightButton(Option.<List<View>>some(rightButton));
			page.setIsModal(true);
			// The page is pushed on the form's own navigator level and layer.
			activity.getNavigator(postFormPage.getNavigatorLevel()).addPage(page, postFormPage.layer(), true);
		}
	}
}
