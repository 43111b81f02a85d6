/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.lang;

import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** An object of the host, known by its handle and counted by its references. */
public class NObject {
	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Pointer, NObject> objects = new HashMap<Pointer, NObject>();

	private final Pointer handle;
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private int references = 1;

	public NObject() {
		handle = new Pointer(nextHandle.getAndIncrement());
		synchronized (objects) {
			objects.put(handle, this);
		}
	}

	public Pointer getHandle() {
		return handle;
	}

	/** Adds a reference to the object with that handle. */
	public static void ref(Pointer handle) {
		synchronized (objects) {
			objects.get(handle).references++;
		}
	}

	public synchronized void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
