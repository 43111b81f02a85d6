/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.devices.NDeviceType;
import com.pelnenor.lang.NModule;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Base of a device manager module: the host plugs it, lists its devices and unplugs it. */
public abstract class NDMModuleV1Impl implements NDMInterfaceV1 {
	private final List<NDMDevice> devices = new ArrayList<NDMDevice>();
	private NModule module;

	public synchronized NModule getModule() {
		if (module == null) {
			module = new NModule(this);
		}
		return module;
	}

	/** Runs plugInternal; the module then lists its devices itself. */
	public void plug(String directory) {
		plugInternal(directory);
	}

	/** Runs unplugInternal, then frees every device. */
	public void unplug() {
		unplugInternal();
		for (NDMDevice device : getDevices()) {
			free(device);
			device.unregister();
		}
		synchronized (devices) {
			devices.clear();
		}
	}

	public List<NDMDevice> getDevices() {
		synchronized (devices) {
			return new ArrayList<NDMDevice>(devices);
		}
	}

	/** Takes the module's new device list: new devices get handles, gone ones are freed. */
	protected void updateDeviceList() {
		List<NDMDevice> list = updateDeviceListInternal();
		for (NDMDevice device : getDevices()) {
			if (!list.contains(device)) {
				free(device);
				device.unregister();
			}
		}
		for (NDMDevice device : list) {
			device.register();
		}
		synchronized (devices) {
			devices.clear();
			devices.addAll(list);
		}
	}

	protected abstract void free(NDMDevice value);

	protected abstract void plugInternal(String directory);

	protected abstract void unplugInternal();

	protected abstract String getModuleName();

	protected abstract String getModuleCopyrightYears();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

	protected abstract String getPluginComponentCategory();

	protected abstract String getPluginName();

	public abstract EnumSet<NDeviceType> getSupportedDeviceTypes();

	public abstract List<NDMDevice> updateDeviceListInternal();
}
