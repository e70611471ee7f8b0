package com.midavel.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.googlecode.totallylazy.Option;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.controllers.MediaManager;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.component.stack_js_component.list.ListItemImageModel;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.posting_form.GalleryItem;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.graphics.DrawableUtils;
import com.midavel.tools.permissions.RuntimePermissionHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Request;
import okhttp3.Response;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class Utils {

    /**
     * Runnables posted here run on the main (UI) thread.
     */
    public static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The portal's check-out path, from the server root. The same document is the app map.
     */
    private static final String CHECKOUT_URL_PATH = "/mobile/checkout/";

    /** Android language code → the portal's language id, where they differ or are supported. */
    private static final Map<String, String> LANGUAGES = new HashMap<String, String>();

    static {
        LANGUAGES.put("en", "en");
        LANGUAGES.put("ru", "ru");
        LANGUAGES.put("de", "de");
        // Android's code for Ukrainian is "uk"; the portal's id is "ua".
        LANGUAGES.put("uk", "ua");
    }

    /**
     * Lower-case only; isVideo lower-cases the extension before the lookup.
     */
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "mp4", "3gp", "3g2", "avi", "mov", "mkv", "webm", "m4v", "mpg", "mpeg", "wmv", "flv"));

    /* URLs */

    public static String getCheckoutUrlPath() {
        return CHECKOUT_URL_PATH;
    }

    /**
     * The path resolved against the base URL: a path with a leading slash starts at the server
     * root, another one is appended to the base's folder.
     */
    public static URL appendUrlPath(URL base, String path) {
        try {
            return new URL(base, path);
        } catch (MalformedURLException e) {
            // A malformed result is thrown as unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The URL of the string, with "http://" put in front when it names no protocol; null when it
     * is no URL.
     */
    @Nullable
    public static URL makeValidUrl(String url) {
        final String trimmed = url.trim();
        try {
            return new URL(trimmed.contains("://") ? trimmed : "http://" + trimmed);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An absolute URL, a protocol-relative one ("//host/...") or a server-absolute path
     * ("/path") made into a URL on the base's server with the protocol; null otherwise.
     */
    @Nullable
    public static URL makeValidUrl(URL base, String url, String protocol) {
        // Null or "" gives null.
        if (TextUtils.isEmpty(url)) return null;
        try {
            if (url.startsWith("//")) {
                return new URL(protocol + ":" + url);
            }
            if (url.startsWith("/")) {
                // Keeps the base's host and port. A port of -1 (none in the base) leaves the
                // protocol's default.
                return new URL(protocol, base.getHost(), base.getPort(), url);
            }
            // A relative path like "img/a.png" is not resolved against the base; it gives null.
            return url.contains("://") ? new URL(url) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The port in the format when the URL names one other than its protocol's default; "" else.
     */
    public static String formatPortIfNotDefault(URL url, String format) {
        final int port = url.getPort();
        return port == -1 || port == url.getDefaultPort() ? "" : String.format(format, port);
    }

    /**
     * Percent-encodes what a URL may not hold, keeping its structure.
     */
    public static String encodeURL(String url) {
        // The allowed characters include "%", so existing escapes are kept as they are. Example:
        // "a b%20c" becomes "a%20b%20c".
        return Uri.encode(url, ":/?#[]@!$&'()*+,;=%-._~");
    }

    public static String getCookieValueForScreenSizeConfiguration(int screenSize) {
        // The argument is a SCREENLAYOUT_SIZE_* value; undefined and normal sizes both give
        // "NORMAL".
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "SMALL";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "LARGE";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "XLARGE";
            default:
                return "NORMAL";
        }
    }

    /**
     * @throws IllegalArgumentException for a language the app does not support
     */
    public static String languageCodeFromAndroidToBitrixMobile(String language) {
        // Lower-cased with Locale.US so the lookup does not depend on the device locale; "EN"
        // finds "en".
        final String code = LANGUAGES.get(language.toLowerCase(Locale.US));
        if (code == null) {
            throw new IllegalArgumentException("Unsupported language: " + language);
        }
        return code;
    }

    /* resources, app state */

    /**
     * A boolean resource of the running app.
     */
    public static boolean getResourceBoolean(int id) {
        // Needs AppActivity.instance to be set, or this throws NullPointerException.
        return AppActivity.instance.getResources().getBoolean(id);
    }

    /**
     * JS contexts get a debugger in debuggable builds only.
     */
    public static boolean isAllowDebugJsContext(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Shows the operation progress over the running activity; while it is shown the activity
     * ignores the keys (TopmostFragments.isShowing).
     */
    public static void showOperationProgress() {
        final AppActivity activity = AppActivity.instance;
        // No running activity: nothing is shown.
        if (activity == null) return;
        final FragmentManager fm = activity.getSupportFragmentManager();
        final String tag = OperationProgressFragment.class.getName();
        // Keyed by the class name that hideOperationProgress looks up. A repeated show adds no
        // second fragment.
        if (fm.findFragmentByTag(tag) == null) {
            // Allowing state loss lets this run after the activity saved its state; the fragment
            // is then not restored with it.
            fm.beginTransaction().add(android.R.id.content, new OperationProgressFragment(), tag).commitAllowingStateLoss();
        }
    }

    public static void hideOperationProgress() {
        final AppActivity activity = AppActivity.instance;
        if (activity == null) return;
        final FragmentManager fm = activity.getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentByTag(OperationProgressFragment.class.getName());
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /* text, colours, JSON, XML */

    public static String getHtmlFreeText(String html) {
        // The text content only, with tags dropped.
        return Jsoup.parse(html).text();
    }

    /**
     * The colour of a "#RRGGBB", "#AARRGGBB" or named colour string; none when it is no colour.
     * Takes an Object, as callers pass it the values of raw options.
     */
    public static Option<Integer> parseColor(Object color) {
        // Null and "" give none without calling Color.parseColor.
        if (color == null || color.toString().isEmpty()) return Option.none();
        try {
            return Option.some(Color.parseColor(color.toString().trim()));
        } catch (IllegalArgumentException e) {
            return Option.none();
        }
    }

    public static Option<Drawable> parseColorDrawable(String color) {
        // The cast makes map give Option<Drawable> rather than Option<ColorDrawable>.
        return parseColor(color).map(c -> (Drawable) new ColorDrawable(c));
    }

    /**
     * "#AARRGGBB", which parseColor reads back.
     */
    public static String colorToString(int color) {
        // Example: 0xFF00FF00 gives "#FF00FF00". A negative int prints as its eight hex digits, so
        // alpha is kept.
        return String.format("#%08X", color);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] jsonArrayToNative(Class<T> clazz, JSONArray array) throws JSONException {
        // Backed by an array of clazz itself, so the unchecked cast holds.
        final T[] result = (T[]) Array.newInstance(clazz, array.length());
        for (int i = 0; i < array.length(); i++) {
            final Object value = array.get(i);
            // For String, any element (number, boolean, object, JSONObject.NULL) is turned into
            // its text. For other classes the element must already be of that class, or
            // ClassCastException.
            result[i] = clazz == String.class ? clazz.cast(String.valueOf(value)) : clazz.cast(value);
        }
        return result;
    }

    /**
     * The root element of the XML document; none when it cannot be read. The stream is closed.
     */
    public static Option<Element> readXmlDocument(InputStream inputStream) {
        try {
            // Any failure, whether configuration, parse or I/O, gives none.
            return Option.some(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement());
        } catch (Exception e) {
            e.printStackTrace();
            return Option.none();
        } finally {
            // Closed in finally, so the stream is closed on success and on failure alike.
            try {
                inputStream.close();
            } catch (IOException ignore) {
            }
        }
    }

    /* drawables and bitmaps */

    /**
     * The first letters of the first two words, on a transparent round drawable.
     */
    public static TextDrawable createAbbreviationDrawable(String text) {
        final StringBuilder letters = new StringBuilder();
        // Example: "  john  smith jr" gives "JS"; words after the second are skipped. A blank text
        // gives no letters.
        for (String word : text.trim().split("\\s+")) {
            if (!word.isEmpty() && letters.length() < 2) {
                letters.append(word.charAt(0));
            }
        }
        return TextDrawable.builder().buildRound(letters.toString().toUpperCase(), Color.TRANSPARENT);
    }

    /**
     * Hands the image of the model to the callback on the UI thread: an app drawable by name, or
     * an image loaded from its URL; null when the model names none or it cannot be loaded.
     */
    public static void resolveDrawable(Context context, ListItemImageModel model, Fn.VoidUnary<Drawable> callback) {
        // A null model is treated like one with no URL.
        final String source = model != null ? model.url : null;
        if (TextUtils.isEmpty(source)) {
            // Without a source, the callback runs at once on the calling thread.
            callback.apply(null);
            return;
        }
        // A source without "/" is taken as the name of an app drawable, handed over at once on the
        // calling thread.
        if (!source.contains("/")) {
            callback.apply(DrawableUtils.getDrawableByName(context, source));
            return;
        }
        // The download runs on its own thread, never the UI thread.
        new Thread(() -> {
            Drawable drawable = null;
            final Request request = new Request.Builder().url(UrlRecognizer.getFinalURL(source)).build();
            // The response is closed by the try, on every path.
            try (Response response = NetUtils.getOkHttpClientBuilder().build().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(context.getResources(), bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An effectively final copy, so the lambda can capture it.
            final Drawable result = drawable;
            // The callback is called exactly once here, with null after any failure.
            UI_HANDLER.post(() -> callback.apply(result));
        }).start();
    }

    /**
     * The size of the image at the URI; (0, 0) when it cannot be read.
     */
    public static Point getImageSize(ContentResolver resolver, Uri uri) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read; no pixels are decoded.
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed decode leaves the sizes at -1; they are clamped to 0.
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * The picture of the image or video file scaled down to fit the size, aspect ratio kept;
     * null when the file cannot be decoded.
     */
    @Nullable
    public static Bitmap getThumbnail(String path, int maxWidth, int maxHeight, @Nullable BitmapFactory.Options options) {
        Bitmap bitmap;
        if (isVideo(FilenameUtils.getExtension(path))) {
            // A video gives one frame, scaled below like an image.
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            // A file that is no image returns before the full decode.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            final BitmapFactory.Options decode = options != null ? options : new BitmapFactory.Options();
            // Reset so a passed-in options object does not keep an earlier sample size.
            decode.inSampleSize = 1;
            // Doubles only while both sides stay at or above the target. Example: 4000x3000 for
            // 256x256 stops at 8 (500x375), since 16 would give 250 wide.
            while (bounds.outWidth / (decode.inSampleSize * 2) >= maxWidth && bounds.outHeight / (decode.inSampleSize * 2) >= maxHeight) {
                decode.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(path, decode);
        }
        if (bitmap == null) return null;
        // Never scales up. Example: 500x375 into 256x256 gives 0.512, so 256x192.
        final float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
        if (scale >= 1f) return bitmap;
        // At least one pixel on each side.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The bitmap drawn over the colour, so it has no transparency left.
     */
    public static Bitmap replaceAlpha(Bitmap bitmap, int color) {
        // A new bitmap of the same size; the input is not changed.
        final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        // The stream is closed by the try. False when compress fails or the file cannot be
        // written.
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /* files and intents */

    public static boolean isVideo(String extension) {
        // Null gives false; case does not matter.
        return extension != null && VIDEO_EXTENSIONS.contains(extension.toLowerCase(Locale.US));
    }

    /**
     * False when the file could not be copied.
     */
    public static boolean copyFile(File source, File destination) {
        try {
            FileUtils.copyFile(source, destination);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The app's folder of that type on the external storage, made when missing; null when the
     * storage is not there.
     */
    @Nullable
    public static File getDirectory(Context context, String type) {
        final File dir = context.getExternalFilesDir(type);
        // Null also when the folder is missing and cannot be made.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) ? dir : null;
    }

    /**
     * Opens the file in an app that views its type; false when there is none.
     */
    public static boolean openFile(AppActivity activity, File file) {
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName()).toLowerCase(Locale.US));
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), mimeType != null ? mimeType : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checked first, so false comes back without starting anything.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the capture activity of the action (photo or video) writing into the file; its result
     * comes back to the activity under the request code.
     */
    public static void tryOpenCamera(AppActivity activity, int requestCode, File destination, String action) {
        final Intent intent = new Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(destination));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a page of the device's photos (media type 0), videos (1) or both on the navigator
     * level; the user picks up to maxCount of them and the callback gets the files.
     */
    public static void tryOpenGallery(AppActivity activity, String navigatorLevel, int mediaType, int maxCount, Fn.VoidUnary<Iterable<File>> callback) {
        final GalleryPickerFragment fragment = new GalleryPickerFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt(GalleryPickerFragment.ARG_MEDIA_TYPE, mediaType);
        arguments.putInt(GalleryPickerFragment.ARG_MAX_COUNT, maxCount);
        fragment.setArguments(arguments);
        // A plain field, not an argument, so a recreated fragment has no callback; the done button
        // checks for null.
        fragment.callback = callback;
        final Page page = new Page(activity, fragment, navigatorLevel);
        page.setTitle(activity.getString(R.string.post_gallery_title));
        page.setIsModal(true);
        activity.getNavigator(navigatorLevel).addPage(page);
    }

    /**
     * A grid of the device's media to pick from, with a button that hands the picked files on.
     */
    public static class GalleryPickerFragment extends BXFragment {
        static final String ARG_MEDIA_TYPE = "mediaType";
        static final String ARG_MAX_COUNT = "maxCount";
        /**
         * In pixels, both the decode target and the row height.
         */
        private static final int THUMBNAIL_SIZE = 256;

        Fn.VoidUnary<Iterable<File>> callback;
        private final List<GalleryItem> items = new ArrayList<GalleryItem>();
        /**
         * A LinkedHashSet keeps the order of picking, which is the order handed to the callback.
         */
        private final Set<File> selected = new LinkedHashSet<File>();
        private Subscription subscription;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            final Context context = inflater.getContext();
            final int mediaType = getArguments().getInt(ARG_MEDIA_TYPE);
            final int maxCount = getArguments().getInt(ARG_MAX_COUNT);

            final GridView grid = new GridView(context);
            grid.setNumColumns(3);
            final BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses the recycled ImageView when the grid passes one.
                    final ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, THUMBNAIL_SIZE));
                    final File file = items.get(position).file;
                    view.setImageBitmap(getThumbnail(file.getPath(), THUMBNAIL_SIZE, THUMBNAIL_SIZE, null));
                    // Picked items are drawn half transparent.
                    view.setAlpha(selected.contains(file) ? 0.5f : 1f);
                    return view;
                }
            };
            grid.setAdapter(adapter);
            grid.setOnItemClickListener((parent, view, position, id) -> {
                final File file = items.get(position).file;
                // A tap on a picked item unpicks it. Another one is added only below maxCount, so
                // at the limit the tap does nothing; with maxCount 0 nothing can be picked.
                if (!selected.remove(file) && selected.size() < maxCount) {
                    selected.add(file);
                }
                adapter.notifyDataSetChanged();
            });

            final Button done = new Button(context);
            done.setText(R.string.ok);
            done.setOnClickListener(v -> {
                // A copy, so later taps do not change the list the callback got. Each tap of the
                // button calls it again.
                if (callback != null) callback.apply(new ArrayList<File>(selected));
            });

            final MediaManager mediaManager = MediaManager.getInstance();
            // Observed on the main thread because the handler changes items and the adapter.
            subscription = mediaManager.onGalleryUpdated()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        items.clear();
                        items.addAll(list);
                        adapter.notifyDataSetChanged();
                    });
            // When loadGallery returns false, the storage permission is asked for. The gallery is
            // loaded on the first answer only, and only if granted.
            if (!mediaManager.loadGallery(context, mediaType)) {
                final RuntimePermissionHelper permissions = RuntimePermissionHelper.getInstance(getActivity());
                permissions.getOnPermissionGranted().take(1).subscribe(granted -> {
                    if (granted) mediaManager.loadGallery(context, mediaType);
                });
                permissions.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            }

            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Height 0 with weight 1 lets the grid fill the space above the button.
            layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            layout.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return layout;
        }

        @Override
        public void onDestroyView() {
            // Ends the updates so they no longer reach the adapter of a destroyed view.
            if (subscription != null) subscription.unsubscribe();
            super.onDestroyView();
        }
    }
}
