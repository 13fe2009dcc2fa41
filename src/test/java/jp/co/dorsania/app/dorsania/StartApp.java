package jp.co.dorsania.app.dorsania;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the phone's launcher does, under Robolectric with the stand-in server, and
 * prints what the user then sees. Not a test: run it with  mvn test -Dtest=StartApp
 */
public class StartApp extends StandInTest {

    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        AlertDialog dialog = dialog();
        System.out.println("On screen: " + activity.getClass().getSimpleName());
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + message(dialog));
        }
    }
}
