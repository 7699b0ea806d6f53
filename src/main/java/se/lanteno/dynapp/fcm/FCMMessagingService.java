/*
 * Receives FCM callbacks and passes new tokens and incoming messages to the process-wide
 * PushDelegate from PushDelegateFactory. The delegate is fetched in onCreate, before either
 * callback can need it.
 */
package se.lanteno.dynapp.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {
    private PushDelegate delegate;

    @Override
    public void onCreate() {
        super.onCreate();
        delegate = PushDelegateFactory.getDelegate(getApplicationContext());
    }

    @Override
    public void onNewToken(String s) {
        delegate.onToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        delegate.onMessage(remoteMessage);
    }
}
