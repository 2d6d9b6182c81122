/*
 * Stand-in for Google Play services' Drive API (play-services-drive is not served): its app folder
 * scope only.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);
}
