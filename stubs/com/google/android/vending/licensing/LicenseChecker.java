// Stand-in for the licensing library's checker (no registry serves that library, and no licence
// server is reachable here): every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	/** The reason handed to dontAllow: no licence server answered for this package. */
	public static final int NOT_LICENSED = 0;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}

	public synchronized void onDestroy() {
	}
}
