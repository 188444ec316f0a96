// Stand-in for the Facebook SDK's CallbackManager: hands the login result to the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() { return new Impl(); }
    }

    class Impl implements CallbackManager {
        public FacebookCallback<LoginResult> callback;
        public LoginResult result;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.REQUEST_CODE || callback == null) return false;
            if (resultCode == Activity.RESULT_OK) callback.onSuccess(result); else callback.onCancel();
            return true;
        }
    }
}
