// Stand-in for the Reprint fingerprint library: a thin wrapper over android.hardware.fingerprint.FingerprintManager.
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class Reprint {
    private static final int TAG = 1;
    private static Context context;

    public static void initialize(Context c) { context = c.getApplicationContext(); }

    private static FingerprintManager manager() {
        return context == null ? null : context.getSystemService(FingerprintManager.class);
    }

    public static boolean isHardwarePresent() {
        FingerprintManager m = manager();
        return m != null && m.isHardwareDetected();
    }

    public static boolean hasFingerprintRegistered() {
        FingerprintManager m = manager();
        return m != null && m.hasEnrolledFingerprints();
    }

    public static void authenticate(AuthenticationListener listener) {
        FingerprintManager m = manager();
        if (m == null) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, null, TAG, 0);
            return;
        }
        m.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) { listener.onSuccess(TAG); }

            @Override
            public void onAuthenticationFailed() {
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, null, TAG, 0);
            }

            @Override
            public void onAuthenticationError(int code, CharSequence errString) {
                AuthenticationFailureReason reason = code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT ? AuthenticationFailureReason.LOCKED_OUT
                        : code == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT ? AuthenticationFailureReason.TIMEOUT
                        : code == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE ? AuthenticationFailureReason.HARDWARE_UNAVAILABLE
                        : AuthenticationFailureReason.UNKNOWN;
                listener.onFailure(reason, true, errString, TAG, code);
            }
        }, null);
    }
}
