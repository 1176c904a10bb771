package com.jalnobex.boda;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local client its service. The reference is weak so a client holding the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
