package com.jalmeza.twice.moreandmore;

import android.os.Binder;

// Hands a bound client, in the same process, the service that it bound to.
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * The binder holds the service for as long as a client keeps the binder.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
