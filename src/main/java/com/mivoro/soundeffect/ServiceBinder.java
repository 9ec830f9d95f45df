/*
 * A Binder whose only job is to carry a Service reference, which getService returns unchanged for
 * the connected client to cast.
 */
package com.mivoro.soundeffect;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service itself to the activity's connection; the cast on the other side only
 * works within this process.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return this.service;
	}
}
