/*
 * Stand-in for Google Play services' GoogleSignInClient (sign-in needs Google Play services, which
 * can't be had here). See GoogleSignInApi for how the host answers the sign-in intent.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * The last signed-in account, when it holds every scope of the options.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.lastSignedInAccount;
        if (GoogleSignIn.hasPermissions(account, options.getScopeArray())) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Intent getSignInIntent() {
        Scope[] scopes = options.getScopeArray();
        String[] scopeUris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            scopeUris[i] = scopes[i].getScopeUri();
        }
        return new Intent(GoogleSignInApi.ACTION_SIGN_IN).putExtra(GoogleSignInApi.EXTRA_SCOPES, scopeUris);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
