// Stand-in for tamir7 Contacts: entry point over the ContactsContract provider.
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {
    static Context context;

    public static void initialize(Context c) { context = c.getApplicationContext(); }

    public static Query getQuery() { return new Query(context); }
}
