// Stand-in for the licensing library's callback (no registry serves that library): only the
// members AlleMexV001L uses.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
