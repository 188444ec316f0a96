// Stand-in for Google Play services' GoogleSignInOptions: the options change nothing in the stand-in sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {}
        public Builder requestIdToken(String serverClientId) { return this; }
        public Builder requestEmail() { return this; }
        public Builder requestId() { return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
