// Stand-in for the Facebook SDK's AppEventsLogger: no-op.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {}
}
