/*
 * Stand-in for the Play licensing library's AESObfuscator (the library is not served). The licence
 * server stand-in never answers with data to store, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
