/*
 * Opens the posting form from page JavaScript with showPostForm and checks what its JSON config
 * turns on and what the form sends back. The features covered are text with mentions, recipients
 * chosen in a list picker or a web page, attachments from disk, gallery, camera and video,
 * emoticons, and the ok and cancel callbacks. Configs are built from the BUTTONS and ATTACH
 * fragments; the form helper quotes the config as one string argument and waits for the form's
 * view, and callback later parses the reply's JSON. Pickers open as pages over the form and return
 * to it when confirmed, so tests wait on run.firstPage(), which follows the page on top, to tell
 * where the flow is. Storage, permissions, capture apps and MediaStore are set up through
 * Robolectric shadows and a registered content provider.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.Utils;
import com.midavel.android.controllers.MediaManager;
import com.midavel.android.lists.ListFragmentView;
import com.midavel.android.lists.ListItem;
import com.midavel.android.lists.ListPage;
import com.midavel.android.navigation.Page;
import com.midavel.android.posting_form.AttachmentView;
import com.midavel.android.posting_form.GalleryItem;
import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The posting form opened by page JS (showPostForm): text, recipients, mentions, attachments, emoticons. */
@RunWith(RobolectricTestRunner.class)
public class PostingFormJobsTest {
    /**
     * The ok callback is 31 and the cancel callback is 32, both given as numbers. The replies
     * still quote them, which is what callback's prefix expects.
     */
    static final String BUTTONS = "\"okButton\":{\"callback\":31,\"name\":\"Send\"},\"cancelButton\":{\"callback\":32}";
    /**
     * The resize array is positional. Tests change this string only by replacing the exact texts
     * "1000,0,0," (to photo-or-video, per their comments) and ":1," (the file limit), so
     * reformatting it silently breaks those replace calls. maxAttachedFilesCount 1 allows a single
     * file, base64 makes files arrive under a base64 key, and Disk's dataSource points that item
     * at a list.
     */
    static final String ATTACH = "\"attachFileSettings\":{\"resize\":[40,1,1,1000,1000,0,0,false,true,false,null,0],"
            + "\"maxAttachedFilesCount\":1,\"sendLocalFileMethod\":\"base64\"},"
            + "\"attachButton\":{\"items\":[{\"id\":\"mediateka\",\"name\":\"Gallery\"},{\"id\":\"camera\",\"name\":\"Camera\"},"
            + "{\"id\":\"disk\",\"name\":\"Disk\",\"dataSource\":{\"url\":\"/mobile/lists/disk.json\",\"TABLE_SETTINGS\":{}}}]}";

    /**
     * The whole config goes as one JSON-quoted string inside the argument array. The form counts
     * as open once the top page's fragment is a PostingForm with a view, and run.idle(300) gives
     * posted setup work time to run before the test touches the form.
     */
    static View form(AppRun run, String json) throws Exception {
        run.exec((WebViewPage) run.firstPage(), "showPostForm", "[" + JSONObject.quote(json) + "]");
        assertTrue(run.runUntil(() -> run.firstPage().getFragment() instanceof PostingForm
                && run.firstPage().getFragment().getView() != null, 10000));
        run.idle(300);
        return run.firstPage().getFragment().getView();
    }

    static EditText text(View form) {
        return (EditText) form.findViewById(R.id.postContent);
    }

    /** The JSON the form sent to the callback, once it is there. */
    static JSONObject callback(AppRun run, WebViewPage page, int id) throws Exception {
        // A reply looks like window.app.CallBackExecute('31', {...}); so the JSON is the text
        // after the prefix minus the last two characters ");". A later script on the page would
        // replace it, so call this right after the action that sends the reply.
        String prefix = "window.app.CallBackExecute('" + id + "', ";
        assertTrue(run.runUntil(() -> String.valueOf(AppRun.lastJs(page)).startsWith(prefix), 10000));
        String js = AppRun.lastJs(page);
        return new JSONObject(js.substring(prefix.length(), js.length() - 2));
    }

