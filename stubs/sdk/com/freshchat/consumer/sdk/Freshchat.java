// Stand-in for the Freshchat SDK: no chat service here, so every call is a no-op.
package com.freshchat.consumer.sdk;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class Freshchat {
    private static final Freshchat instance = new Freshchat();
    private final FreshchatUser user = new FreshchatUser();

    public static Freshchat getInstance(Context context) { return instance; }
    public static boolean isFreshchatNotification(RemoteMessage message) { return false; }
    public static void showConversations(Context context, ConversationOptions options) {}
    public static void resetUser(Context context) {}

    public void init(FreshchatConfig config) {}
    public FreshchatUser getUser() { return user; }
    public void identifyUser(String externalId, String restoreId) {}
    public void setUser(FreshchatUser user) {}
    public void setUserProperties(Map<String, String> properties) {}
    public void getUnreadCountAsync(UnreadCountCallback callback) {}
    public void setPushRegistrationToken(String token) {}
    public Freshchat setNotificationConfig(FreshchatNotificationConfig config) { return this; }
    public void handleFcmMessage(RemoteMessage message) {}
}
