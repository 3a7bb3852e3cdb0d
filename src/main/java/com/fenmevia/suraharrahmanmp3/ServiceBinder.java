/*
 * Gives local clients a weak reference to the service; they call serviceReference.get() and must
 * handle null once the service is gone.
 */
package com.fenmevia.suraharrahmanmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; it holds the service weakly so a bound client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
