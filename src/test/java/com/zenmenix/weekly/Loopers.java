package com.zenmenix.weekly;

import android.os.Looper;

import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the main looper while the app's background work goes on, until a condition holds. */
public final class Loopers {

	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Runs the main looper until no thread runs the app's code any more, so that no task, thread or toast
	 * of one test goes on into the next one in the same JVM (whose looper and executors it would share).
	 */
	public static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		for (int quiet = 0; quiet < 3; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread busy = busy();
			quiet = busy == null ? quiet + 1 : 0;
			if (busy != null && System.currentTimeMillis() > end) {
				System.err.println("[settle] still running: " + busy);
				for (StackTraceElement f : busy.getStackTrace()) System.err.println("\tat " + f);
				return;
			}
		}
	}

	private static Thread busy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread()) {
				for (StackTraceElement f : thread.getValue()) {
					if (f.getClassName().startsWith("com.zenmenix.weekly.")) return thread.getKey();
				}
			}
		}
		return null;
	}
}
