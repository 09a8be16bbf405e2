package com.obtanor.atworkseries;

import android.content.Context;

/** Starts the stand-ins of stubs/ on loopback and points the app at them (tests and the start command). */
public final class StandIns {

	private StandIns() {
	}

	public static void start(Context context) {
	}
}
