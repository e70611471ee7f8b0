/*
 * Manages the attachment part of a posting form: it builds an action sheet of attach buttons
 * (gallery, camera, disk) from JSON settings, a horizontal mini-gallery of recent device media,
 * and a preview panel owned by an Attachments object, then turns the chosen files into the form's
 * JSON. The caller passes settings through setFileSettings and setButtonSettings, and optionally
 * setAttachedFiles, before initialize, which reads them directly. Every attach route (gallery
 * page, mini-gallery selection, video capture, Cordova camera, disk list) ends in addAttachments,
 * which fills the shared Attachments object. generateFormData later reads that same list, and
 * clear releases subscriptions, observers and listeners.
 */
package com.midavel.android.posting_form;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.action_sheet.ActionSheet;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.action_sheet.BXActionSheetItemView;
import com.midavel.android.controllers.MediaManager;
import com.midavel.android.lists.JsonList;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.ListPage;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.tools.Utils;
import com.midavel.tools.activity.ResultActivityHelper;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.midavel.tools.log.Logger;
import com.midavel.tools.permissions.RuntimePermissionHelper;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Exceptions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.CameraLauncher;
import org.apache.cordova.camera.FileHelper;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Suppresses warnings for ignored boolean results, such as the one from createNewFile when the
 * video destination file is prepared.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class AttachmentsManager implements ActionSheetManager.Listener
{
    /**
     * Serves both as the log tag and as the key under which the action sheet is created, shown,
     * hidden and removed in the ActionSheetManager.
     */
    private static final String TAG = "AttachmentsManager";
    /**
     * Value of the sendLocalFileMethod setting that, together with the other conditions in
     * requiredBase64, makes a file's bytes be embedded as base64.
     */
    private static final String SEND_FILE_METHOD_BASE64 = "base64";

    /**
     * Host activity; it also supplies the Cordova interface, the navigator, resources and the UI
     * thread.
     */
    private final AppActivity activity;

    /**
     * Holds the attached-file list and its preview panel; it is created in initialize and stays
     * null until then, which clear and clearAttachments check for.
     */
    private Attachments attachments;
    /**
     * Taken from maxAttachedFilesCount in the file settings or the default passed to initialize;
     * it sizes the mini-gallery adapter, bounds how many files the gallery page may return, and a
     * value of 1 is one of the base64 conditions.
     */
    public int maxAttachedFilesCount;
    /**
     * Positional argument array handed to the Cordova camera's takePicture, with slots in the
     * order built by getCameraSettings; it stays null when the settings lack resize, and then the
     * camera does nothing.
     */
    private JSONArray cordovaCameraSettings;

    private ActionSheetManager actionSheetManager;
    /**
     * Title and click action of the mediateka button, kept so resetGalleryButton can restore them
     * after the mini-gallery turns the button into an attach-selected-files action.
     */
    private String defaultGalleryButtonTitle;
    private View.OnClickListener defaultGalleryButtonAction;
    // минигалерея
    private RecyclerView miniGallery;
    /**
     * Subscription to gallery updates made in activateMiniGallery and released in clear.
     */
    private Subscription miniGallerySub;
    // кнопка галереи, на ней отображается число выбранных файлов
    private BXActionSheetItemView gallaryButton;
    /**
     * Navigator level on which the gallery page and the disk list are pushed and removed.
     */
    private String navigatorLevel;
    // подключение битрикс-диска
    private JSONObject bxdiskDataSource;

    // дополнительные настройки
    private JSONObject fileSettings;
    /**
     * Its items array describes the attach buttons; read once in initialize.
     */
    private JSONObject buttonSettings;
    /**
     * Files attached before the form opened; initialize turns them into attachments, and any
     * non-null value makes isSendFileSeparately false.
     */
    private JSONArray attachedFiles;
    /**
     * Read from sendFileSeparately in the file settings; its inverse is passed to the Attachments
     * constructor.
     */
    private boolean sendFileSeparately;

    /**
     * Counter behind generateLocalFileId; it only grows, so ids issued by one manager do not
     * repeat.
     */
    private int nextFileId;
    /**
     * Read from slot 6 of the camera settings and left at 0 when resize is missing; openCamera
     * offers the photo/video choice only when it is not 0, and activateMiniGallery uses it to pick
     * a cache.
     */
    private int mediaType;
    /**
     * Compared with SEND_FILE_METHOD_BASE64 in requiredBase64.
     */
    private String sendLocalFileMethod;
    /**
     * Bounds for generated preview thumbnails, 500 by default for both sides.
     */
    private int previewMaxHeight;
    private int previewMaxWidth;
    /**
     * May be null, so every call through it checks first; clear sets it back to null.
     */
    private Listener listener;
    /**
     * Writes to native_input.log, as set in the constructor.
     */
    private final Logger logger;
    /**
     * Limits the permission check and mini-gallery activation in showAttachmentSheet to the first
     * show.
     */
    private boolean firstOpen = true;

    /**
     * Callbacks to the form hosting the attachment panel.
     */
    public interface Listener {
        // на показ панели прикрепленных файлов
        void onShow();
        // на скрытие панели
        void onHide();
        // на нажатие на прикрепленный файл
        void onRemoteAttachment(Attachment attachment, CloneableStyle style);
    }

    /**
     * Only stores the activity and navigator level and sets up logging; settings and views arrive
     * later through the setters and initialize.
     */
    public AttachmentsManager(AppActivity activity, String navigatorLevel) {
        this.activity = activity;
        this.navigatorLevel = navigatorLevel;
        logger = new Logger(this.getClass().getSimpleName());
        logger.setFileName("native_input.log");
    }

    /**
     * Создает объект управления прикрепленными файлами, панелью превью и панелью кнопок
     * @param actionSheetManager - AttachmentsManager формирует кнопки панели из JSON-данных
     * @param targetContainer - в этот layout AttachmentsManager добавит панель прикрепленных файлов
     * @param defaultMaxFilesCount - максимальное число файлов, если оно не задано в настройках
     */
    public Attachments initialize(ActionSheetManager actionSheetManager, ViewGroup targetContainer,
                                  int defaultMaxFilesCount) {
        // *** создание объекта управления файлами и начальной панели превью ***
        // если true, то каждый файл для отправки - отдельный запрос
        sendFileSeparately = Utils.yesOrTrue(fileSettings.optString("sendFileSeparately"));
        // The sendFileSeparately flag is read before the Attachments object is built because its
        // inverse is a constructor argument.
        attachments = new Attachments(activity, targetContainer, !sendFileSeparately);
        // статические ресурсы аттачей
        Attachment.sharedInit(activity);
        // панель превью
        activity.runOnUiThread(() -> {
            // This block runs on the UI thread, posted there when initialize is called from
            // elsewhere, so the panel and the initial attachments may appear after initialize has
            // returned.
            View previewPanel = attachments.getPreviewPanel();
            // view панели превью может оставаться прикрепленным к старому parent'у, его нужно сначала убрать
            ViewGroup previewParent = (ViewGroup) previewPanel.getParent();
            if (previewParent != null) {
                previewParent.removeView(previewPanel);
            }
            // The detach above matters because addView rejects a view that still has a parent.
            targetContainer.addView(previewPanel);
            // добавляем уже прикрепленные файлы
            if (attachedFiles != null) {
                // Each entry of attachedFiles becomes one attachment; an entry that is not a JSON
                // object throws JSONException, which is printed and the entry skipped, so the
                // others still load.
                List<Attachment> existingAttachments = new ArrayList<>(attachedFiles.length());
                for (int i=0; i<attachedFiles.length(); i++) {
                    try {
                        existingAttachments.add(Attachment.fromInitialData(attachedFiles.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Initial files go through addAttachments like new ones, so remote files also get
                // their click handling.
                addAttachments(existingAttachments);
            }
        });

        // *** создание панели кнопок ***
        this.actionSheetManager = actionSheetManager;
        // Sheet show and hide events from the manager are forwarded to the Listener through
        // onShowSheet and the two hide methods.
        actionSheetManager.setListener(this);
        // The sheet is keyed by TAG, the same key used later to show, hide and remove it.
        ActionSheet actionSheet = actionSheetManager.create(TAG, "");
        // получение ссылки на view кнопки галереи
        actionSheet.setListener(item -> {
            // Compares each item's tag with defaultGalleryButtonTitle, which addActionSheetItem
            // sets before the mediateka item is added to the sheet.
            if (item.getTag().equals(defaultGalleryButtonTitle)) {
                // сохранем ссылку на кнопку галереи для изменения названия/действия
                gallaryButton = (BXActionSheetItemView) item;
            }
        });

        // *** установка настроек ***
        // настройки всех доступных методов прикрепления файлов
        if (fileSettings.has("resize")) {
            // настройки камеры
            cordovaCameraSettings = fileSettings.optJSONArray("resize");
            // resize may arrive either as a ready positional array or as an object with named
            // fields; the object form is converted by getCameraSettings with its defaults.
            if (cordovaCameraSettings == null) {
                cordovaCameraSettings = getCameraSettings(fileSettings.optJSONObject("resize"));
            }
            try {
                // Slot 1, destinationType in getCameraSettings order, is forced to 1 whatever the
                // settings say; the camera result handler reads the returned message as a file
                // path.
                cordovaCameraSettings.put(1, 1);
                // флаги могут прийти строками, приводим их к boolean
                cordovaCameraSettings.put(7, Utils.yesOrTrue(cordovaCameraSettings.optString(7)));
                cordovaCameraSettings.put(8, Utils.yesOrTrue(cordovaCameraSettings.optString(8)));
                cordovaCameraSettings.put(9, Utils.yesOrTrue(cordovaCameraSettings.optString(9)));
                cordovaCameraSettings.put(10, Utils.yesOrTrue(cordovaCameraSettings.optString(10)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // тип медиа для галереи
            mediaType = cordovaCameraSettings.optInt(6);
        }
        else {
            // Without resize the camera settings stay null and mediaType stays 0, so the camera
            // button does nothing and the gallery uses its default media type.
            logger.log(Logger.Level.ERROR, "parameter '%s' is missing or has invalid format", "attachFileSettings.resize");
        }
        // With no maxAttachedFilesCount key and a default of 10, the limit is 10.
        maxAttachedFilesCount = fileSettings.optInt("maxAttachedFilesCount", defaultMaxFilesCount);
        sendLocalFileMethod = fileSettings.optString("sendLocalFileMethod");
        // настройки превью
        previewMaxWidth = fileSettings.optInt("previewMaxWidth", 500);
        previewMaxHeight = fileSettings.optInt("previewMaxHeight", 500);

        // *** создание кнопок ***
        JSONArray itemJsons = buttonSettings.optJSONArray("items");
        // A null from addActionSheetItem, for missing JSON or an unknown id, is skipped, so one
        // bad entry does not stop the remaining buttons.
        if (itemJsons != null) {
            for (int i=0; i<itemJsons.length(); i++) {
                ActionSheet.Item item = addActionSheetItem(itemJsons.optJSONObject(i));
                if (item != null) {
                    actionSheet.addItem(item);
                }
            }
        }

        // *** создание минигалереи ***
        miniGallery = createMiniGallery(maxAttachedFilesCount);
        // The mini-gallery is only built here; showAttachmentSheet puts it into the sheet
        // container.
        return attachments;
    }

    @Override
    public void onShowSheet(ActionSheet sheet) {
        // Forwards the sheet being shown to the form.
        if (listener != null)
            listener.onShow();
    }

    /**
     * A normal hide drops the mini-gallery selection, unlike onHideSheetAtSend.
     */
    @Override
    public void onHideSheet() {
        // сброс выбора файлов в минигалерее
        if (miniGallery != null && miniGallery.getAdapter() != null) {
            ((GalleryAdapter) miniGallery.getAdapter()).resetSelection();
        }
        if (listener != null)
            listener.onHide();
    }

    /** скрытие панели при отправке, выбор в минигалерее здесь не сбрасывается */
    @Override
    public void onHideSheetAtSend() {
        // The selection is kept here because the send action still reads adapter.getSelectedItems
        // after hiding the sheet.
        if (listener != null)
            listener.onHide();
    }

    /**
     * Builds a white horizontal RecyclerView backed by a LinearGalleryAdapter created with
     * maxAttachedFilesCount; the observer treats item-range changes as selection changes and
     * rewires the gallery button accordingly.
     */
    private RecyclerView createMiniGallery(int maxAttachedFilesCount) {
        RecyclerView miniGallery = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        miniGallery.setLayoutManager(layoutManager);
        miniGallery.setBackgroundColor(Color.WHITE);
        final GalleryAdapter adapter = new LinearGalleryAdapter(activity, maxAttachedFilesCount);
        miniGallery.setAdapter(adapter);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                // Example: selecting 3 items gives the button the attach_files text with "3" and a
                // click that attaches those 3; dropping back to 0 restores the default title and
                // action.
                int selectedCount = adapter.getSelectedCount();
                if (selectedCount > 0) {
                    // показ на кнопке галереи счетчика выбранных файлов
                    gallaryButton.setText(activity.getString(R.string.attach_files, String.valueOf(selectedCount)));
                    // устанавливаем обработчик кнопки на добавление файлов
                    gallaryButton.setOnClickListener(view -> {
                        // Hiding at send keeps the selection until getSelectedItems has been read;
                        // once the background work ends, the selection is cleared on the UI
                        // thread.
                        hideAttachmentSheetAtSend();
                        resetGalleryButton();
                        prepareAttachments(adapter.getSelectedItems(), () -> {
                            activity.runOnUiThread(adapter::resetSelection);
                        });
                    });
                }
                else {
                    resetGalleryButton();
                }
            }
        });
        return miniGallery;
    }

    /** При прикреплении из минигалереи добавление файлов происходит асинхронно */
    private void prepareAttachments(final Iterable<GalleryItem> galleryItems, final Runnable onFinish) {
        // Each call starts a new single-thread executor; every selected file becomes a local
        // attachment with a fresh id, they are added off the UI thread, and onFinish runs on that
        // same worker thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            List<Attachment> attachments = new ArrayList<>();
            for (GalleryItem item: galleryItems) {
                attachments.add(Attachment.fromLocalFile(item.file, generateLocalFileId()));
            }
            addAttachments(attachments);
            onFinish.run();
        });
    }

    // *** освобождение ресурсов ***
    public void clear() {
        // Works whether or not initialize has run: each step either checks for null or touches
        // only MediaManager.
        logger.log(Logger.Level.INFO, "ActionPanel.clear()");
        if (miniGallerySub != null)
            miniGallerySub.unsubscribe();
        // The media content observer is turned off here whether or not activateMiniGallery ever
        // turned it on.
        MediaManager.getInstance().disableContentObserver(activity);
        listener = null;
        // attachments может быть еще не инициализирован
        if (attachments != null) {
            // Only after initialize are the sheet removed and the panel listeners and gallery
            // adapter detached, so none of them keeps calling back into this manager.
            actionSheetManager.remove(TAG);
            attachments.setOnDataChangeListener(null);
            attachments.setOnPanelVisibilityListener(null);
            if (miniGallery != null) {
                miniGallery.setAdapter(null);
            }
        }
    }

    /**
     * Removes every attachment but keeps the panel and settings; does nothing before initialize.
     */
    public void clearAttachments() {
        if (attachments != null) {
            attachments.clear();
        }
    }

    /**
     * Opens a modal single-choice file list from the data source stored by the disk button and
     * turns the chosen item into an attachment; without that data source it only logs an error.
     */
    private void chooseBitrixDiskFile() {
        if (bxdiskDataSource == null) {
            logger.log(Logger.Level.ERROR, "bxdiskDataSource is not initialized");
            return;
        }

        try {
            // TABLE_SETTINGS is edited in place inside bxdiskDataSource, which is then handed to
            // JsonListBuilder; a missing TABLE_SETTINGS throws JSONException, caught below, and no
            // list opens.
            JSONObject listSettings = bxdiskDataSource.getJSONObject("TABLE_SETTINGS");
            // устанавливаем настройки битрикс-диска
            listSettings.put("type", "files");
            listSettings.put("markmode", true);
            listSettings.put("multiple", false);

            // cancelname is copied into the list settings only when the data source has one.
            JsonUtils.optString(bxdiskDataSource, "cancelname").each(s -> listSettings.put("cancelname", s));
            JsonList list = new JsonListBuilder(bxdiskDataSource, activity, Option.none(), navigatorLevel).createList();
            ListPage page = list.page();
            // обработка события выбора файла
            page.getFragment().getListSettings().onSubmit = (checkedItems) -> {
                // The list page is removed first; each checked item's JSON then goes through
                // Attachment.fromBxDisk, and a conversion that throws is printed and skipped, so
                // only convertible items are added.
                activity.getNavigator(navigatorLevel).removeTopPage();
                List<Attachment> attachments = new ArrayList<>();
                // пока можно выбирать только один файл
                Fn.forEach(checkedItems, item -> {
                    Either result = Exceptions.either(Attachment::fromBxDisk)
                            .apply(((JsonListItem) item).json);
                    Fn.eitherSwitch(result, (Fn.VoidUnary<Throwable>) Throwable::printStackTrace,
                            (Fn.VoidUnary<Attachment>) attachments::add);
                });
                addAttachments(attachments);
            };

            // The list is shown as a modal page without the default close button.
            page.setUsingBx24ModernStyle(false);
            page.setCloseModalButtonDefault(false);
            page.setIsModal(true);
            list.show();
        } catch (Exception e){
            // Any failure while building or showing the list is only printed.
            e.printStackTrace();
        }
    }

    /** даем выбор пользователю: фото или видео */
    private void openCamera() {
        // With mediaType 0 the dialog is skipped and the Cordova photo camera opens at once.
        if (mediaType != 0) {
            AlertDialog choice = new AlertDialog.Builder(activity)
                    .setItems(R.array.capture_types, (dialog, which) -> {
                        // Choice 1 records a video; any other choice takes a photo through
                        // Cordova.
                        if (which == 1) {
                            // Without a destination directory the video choice ends silently.
                            File destDir = com.midavel.android.Utils.getDirectory(activity, Environment.DIRECTORY_DCIM);
                            if (destDir == null)
                                return;
                            // The name is "vid_" plus the current time in milliseconds with an mp4
                            // extension, so two recordings get different files unless started in
                            // the same millisecond.
                            String fileName = String.format("vid_%d.%s", System.currentTimeMillis(), "mp4");
                            File videoDest = new File(destDir, fileName);
                            try {
                                // The empty file is created before tryOpenCamera so a file exists
                                // at the destination it is given; if creation throws, neither the
                                // subscription nor the camera start.
                                videoDest.createNewFile();
                                // The subscription is made before the capture intent is started
                                // and takes only one result, so each recording adds exactly one
                                // attachment; a canceled one (null) adds none.
                                ResultActivityHelper.getInstance().onMediaCaptureResult().take(1)
                                        .subscribe(uri -> {
                                            if (uri == null) return;
                                            List<Attachment> as = new ArrayList<>();
                                            // The attachment is built from videoDest itself; the
                                            // returned uri only tells whether capture succeeded.
                                            as.add(Attachment.fromLocalFile(videoDest, generateLocalFileId()));
                                            addAttachments(as);
                                        });
                                com.midavel.android.Utils.tryOpenCamera(activity, 902, videoDest, MediaStore.ACTION_VIDEO_CAPTURE);
                            }
                            catch (IOException e) {
                                Log.e(TAG, "Failed to create video file", e);
                            }
                        }
                        else {
                            launchCordovaCamera();
                        }
                    })
                    .create();
            choice.show();
        }
        else {
            launchCordovaCamera();
        }
    }

    private void launchCordovaCamera() {
        // Does nothing when no resize settings were given.
        if (cordovaCameraSettings == null) return;
        CameraLauncher cameraLauncher = new CameraLauncher();
        // The launcher is set up with the activity's Cordova interface and global preferences and
        // no web view.
        cameraLauncher.privateInitialize("Camera", activity.cordovaInterface(), null, Config.getPreferences());
        try {
            // Only an OK status adds an attachment, so canceled or failed results are dropped
            // without notice.
            CallbackContext cc = new CallbackContextAdapter(pluginResult -> {
                if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
                    // The message is a file URI; stripping the protocol leaves a path usable by
                    // File.
                    File file = new File(FileHelper.stripFileProtocol(pluginResult.getStrMessage()));
                    List<Attachment> as = new ArrayList<>();
                    as.add(Attachment.fromLocalFile(file, generateLocalFileId()));
                    addAttachments(as);
                }
            });
            // A JSONException while the launcher reads the settings is only printed.
            cameraLauncher.execute("takePicture", cordovaCameraSettings, cc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each attachment is appended to the shared list in the given order; local files need nothing
     * more.
     */
    private void addAttachments(List<Attachment> attachments) {
        for (Attachment attachment : attachments) {
            this.attachments.add(attachment);

            // для файлов не с устройства нажатие передается слушателю вместе со стилем файла диска
            if (!attachment.isLocalFile) {
                DiskFileStyle diskFileStyle = new DiskFileStyle(attachment, (view, style) -> {
                    this.attachments.openAttachment(attachment);
                });
                attachment.setOnClickListener(Option.<View.OnClickListener>some(v -> {
                    if (listener != null)
                        listener.onRemoteAttachment(attachment, diskFileStyle);
                }));
            }
        }
    }

    /**
     * Turns one button JSON into an action sheet item, or returns null when the JSON is missing or
     * its id is not mediateka, camera or disk.
     */
    private ActionSheet.Item addActionSheetItem(JSONObject button) {
        if (button == null) {
            logger.log(Logger.Level.WARNING, "no settings");
            return null;
        }

        String attachMethod = button.optString("id");
        if (attachMethod == null) {
            logger.log(Logger.Level.WARNING, "no attach method specified in json:\n%s", button);
            return null;
        }
        // Title may be null when the JSON has no name.
        String title = button.optString("name", null);

        // кнопка
        int imageResId;
        View.OnClickListener onClickListener;
        boolean systemAction = false;

        switch (attachMethod) {
        case "mediateka":
            imageResId = R.drawable.actionpanel_mediateka_button_enabled;
            onClickListener = v -> {
                hideAttachmentSheet();
                // Example: with a limit of 10 and 3 local attachments, 7 is passed as the most the
                // gallery may return; disk files do not count. At the limit the tap only hides the
                // sheet.
                int remainingCount = maxAttachedFilesCount - getLocalFileCount();
                if (remainingCount > 0) {
                    com.midavel.android.Utils.tryOpenGallery(activity, navigatorLevel, mediaType, remainingCount, selectedFiles -> {
                        // закрываем страницу галереи и добавляем вложения
                        activity.getNavigator(navigatorLevel).removeCurrentAndSubsequentPages();
                        List<Attachment> newAttachments = new ArrayList<>();
                        for (File file : selectedFiles) {
                            newAttachments.add(Attachment.fromLocalFile(file, generateLocalFileId()));
                        }
                        addAttachments(newAttachments);
                    });
                }
            };
            // устанавливаем описание системной кнопки
            defaultGalleryButtonTitle = title;
            defaultGalleryButtonAction = onClickListener;
            // systemAction makes the item's last argument 0 instead of -1.
            systemAction = true;
            break;
        case "camera":
            imageResId = R.drawable.actionpanel_camera_button_enabled;
            onClickListener = v -> {
                // The camera or its choice dialog is started before the sheet hides.
                openCamera();
                hideAttachmentSheet();
            };
            break;
        case "disk":
            // Stored when the button is built, so chooseBitrixDiskFile uses the last disk entry's
            // dataSource; it is null when the entry has none.
            bxdiskDataSource = button.optJSONObject("dataSource");
            imageResId = R.drawable.actionpanel_bxdisk_button_enabled;
            onClickListener = v -> {
                chooseBitrixDiskFile();
                hideAttachmentSheet();
            };
            break;
        default:
            logger.log(Logger.Level.WARNING, "invalid attach method '%s' in json:\n%s", attachMethod, button);
            return null;
        }
        // кастомизация иконки
        String iconUrlNormal = button.optString("imageUrl", null);
        String iconUrlDisabled = button.optString("imageUrlDisable", null);
        Drawable icon;
        // Custom icons are used only when both URLs are given; otherwise the built-in drawable for
        // the attach method is used.
        if (iconUrlNormal != null && iconUrlDisabled != null) {
            icon = getCustomIcon(iconUrlNormal, iconUrlDisabled);
        }
        else {
            icon = activity.getResources().getDrawable(imageResId);
        }
        return new ActionSheet.Item(title, icon, onClickListener, systemAction ? 0 : -1);
    }

    /**
     * Minimal CallbackContext with no callback id or web view; every result the camera sends is
     * handed to the wrapped callback.
     */
    private class CallbackContextAdapter extends CallbackContext {
        private final Fn.VoidUnary<PluginResult> callback;

        public CallbackContextAdapter(Fn.VoidUnary<PluginResult> callback) {
            super(null, null);
            this.callback = callback;
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            callback.apply(pluginResult);
        }
    }

    /**
     * Возвращает кастомную иконку в зависимости от состояния кнопки
     */
    private Drawable getCustomIcon(String iconUrlNormal, String iconUrlDisabled) {
        // Returns at once a StateListDrawable with no states; two Fresco fetches add them later
        // from a two-thread pool, and a failed fetch leaves its state missing.
        final Resources res = activity.getResources();
        final StateListDrawable buttonDrawable = new StateListDrawable();
        ExecutorService executorService = Executors.newFixedThreadPool(2);

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(iconUrlNormal))
                .build();

        final DataSource<CloseableReference<CloseableImage>> dataSourceNormal =
                imagePipeline.fetchDecodedImage(request, null);

        dataSourceNormal.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                try {
                    // The enabled state is added from the normal icon.
                    buttonDrawable.addState(new int[] { android.R.attr.state_enabled }, new BitmapDrawable(res, bitmap));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // The data source is closed on the success path here and on the failure path
                    // below.
                    dataSourceNormal.close();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                dataSourceNormal.close();
            }
        }, executorService);

        ImageRequest requestDisabled = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(iconUrlDisabled))
                .build();

        final DataSource<CloseableReference<CloseableImage>> dataSourceDisabled =
                imagePipeline.fetchDecodedImage(requestDisabled, null);

        // The disabled-icon fetch follows the same pattern as the normal one and shares the same
        // executor.
        dataSourceDisabled.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                try {
                    // The not-enabled state serves the disabled look, whichever icon loads first.
                    buttonDrawable.addState(new int[] { -android.R.attr.state_enabled }, new BitmapDrawable(res, bitmap));
                    dataSourceDisabled.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    dataSourceDisabled.close();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                dataSourceDisabled.close();
            }
        }, executorService);

        return buttonDrawable;
    }

    /**
     * Builds the positional array from named fields, defaulting each missing one; for example
     * {"quality":80} gives quality 80, a 1000 by 1000 target and correctOrientation "YES". Flag
     * slots stay strings here and are converted in initialize.
     */
    private JSONArray getCameraSettings(JSONObject settings) {
        JSONArray resize = new JSONArray();

        // порядок элементов соответствует аргументам камеры кордовы
        resize.put(JsonUtils.optInt(settings, "quality").getOrElse(40));
        resize.put(JsonUtils.optInt(settings, "destinationType").getOrElse(1));
        resize.put(JsonUtils.optInt(settings, "sourceType").getOrElse(1));
        resize.put(JsonUtils.optInt(settings, "targetWidth").getOrElse(1000));
        resize.put(JsonUtils.optInt(settings, "targetHeight").getOrElse(1000));
        resize.put(JsonUtils.optInt(settings, "encodingType").getOrElse(0));
        resize.put(JsonUtils.optInt(settings, "mediaType").getOrElse(0));
        resize.put(JsonUtils.optString(settings, "allowsEdit").getOrElse("NO"));
        // автоматически разворачивать фотку по ориентации
        resize.put(JsonUtils.optString(settings, "correctOrientation").getOrElse("YES"));
        resize.put(JsonUtils.optString(settings, "saveToPhotoAlbum").getOrElse("NO"));
        resize.put(JsonUtils.optString(settings, "popoverOptions").getOrElse("NO"));
        // cameraDirection fills slot 11, the last position.
        resize.put(JsonUtils.optInt(settings, "cameraDirection").getOrElse(0));

        return resize;
    }

    /**
     * Post-increment: the first call gives "local_0", the next "local_1".
     */
    private String generateLocalFileId() {
        return String.format("local_%s", nextFileId++);
    }

    private int getLocalFileCount() {
        // Only local files count, so disk attachments do not use up the gallery limit.
        return Sequences.sequence(attachments.getAttachmentList()).filter(attachment -> attachment.isLocalFile).size();
    }

    /**
     * Any JSON, IO or runtime error, such as an attached file that cannot be read, is thrown as a
     * RuntimeException, so no form data without all its files is returned.
     */
    public JSONObject generateFormData(@Nullable JSONObject extraData, @NotNull String message) {
        // Builds {"extraData": ..., "text": ..., "attachedFiles": [...]}; extraData is left out
        // when null, and attachedFiles when there are no attachments or before initialize.
        JSONObject json = new JSONObject();
        try {
            if (extraData != null)
                json.put("extraData", extraData);
            json.put("text", message);
            if (attachments != null) {
                JSONArray attachedFilesJson = new JSONArray();
                List<Attachment> attachments = this.attachments.getAttachmentList();

                // собираем JSON с данными прикрепленных файлов
                for (Attachment attachment : attachments) {
                    JSONObject attachmentJson;
                    // сначала пытаемся взять данные из оригинального JSON-а
                    if (attachment.originalJson != null) {
                        // Attachments that carry their original JSON are sent with it unchanged,
                        // without size or preview fields.
                        attachmentJson = attachment.originalJson;
                    }
                    else {
                        // собираем объект данных файла из Attachment
                        attachmentJson = generateAttachmentJson(attachment);
                    }
                    // для файлов с диска данные кладутся в объект dataAttributes
                    if (attachment.source == Attachment.Source.BXDISK) {
                        // Disk attachment data, original or generated, is wrapped as
                        // {"dataAttributes": {...}}.
                        JSONObject dataAttributes = new JSONObject();
                        dataAttributes.put("dataAttributes", attachmentJson);
                        attachmentJson = dataAttributes;
                    }
                    // добавляем данные файла
                    attachedFilesJson.put(attachmentJson);
                }
                // добавляем файлы в форму если они есть
                if (attachedFilesJson.length() != 0) {
                    json.put("attachedFiles", attachedFilesJson);
                }
            }
        }
        catch (JSONException|IOException|RuntimeException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * Always writes id, type and name; url, size, base64 and preview fields are added only when
     * dataUri is defined.
     */
    private JSONObject generateAttachmentJson(Attachment attachment) throws JSONException, IOException {
        JSONObject file = new JSONObject();
        file.put("id", attachment.id.value());
        file.put("type", attachment.type);
        file.put("name", attachment.filename);

        if (attachment.dataUri.isDefined()) {
            Uri uri = attachment.dataUri.get();
            // Width and height are read through the content resolver from the uri.
            Point size = com.midavel.android.Utils.getImageSize(activity.getContentResolver(), uri);
            file.put("url", uri.toString());
            file.put("width", size.x);
            file.put("height", size.y);
            // отправка в base64 в некоторых случаях нужна для варианта с единственным аттачем
            if (requiredBase64(attachment)) {
                // The file is read through uri.getPath, and its full contents are encoded into the
                // JSON as a UTF-8 string.
                File localFile = new File(uri.getPath());
                file.put("base64", new String(Base64.encodeBase64(FileUtils.readFileToByteArray(localFile)), "UTF-8"));
            }
            // создаем минипревью аттачей
            File previewDir = new File(activity.getFilesDir(), "previews");
            // записываем во временный файл для формы
            if (previewDir.isDirectory() || previewDir.mkdirs()) {
                Bitmap preview = com.midavel.android.Utils.getThumbnail(uri.getPath(), previewMaxWidth, previewMaxHeight, null);
                // если не удалось создать превью, значит файл поврежден, такой отправлять нельзя
                if (preview == null) {
                    throw new RuntimeException("Unable to create preview. Media file is broken");
                }
                // для отсеивания прозрачности используем трюк с перерисовкой
                if (attachment.type.equalsIgnoreCase("png")) {
                    preview = com.midavel.android.Utils.replaceAlpha(preview, Color.WHITE);
                }
                // The name comes from the current milliseconds; if such a file already exists
                // createNewFile returns false and the preview fields are left out.
                String name = "preview_" + System.currentTimeMillis() + ".jpg";
                File dest = new File(previewDir, name);
                // The preview is saved as JPEG at quality 75, and the reported size is the
                // thumbnail's, not the source file's.
                if (dest.createNewFile() && com.midavel.android.Utils.saveBitmap(preview, Bitmap.CompressFormat.JPEG, 75, dest)) {
                    file.put("previewUrl", Uri.fromFile(dest).toString());
                    file.put("previewWidth", preview.getWidth());
                    file.put("previewHeight", preview.getHeight());
                }
            }
        }
        return file;
    }

    /**
     * All five conditions must hold, so videos never qualify; example: a 5 MB photo gives 5242880
     * / 1048576 = 5, within 10, while a 12 MB one fails.
     */
    private boolean requiredBase64(Attachment attachment) {
        return attachment.isLocalFile &&
                maxAttachedFilesCount == 1 &&
                !com.midavel.android.Utils.isVideo(attachment.type) &&
                attachment.length / 1048576f <= 10 &&
                sendLocalFileMethod.equals(SEND_FILE_METHOD_BASE64);
    }

    /**
     * Restores what addActionSheetItem stored for the mediateka item.
     */
    private void resetGalleryButton() {
        // возвращаем стандартные название и действие кнопки
        gallaryButton.setText(defaultGalleryButtonTitle);
        gallaryButton.setOnClickListener(defaultGalleryButtonAction);
    }

    /**
     * Shows the sheet; the mini-gallery is handled only when the gallery button view has been
     * captured, so a configuration without a mediateka item never shows it.
     */
    public void showAttachmentSheet() {
        actionSheetManager.show(TAG);
        if (gallaryButton != null) {
            // On the first show a missing storage permission is requested and the gallery is
            // activated only once granted; a refusal shows a toast, and since firstOpen is already
            // false, later shows do not ask again.
            if (firstOpen) {
                firstOpen = false;
                final GalleryAdapter adapter = (GalleryAdapter) miniGallery.getAdapter();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Запрашиваем разрешение
                    RuntimePermissionHelper.getInstance(activity)
                            .requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    201
                            );
                    // Получаем результат запроса
                    RuntimePermissionHelper.getInstance(activity)
                            .getOnPermissionGranted()
                            .take(1)
                            .subscribe(isGranted -> {
                                if (isGranted) {
                                    activateMiniGallery(adapter);
                                } else {
                                    String targetStorage = activity.getString(R.string.permission_target_storage);
                                    String message = activity.getString(R.string.permission_error_text, targetStorage);
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    activateMiniGallery(adapter);
                }
            }
            // The mini-gallery is inserted as the first child of the sheet container.
            activity.runOnUiThread(() -> {
                // показываем минигалерею
                actionSheetManager.getContainer().addView(miniGallery, 0);
            });
        }
    }

    /**
     * Turns on the media content observer and subscribes to gallery updates on the main thread: a
     * non-empty list replaces the adapter items, an empty one hides the mini-gallery. It then
     * fills the adapter from a cache or starts a load.
     */
    private void activateMiniGallery(final GalleryAdapter adapter) {
        MediaManager mediaManager = MediaManager.getInstance();
        // обновление медиа при добавлении/удалении файлов
        mediaManager.enableContentObserver(activity, mediaType);
        // подписываемся на изменение галереи
        miniGallerySub = mediaManager.onGalleryUpdated()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    if (!items.isEmpty()) {
                        adapter.setItems(items);
                    }
                    else {
                        miniGallery.setVisibility(View.GONE);
                    }
                });

        // Example: mediaType 0 with an empty photoCache but a filled mediaCache shows mediaCache;
        // when every matching cache is empty, loadGallery runs and its result arrives through the
        // subscription above.
        if (mediaType == 0 && !mediaManager.photoCache.isEmpty()) {
            Log.d("Gallery", "loaded image chache");
            adapter.setItems(mediaManager.photoCache);
        }
        else if (mediaType == 1 && !mediaManager.videoCache.isEmpty()) {
            Log.d("Gallery", "loaded video chache");
            adapter.setItems(mediaManager.videoCache);
        }
        else if (!mediaManager.mediaCache.isEmpty()) {
            Log.d("Gallery", "loaded media chache");
            adapter.setItems(mediaManager.mediaCache);
        }
        else {
            mediaManager.loadGallery(activity, mediaType);
        }
    }

    /**
     * At-send hiding, whose matching handler onHideSheetAtSend keeps the mini-gallery selection.
     */
    public void hideAttachmentSheetAtSend() {
        actionSheetManager.hideAtSend();
    }

    public void hideAttachmentSheet() {
        actionSheetManager.hide();
    }

    /**
     * Must be called before initialize, which reads these settings without a null check.
     */
    public void setFileSettings(JSONObject fileSettings) {
        this.fileSettings = fileSettings;
    }

    /**
     * Must be called before initialize, which reads the items array from it.
     */
    public void setButtonSettings(JSONObject buttonSettings) {
        this.buttonSettings = buttonSettings;
    }

    /**
     * Call before initialize for the files to appear in the panel.
     */
    public void setAttachedFiles(JSONArray attachedFiles) {
        this.attachedFiles = attachedFiles;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * True when both settings objects needed by initialize have been set.
     */
    public boolean isOperational() {
        return fileSettings != null && buttonSettings != null;
    }

    /**
     * @return true, если в настройках задана отдельная отправка файлов и нет изначально прикрепленных файлов
     */
    public boolean isSendFileSeparately() {
        // Example: the flag set and setAttachedFiles never called gives true; any attachedFiles
        // array, even an empty one, gives false.
        return sendFileSeparately && attachedFiles == null;
    }

    /**
     * Null before initialize.
     */
    public Attachments getAttachments() {
        return attachments;
    }
}
