// Host of the app here: plays Android's launcher and activity manager under Robolectric (grants the
// permissions a person would, starts each activity the app asks for, runs its looper, renders the screen).
package backend;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.co.ittron.multilanguage.Language;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public static Activity current;
    /** Every activity brought to the front, oldest first. */
    public static final List<Activity> started = new ArrayList<>();

    public static Activity launch(Class<? extends Activity> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        Language.setMainLanguage(null); // a new process: the language library starts unset
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        started.clear();
        current = Robolectric.buildActivity(cls, intent).setup().get();
        started.add(current);
        return current;
    }

    /** Runs the app (main looper and its background work) until cond holds or maxMs of real time pass;
     *  an activity the app starts is brought to the front as Android would. Returns the front activity. */
    public static Activity runUntil(BooleanSupplier cond, long maxMs) {
        return loop(cond, maxMs * 3); // room for a slow or busy machine: the wait ends as soon as cond holds
    }

    public static Activity run(long ms) { return loop(() -> false, ms); }

    static Activity loop(BooleanSupplier cond, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        Application app = RuntimeEnvironment.getApplication();
        while (System.currentTimeMillis() < end && !cond.getAsBoolean()) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            Activity a = next != null && next.getComponent() != null ? start(next) : null;
            if (a != null) started.add(current = a);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(getMainLooper()).idle();
        return current;
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!Activity.class.isAssignableFrom(cls)) return null;
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The newest activity of cls brought to the front, or null. */
    public static Activity latest(Class<?> cls) {
        for (int i = started.size() - 1; i >= 0; i--) if (cls.isInstance(started.get(i))) return started.get(i);
        return null;
    }

    /** The texts a person sees on the activity's screen, one per line. */
    public static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    public static void screenshot(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
