/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.lang;

import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

/** The host's handle of a plug-in module: plug, list the devices, reach its calls, unplug. */
public final class NModule {
	private final NDMModuleV1Impl impl;

	public NModule(NDMModuleV1Impl impl) {
		this.impl = impl;
	}

	public void plug() {
		impl.plug(null);
	}

	public void unplug() {
		impl.unplug();
	}

	/** The handles of the module's devices. */
	public List<Pointer> getDevices() {
		List<Pointer> handles = new ArrayList<Pointer>();
		for (NDMDevice device : impl.getDevices()) {
			handles.add(device.getHandle());
		}
		return handles;
	}

	/** The calls the host makes on the module's devices. */
	public NDMInterfaceV1 getInterface() {
		return impl;
	}
}
