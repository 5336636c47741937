/*
 * Hands a bound client the service object itself, typed by T, so it can call the service directly.
 */
package com.daldavik.KORsing;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind; a bound client gets the service back from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
