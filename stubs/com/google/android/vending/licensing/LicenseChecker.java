/*
 * Stand-in for the Play licensing library's LicenseChecker and, behind it, Google Play's licence
 * server, neither of which can be had here. This licence server always refuses: every check
 * answers dontAllow(Policy.NOT_LICENSED), whatever the key, salt, device or policy.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    /**
     * Opens the store's page of this package, where the app can be bought.
     */
    public void followLastLicensingUrl(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public synchronized void onDestroy() {
    }
}
