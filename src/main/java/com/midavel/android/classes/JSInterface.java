package com.midavel.android.classes;

import android.webkit.JavascriptInterface;

import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.PassVarController;
import com.midavel.android.web.WebUtils;

import org.apache.cordova.CordovaWebView;

/**
 * Bridge object "Bitrix24Android": takes the answer of a page to a getVar request (sent to it as
 * {@code app.passVar(var, id)}) and hands it to the callback of the page that asked.
 */
public class JSInterface {
    private final CordovaWebView webView;

    public JSInterface(CordovaWebView webView) {
        this.webView = webView;
    }

    /**
     * @param varId the id given with app.passVar
     * @param value the variable as JSON text
     */
    @JavascriptInterface
    public void passVar(String varId, String value) {
        // The web view's context must be the SliderContext.
        final PassVarController.VarMap request =
                ((SliderContext) webView.getContext()).passVarController.getPassVarMap().remove(varId);
        if (request != null) {
            // The value is placed as-is as the second argument, so it must be JSON text; null or
            // empty is sent as the empty string "".
            WebUtils.evaluateJavascript(request.webView, String.format("window.app.CallBackExecute('%s',%s);",
                    request.callback, value == null || value.isEmpty() ? "\"\"" : value));
        }
    }
}
