// Stand-in for the Countly analytics SDK: no-op.
package ly.count.android.sdk;

public class Countly {
    private static final Countly instance = new Countly();

    public static Countly sharedInstance() { return instance; }

    public Countly logException(Exception exception) { return this; }
}
