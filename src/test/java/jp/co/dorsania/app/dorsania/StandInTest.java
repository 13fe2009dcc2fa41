package jp.co.dorsania.app.dorsania;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.DoorServer;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/, started fresh for each
 * test on the port the app's URLs name. The app's AsyncTasks run when settle() is called.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /** A reservation account with QR and a mail address, in groups with notices and doors. */
    static final String LINE = "09011112222";
    /** No reservations, no QR, no mail; its group has a notice and no doors. */
    static final String PLAIN_LINE = "09033334444";

    HttpServer server;
    final PausedExecutorService background = new PausedExecutorService();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        server = DoorServer.start(8080);
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the requests the app has started and the main looper until both are quiet. */
    void settle() {
        do {
            shadowOf(getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    void phoneNumber(String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
    }

    /** Registers credentials with the stand-in, after the stored ones, and stores them as the app does. */
    void registered(String line, String pattern, String password) throws IOException {
        post("/api/user_regists", "json={\"user_id\":\"" + line + "\",\"key_pattern\":\"" + pattern
                + "\",\"key_password\":\"" + password + "\",\"prev_key_pattern\":\"" + prefs().getString("pattern", "")
                + "\",\"prev_key_password\":\"" + prefs().getString("password", "") + "\"}");
        prefs().edit().putString("lineNumber", line).putString("pattern", pattern)
                .putString("password", password).commit();
    }

    static String post(String path, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button (DialogInterface.BUTTON_*) and lets the app handle it. */
    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    /** Presses the phone's menu key on the activity. */
    void menuKey(Activity activity) {
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The class name of the next activity that activity started, or null. */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }
}
