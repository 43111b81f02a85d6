/*
 * Checks BtPrnDevice's status codes, how a job is split and held when printing cannot go on, and
 * which calls are refused. writeTallJob builds a three-picture job that needs two segments. The
 * tests print it, hold it while the scenario has no paper, then release it with restart, reading
 * the pages back through PrnPrintTest.pages. A low battery, a corrupted reply and a key press are
 * further cases where start must return an error instead of printing.
 */
package com.seltevo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Printer state and recovery. */
@RunWith(RobolectricTestRunner.class)
public class PrnStateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();


	@Test
	public void statusFollowsThePaper() {
		TerminalStandIn.scenario("paper=1");
		BtPrnDevice prn = new BtPrnDevice();
		assertTrue(prn.open(8, 6));
		assertEquals(BtPrnDevice.PRT_STATUS_NORMAL, prn.status());
		assertEquals("No work", prn.convertPrnStateToStr(prn.status()));
		assertEquals(BtPrnDevice.PRT_STATUS_NORMAL, prn.workAndState());
		assertTrue(prn.saveFeedKey(1));
		TerminalStandIn.scenario("paper=0");
		// The next status call already reports the new paper state from the scenario.
		assertEquals(BtPrnDevice.PRT_STATUS_NO_PAPER, prn.status());
		assertEquals("No Paper", prn.convertPrnStateToStr(prn.status()));
		assertTrue(prn.close());
		// After close, even a normal status converts to "Error".
		assertEquals("Error", prn.convertPrnStateToStr(BtPrnDevice.PRT_STATUS_NORMAL));
	}

	/** Three 8 x 600 pictures: the third crosses 1500 dots and opens a second segment. */
	static void writeTallJob(BtPrnDevice prn) {
		// Picture i draws a vertical line in column i, so the three pictures can be told apart on
		// the page.
		for (int i = 0; i < 3; i++) {
			boolean[][] pic = new boolean[600][8];
			for (int y = 0; y < 600; y++)
				pic[y][i] = true;
			assertEquals(BtPrnDevice.PRT_SUCCESS, prn.writeBuffer(0, 0, new ByteArrayInputStream(PrnPrintTest.bmp(pic, 1)), 0));
		}
	}

	@Test
	public void tallJobGoesInSegmentsAndResumesAfterNoPaper() throws Exception {
		File dir = tmp.newFolder();
		TerminalStandIn.scenario("paper=1", "print_dir=" + dir);
		BtPrnDevice prn = new BtPrnDevice();
		assertTrue(prn.open());
		writeTallJob(prn);
		byte[] buf = prn.dumpPrnBuffer();
		// Byte 0 reads 2, for the two segments that the 1800 rows are split into.
		assertEquals(2, buf[0]);
		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.start());
		List<boolean[][]> pages = PrnPrintTest.pages(dir);
		assertEquals(2, pages.size());
		assertEquals(1200, pages.get(0).length);
		assertEquals(600, pages.get(1).length);
		// Each picture comes out as drawn (rows of 8-dot BMPs are padded to 4 bytes in the file).
		for (int y = 0; y < 1800; y++)
			assertTrue(pages.get(y / 1200)[y % 1200][y / 600]);
		// One black dot per row shows that nothing else was drawn.
		assertEquals(1200, PrnPrintTest.count(pages.get(0)));
		assertEquals(600, PrnPrintTest.count(pages.get(1)));

		// Without paper nothing prints and the rest waits for restart.
		TerminalStandIn.scenario("paper=0", "print_dir=" + dir);
		writeTallJob(prn);
		// The first start emptied the buffer, so writing the same job again rebuilds exactly the
		// bytes dumped before it.
		assertArrayEquals(buf, prn.dumpPrnBuffer());
		assertEquals(BtPrnDevice.PRT_ERR_NO_PAPER, prn.start());
		assertEquals(BtPrnDevice.PRT_ERR_NO_PAPER, prn.restart());
		// No page is written while paper is missing.
		assertEquals(2, PrnPrintTest.pages(dir).size());
		TerminalStandIn.scenario("paper=1", "print_dir=" + dir);
		// With paper back, restart prints the held job as pages 3 and 4, identical to the first
		// print, and empties the buffer.
		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.restart());
		List<boolean[][]> again = PrnPrintTest.pages(dir);
		assertEquals(4, again.size());
		assertArrayEquals(pages.get(0), again.get(2));
		assertArrayEquals(pages.get(1), again.get(3));
		assertEquals(1, prn.dumpPrnBuffer().length);

		// The enter key during segmented sending stops it after the segment on its way.
		writeTallJob(prn);
		TerminalStandIn.keys(0x13);
		Thread.sleep(100);
		assertEquals(BtPrnDevice.PRT_ERR_ENTER_KEY, prn.start());
		assertTrue(prn.close());
		// Only one more page appears: the first segment was sent and the second never prints.
		assertEquals(5, PrnPrintTest.pages(dir).size());
	}

	@Test
	public void batteryCutOffKeepsTheJob() throws Exception {
		File dir = tmp.newFolder();
		TerminalStandIn.scenario("paper=1", "print_dir=" + dir);
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
		// The battery reads 18 percent, below the limit of 20 set next, so start must refuse.
		shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 18);
		BtPrnDevice prn = new BtPrnDevice(activity);
		prn.setLimitBatteryPercent(20);
		assertTrue(prn.open());
		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.writeBuffer(0, 0, "Receipt", 0));
		byte[] buf = prn.dumpPrnBuffer();
		assertEquals(BtPrnDevice.PRT_BATTERY_CUTOFF, prn.start());
		// The cut-off leaves the buffer unchanged and writes no page.
		assertArrayEquals(buf, prn.dumpPrnBuffer());
		assertEquals(0, PrnPrintTest.pages(dir).size());
		// Lowering the limit to 15 lets the same held buffer print.
		prn.setLimitBatteryPercent(15);
		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.start());
		assertEquals(1, PrnPrintTest.pages(dir).size());
		assertTrue(prn.close());

		List<Message> got = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because Android recycles the original after handleMessage
				// returns.
				got.add(Message.obtain(msg));
			}
		};
		assertTrue(prn.statusDialog(handler));
		// Idling the main looper delivers the posted message before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		assertEquals(1, got.get(0).arg1);
		assertEquals("Insert paper and hit enter key", got.get(0).obj);
	}

	@Test
	public void refusesWhenClosedAndNonPictures() throws Exception {
		TerminalStandIn.scenario("bad_lrc=" + BtPrnDevice.FN_PRN_OPEN);
		BtPrnDevice prn = new BtPrnDevice();
		// Both attempts fail while the reply to the open function is corrupted. The later open
		// succeeds once the scenario is reset.
		assertFalse(prn.open());
		assertFalse(prn.open());
		TerminalStandIn.scenario("paper=1");
		// Writes made before a successful open return -1.
		assertEquals(-1, prn.writeBuffer(0, 0, "x", 0));
		assertEquals(-1, prn.writeBuffer(0, 0, new ByteArrayInputStream(PrnPrintTest.bmp(new boolean[8][8], 1)), 0));
		assertTrue(prn.open());
		assertEquals(-1, prn.writeBuffer(0, 0, new ByteArrayInputStream("plain text, not a picture at all".getBytes()), 0));
		// A 24-bit BMP, built here with headers only, is refused just like a stream that is not a
		// picture.
		assertEquals(-1, prn.writeBuffer(0, 0, new ByteArrayInputStream(PrnPrintTest.bmp(new boolean[8][8], 24)), 0));
		// A picture file's stream cannot reset.
		File bmp = tmp.newFile();
		Files.write(bmp.toPath(), PrnPrintTest.bmp(new boolean[8][8], 1));
		try (FileInputStream in = new FileInputStream(bmp)) {
			assertEquals(-1, prn.writeBuffer(0, 0, in, 0));
		}
		// None of the refused writes added a block, so the buffer still holds only its count byte.
		assertEquals(1, prn.dumpPrnBuffer().length);
		// Empty text is a blank block.
		assertEquals(BtPrnDevice.PRT_SUCCESS, prn.writeBuffer(0, 0, "", 0));
		// A broken reply to the job (bad LRC) is a failure, not a print.
		TerminalStandIn.scenario("paper=1", "bad_lrc=" + BtPrnDevice.FN_PRN_WRITE_PCL);
		assertEquals(BtPrnDevice.PRT_ERR_FAIL, prn.start());
		TerminalStandIn.scenario("paper=1");
		assertTrue(prn.close());
	}
}
