/*
 * Builds Firebase options from an app id and a sender id, and checks that an id has one of two
 * accepted shapes.
 */
package com.midavel.push;

import com.google.firebase.FirebaseOptions;

import java.util.regex.Pattern;

public class FirebaseUtils {

    /** A sender id ("1234567890") or an app id ("1:1234567890:android:0a1b2c3d"). */
    private static final Pattern VALID_ID = Pattern.compile("^\\d+(:\\d+:android:[0-9a-f]+)?$");

    private FirebaseUtils() {
    }

    public static FirebaseOptions getFirebaseOptions(String appId, String senderId) {
        return new FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setGcmSenderId(senderId)
                .build();
    }

    public static boolean isFirebaseDataValid(String id) {
        // Null fails; surrounding whitespace is ignored only for the check, e.g. " 123 " passes.
        return id != null && VALID_ID.matcher(id.trim()).matches();
    }
}
