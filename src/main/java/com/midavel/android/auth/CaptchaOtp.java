/*
 * Keeps the extra sign-in checks a portal asks for, a captcha and/or a one-time password, with the
 * user's answers. The captcha image is fetched in the background with OkHttp, stored under the
 * object's lock and handed to the caller on the main thread. On deserialization the image is
 * absent and must be requested again.
 */
package com.midavel.android.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.midavel.android.net.NetUtils;
import com.midavel.tools.functional.Fn;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What the portal asks besides the password on signing in: a captcha (its code and the image to
 * show) and/or a one-time password, with the answers the user gave. A saved copy (a dialog's
 * state) leaves the image out; it is downloaded again.
 */
public class CaptchaOtp implements Serializable {

    public final boolean captcha;
    public final boolean otp;
    public final String captchaCode;
    private final URL captchaImageUrl;

    /**
     * Transient because a Bitmap cannot be serialized; it comes back null after restore.
     */
    private transient Bitmap captchaBitmap;
    /**
     * Start empty so getters never return null before the user types.
     */
    private String captchaUserValue = "";
    private String otpUserValue = "";

    public CaptchaOtp(boolean captcha, boolean otp, String captchaCode, @Nullable URL captchaImageUrl) {
        this.captcha = captcha;
        this.otp = otp;
        this.captchaCode = captchaCode;
        this.captchaImageUrl = captchaImageUrl;
    }

    @Nullable
    public synchronized Bitmap getCaptchaBitmap() {
        return captchaBitmap;
    }

    /** Downloads the captcha image and hands it over on the main thread. */
    public void requestCaptchaImage(Fn.VoidUnary<Bitmap> callback) {
        // Without an image URL nothing is requested and the callback is never called.
        if (captchaImageUrl == null) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        NetUtils.getOkHttpClientBuilder().build()
                .newCall(new Request.Builder().url(captchaImageUrl).get().build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.w("CaptchaOtp", "captcha image not loaded", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // A missing body becomes an empty array, which the decoder turns into
                            // a null bitmap.
                            final byte[] bytes = response.body() != null ? response.body().bytes() : new byte[0];
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            synchronized (CaptchaOtp.this) {
                                captchaBitmap = bitmap;
                            }
                            // A null bitmap still replaces the stored one, but the callback only
                            // runs when decoding gave an image.
                            if (bitmap != null) handler.post(() -> callback.apply(bitmap));
                        } finally {
                            // Closing in finally releases the connection even when reading the
                            // body throws.
                            response.close();
                        }
                    }
                });
    }

    public String getCaptchaUserValue() {
        return captchaUserValue;
    }

    public void setCaptchaUserValue(String value) {
        captchaUserValue = value;
    }

    public void setOtpUserValue(String value) {
        otpUserValue = value;
    }
}
