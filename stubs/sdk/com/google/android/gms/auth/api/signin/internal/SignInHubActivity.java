// Stand-in for Google Play services' SignInHubActivity: returns at once with the account set on GoogleSignIn, or cancels.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No account picker or consent screen is ever shown, unlike Play services, whose activity
        // runs the sign-in flow.
        GoogleSignInAccount a = GoogleSignIn.getAccount();
        if (a == null) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().putExtra("idToken", a.getIdToken()).putExtra("email", a.getEmail())
                .putExtra("displayName", a.getDisplayName()).putExtra("photoUrl", a.getPhotoUrl() == null ? null : a.getPhotoUrl().toString()));
        finish();
    }
}
