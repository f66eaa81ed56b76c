/*
 * Holds the service only weakly, so any client reading it must expect the instance to be gone.
 */
package com.fenvetor.alabama;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it gives them the service instance without
 * keeping the service alive.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * get() returns null once the service has been garbage collected.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
