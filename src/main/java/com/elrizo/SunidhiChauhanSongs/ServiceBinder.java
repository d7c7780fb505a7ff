package com.elrizo.SunidhiChauhanSongs;

import android.os.Binder;

/**
 * Hands a local service to the clients bound to it.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
