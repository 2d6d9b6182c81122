package com.hg.coreframework;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public final class GamePassManager {
    public static final String LOG_TAG = "GamePassManager";

    private static String publicKey;
    private static byte[] salt;
    private static String deviceId;
    private static LicenseCheckerCallback callback;
    private static LicenseChecker licenseChecker;

    /**
     * Must be called before checkLicense, because checkLicense reads every field set here.
     */
    public static void init(@NonNull String publicKey, @NonNull byte[] salt) {
        GamePassManager.publicKey = publicKey;
        GamePassManager.salt = salt;
        GamePassManager.deviceId = Settings.Secure.getString(Platform.getMainActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        GamePassManager.callback = new Callback();
    }

    public static void checkLicense() {
        Context context = Platform.getMainActivity();
        // Cached policy data is encrypted with the salt, calling package and device id, so it only
        // decodes again if all three stay the same.
        Obfuscator obfuscator = new AESObfuscator(salt, Platform.getMainActivity().getCallingPackage(), deviceId);
        Policy policy = new ServerManagedPolicy(context, obfuscator);
        // Each call replaces the stored checker; the earlier one is not destroyed here.
        licenseChecker = new LicenseChecker(Platform.getMainActivity(), policy, publicKey);
        licenseChecker.checkAccess(callback);
    }

    private static void allow(int policyReason) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("GamePassManager::allow\n");
        strBuilder.append("    PolicyReason: ");
        strBuilder.append(String.valueOf(policyReason));
        strBuilder.append("\n");
        Log.d(LOG_TAG, strBuilder.toString());
        // Releases the checker before native code is told that the check has finished.
        licenseChecker.onDestroy();
        fireOnLicenseCheckFinished();
    }

    private static void dontAllow(int policyReason) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("GamePassManager::dontAllow\n");
        strBuilder.append("    PolicyReason: ");
        strBuilder.append(String.valueOf(policyReason));
        strBuilder.append("\n");
        Log.d(LOG_TAG, strBuilder.toString());
        // A RETRY response is left alone; any other denial sends the user to the licensing page
        if (policyReason != Policy.RETRY) {
            Context context = Platform.getMainActivity();
            licenseChecker.followLastLicensingUrl(context);
            // Closes the main activity after the licensing page has been opened.
            Platform.getMainActivity().finish();
        }
    }
    /**
     * Only logs the error; native code is not notified, unlike in allow.
     */
    private static void applicationError(int errorCode) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("GamePassManager::applicationError\n");
        strBuilder.append("     ErrorCode: ");
        strBuilder.append(String.valueOf(errorCode));

        Log.e(LOG_TAG, strBuilder.toString());
    }

    /**
     * Implemented in native code.
     */
    private static native void fireOnLicenseCheckFinished();

    /**
     * Forwards each library result to the static handler of the same name.
     */
    private static final class Callback implements LicenseCheckerCallback {
        @Override
        public void allow(int reason) {
            GamePassManager.allow(reason);
        }

        @Override
        public void dontAllow(int reason) {
            GamePassManager.dontAllow(reason);
        }

        @Override
        public void applicationError(int errorCode) {
            GamePassManager.applicationError(errorCode);
        }
    }
}
