package com.seltevo.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;

/**
 * Test helper, the host's part of key mirroring: an Activity in front, a handler on the main
 * looper collecting the prompts (arg1 1, text in obj), and a runner that makes a key-injecting
 * call on a worker thread while the main looper runs, bounded by a timeout.
 */
final class KeyHost {

	final List<String> prompts = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1)
				prompts.add((String) msg.obj);
		}
	};
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	<T> T run(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Thread worker = new Thread(task, "terminal-keys");
		long end = System.currentTimeMillis() + 15000;

		worker.start();
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				worker.interrupt();
				fail("no answer within 15 s");
			}
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return task.get();
	}
}
