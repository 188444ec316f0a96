// Stand-in for the Facebook SDK's LoginManager: signs in the account set with setAccount, cancels when none is set.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private static AccessToken account;
    private CallbackManager.Impl manager;

    public static LoginManager getInstance() { return instance; }

    /** The device's Facebook account: its token and Graph "me" JSON (first_name, email, picture.data.url); null for none. */
    public static void setAccount(String token, JSONObject me) { account = token == null ? null : new AccessToken(token, me); }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        manager = (CallbackManager.Impl) callbackManager;
        manager.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (manager == null) return;
            manager.result = account == null ? null : new LoginResult(account);
            manager.onActivityResult(REQUEST_CODE, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        });
    }

    public void logOut() {}
}
