// Stand-in for the Freshchat SDK's FreshchatConfig.
package com.freshchat.consumer.sdk;

public class FreshchatConfig {
    public FreshchatConfig(String appId, String appKey) {}
    public FreshchatConfig setCameraCaptureEnabled(boolean enabled) { return this; }
    public FreshchatConfig setGallerySelectionEnabled(boolean enabled) { return this; }
}
