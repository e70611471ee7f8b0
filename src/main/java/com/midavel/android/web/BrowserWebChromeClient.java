/*
 * A WebWebChromeClient that connects page requests for location, file picking and web permissions
 * to Android runtime permissions and activities. The stored context is cast to Activity to request
 * permissions and start pickers, so it must be one. Results arrive asynchronously: each flow
 * subscribes with take(1) to a stream from RuntimePermissionHelper or ResultActivityHelper and
 * completes the WebView callback with the first value. The host activity must therefore feed
 * permission and activity results into those helpers.
 */
package com.midavel.android.web;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.midavel.android.R;
import com.midavel.tools.activity.ResultActivityHelper;
import com.midavel.tools.permissions.RuntimePermissionHelper;

public class BrowserWebChromeClient extends WebChromeClient {
    /**
     * Used for permission checks, strings, toasts and dialogs, and cast to Activity for permission
     * requests and activity starts.
     */
    private Context context;

    public BrowserWebChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);

        final String[] target = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        // Access counts as present only when both fine and coarse location are granted.
        boolean hasAccess = ContextCompat.checkSelfPermission(context, target[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, target[1]) == PackageManager.PERMISSION_GRANTED;

        if (hasAccess) {
            // Grants the origin with retain set to false, so WebView does not remember the
            // decision and asks again next time.
            callback.invoke(origin, true, false);
        } else {
            // Asks for both permissions, then waits on the helper's granted stream. take(1) ends
            // the subscription after the first value.
            RuntimePermissionHelper.getInstance((Activity) context).requestPermissions(target, 204);

            RuntimePermissionHelper.getInstance((Activity) context).getOnPermissionGranted()
                    .take(1)
                    .subscribe(granted -> {
                        // On denial a toast names the location target. The origin is still
                        // answered, with granted false, so the page's request does not stay
                        // pending.
                        if (!granted) {
                            String errorText = context.getString(R.string.permission_error_text, context.getString(R.string.permission_target_location));
                            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
                        }
                        callback.invoke(origin, granted, false);
                    });
        }
    }


    /**
     * Для совместимости со старыми версиями Android.
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        // Shortest overload. Each overload passes defaults down to the three-argument form.
        openFileChooser( uploadFile, "*/*");
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        openFileChooser(uploadFile, acceptType, null);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // acceptType and capture are not used here. The picker always asks for any openable
        // content.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        ((Activity) context).startActivityForResult(intent, 901);

        // Subscribes right after starting the picker and passes the first Uri the helper emits to
        // WebView's callback.
        ResultActivityHelper.getInstance()
                .getOnFileChooserResult()
                .take(1)
                .subscribe(uploadFile::onReceiveValue);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // WebView builds this intent from the page's accepted types.
        final Intent intent = fileChooserParams.createIntent();

        String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Write access to external storage is needed before the picker opens. If it is missing, it
        // is requested first and the picker waits for the answer.
        if (ContextCompat.checkSelfPermission(context, permission[0]) != PackageManager.PERMISSION_GRANTED) {
            RuntimePermissionHelper.getInstance((Activity) context).requestPermissions(permission, 201);

            RuntimePermissionHelper.getInstance((Activity) context).getOnPermissionGranted()
                    .take(1)
                    .subscribe(granted -> {
                        if(granted){
                            processLollipopFileChooser(intent, filePathCallback);
                        } else {
                            String errorText = context.getString(R.string.permission_error_text, context.getString(R.string.permission_target_storage));
                            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
                            // Answering null ends the pending chooser, so WebView can open another
                            // one later.
                            filePathCallback.onReceiveValue(null);
                        }
                    });

        } else {
            processLollipopFileChooser(intent, filePathCallback);
        }

        // Returning true tells WebView that this client takes over filePathCallback.
        return true;
    }

    /**
     * Starts the picker and forwards the first result from the Lollipop result stream. If no
     * activity can handle the intent, the callback gets null at once.
     */
    private void processLollipopFileChooser(Intent intent, ValueCallback<Uri[]> callback){
        try {
            ((Activity)context).startActivityForResult(intent, 901);

            ResultActivityHelper.getInstance()
                    .getOnLollipopFileChooserResult()
                    .take(1)
                    .subscribe(callback::onReceiveValue);
        } catch (ActivityNotFoundException e) {
            callback.onReceiveValue(null);
        }
    }

    /**
     * Выдача запрошенных страницей разрешений, если пользователь их позволил
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Shows the origin host and the requested resources. Yes grants every requested resource,
        // while No or cancelling denies, so each of these paths answers the request.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.web_permission_request, request.getOrigin().getHost(), TextUtils.join(", ", request.getResources())))
                .setPositiveButton(R.string.yes, (dialog, which) -> request.grant(request.getResources()))
                .setNegativeButton(R.string.nope, (dialog, which) -> request.deny())
                .setOnCancelListener(dialog -> request.deny())
                .show();
    }
}
