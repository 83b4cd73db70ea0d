/*
 * Wraps a service in a Binder so that a client bound in the same process can reach it through the
 * reference.
 */
package com.mivorio.dev614087.app1001809;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /** The service, held weakly so a client that outlives it does not keep it alive. */
    public final WeakReference<T> serviceReference;

    /** Makes a binder for the given service. */
    public ServiceBinder(T service) {
        // get() on the reference returns null once the service has been garbage-collected.
        serviceReference = new WeakReference<T>(service);
    }
}
