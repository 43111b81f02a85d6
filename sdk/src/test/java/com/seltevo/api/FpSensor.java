package com.seltevo.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The fingerprint stand-in's sensor folder (env IC7200_FP_DIR) and synthetic fingers for tests. */
final class FpSensor {
	static final byte[] WHORL = finger(0), ARCH = finger(1);

	/** A 256x360 ridge pattern: kind 0 rings round the middle, else waves across. */
	static byte[] finger(int kind) {
		byte[] b = new byte[92160];
		for (int y = 0; y < 360; y++)
			for (int x = 0; x < 256; x++) {
				double v = kind == 0 ? Math.hypot(x - 128, y - 180) : y + 25 * Math.sin(x / 30.0);
				b[y * 256 + x] = (byte) (128 + 100 * Math.sin(v / 1.5));
			}
		return b;
	}

	/** Writes the file in the sensor folder, or removes it when data is null. */
	static void put(String name, byte[] data) throws IOException {
		File dir = new File(System.getenv("IC7200_FP_DIR"));
		dir.mkdirs();
		File f = new File(dir, name);
		if (data == null) f.delete();
		else Files.write(f.toPath(), data);
	}

	static void text(String name, String text) throws IOException {
		put(name, text == null ? null : text.getBytes());
	}

	private FpSensor() {
	}
}
