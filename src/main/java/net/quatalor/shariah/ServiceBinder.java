/*
 * Wraps a service in a Binder through a weak reference, for clients in the same process.
 */
package net.quatalor.shariah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to its bound clients. The reference is weak, so a bound client does not
 * keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Clients call get() and must handle null.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
