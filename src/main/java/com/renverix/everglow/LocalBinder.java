package com.renverix.everglow;

import android.os.Binder;

/**
 * Binder for clients in the same process: hands back the service itself.
 */
public class LocalBinder<S> extends Binder {
    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
