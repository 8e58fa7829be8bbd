// Stand-in for the licensing library's obfuscator (no registry serves that library): it only
// carries what AlleMexV001L hands it; the stand-in checker never stores a licence response.
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
