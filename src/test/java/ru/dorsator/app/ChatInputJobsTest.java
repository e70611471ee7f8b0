/*
 * Drives the native chat input of the first web page the way page JS would: AppRun.exec calls the
 * page's Cordova plugin manager with an action and JSON arguments. Results are checked either on
 * the views (visibility, hint, text, focus, progress bar) or on the last script the app evaluated
 * in the page's web view, which is how callbacks reach the page. Because js compares only the
 * latest script, each wait must finish before the next step that could evaluate another script.
 * One test bypasses the gallery picker by invoking its private callback through reflection.
 */
package ru.dorsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.midavel.android.Utils;
import com.midavel.android.posting_form.fast_reactions.FastReactionSliderView;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

/** The native chat input of a web page, driven by page JS (NativeInputModule). */
@RunWith(RobolectricTestRunner.class)
public class ChatInputJobsTest {
    /**
     * Quotes the JSON object text into a one-element JSON array of one string, so {"a":1} becomes
     * ["{\"a\":1}"], the argument form these exec calls pass.
     */
    static String arg(String json) {
        return "[" + JSONObject.quote(json) + "]";
    }

    static View input(WebViewPage page) {
        return page.getFragment().getView().findViewById(R.id.nativeInput);
    }

    static EditText field(WebViewPage page) {
        return (EditText) input(page).findViewById(R.id.text_field);
    }

    /**
     * Exact match against the most recently evaluated script only; an earlier match followed by
     * any other script no longer counts.
     */
    static boolean js(WebViewPage page, String expected) {
        return expected.equals(AppRun.lastJs(page));
    }

    @Test
    public void textPanelActionsAndCallbacks() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            assertFalse(AppRun.shown(input(page)));
            // The placeholder becomes the hint and the text the initial content; "action" and
            // "callback" are callback ids, 11 answered on send and 12 on key presses, as the
            // checks below show.
            run.exec(page, "textPanelAction", arg("{\"action\":\"show\",\"params\":{\"placeholder\":\"Message\","
                    + "\"action\":\"11\",\"callback\":\"12\",\"text\":\"Hi\"}}"));
            assertTrue(run.runUntil(() -> AppRun.shown(input(page)), 3000));
            EditText field = field(page);
            assertEquals("Message", field.getHint().toString());
            assertEquals("Hi", field.getText().toString());

            // Appending fires the key-press callback with the whole text, "Hi all", not only the
            // appended part.
            field.append(" all");
            assertTrue(run.runUntil(() -> js(page,
                    "window.app.CallBackExecute('12', {\"event\":\"onKeyPress\",\"text\":\"Hi all\"});"), 3000));
            // getText answers through its own callback id, 13, with the text as a JSON string.
            run.exec(page, "textPanelAction", arg("{\"action\":\"getText\",\"params\":{\"callback\":\"13\"}}"));
            assertTrue(run.runUntil(() -> js(page, "window.app.CallBackExecute('13', \"Hi all\");"), 3000));

            run.exec(page, "textPanelAction", arg("{\"action\":\"focus\"}"));
            assertTrue(run.runUntil(field::hasFocus, 3000));
            run.exec(page, "textPanelAction", arg("{\"action\":\"blur\"}"));
            assertTrue(run.runUntil(() -> !field.hasFocus(), 3000));

            // Tapping send calls back the action id 11 with the current text.
            input(page).findViewById(R.id.button_send_container).performClick();
            assertTrue(run.runUntil(() -> js(page, "window.app.CallBackExecute('11', \"Hi all\");"), 3000));

