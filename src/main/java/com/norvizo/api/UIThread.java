package com.norvizo.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread from any thread.
 */
public class UIThread {

	public static void run(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
