/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.util.EnumSet;

/** What the host calls on a device manager module, its devices named by handle. */
public interface NDMInterfaceV1 {

	/** The host's preview of each frame during a capture; it returns the new status. */
	interface FScannerPreview {
		NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage image, NBiometricStatus status,
				Pointer pParam);
	}

	EnumSet<NDeviceType> getDeviceType(Pointer pDevice);

	String getDeviceId(Pointer pDevice);

	String getDeviceDisplayName(Pointer pDevice);

	String getDeviceMake(Pointer pDevice);

	String getDeviceModel(Pointer pDevice);

	EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice);

	void cancelBiometricDevice(Pointer pDevice, Pointer pParam);

	NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType,
			NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds,
			NFAttributes[] objects, NImage[] images, int imagesLength, FScannerPreview preview, Pointer pParam);
}
