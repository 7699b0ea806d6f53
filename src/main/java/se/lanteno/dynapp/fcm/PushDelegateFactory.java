/*
 * Creates one process-wide PushDelegate on the first request, using double-checked locking on a
 * volatile field. The class comes from the app config's FCM delegate name when one is set;
 * otherwise GMSFCMDelegate is used.
 */
package se.lanteno.dynapp.fcm;

import android.content.Context;
import android.text.TextUtils;

import se.lanteno.dynapp.AppConfig;

public class PushDelegateFactory {
    /**
     * volatile ensures other threads see a fully constructed delegate once the field is non-null.
     */
    private static volatile PushDelegate delegate = null;

    private PushDelegateFactory() {
    }

    public static PushDelegate getDelegate(Context context) {
        if (delegate == null) {
            synchronized (PushDelegateFactory.class) {
                if (delegate == null) {
                    // The first caller's context is the one the delegate is built with.
                    delegate = createDelegate(context);
                }
            }
        }
        return delegate;
    }

    private static PushDelegate createDelegate(Context context) {
        try {
            String delegateName = AppConfig.getConfig(context).getFcmDelegate();
            if (!TextUtils.isEmpty(delegateName)) {
                // A configured delegate class is created with the context as its only argument.
                Class<?> clazz = Class.forName(delegateName);
                Object[] args = new Object[1];
                args[0] = context;
                // Uses the class's first public constructor and passes the context as its only
                // argument; the result must be a PushDelegate.
                Object obj =  clazz.getConstructors()[0].newInstance(args);
                return (PushDelegate) obj;
            }
        } catch (Exception e) {
            // Any failure, such as an unknown class, an unsuitable constructor or the wrong type,
            // is rethrown as a RuntimeException, with no fallback to the default delegate.
            throw new RuntimeException(e);
        }
        return new GMSFCMDelegate(context);
    }
}
