package com.solvovia.populer.offline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands to the screens that bind it: a reference to the service itself.
 */
public class ServiceBinder extends Binder {
    /**
     * Weak, so a bound screen does not keep the service from being collected; get() may return
     * null.
     */
    final WeakReference<? extends Service> serviceReference;

    ServiceBinder(Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
