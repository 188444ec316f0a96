// Stand-in for the Freshchat SDK's UnreadCountCallback.
package com.freshchat.consumer.sdk;

public interface UnreadCountCallback {
    void onResult(FreshchatCallbackStatus status, int count);
}
