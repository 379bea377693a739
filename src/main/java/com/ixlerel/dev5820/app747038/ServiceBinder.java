/*
 * A Binder that carries a weak reference to the local service that made it, so a client bound in
 * the same process can reach the service object directly.
 */
package com.ixlerel.dev5820.app747038;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients take the service from serviceRef; the
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        // serviceRef.get() returns null once the service has been collected, so a client must
        // check the result before using it.
        serviceRef = new WeakReference<T>(service);
    }
}
