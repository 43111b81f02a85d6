/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.devices.impl;

import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** A device that a plug-in module exposes; the host knows it by its handle. */
public abstract class NDMDevice {
	private static final AtomicLong nextHandle = new AtomicLong(0x1000);
	private static final Map<Pointer, NDMDevice> devices = new HashMap<Pointer, NDMDevice>();

	private Pointer handle;

	public Pointer getHandle() {
		return handle;
	}

	/** Gives the device its handle when the module first lists it. */
	void register() {
		if (handle == null) {
			handle = new Pointer(nextHandle.getAndIncrement());
			synchronized (devices) {
				devices.put(handle, this);
			}
		}
	}

	void unregister() {
		synchronized (devices) {
			devices.remove(handle);
		}
	}

	/** The device that the module gave that handle, as the plug-in's own class. */
	public static <T extends NDMDevice> T fromHandle(Pointer handle, Class<T> type) {
		synchronized (devices) {
			return type.cast(devices.get(handle));
		}
	}
}