            run.exec(page, "textPanelAction", arg("{\"action\":\"clear\"}"));
            assertTrue(run.runUntil(() -> field.length() == 0, 3000));
            run.exec(page, "textPanelAction", arg("{\"action\":\"setParams\",\"params\":{\"placeholder\":\"Reply\"}}"));
            assertTrue(run.runUntil(() -> "Reply".equals(String.valueOf(field.getHint())), 3000));
            run.exec(page, "textPanelAction", arg("{\"action\":\"hide\"}"));
            assertTrue(run.runUntil(() -> !AppRun.shown(input(page)), 3000));
        }
    }

    @Test
    public void showInputWithLoadingThenClearAndHide() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            run.exec(page, "showInput", arg("{\"action\":\"21\",\"text\":\"Ping\"}"));
            assertTrue(run.runUntil(() -> AppRun.shown(input(page)), 3000));
            // Status "YES" puts the send button into loading, so its progress bar is still shown
            // after the send.
            run.exec(page, "showInputLoading", arg("{\"status\":\"YES\"}"));
            input(page).findViewById(R.id.button_send_container).performClick();
            assertTrue(run.runUntil(() -> js(page, "window.app.CallBackExecute('21', \"Ping\");"), 3000));
            assertTrue(AppRun.shown(input(page).findViewById(R.id.button_send_progress_bar)));

            // clearInput both empties the field and hides the progress bar; the wait requires both
            // in one condition.
            run.exec(page, "clearInput", "[]");
            assertTrue(run.runUntil(() -> field(page).length() == 0
                    && !AppRun.shown(input(page).findViewById(R.id.button_send_progress_bar)), 3000));
            run.exec(page, "hideInput", "[]");
            assertTrue(run.runUntil(() -> !AppRun.shown(input(page)), 3000));
        }
    }

    @Test
    public void longPressOnTheEmoticonButtonSendsTheReactionUnderTheFinger() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // An empty smileButton object is enough to enable the emoticon button used below.
            run.exec(page, "showInput", arg("{\"action\":\"41\",\"smileButton\":{}}"));
            assertTrue(run.runUntil(() -> AppRun.shown(input(page)), 3000));
            input(page).findViewById(R.id.button_emoticon).performLongClick();
            ViewGroup content = (ViewGroup) run.activity.findViewById(android.R.id.content);
            // Waits until the slider is the last child of the content view and its icon row has a
            // width, because the touch point below is computed from that width.
            assertTrue(run.runUntil(() -> content.getChildAt(content.getChildCount() - 1) instanceof FastReactionSliderView
                    && ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0).getWidth() > 0, 3000));
            ViewGroup slider = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
            ViewGroup icons = (ViewGroup) slider.getChildAt(0);
            // The middle of the second icon, in window coordinates.
            float x = slider.getX() + slider.getPaddingLeft() + icons.getWidth() * 1.5f / icons.getChildCount();
            // Halfway down the slider's top padding.
            float y = slider.getY() + slider.getPaddingTop() / 2f;
            // A full down, move and up gesture at one point, dispatched through the activity so it
            // reaches the slider overlay in the window's view tree.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
                run.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            // The second icon's reaction arrives at callback 41 as the string "[heart]".
            assertTrue(run.runUntil(() -> js(page, "window.app.CallBackExecute('41', \"[heart]\");"), 3000));
        }
    }

    /** Files sent one by one but no submit action: a picked file is dropped and nothing is called back. */
    @Test
    @SuppressWarnings("unchecked")
    public void aFileSentSeparatelyWithoutASubmitActionIsDropped() throws Exception {
        try (AppRun run = AppRun.start(true)) {
            WebViewPage page = (WebViewPage) run.firstPage();
            // Separate-file mode with a single Gallery attach item and no action id, so there is
            // no submit callback to call.
            run.exec(page, "showInput", arg("{\"attachFileSettings\":{\"sendFileSeparately\":\"YES\"},"
                    + "\"attachButton\":{\"items\":[{\"id\":\"mediateka\",\"name\":\"Gallery\"}]}}"));
            assertTrue(run.runUntil(() -> AppRun.shown(input(page)), 3000));
            input(page).findViewById(R.id.attach_button).performClick();
            assertTrue(run.runUntil(() -> AppRun.shown(PostingFormJobsTest.tagged(run, "Gallery")), 5000));
            PostingFormJobsTest.tagged(run, "Gallery").performClick();
            // Picking Gallery puts a picker page on top, so the first page is no longer the chat
            // page.
            assertTrue(run.runUntil(() -> run.firstPage() != page, 5000));
            // The picker's callback is private; reflection hands it a file directly, as a finished
            // pick would.
            Field callback = Utils.GalleryPickerFragment.class.getDeclaredField("callback");
            callback.setAccessible(true);
            File photo = new File(run.activity.getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A real 8×6 PNG, so the picked file is a valid image.
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Snapshot of the last script before the pick; if it is unchanged after returning, no
            // callback reached the page.
            String before = AppRun.lastJs(page);
            ((Fn.VoidUnary<Iterable<File>>) callback.get(run.firstPage().getFragment()))
                    .apply(Collections.singletonList(photo));
            // Waits for the picker to close and the chat page to be on top again.
            assertTrue(run.runUntil(() -> run.firstPage() == page, 5000));
            assertEquals(before, AppRun.lastJs(page));
        }
    }
}
