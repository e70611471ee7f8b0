/*
 * Exposes an XMLHttpRequest-style object to JavaScript running in J2V8 and carries out the request
 * through an OkHttp-based client. JavaScript calls open, setRequestHeader, send and optionally
 * abort. The client reports back through a progress stream and a completion stream. On completion
 * the proxy sets status and responseText, moves readyState to 4, fires onreadystatechange and then
 * either onload or onerror, and tears itself down. After teardown the client and context are null,
 * so later events and most calls do nothing. Reads and writes of V8 values go through
 * jsContext.run or jsContext.call.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.midavel.android.jscore.IJsAjaxProxy;
import com.midavel.android.jscore.IJsProxyListener;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.V8Property;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.midavel.android.jscore.modules.ajax.XHRInterceptor;
import com.midavel.android.net.NetUtils;
import com.midavel.android.net.ajax.BaseAjaxClient;
import com.midavel.android.net.ajax.OkHttpAjaxClient;
import com.midavel.android.net.ajax.UploadOkHttpAjaxClient;
import com.midavel.tools.fabric.FabricUtils;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import rx.subscriptions.CompositeSubscription;

public class V8AjaxProxy implements IJsAjaxProxy {

    /**
     * Holds both client subscriptions so that destroy can drop them together with a single clear.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    // old school js ajax interface

    @V8JavaAdapter.jsexport
    public V8Property<String> responseText;

    @V8JavaAdapter.jsexport
    public V8Property<Integer> readyState;

    @V8JavaAdapter.jsexport
    public V8Property<Integer> status;

    @V8JavaAdapter.jsexport
    public V8Property<V8Function> onreadystatechange;

    @V8JavaAdapter.jsexport
    public V8Property<V8Function> onload;

    @V8JavaAdapter.jsexport
    public V8Property<V8Function> onerror;

    @V8JavaAdapter.jsexport
    public V8Property<V8Object> upload;

    @V8JavaAdapter.jsexport
    public V8Property<V8Function> onprogress;

    /**
     * Read in send only when JavaScript has set it to a boolean; any other value passes false to
     * the client.
     */
    @V8JavaAdapter.jsexport
    public V8Property<Boolean> prepareData;

    // backend client

    private BaseAjaxClient ajax;
    private Context context;
    private J2V8Context jsContext;

    /**
     * A first constructor argument of Boolean true selects the upload client. Null, empty or
     * non-Boolean arguments fall back to the plain client.
     */
    public V8AjaxProxy(J2V8BaseContext jsContext, Object... constructorArgs) {
        this.context = jsContext.getContext();
        this.jsContext = jsContext.getJsContext();

        boolean upload = false;
        if (constructorArgs != null && constructorArgs.length > 0 && constructorArgs[0] instanceof Boolean) {
            upload = (Boolean)constructorArgs[0];
        }

        XHRInterceptor interceptor = new XHRInterceptor(context);
        if (upload) {
            ajax = new UploadOkHttpAjaxClient(interceptor, jsContext.debuggerName);
        } else {
            ajax = new OkHttpAjaxClient(interceptor, jsContext.debuggerName);
        }

        subscriptions.addAll(
            ajax.onProgress().subscribe(FabricUtils.fabricSubscriber(progress -> {
                onProgress(progress.first, progress.second);
            })),
            ajax.onComplete().subscribe(FabricUtils.fabricSubscriber(triple -> {
                if (triple.third() != null) {
                    onFailure(triple.third());
                } else {
                    onResponse(triple.first(), triple.second());
                }
                destroy();
            }))
        );

        // take(1) after filtering on this proxy's own context runs destroy once when that context
        // is destroyed, even if the request never completed.
        jsContext.onDestroy()
            .filter(ctx -> ctx.getJsContext() == this.jsContext)
            .take(1)
            .subscribe(ctx -> {
                destroy();
            });
    }

    /**
     * Subscriptions are cleared first so that no event can arrive mid-teardown. Nulling jsContext
     * makes onProgress, onFailure, onResponse and handleCallback return early afterwards. A second
     * call finds ajax and jsContext null and only clears the already empty subscriptions.
     */
    public void destroy() {
        subscriptions.clear();

        if (ajax != null) {
            ajax.destroy();
            ajax = null;
        }

        if (jsContext != null) {
            jsContext.run(v -> {
                responseText.release();
                readyState.release();
                status.release();
                onreadystatechange.release();
                onload.release();
                onerror.release();
                upload.release();
                onprogress.release();
            });
        }

        context = null;
        jsContext = null;
    }

    @Override
    @V8JavaAdapter.jsexport
    public void open(String method, String url) {
        if (ajax != null) {
            ajax.open(method, url);
            // readyState becomes 1 only when a client still exists; after destroy, open changes
            // nothing.
            jsContext.run(v -> readyState.set(1));
        }
    }

    @Override
    public void setListener(IJsProxyListener listener) {

    }

    @Override
    @V8JavaAdapter.jsexport
    public void setRequestHeader(String name, String value) {
        if (ajax != null) {
            ajax.setRequestHeader(name, value);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void send(Object data) {

        // prepareData is read inside jsContext.call, like the other V8 property access in this
        // class.
        boolean prepareData = jsContext.call(v -> {
            if (this.prepareData.isTypeOf(V8Value.BOOLEAN)) {
                return this.prepareData.get();
            } else {
                return false;
            }
        });

        // Data that is neither a String nor a V8Object, for example null or a number, is sent as
        // an empty string.
        String stringData = "";

        if (data instanceof String) {
            stringData = (String)data;
        } else if (data instanceof V8Object) {
            StringBuilder sb = new StringBuilder();
            // Only the top level is read (depth 1), and keys and values are URL-encoded, so
            // {a:1,b:"x y"} becomes "a=1&b=x%20y" in map key order.
            Map<String, Object> map = J2V8Utils.toMap((V8Object)data, 1);
            if (map != null) {
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    // The separator goes only before the second and later pairs, so the result has
                    // no leading "&".
                    sb.append((sb.length() > 0) ? "&" : "");
                    sb.append(Uri.encode(key));
                    sb.append("=");
                    sb.append(Uri.encode(String.valueOf(map.get(key))));
                }
            }
            stringData = sb.toString();
        }

        if (ajax != null) {
            ajax.send(stringData, prepareData);
        }
    }

    /**
     * The type code selects the target. 100 calls upload.onprogress, 101 calls the proxy's own
     * onprogress, and any other code does nothing. Each call receives one event built by
     * createProgressArgs.
     */
    private void onProgress(int type, BaseAjaxClient.ProgressEvent progress) {
        if (jsContext == null) {
            return;
        }

        jsContext.run(v -> {
            switch (type) {
                // upload progress
                case 100:
                    V8Object xmlHttpRequestUpload = upload.get();
                    if (xmlHttpRequestUpload == null || xmlHttpRequestUpload.isUndefined()) {
                        break;
                    }
                    // The callback is looked up on the JavaScript upload object at each event, so
                    // it can be assigned after send. When it is missing, the event is dropped.
                    V8Object uploadProgressCallback = (V8Object)xmlHttpRequestUpload.get("onprogress");
                    if (uploadProgressCallback != null && !uploadProgressCallback.isUndefined()) {
                        V8Array uploadProgressArgs = createProgressArgs(v, progress);
                        ((V8Function)uploadProgressCallback).call(v, uploadProgressArgs);
                        uploadProgressArgs.release();
                        uploadProgressCallback.release();
                    }
                    break;
                // download progress
                case 101:
                    V8Object xmlHttpRequestProgress = onprogress.get();
                    if (xmlHttpRequestProgress == null || xmlHttpRequestProgress.isUndefined()) {
                        break;
                    }
                    V8Array progressArgs = createProgressArgs(v, progress);
                    ((V8Function)xmlHttpRequestProgress).call(v, progressArgs);
                    progressArgs.release();
                    xmlHttpRequestProgress.release();
                    break;
            }
        });
    }

    /**
     * Clears the response and reports status 0 before taking the shared completion path with the
     * error.
     */
    public void onFailure(final Exception e) {
        if (jsContext == null) {
            return;
        }

        jsContext.run(v -> {
            responseText.set(null);
            status.set(0);
        });

        handleCallback(e);
    }

    private void onResponse(final int sc, final String responseBody) {
        if (jsContext == null) {
            return;
        }

        // The status and body are written before handleCallback, so onreadystatechange and onload
        // see them.
        jsContext.run(v -> {
            status.set(sc);
            responseText.set(responseBody);
        });

        handleCallback(null);
    }

    /**
     * readyState is set to 4 first, and onreadystatechange is called with no arguments. Then
     * onload runs on success, or onerror runs with an object holding code and message.
     * responseText is cleared at the end, so JavaScript can read the body only inside these
     * callbacks.
     */
    private void handleCallback(@Nullable Exception error) {
        if (jsContext == null) {
            return;
        }

        jsContext.run(v -> {
            readyState.set(4);

            V8Object readyStateCallback = onreadystatechange.get();
            if (readyStateCallback != null && !readyStateCallback.isUndefined()) {
                ((V8Function)readyStateCallback).call(v, null);
                readyStateCallback.release();
            }

            if (error == null) {

                V8Object loadCallback = onload.get();
                if (loadCallback != null && !loadCallback.isUndefined()) {
                    ((V8Function)loadCallback).call(v, null);
                    loadCallback.release();
                }

            } else {
                V8Object errorCallback = onerror.get();
                if (errorCallback != null && !errorCallback.isUndefined()) {

                    V8Array args = new V8Array(v);
                    V8Object errorLike = new V8Object(v);
                    errorLike.add("code", resolveErrorCode(error));
                    errorLike.add("message", error.getMessage());
                    args.push(errorLike);

                    ((V8Function)errorCallback).call(v, args);
                    args.release();
                    errorLike.release();
                    errorCallback.release();
                }
            }

            responseText.set(null);
        });
    }

    /**
     * Maps the failure to a numeric code. A message equal to "Canceled", ignoring case, gives -1.
     * An UnknownHostException or ConnectException while no network is available gives -2. The same
     * exceptions with the network up, or any other error, give 0.
     */
    private int resolveErrorCode(Exception e) {
        if ("Canceled".equalsIgnoreCase(e.getMessage())) {
            return -1;
        } else if (!NetUtils.isNetworkAvailable(context)
                && (e instanceof UnknownHostException || e instanceof ConnectException)) {
            return -2;
        } else {
            return 0;
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void abort() {
        if (ajax != null) {
            ajax.abort();
        }
    }

    /**
     * The caller must release the returned array; it holds one event object with lengthComputable,
     * loaded and total, whose own handle is released here.
     */
    private V8Array createProgressArgs(V8 v8, BaseAjaxClient.ProgressEvent progress) {
        V8Array callbackArgs = new V8Array(v8);
        V8Object eventLike = new V8Object(v8);
        eventLike.add("lengthComputable", progress.isLengthComputable());
        eventLike.add("loaded", progress.getLoaded());
        eventLike.add("total", progress.getTotal());
        callbackArgs.push(eventLike);
        eventLike.release();
        return callbackArgs;
    }

}
