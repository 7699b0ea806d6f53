/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging), which needs
 * Google Play services and Google's servers: keeps the auto-init flag (off until set, as with
 * auto-init switched off in the manifest).
 */
package com.google.firebase.messaging;

/**
 * The messaging instance of the app.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private volatile boolean autoInitEnabled;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
