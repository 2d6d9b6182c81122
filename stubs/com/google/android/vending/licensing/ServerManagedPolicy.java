/*
 * Stand-in for the Play licensing library's ServerManagedPolicy (the library is not served). The
 * licence server stand-in never grants, so there is no server-managed grant to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
