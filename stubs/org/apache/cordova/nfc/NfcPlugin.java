// Stand-in for the app's modified Cordova NFC plugin (talks to an NFC device, not rebuilt): page JS registers a
// listener, which onRegisterJsListener reports, and NFC intents handed to onNewIntent go to that listener.
package org.apache.cordova.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

public class NfcPlugin extends CordovaPlugin {
    /**
     * Fires each time page JS registers a listener ("registerNdef", "registerTag", ...).
     */
    public final PublishSubject<Void> onRegisterJsListener = PublishSubject.create();
    private CallbackContext listener;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // This stub handles only register actions. Any other returns false, which Cordova answers
        // with an invalid-action error to the page.
        if (!action.startsWith("register")) {
            return false;
        }
        listener = callbackContext;
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        onRegisterJsListener.onNext(null);
        return true;
    }

    /**
     * Hands the intent's action and tag id to the registered listener.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (listener == null) {
            return;
        }
        final JSONObject event = new JSONObject();
        try {
            event.put("type", intent.getAction());
            final JSONArray id = new JSONArray();
            final byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            if (tagId != null) {
                for (byte b : tagId) {
                    id.put(b);
                }
            }
            event.put("tag", new JSONObject().put("id", id));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final PluginResult result = new PluginResult(PluginResult.Status.OK, event);
        result.setKeepCallback(true);
        listener.sendPluginResult(result);
    }
}
