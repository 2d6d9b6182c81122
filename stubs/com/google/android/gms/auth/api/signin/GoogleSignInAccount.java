/*
 * Stand-in for Google Play services' GoogleSignInAccount (sign-in needs Google Play services, which
 * can't be had here): an account's id, picture and granted scopes. Two are equal when they are the
 * same account.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class GoogleSignInAccount {
    private final String id;
    private final Uri photoUrl;
    final Set<Scope> grantedScopes;

    GoogleSignInAccount(String id, Uri photoUrl, Set<Scope> grantedScopes) {
        this.id = id;
        this.photoUrl = photoUrl;
        this.grantedScopes = grantedScopes;
    }

    public String getId() {
        return id;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GoogleSignInAccount && id.equals(((GoogleSignInAccount) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
