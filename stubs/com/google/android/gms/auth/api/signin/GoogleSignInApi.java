/*
 * Stand-in for Google Play services' GoogleSignInApi (sign-in needs Google Play services, which
 * can't be had here). The host plays the sign-in screen: it answers the intent of
 * GoogleSignInClient.getSignInIntent() with a copy of it (which carries the requested scopes in
 * EXTRA_SCOPES) that names the account in EXTRA_ACCOUNT and, optionally, its picture's URI in
 * EXTRA_PHOTO_URL. That account becomes the last signed-in one. An answer without an account, or
 * none at all, is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    public static final String EXTRA_SCOPES = "scopes";

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String accountId = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (accountId == null) {
            return new GoogleSignInResult(null, Status.RESULT_CANCELED);
        }
        HashSet<Scope> scopes = new HashSet<>();
        String[] scopeUris = data.getStringArrayExtra(EXTRA_SCOPES);
        for (String uri : scopeUris == null ? new String[0] : scopeUris) {
            scopes.add(new Scope(uri));
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(accountId, photoUrl == null ? null : Uri.parse(photoUrl), scopes);
        GoogleSignIn.lastSignedInAccount = account;
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
