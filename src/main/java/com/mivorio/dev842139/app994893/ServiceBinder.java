package com.mivorio.dev842139.app994893;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service hands to the clients that bind it: the service itself, while it lives. */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak so that clients holding the binder do not keep a destroyed service alive; get() may
     * return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
