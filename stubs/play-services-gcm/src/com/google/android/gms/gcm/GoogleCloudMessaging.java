// Stand-in for Google Play services GCM (play-services-gcm), which no registry here serves.
// Hands out locally generated registration ids and classifies incoming message intents;
// no server is contacted.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.SecureRandom;

/** Entry point for registering with and reading messages from cloud messaging. */
public class GoogleCloudMessaging {
    /** Type of a normal data message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** Type telling that pending messages were deleted on the server. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** Type telling that an upstream message could not be sent. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int ID_LENGTH = 32;

    private static GoogleCloudMessaging instance;

    private final SecureRandom random = new SecureRandom();

    private GoogleCloudMessaging() {
    }

    /** Returns the shared instance. */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Returns a new registration id: a random string of letters and digits, safe to use as a
     * URL query value.
     */
    public String register(String... senderIds) throws IOException {
        StringBuilder id = new StringBuilder(ID_LENGTH);
        for (int i = 0; i < ID_LENGTH; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    /**
     * Returns the intent's {@code message_type} extra, or {@link #MESSAGE_TYPE_MESSAGE} when it
     * has none (data messages carry no type).
     */
    public String getMessageType(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
