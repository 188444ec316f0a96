// Stand-in for the Freshchat SDK's ConversationOptions.
package com.freshchat.consumer.sdk;

import java.util.List;

public class ConversationOptions {
    public ConversationOptions filterByTags(List<String> tags, String title) { return this; }
}
