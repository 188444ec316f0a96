// Start example (the host's part): starts the backend replacement, launches the app as Android's launcher
// would, runs it until it settles, prints the screen reached (activity and texts) and writes a screenshot;
// on the welcome slides it plays a person swiping to the last slide and tapping its button.
package backend;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.SplashActivity;
import com.dorlavik.dorlavik.WelcomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Backend.start();
        Host.launch(SplashActivity.class, null);
        Activity screen = Host.runUntil(() -> !(Host.current instanceof SplashActivity), 30000);
        screen = Host.run(2000);
        show(screen, "start-1");
        if (screen instanceof WelcomeScreenActivity) {
            ViewPager pager = screen.findViewById(R.id.imgSlider);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            Host.run(300);
            screen.findViewById(R.id.skip_button).performClick();
            show(Host.run(3000), "start-2");
        }
    }

    static void show(Activity screen, String name) throws Exception {
        File png = new File("target/" + name + ".png");
        Host.screenshot(screen, png);
        System.out.println("\n== Screen: " + screen.getClass().getSimpleName() + " (screenshot " + png + ")\n" + Host.texts(screen));
    }
}
