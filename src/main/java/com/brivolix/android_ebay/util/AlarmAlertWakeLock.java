package com.brivolix.android_ebay.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a partial wake lock from the moment an ending-soon alarm is received until
 * ebay_AlertService has finished with it.
 */
public class AlarmAlertWakeLock {
	private static PowerManager.WakeLock sWakeLock;

	public static synchronized void acquire(Context context) {
		if (sWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "android_ebay:alert");
			sWakeLock.setReferenceCounted(false);
		}
		sWakeLock.acquire();
	}

	// safe to call when nothing is held
	public static synchronized void release() {
		if ((sWakeLock != null) && sWakeLock.isHeld())
			sWakeLock.release();
	}
}
