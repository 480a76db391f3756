/*
 * Read-only view over a push payload Bundle that is valid only when it holds an "a4sid" string.
 * The constructor rejects anything else with PushMessageException, so every getter may assume
 * a4sid is present. The other fields are read on demand and may be null.
 */
package com.ad4screen.sdk.service.modules.push.model;

import android.content.Context;
import android.os.Bundle;

/**
 * A push message, read from its payload: "a4sid" the message id, "a4stitle", "a4scontent",
 * "a4surl", "a4sbutton" the tapped button's target "message#index", "a4sdestructive".
 */
public class PushMessage {

    public static class PushMessageException extends Exception {
        public PushMessageException(String message) {
            super(message);
        }
    }

    private final Bundle payload;

    public PushMessage(Context context, Bundle payload) throws PushMessageException {
        if (payload == null || payload.getString("a4sid") == null) {
            throw new PushMessageException("Payload is not a push message: no a4sid");
        }
        this.payload = payload;
    }

    public Bundle getCustomPayload() {
        return payload;
    }

    public int getSystemId() {
        // String.hashCode of the message id, so the same a4sid always maps to the same
        // notification and PendingIntent id; for example, "m1" gives "m1".hashCode().
        return payload.getString("a4sid").hashCode();
    }

    public String getTitle() {
        return payload.getString("a4stitle");
    }

    public String getText() {
        return payload.getString("a4scontent");
    }

    public String getUrl() {
        return payload.getString("a4surl");
    }

    public String getNotificationTarget() {
        return payload.getString("a4sbutton");
    }

    public boolean isButtonAction() {
        // Any a4sbutton value, even an empty string, counts as a button tap.
        return getNotificationTarget() != null;
    }

    public Bundle getTrackingParams() {
        // Only the message id is tracked; the tests read it back as "messageId" from the queued
        // click event's params.
        Bundle params = new Bundle();
        params.putString("messageId", payload.getString("a4sid"));
        return params;
    }
}
