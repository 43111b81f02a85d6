/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.images;

import com.pelnenor.lang.NObject;

import java.nio.ByteBuffer;

/** An image of the host: its own copy of the pixels, with size and resolution. */
public class NImage extends NObject {
	private final NPixelFormat pixelFormat;
	private final int width;
	private final int height;
	private final byte[] pixels;
	private float horzResolution;
	private float vertResolution;

	private NImage(NPixelFormat pixelFormat, int width, int height, byte[] pixels) {
		this.pixelFormat = pixelFormat;
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	/**
	 * Copies height rows of width 8-bit pixels from srcPixels, whose rows are srcStride bytes
	 * apart; stride is the new image's row length, 0 for width.
	 */
	public static NImage fromData(NPixelFormat pixelFormat, int width, int height, int stride, int srcStride,
			ByteBuffer srcPixels) {
		int rowSize = stride == 0 ? width : stride;
		byte[] pixels = new byte[rowSize * height];
		for (int y = 0; y < height; y++) {
			srcPixels.position(y * srcStride);
			srcPixels.get(pixels, y * rowSize, width);
		}
		return new NImage(pixelFormat, width, height, pixels);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getPixels() {
		return pixels;
	}

	public float getHorzResolution() {
		return horzResolution;
	}

	public void setHorzResolution(float value) {
		horzResolution = value;
	}

	public float getVertResolution() {
		return vertResolution;
	}

	public void setVertResolution(float value) {
		vertResolution = value;
	}
}
