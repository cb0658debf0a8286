/*
 * Holds one service reference fixed at construction and returns it unchanged from getService,
 * typed by T so callers need no cast on the result.
 */
package com.ixroren.djygimut;

import android.os.Binder;

/**
 * Returned by a local service's onBind, so that a client in the same process reaches the service
 * itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    public final T getService()
    {
        return service;
    }
}
