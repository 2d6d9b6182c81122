package com.hg.coreframework;

import android.support.annotation.NonNull;

/**
 * Receives the result of PermissionManager.requestPermissions: every requested permission with
 * whether it is granted, at the same index.
 */
public interface IPermissionCallback
{
	public void handle(int callbackId, @NonNull String[] permissions, @NonNull boolean[] grantResults);
}
