package com.seltevo.libbarcode;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes text as a barcode in the printer's 1-bit raster.
 */
public class BarcodeEncoder {

	/**
	 * Fills out with 4 size bytes (width high, width low, height high, height low), then height
	 * rows of (width + 7) / 8 bytes, most significant bit first, bit 1 for a black dot. Returns
	 * the bytes written, or -1 when the text cannot be encoded or out is too small.
	 */
	public int createPrnImageEx(String contents, BarcodeFormat format, int width, int height, byte[] out) {
		int rowSize = (width + 7) / 8;
		if (out.length < rowSize * height + 4) {
			return -1;
		}
		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(contents,
					com.google.zxing.BarcodeFormat.valueOf(format.name()), width, height);
		} catch (WriterException | IllegalArgumentException e) {
			return -1;
		}
		out[0] = (byte) (width >> 8);
		out[1] = (byte) width;
		out[2] = (byte) (height >> 8);
		out[3] = (byte) height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (x < matrix.getWidth() && y < matrix.getHeight() && matrix.get(x, y)) {
					out[4 + y * rowSize + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return rowSize * height + 4;
	}
}
