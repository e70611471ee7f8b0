/*
 * Exposes JavaScript-callable actions that drive the native text input of the web fragment tied to
 * this plugin. Each method finds the input through nativeInput(), which maps associatedFragment()
 * to its input, and does nothing when no fragment is associated. Arguments arrive as a JSON string
 * in the first array slot and are parsed into a JSONObject. textPanelAction dispatches on an
 * "action" field, while showInput, showInputLoading, clearInput and hideInput each perform one
 * fixed action. Showing resets the input before configuring it, so settings from an earlier
 * showing do not carry over.
 */
package com.midavel.android.plugin;

import com.midavel.android.fragments.NativeInput;
import com.midavel.android.web.WebViewFragment;
import com.midavel.tools.Utils;
import com.googlecode.totallylazy.Option;

import java.io.UnsupportedEncodingException;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.midavel.android.web.WebUtils.executeBxCallback;
import static com.midavel.tools.functional.Fn.ifSome;
import static com.midavel.tools.json.JsonUtils.optJson;
import static com.midavel.tools.json.JsonUtils.optString;

public class NativeInputModule extends PluginModule {
    protected NativeInputModule(CordovaPlugin plugin) {
        super(plugin);
    }

    @JsAPI(version = 10)
    @SuppressWarnings("unused")
    public void textPanelAction(JSONArray arguments) throws JSONException {
        // The first argument is a JSON string, not an object; a missing
        // argument leaves params empty and the whole call does nothing.
        Option<JSONObject> params = optString(arguments, 0)
                .map(JSONObject::new);

        // The body runs only when both the input and the "action" string are present; an action
        // string matching no case falls through the switch and has no effect.
        ifSome(
                nativeInput(),
                params.flatMap(optString("action")),
                (input, action) -> {
                    // The nested "params" object is optional; the actions that use it skip their
                    // work when it is absent.
                    Option<JSONObject> baseParams = params.flatMap(optJson("params"));

                    switch (action) {
                        case "show":
                            input.reset();

                            ifSome(baseParams, input::configure);

                            // Without an associated page the input is still reset and configured
                            // but not shown.
                            ifSome(associatedPage(), input::show);

                            break;
                        case "hide":
                            input.hide();
                            break;
                        case "clear":
                            input.clear();
                            break;
                        case "focus":
                            input.requestFocus();
                            break;
                        case "blur":
                            input.blur();
                            break;
                        case "setParams":
                            ifSome(baseParams, newParams -> {
                                input.configure(newParams);

                                // After reconfiguring, the attachment settings are refreshed for
                                // the page the input belongs to.
                                ifSome(associatedPage(), input::updateAttachmentsParams);
                            });
                            break;
                        case "getText":
                            // The text is returned asynchronously by calling the named callback in
                            // the "app" scope of the web view; without a "callback" name nothing
                            // is sent back.
                            ifSome(
                                    baseParams.flatMap(optString("callback")),
                                    cb -> executeBxCallback(
                                            plugin.webView,
                                            "app",
                                            cb,
                                            input.getText()
                                    )
                            );

                            break;
                    }
                }
        );
    }

    @JsAPI(version = 4)
    public void showInput(final JSONArray arguments) throws UnsupportedEncodingException, JSONException {
        ifSome(
                nativeInput(),
                input -> {
                    input.reset();

                    final Option<JSONObject> params = optString(arguments, 0)
                            .map(JSONObject::new);

                    ifSome(params, input::configure);

                    ifSome(associatedPage(), input::show);
                });
    }


    @JsAPI(version = 4)
    public void showInputLoading(final JSONArray arguments) throws UnsupportedEncodingException, JSONException {
        // A missing argument or a missing "status" field falls back to true, which turns loading
        // mode on.
        ifSome(
                nativeInput(),
                input -> input.setLoadingMode(
                        optString(arguments, 0)
                                .map(JSONObject::new)
                                .flatMap(optString("status"))
                                .map(Utils::yesOrTrue)
                                .getOrElse(true) ? NativeInput.LoadingMode.ON : NativeInput.LoadingMode.OFF
                )
        );
    }

    @JsAPI(version = 4)
    public void clearInput(final JSONArray arguments) throws UnsupportedEncodingException {
        ifSome(
                nativeInput(),
                NativeInput::clear
        );
    }

    @JsAPI(version = 4)
    public void hideInput(final JSONArray arguments) throws UnsupportedEncodingException {
        ifSome(
                nativeInput(),
                NativeInput::hide
        );
    }

    private Option<NativeInput> nativeInput() {
        return associatedFragment().map(WebViewFragment::getNativeInput);
    }
}
