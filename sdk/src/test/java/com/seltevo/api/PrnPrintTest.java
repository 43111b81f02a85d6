package com.seltevo.api;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.seltevo.libbarcode.BarcodeFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Printing text, a 1-bit BMP and barcodes on the terminal's printer. */
@RunWith(RobolectricTestRunner.class)
public class PrnPrintTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Groups 1 and 2 are the X and Y offsets, which may be negative, and group 3 is the byte count
	 * of the block data that follows the header.
	 */
	static final Pattern HEAD = Pattern.compile(
			"\u001b\\*b12M\u001b\\*p(-?\\d+)X\u001b\\*p(-?\\d+)Y\u001b\\*r1A\u001b\\*b(\\d+)W");

	/** A BMP of dot[y][x] (true = black, palette 0); for bits other than 1 only the headers. */
	static byte[] bmp(boolean[][] dot, int bits) {
		// stride rounds each row up to whole 32-bit words, as BMP requires: with bits 1, a width
		// of 32 gives (32+31)/32*4 = 4 bytes, and a width of 8 also gives 4 bytes, three of them
		// padding.
		int h = dot.length, w = dot[0].length, stride = (w * bits + 31) / 32 * 4;
		// Pixel data starts after the 14-byte file header and the 40-byte info header, plus an
		// 8-byte two-entry palette that only 1-bit pictures have.
		int off = 14 + 40 + (bits == 1 ? 8 : 0);
		ByteBuffer b = ByteBuffer.allocate(off + stride * h).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(off + stride * h).putInt(0).putInt(off);
		b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) bits).putInt(0)
				.putInt(stride * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
		// Palette entry 0 is black and entry 1 is white, so a black dot is a cleared bit.
		if (bits == 1)
			b.putInt(0).putInt(0xFFFFFF);
		// BMP rows are stored bottom up, so y counts down. For bits other than 1 the loop never
		// runs and the pixel area stays zero.
		for (int y = h - 1; y >= 0 && bits == 1; y--) {
			byte[] row = new byte[stride];
			for (int x = 0; x < w; x++)
				if (!dot[y][x])
					row[x / 8] |= 0x80 >> (x % 8);
			b.put(row);
		}
		return b.array();
	}

	/** The printed pages in dir, oldest first, as [y][x] (true = black dot). */
	static List<boolean[][]> pages(File dir) throws Exception {
		File[] files = dir.listFiles((d, n) -> n.endsWith(".pbm"));
		Arrays.sort(files);
		List<boolean[][]> out = new ArrayList<>();
		for (File f : files) {
			byte[] b = Files.readAllBytes(f.toPath());
			// The "P4 width height" header lies within the first 20 bytes; any raster bytes caught
			// in later split fields are ignored.
			String[] hd = new String(b, 0, Math.min(20, b.length), ISO_8859_1).split("\\s+");
			assertEquals("P4", hd[0]);
			int w = Integer.parseInt(hd[1]), h = Integer.parseInt(hd[2]);
			// The raster starts after the three header fields and one separator after each.
			int start = hd[0].length() + hd[1].length() + hd[2].length() + 3;
			// Rows are read as w/8 bytes each, so this size check also confirms that the page
			// width has no partial byte.
			assertEquals(start + w / 8 * h, b.length);
			boolean[][] page = new boolean[h][w];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					page[y][x] = (b[start + y * (w / 8) + x / 8] >> (7 - x % 8) & 1) != 0;
			out.add(page);
		}
		return out;
	}

	/** The blocks of a one-segment print buffer, each {x, y, width, height, offset of its rows}. */
	static List<int[]> blocks(byte[] buf) {
		List<int[]> out = new ArrayList<>();
		String s = new String(buf, ISO_8859_1);
		// Byte 0 holds the block count, so the walk starts at 1. Each block is a 4-byte
		// little-endian length followed by that many bytes.
		int pos = 1;
		for (int i = 0; i < (buf[0] & 0xFF); i++) {
			int len = ByteBuffer.wrap(buf, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			Matcher m = HEAD.matcher(s).region(pos + 4, buf.length);
			assertTrue(m.lookingAt());
			// After the escape header come a 2-byte big-endian width and a 2-byte height, then
			// (w+7)/8 bytes per row.
			int r = m.end(), w = (buf[r] & 0xFF) << 8 | buf[r + 1] & 0xFF;
			int h = (buf[r + 2] & 0xFF) << 8 | buf[r + 3] & 0xFF;
			// The W count covers the 4 size bytes plus the rows: a 300-dot-wide, 48-row barcode
			// gives 38*48+4 = 1828.
			assertEquals((w + 7) / 8 * h + 4, Integer.parseInt(m.group(3)));
			assertEquals(pos + 4 + len, r + 4 + (w + 7) / 8 * h);
			out.add(new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), w, h, r + 4});
			pos += 4 + len;
		}
		// The last block must end exactly at the end of the buffer, so no stray bytes follow it.
		assertEquals(buf.length, pos);
		return out;
	}

	/**
	 * b is one entry from blocks, and rows are read with the same (width+7)/8 byte stride that the
	 * buffer uses.
	 */
	static boolean[][] raster(byte[] buf, int[] b) {
		boolean[][] dot = new boolean[b[3]][b[2]];
		for (int y = 0; y < b[3]; y++)
			for (int x = 0; x < b[2]; x++)
				dot[y][x] = (buf[b[4] + y * ((b[2] + 7) / 8) + x / 8] >> (7 - x % 8) & 1) != 0;
		return dot;
	}

	/**
	 * The writer's matrix may differ from the requested size. Dots outside it count as white, so
	 * the grid is always w by h.
	 */
	static boolean[][] zxing(String s, com.google.zxing.BarcodeFormat f, int w, int h) throws Exception {
		BitMatrix m = new MultiFormatWriter().encode(s, f, w, h);
		boolean[][] dot = new boolean[h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				dot[y][x] = x < m.getWidth() && y < m.getHeight() && m.get(x, y);
		return dot;
	}

	static int count(boolean[][] dot) {
		int n = 0;
		for (boolean[] row : dot)
			for (boolean d : row)
				n += d ? 1 : 0;
		return n;
	}

	@Test
	public void printsTextPictureAndBarcodesOnOnePage() throws Exception {
		File dir = tmp.newFolder();
		TerminalStandIn.scenario("paper=1", "print_dir=" + dir);
		BtPrnDevice prn = new BtPrnDevice();
		assertTrue(prn.open());

		int[] flags = {BtPrnDevice.PRT_STRING_OPTION_NORMAL, BtPrnDevice.PRT_STRING_OPTION_BOLD,
				BtPrnDevice.PRT_STRING_OPTION_DOUBLE_HEIGHT, BtPrnDevice.PRT_OPTION_ALIGN_CENTER};
		int[] steps = new int[8];
		for (int i = 0; i < 4; i++) {
			assertEquals(BtPrnDevice.PRT_SUCCESS, prn.writeBuffer(4, 2, "Total 12.34", flags[i]));
			steps[i] = prn.getLastStep();
		}
		boolean[][] pic = new boolean[24][32];
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 32; x++)
				pic[y][x] = x == y || x < 3 || y == 0;
		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.writeBuffer(8, 4, new ByteArrayInputStream(bmp(pic, 1)), 0));
		steps[4] = prn.getLastStep();
		// A width that is no multiple of 8: rows are padded to whole bytes.
		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.writeBarcode(16, 4, "SELTEVO-0042", BarcodeFormat.CODE_128, 300, 48));
		steps[5] = prn.getLastStep();
		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.writeBarcode(120, 4, "https://example.org/r/42", BarcodeFormat.QR_CODE, 128, 128));
		steps[6] = prn.getLastStep();
		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.feed(60));
		steps[7] = prn.getLastStep();

		byte[] buf = prn.dumpPrnBuffer();
		List<int[]> b = blocks(buf);
		assertEquals(8, b.size());
		List<boolean[][]> want = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			// Each getLastStep must equal that block's height plus one.
			assertEquals(steps[i], b.get(i)[3] + 1);
			// Block 4 is expected to be the drawn picture itself. The barcodes are replaced by
			// zxing's own encoding below, and the text and feed blocks are expected to match their
			// own buffer rows on the page.
			want.add(i == 4 ? pic : raster(buf, b.get(i)));
		}
		want.set(5, zxing("SELTEVO-0042", com.google.zxing.BarcodeFormat.CODE_128, 300, 48));
		want.set(6, zxing("https://example.org/r/42", com.google.zxing.BarcodeFormat.QR_CODE, 128, 128));
		// Centred text is expected at x = (384 - width) / 2; a 120-dot line, for example, gives
		// 132. The feed block is expected at x 0 with y offset 24.
		int[][] at = {{4, 2}, {4, 2}, {4, 2}, {(384 - b.get(3)[2]) / 2, 2}, {8, 4}, {16, 4}, {120, 4}, {0, 24}};
		for (int i = 0; i < 8; i++) {
			assertEquals(at[i][0], b.get(i)[0]);
			assertEquals(at[i][1], b.get(i)[1]);
		}
		// Text: dots inside its box, white on black packed as black dots; bold darker, double taller.
		int plain = count(want.get(0));
		// Plain text must blacken more than 1/30 and less than 1/2 of its box.
		assertTrue(plain > b.get(0)[2] * b.get(0)[3] / 30 && plain < b.get(0)[2] * b.get(0)[3] / 2);
		assertTrue(count(want.get(1)) > plain);
		assertTrue(b.get(2)[3] > b.get(0)[3] * 3 / 2);
		assertEquals(b.get(0)[2], b.get(3)[2]);
		assertEquals(0, count(want.get(7)));

		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.start());
		// After start, the buffer is reduced to its count byte alone.
		assertEquals(1, prn.dumpPrnBuffer().length);
		assertTrue(prn.close());

		List<boolean[][]> pages = pages(dir);
		assertEquals(1, pages.size());
		boolean[][] page = pages.get(0);
		int top = 0, dots = 0;
		for (int i = 0; i < 8; i++) {
			int[] k = b.get(i);
			// Each block's y offset is counted from the bottom of the previous block, not from the
			// top of the page.
			top += k[1];
			boolean[][] w = want.get(i);
			for (int y = 0; y < k[3]; y++)
				for (int x = 0; x < k[2]; x++)
					assertEquals("block " + i + " at " + x + "," + y, w[y][x], page[top + y][k[0] + x]);
			top += k[3];
			dots += count(w);
		}
		// The page ends right after the last block and holds no black dots beyond those expected.
		assertEquals(top, page.length);
		assertEquals(dots, count(page));
	}
}
