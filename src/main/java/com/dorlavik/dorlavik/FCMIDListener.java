/*
 * Whenever Firebase issues a new instance-ID token, it is handed to Freshchat as the push
 * registration token.
 */
package com.dorlavik.dorlavik;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMIDListener extends FirebaseInstanceIdService {
    String token;
    @Override
    public void onTokenRefresh() {
        token = FirebaseInstanceId.getInstance().getToken();

        Freshchat.getInstance(this).setPushRegistrationToken(token);
    }
}
