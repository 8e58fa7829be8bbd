// Stand-in for the licensing library's policy (no registry serves that library): the stand-in
// checker refuses every check, so the policy keeps no state.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
