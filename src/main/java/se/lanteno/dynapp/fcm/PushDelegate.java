/*
 * Receives the messaging service's FCM callbacks: incoming messages and new registration tokens.
 */
package se.lanteno.dynapp.fcm;

import com.google.firebase.messaging.RemoteMessage;

public interface PushDelegate {
    void onMessage(RemoteMessage remoteMessage);
    void onToken(String s);
}
