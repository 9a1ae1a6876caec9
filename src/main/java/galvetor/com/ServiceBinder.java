/*
 * Lets a bound client in the same process reach the service object directly through getService,
 * with no interprocess calls.
 */
package galvetor.com;

import android.os.Binder;

/**
 * Binder handed to a client of a local service; getService returns the service itself.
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