    /**
     * A picker counts as shown once the top page differs from over, is a ListPage, and its adapter
     * has at least one row, so taps by title find a loaded list.
     */
    static ListPage listShown(AppRun run, Page over) throws Exception {
        assertTrue(run.runUntil(() -> run.firstPage() != over && run.firstPage() instanceof ListPage
                && ListJobsTest.adapter(run.firstPage()) != null && ListJobsTest.adapter(run.firstPage()).getCount() > 0, 10000));
        return (ListPage) run.firstPage();
    }

    /**
     * Taps the first right or left button. On the form, right sends and left cancels; in a list
     * picker or the web recipients page, right confirms and returns to the form.
     */
    static void click(Page page, boolean right) {
        (right ? page.getRightButton() : page.getLeftButton()).get().get(0).performClick();
    }

    /**
     * Searches the whole window's decor view, so views anywhere in the activity are found, such as
     * the attachment sheet's items tagged with their names.
     */
    static View tagged(AppRun run, String tag) {
        return run.activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void sendPassesTextMentionAndRecipientsToTheOkCallback() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            // "Hello " is the starting text, extraData must come back untouched, Anna Petrova is
            // preselected, and both the recipient list and mentions use people.json.
            View form = form(run, "{" + BUTTONS + ",\"message\":{\"text\":\"Hello \"},\"extraData\":{\"postId\":5},"
                    + "\"recipients\":{\"dataSource\":{\"url\":\"/mobile/lists/people.json\"},"
                    + "\"selectedRecipients\":{\"users\":[{\"ID\":\"1\",\"NAME\":\"Anna Petrova\"}]}},"
                    + "\"mentionButton\":{\"dataSource\":{\"url\":\"/mobile/lists/people.json\"}}}");
            Page formPage = run.firstPage();
            // The suggester offers people while "@name" is typed; a tap makes the mention.
            assertTrue(run.runUntil(() -> run.portal.requests().contains("GET /mobile/lists/people.json"), 5000));
            // Suggestions come from that list, so it must be loaded (plus run.idle(500)) before
            // typing. "@ve" then narrows the suggestions to a single person, and tapping row 0
            // turns the typed text into that mention.
            run.idle(500);
            text(form).append("@ve");
            ListView suggestions = (ListView) form.findViewById(R.id.mentionListView);
            assertTrue(run.runUntil(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getCount() == 1, 5000));
            suggestions.performItemClick(null, 0, 0);

            TextView recipients = (TextView) form.findViewById(R.id.postRecipientList);
            // Before any picking, the recipient line shows only the preselected person.
            assertEquals("Anna Petrova", recipients.getText().toString());

            // The recipient picker: the chosen people stand as tokens in its search field.
            form.findViewById(R.id.postRecipientBar).performClick();
            // The picker shows the current recipients as tokens. Tapping Vera Orlova adds a second
            // token, and its right button confirms and returns, after which the line lists both in
            // the order chosen.
            ListPage picker = listShown(run, formPage);
            ListFragmentView pickerView = (ListFragmentView) picker.getFragment().getView();
            assertEquals(Collections.singletonList("Anna Petrova"), titles(pickerView.searchTextView().getObjects()));
            ListJobsTest.tap(run, picker, "Vera Orlova");
            assertEquals(2, pickerView.searchTextView().getObjects().size());
            click(picker, true);
            assertTrue(run.runUntil(() -> run.firstPage() == formPage, 5000));
            assertEquals("Anna Petrova, Vera Orlova", recipients.getText().toString());

            // The mention picker inserts a mention at the caret.
            form.findViewById(R.id.postMentionAddButton).performClick();
            // The mention picker opens over the form, and tapping Boris Ivanov inserts his mention
            // and returns to the form.
            ListJobsTest.tap(run, listShown(run, formPage), "Boris Ivanov");
            assertTrue(run.runUntil(() -> run.firstPage() == formPage, 5000));

            click(formPage, true);
            JSONObject sent = callback(run, first, 31);
            // Mentions are sent as [USER=id]name[/USER]. "Hello @ve" became "Hello [USER=3]Vera
            // Orlova[/USER] " with a trailing space, and the picked Boris Ivanov (id 2) carries
            // his trailing space inside the tag. selectedRecipients lists the users in the order
            // they were chosen.
            assertEquals("Hello [USER=3]Vera Orlova[/USER] [USER=2]Boris Ivanov [/USER]", sent.getString("text"));
            assertEquals(5, sent.getJSONObject("extraData").getInt("postId"));
            assertEquals("[{\"ID\":\"1\",\"NAME\":\"Anna Petrova\"},{\"ID\":\"3\",\"NAME\":\"Vera Orlova\"}]",
                    sent.getJSONObject("selectedRecipients").getJSONArray("users").toString());
            // The form closes once its data went to the callback (the navigator removes a page 100 ms later).
            assertTrue(run.runUntil(() -> run.firstPage() == first, 5000));
        }
    }

    /**
     * Turns list items into their titles for comparison. Every item must be a ListItem, or the
     * cast throws ClassCastException.
     */
    static List<String> titles(List<?> items) {
        List<String> titles = new ArrayList<>();
        for (Object item : items) titles.add(((ListItem) item).title());
        return titles;
    }

    @Test
    public void emptyTextIsRefusedAndAChangedPostAsksBeforeTheCancelCallback() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            // The config has buttons only. Send with no text shows the empty-text warning, and its
            // positive button just closes the warning and leaves the form on top.
            View form = form(run, "{" + BUTTONS + "}");
            Page formPage = run.firstPage();
            click(formPage, true);
            run.idle(300);
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(run.activity.getString(R.string.post_empty_text_warning), shadowOf(warning).getMessage().toString());
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(run.firstPage() == formPage);

            // With "Draft" typed, the left button asks before canceling. Confirming sends the
            // cancel callback 32 with the current text and closes the form.
            text(form).append("Draft");
            click(formPage, false);
            run.idle(300);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(run.activity.getString(R.string.post_cancel_warning), shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Draft", callback(run, first, 32).getString("text"));
            assertTrue(run.firstPage() == first);
        }
    }

    @Test
    public void aWebRecipientsPageFillsTheRecipientsThroughSendDataToForm() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // webRecipientsList makes the recipient bar open a web page at that URL on the portal
            // instead of the list picker.
            View form = form(run, "{" + BUTTONS + ",\"webRecipientsList\":{\"url\":\"/mobile/lists/recipients.html\"},"
                    + "\"recipients\":{\"selectedRecipients\":{\"users\":[{\"ID\":\"1\",\"NAME\":\"Anna Petrova\"}]}}}");
            Page formPage = run.firstPage();
            form.findViewById(R.id.postRecipientBar).performClick();
            assertTrue(run.runUntil(() -> run.firstPage() instanceof WebViewPage, 5000));
            WebViewPage web = (WebViewPage) run.firstPage();
            assertEquals("http://localhost:47080/mobile/lists/recipients.html", AppRun.loadedUrl(web));

            // sendDataToForm gets its users and groups as one quoted JSON string. They replace the
            // preselected Anna Petrova, so the line shows only Vera Orlova and the group's name,
            // users first.
            run.exec(web, "sendDataToForm", "[" + JSONObject.quote("{\"users\":[{\"ID\":\"3\",\"NAME\":\"Vera Orlova\"}],"
                    + "\"groups\":[{\"ID\":\"sg5\",\"NAME\":\"Design team\"}]}") + "]");
            TextView recipients = (TextView) form.findViewById(R.id.postRecipientList);
            assertTrue(run.runUntil(() -> recipients.getText().toString().equals("Vera Orlova, Design team"), 5000));
            // The web page's right button must return to the form.
            click(web, true);
            assertTrue(run.runUntil(() -> run.firstPage() == formPage, 5000));
        }
    }

    @Test
    public void attachmentsFromDiskAndGalleryWithRemovalAndBase64() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            View form = form(run, "{" + BUTTONS + ",\"message\":{\"text\":\"Files\"}," + ATTACH + "}");
            Page formPage = run.firstPage();
            // The preview strip holds one child per attached file, so its child count is the
            // number of attachments.
            ViewGroup strip = (ViewGroup) form.findViewById(R.id.postAttachmentPreviewContainer);

            // Disk opens its dataSource list over the form, and tapping report.txt attaches it and
            // returns. Its remove button then empties the strip again before the gallery pick,
            // which waits for exactly one child.
            form.findViewById(R.id.postAttachmentAddButton).performClick();
            assertTrue(run.runUntil(() -> AppRun.shown(tagged(run, "Disk")), 5000));
            tagged(run, "Disk").performClick();
            ListJobsTest.tap(run, listShown(run, formPage), "report.txt");
            assertTrue(run.runUntil(() -> run.firstPage() == formPage && strip.getChildCount() == 1, 5000));
            ((AttachmentView) strip.getChildAt(0)).removeButton.performClick();
            assertTrue(run.runUntil(() -> strip.getChildCount() == 0, 5000));

            // The gallery picker's result is the host's part: the test hands the picked file on.
            File photo = new File(run.activity.getCacheDir(), "photo.png");
            // An 8x6 PNG is attached from the gallery. After Send, base64 must equal the whole
            // file encoded with NO_WRAP and the width must stay 8, so this file is sent unscaled,
            // unlike the camera photo in the next test.
            Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pickFromGallery(run, form, photo);

            click(formPage, true);
            JSONObject file = callback(run, first, 31).getJSONArray("attachedFiles").getJSONObject(0);
            assertEquals("photo.png", file.getString("name"));
            assertEquals(Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP),
                    file.getString("base64"));
            assertEquals(8, file.getInt("width"));
        }
    }

    /** The camera app is asked for a photo through the Cordova camera plugin; its result is the device's part. */
    @Test
    public void aCameraPhotoTakenThroughTheCordovaCameraPluginIsAttachedAndSent() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            View form = form(run, "{" + BUTTONS + ",\"message\":{\"text\":\"Snap\"}," + ATTACH + "}");
            // The device's part: permissions granted, external storage, a camera app.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(run.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ListJobsTest.deviceApp(run, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

            form.findViewById(R.id.postAttachmentAddButton).performClick();
            assertTrue(run.runUntil(() -> AppRun.shown(tagged(run, "Camera")), 5000));
            tagged(run, "Camera").performClick();
            // The Camera item starts the image capture for result. EXTRA_OUTPUT must be the app's
            // content URI for the cached .Pic.jpg, where the capture app writes its photo.
            Intent capture = shadowOf(run.activity).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content://ru.dorsator.app.provider/external_files/ru.dorsator.app-cache/.Pic.jpg", output.toString());

            // The camera app writes its photo to that uri and answers OK.
            try (OutputStream out = run.activity.getContentResolver().openOutputStream(output)) {
                Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The OK result carries an empty intent, so the photo must be read from the output URI
            // rather than from the result data.
            shadowOf(run.activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
            ViewGroup strip = (ViewGroup) form.findViewById(R.id.postAttachmentPreviewContainer);
            assertTrue(run.runUntil(() -> strip.getChildCount() == 1, 5000));

            click(run.firstPage(), true);
            JSONObject file = callback(run, first, 31).getJSONArray("attachedFiles").getJSONObject(0);
            assertTrue(file.getString("name").endsWith(".jpg"));
            // The plugin scaled the 12x9 photo to the form's resize settings (1000x1000 at most).
            assertEquals(1000, file.getInt("width"));
            // Scaling 12x9 to fit 1000x1000 keeps the 4:3 ratio: the factor 1000/12 gives a width
            // of 1000 and a height of 9 × 1000/12 = 750.
            assertEquals(750, file.getInt("height"));
            // The encoded data must begin the way JPEG data does, so the photo is sent as JPEG.
            assertTrue(file.getString("base64").startsWith("/9j/"));
        }
    }

    /** The mini gallery of photos and videos (media type 2) over the device's MediaStore, which then loses its photo. */
    @Test
    public void theMiniGalleryKeepsVideosApartAndItsListStaysAsHandedOn() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            shadowOf(run.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // photos is a mutable copy so it can be cleared later, while videos stays fixed.
            // MatrixCursor rejects a row whose length differs from the requested columns, so the
            // app's image query must ask for two columns and its video query for three.
            List<Object[]> photos = new ArrayList<>(Collections.singletonList(new Object[]{"/sdcard/DCIM/a.jpg", 2L}));
            List<Object[]> videos = Collections.singletonList(new Object[]{"/sdcard/DCIM/b.mp4", 1L, 5000L});
            // Answers queries under the media authority: a query whose path contains "video" gets
            // the video rows, and every other query gets the photo rows. Inserts, deletes and
            // updates do nothing.
            ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
                @Override public boolean onCreate() { return true; }
                @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                    MatrixCursor cursor = new MatrixCursor(columns);
                    for (Object[] row : uri.getPath().contains("video") ? videos : photos) cursor.addRow(row);
                    return cursor;
                }
                @Override public String getType(Uri uri) { return null; }
                @Override public Uri insert(Uri uri, ContentValues values) { return null; }
                @Override public int delete(Uri uri, String where, String[] args) { return 0; }
                @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
            });
            // Keeps every list MediaManager hands on, in order, so earlier lists can be checked
            // after later updates.
            List<List<GalleryItem>> handedOn = new ArrayList<>();
            MediaManager.getInstance().onGalleryUpdated().subscribe(handedOn::add);

            // Media type 2 lets the gallery hold photos and videos. Opening the attachment sheet
            // must hand on a two-item list (one photo, one video) and put the video into
            // videoCache.
            View form = form(run, "{" + BUTTONS + "," + ATTACH.replace("1000,0,0,", "1000,0,2,") + "}");
            form.findViewById(R.id.postAttachmentAddButton).performClick();
            assertTrue(run.runUntil(() -> handedOn.size() == 1, 5000));
            assertEquals(2, handedOn.get(0).size());
            assertEquals(1, MediaManager.getInstance().videoCache.size());

            // Emptying the photo rows and notifying the images URI must make the gallery hand on a
            // one-item list. The first list still has two items, so lists already handed on are
            // not changed afterwards.
            photos.clear();
            run.activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            assertTrue(run.runUntil(() -> handedOn.size() == 2, 5000));
            assertEquals(1, handedOn.get(1).size());
            assertEquals(2, handedOn.get(0).size());
        }
    }

    /** A canceled video recording adds nothing, and the next recording adds one attachment. */
    @Test
    public void aCanceledVideoAddsNothingAndTheNextRecordingAddsOne() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // photo or video (media type 2), up to five files
            View form = form(run, "{" + BUTTONS + "," + ATTACH.replace("1000,0,0,", "1000,0,2,").replace(":1,", ":5,") + "}");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ListJobsTest.deviceApp(run, new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
            ViewGroup strip = (ViewGroup) form.findViewById(R.id.postAttachmentPreviewContainer);
            // A canceled recording comes first, then an OK one. Each round opens the sheet, taps
            // Camera, picks Video (row 1) in the type dialog and answers the capture, with null
            // data when canceled.
            for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
                form.findViewById(R.id.postAttachmentAddButton).performClick();
                assertTrue(run.runUntil(() -> AppRun.shown(tagged(run, "Camera")), 5000));
                tagged(run, "Camera").performClick();
                run.idle(300);
                ListView types = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                types.performItemClick(null, 1, 1); // Video
                Intent capture = shadowOf(run.activity).getNextStartedActivityForResult().intent;
                assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
                shadowOf(run.activity).receiveResult(capture, result, result == Activity.RESULT_OK ? new Intent() : null);
                run.idle(500);
            }
            // Waits for an attachment, then idles again before checking for exactly one, so a late
            // second attachment from the canceled round would still be caught.
            assertTrue(run.runUntil(() -> strip.getChildCount() > 0, 5000));
            run.idle(300);
            assertEquals(1, strip.getChildCount());
        }
    }

    /** Opens the gallery from the attachment sheet; the picker's result is the host's part: the test hands the file on. */
    @SuppressWarnings("unchecked")
    static void pickFromGallery(AppRun run, View form, File file) throws Exception {
        // Taps Gallery in the sheet and waits for the picker page. Its private callback field is
        // read by reflection from the top page's fragment and called with a one-file list, in
        // place of a pick made in the picker's own screen, hence the unchecked cast.
        Page formPage = run.firstPage();
        form.findViewById(R.id.postAttachmentAddButton).performClick();
        assertTrue(run.runUntil(() -> AppRun.shown(tagged(run, "Gallery")), 5000));
        tagged(run, "Gallery").performClick();
        assertTrue(run.runUntil(() -> run.firstPage() != formPage, 5000));
        Field callback = Utils.GalleryPickerFragment.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((Fn.VoidUnary<Iterable<File>>) callback.get(run.firstPage().getFragment()))
                .apply(Collections.singletonList(file));
        ViewGroup strip = (ViewGroup) form.findViewById(R.id.postAttachmentPreviewContainer);
        // The form must be back on top with exactly one attachment, so callers need an empty strip
        // when they call this.
        assertTrue(run.runUntil(() -> run.firstPage() == formPage && strip.getChildCount() == 1, 5000));
    }

    /** An attached file that cannot be read any more: nothing is sent, the form stays with its post and says why. */
    @Test
    public void aFileThatCannotBeReadKeepsTheFormOpenAndSendsNothing() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage first = (WebViewPage) run.firstPage();
            View form = form(run, "{" + BUTTONS + ",\"message\":{\"text\":\"Files\"}," + ATTACH + "}");
            Page formPage = run.firstPage();
            // The picture is written, attached and then deleted, so the file becomes unreadable
            // only at send time.
            File photo = new File(run.activity.getCacheDir(), "gone.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pickFromGallery(run, form, photo);
            assertTrue(photo.delete());
            // The page's last script is kept, and comparing it afterwards shows that no callback
            // was sent. Send must show post_form_data_error and leave the form on top.
            String before = AppRun.lastJs(first);
            click(formPage, true);
            assertTrue(run.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
            assertEquals(run.activity.getString(R.string.post_form_data_error),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            run.idle(300);
            assertTrue(run.firstPage() == formPage);
            assertEquals(before, AppRun.lastJs(first));
        }
    }

    /** A form page given no initial data binds nothing and still closes like any page. */
    @Test
    public void aFormWithoutInitialDataCloses() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            Page first = run.firstPage();
            // The PostingForm is built by hand with an empty argument Bundle. initContext gets the
            // activity and the navigator's level before the form is added as a page. Removing the
            // current and later pages must bring the first page back and drop the form's view.
            PostingForm bare = new PostingForm();
            bare.initContext(run.activity, run.navigator().getLevel());
            bare.setArguments(new Bundle());
            run.navigator().addPage(bare.asPage());
            assertTrue(run.runUntil(() -> bare.getView() != null, 5000));
            run.navigator().removeCurrentAndSubsequentPages();
            assertTrue(run.runUntil(() -> run.firstPage() == first && bare.getView() == null, 5000));
        }
    }

    @Test
    public void theEmoticonPanelInsertsItsSymbol() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            // An empty smileButton object is enough to show the emoticon button. The panel's
            // holder for position 0 is created and bound by hand and then clicked, which inserts "
            // :) ", with a space on each side, into the empty text.
            View form = form(run, "{" + BUTTONS + ",\"smileButton\":{}}");
            form.findViewById(R.id.postEmoticonAddButton).performClick();
            RecyclerView panel = (RecyclerView) form.findViewById(R.id.recycler_view);
            assertNotNull(panel);
            RecyclerView.ViewHolder holder = panel.getAdapter().createViewHolder(panel, 0);
            panel.getAdapter().bindViewHolder(holder, 0);
            holder.itemView.performClick();
            assertEquals(" :) ", text(form).getText().toString());
        }
    }
}
