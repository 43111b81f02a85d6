/*
 * Test helper: runs the terminal stand-in ($IC7200_STUBS/ic7200, see stubs/ic7200/main.c for its
 * scenario keys and key file) once per test JVM in a temporary folder, and ends it at JVM exit.
 * The process id and folder are kept in system properties, so every class loader sees the one
 * stand-in.
 */
package com.seltevo.api;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public final class TerminalStandIn {

	private static final String PID = "ic7200.standin.pid";
	private static final String DIR = "ic7200.standin.dir";
	private static final long START_TIMEOUT_MS = 5000;

	private TerminalStandIn() {
	}

	/** The stand-in's working folder (scenario, key file, its log). */
	public static synchronized File dir() {
		start();
		return new File(System.getProperty(DIR));
	}

	/**
	 * Starts the stand-in if it is not running and writes its scenario: the stand-in's defaults
	 * plus the given "key=value" pairs.
	 */
	public static synchronized void scenario(String... keyValues) {
		File d = dir();
		StringBuilder text = new StringBuilder();
		for (String kv : keyValues)
			text.append(kv).append('\n');
		try {
			// written whole, then renamed: the stand-in never reads half a scenario
			Path tmp = new File(d, "scenario.tmp").toPath();
			Files.write(tmp, text.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, new File(d, "scenario").toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses keys on the terminal: the stand-in sends each code as function 100 at once. */
	public static synchronized void keys(int... codes) {
		StringBuilder text = new StringBuilder();
		for (int code : codes)
			text.append(code).append('\n');
		try (FileChannel ch = FileChannel.open(new File(dir(), "keys").toPath(),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
			// the stand-in empties the file under the same lock
			ch.lock();
			ch.write(ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.US_ASCII)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs r while the stand-in's link at path is moved away, as if that device were missing. */
	public static synchronized void withoutLink(String path, Runnable r) {
		dir();
		File link = new File(path), aside = new File(path + ".aside");
		if (!link.renameTo(aside))
			throw new IllegalStateException("cannot move " + path);
		try {
			r.run();
		} finally {
			aside.renameTo(link);
		}
	}

	private static void start() {
		String pid = System.getProperty(PID);
		if (pid != null && ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false))
			return;
		String stubs = System.getenv("IC7200_STUBS");
		if (stubs == null)
			throw new IllegalStateException("IC7200_STUBS is not set (the folder holding ic7200)");
		try {
			File d = Files.createTempDirectory("ic7200").toFile();
			File scenario = new File(d, "scenario");
			File keys = new File(d, "keys");
			File log = new File(d, "ic7200.log");
			Files.write(scenario.toPath(), new byte[0]);
			Files.write(keys.toPath(), new byte[0]);
			Process p = new ProcessBuilder(new File(stubs, "ic7200").getAbsolutePath(),
					scenario.getAbsolutePath(), keys.getAbsolutePath())
					.directory(d).redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				p.destroy();
				try {
					if (!p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS))
						p.destroyForcibly();
				} catch (InterruptedException e) {
					p.destroyForcibly();
				}
			}));
			long end = System.currentTimeMillis() + START_TIMEOUT_MS;
			while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).startsWith("ready")
					|| !new File("/dev/ttyHSL1").exists()) {
				if (!p.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("terminal stand-in did not start: "
							+ new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
				Thread.sleep(10);
			}
			System.setProperty(PID, Long.toString(p.pid()));
			System.setProperty(DIR, d.getAbsolutePath());
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
