package com.midavel.android.net.ajax;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.midavel.android.jscore.modules.ajax.XHRInterceptor;

import java.io.File;
import java.net.URL;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Ajax client whose data is a local file (a path or file:// URL): the file is the request body, sent
 * with upload progress, and sessid goes into the query. Other data is sent as the plain client does.
 */
public class UploadOkHttpAjaxClient extends OkHttpAjaxClient {

    public UploadOkHttpAjaxClient(XHRInterceptor interceptor, @Nullable String debuggerName) {
        super(interceptor, debuggerName);
    }

    @Override
    protected Request.Builder createRequestBuilder(URL apiUrl, String data, String sessid, boolean withSession) {
        File file = data == null ? null : new File(data.startsWith("file://") ? Uri.parse(data).getPath() : data);
        HttpUrl httpUrl = HttpUrl.get(apiUrl);
        // Data that is not an existing regular file, or a URL OkHttp cannot take, falls back to
        // the plain client's request.
        if (file == null || !file.isFile() || httpUrl == null) {
            return super.createRequestBuilder(apiUrl, data, sessid, withSession);
        }
        // The body is the file, so the session goes into the URL query instead of form fields.
        Request.Builder builder = withSession
                ? addSessionToGetParams(httpUrl, sessid)
                : new Request.Builder().url(httpUrl);
        // Only PUT is kept; any other method, even GET, is sent as POST so that the file can be
        // the body.
        return builder.method("PUT".equals(method) ? "PUT" : "POST",
                createProgressRequestBody(RequestBody.create(findContentType(), file)));
    }
}
