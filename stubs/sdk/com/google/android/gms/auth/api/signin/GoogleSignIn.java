// Stand-in for Google Play services' GoogleSignIn: signs in the account set with setAccount, cancels when none is set.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static GoogleSignInAccount account;

    /** The device's Google account; null for none. */
    public static void setAccount(GoogleSignInAccount a) { account = a; }
    public static GoogleSignInAccount getAccount() { return account; }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) { return new GoogleSignInClient(activity); }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra("idToken")) return new Task<>(null, new ApiException(12501));
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("idToken"), data.getStringExtra("email"),
                data.getStringExtra("displayName"), data.getStringExtra("photoUrl")), null);
    }
}
