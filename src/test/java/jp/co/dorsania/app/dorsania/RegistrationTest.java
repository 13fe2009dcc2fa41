/*
 * Covers registration under Robolectric: tracing an unlock pattern on PatternActivity, choosing a
 * password on PasswordActivity, and the server call that saves the credentials. It also covers the
 * result screen that leads on to mail setup, the mail-sending label, and re-registration in reset
 * mode using the previous credentials. Patterns are entered as real touch events sent to the
 * activity, so the tests rely on the button layout and the activity's own hit testing. The traced
 * digits travel to the password screen as the pattern extra, together with the line number.
 */
package jp.co.dorsania.app.dorsania;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;

public class RegistrationTest extends StandInTest {

    /**
     * Index 0 holds no button, so a digit from 1 to 9 picks the pattern button with the same
     * number.
     */
    private static final int[] BUTTONS = {0, R.id.pattern_btn1, R.id.pattern_btn2, R.id.pattern_btn3, R.id.pattern_btn4,
            R.id.pattern_btn5, R.id.pattern_btn6, R.id.pattern_btn7, R.id.pattern_btn8, R.id.pattern_btn9};

    /** Drags a finger over the given pattern buttons, through the activity's own touch handling. */
    private static void trace(PatternActivity pattern, int... digits) {
        for (int i = 0; i < digits.length; i++) {
            View button = pattern.findViewById(BUTTONS[digits[i]]);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // The first touch is DOWN, the last is UP and the ones between are MOVE; for digits 1,
            // 5, 9 that gives DOWN, MOVE, UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == digits.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            // Each touch lands on the button's centre in window coordinates, which is what the
            // activity receives.
            pattern.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0));
        }
    }

    private PasswordActivity typePassword(Intent intent, String password, String confirm) {
        // open() has already settled, and setting both fields lets the screen re-check them and
        // update the register button.
        PasswordActivity screen = open(PasswordActivity.class, intent);
        ((EditText) screen.findViewById(R.id.password_input)).setText(password);
        ((EditText) screen.findViewById(R.id.password_confirm)).setText(confirm);
        return screen;
    }

    @Test
    public void aTracedPatternOfFourOrMoreGoesToThePasswordScreen() {
        Intent start = new Intent(app, PatternActivity.class).putExtra("lineNumber", PLAIN_LINE);
        PatternActivity pattern = open(PatternActivity.class, start);
        View regist = pattern.findViewById(R.id.password_btn_regist);
        trace(pattern, 1, 5, 9);
        // Three buttons are below the four-digit minimum, so register stays disabled.
        assertFalse(regist.isEnabled());
        pattern.findViewById(R.id.password_btn_reset).performClick();
        // Five touches that pass over 5 twice still give four digits, 1596, so a button already in
        // the pattern is not counted again.
        trace(pattern, 1, 5, 9, 6, 5);
        assertTrue(regist.isEnabled());
        regist.performClick();
        Intent next = shadowOf(pattern).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1596", next.getStringExtra("pattern"));
        assertEquals(PLAIN_LINE, next.getStringExtra("lineNumber"));

        // A window lying lower on the screen, as in split-screen: touches still come in window coordinates.
        pattern = open(PatternActivity.class, start);
        WindowManager.LayoutParams lower = pattern.getWindow().getAttributes();
        // The window is 400 pixels tall and placed 120 pixels from the top, so screen and window
        // coordinates differ by that offset.
        lower.height = 400;
        lower.gravity = Gravity.TOP;
        lower.y = 120;
        pattern.getWindow().setAttributes(lower);
        settle();
        // The four digits 1, 5, 9 and 6 give 1596 here as well.
        trace(pattern, 1, 5, 9, 6);
        pattern.findViewById(R.id.password_btn_regist).performClick();
        assertEquals("1596", shadowOf(pattern).getNextStartedActivity().getStringExtra("pattern"));
    }

    @Test
    public void sendMailLabelAsksTheServerAndTellsTheAnswer() {
        // Without a lineNumber extra, the number the phone reports (LINE) is used, and that
        // account has an address.
        phoneNumber(LINE);
        PatternActivity pattern = open(PatternActivity.class);
        pattern.findViewById(R.id.pattern_label_send_mail).performClick();
        settle();
        assertEquals(pattern.getString(R.string.pattern_notice_dialog_msg), message(dialog()));

        pattern = open(PatternActivity.class, new Intent(app, PatternActivity.class).putExtra("lineNumber", PLAIN_LINE));
        pattern.findViewById(R.id.pattern_label_send_mail).performClick();
        settle();
        // PLAIN_LINE has no address, and the server's own message is shown.
        assertEquals("メールアドレスが登録されていません。", message(dialog()));
    }

    @Test
    public void firstRegistrationSavesTheCredentialsAndShowsTheResultThenMail() {
        Intent intent = new Intent(app, PasswordActivity.class).putExtra("pattern", "1596").putExtra("lineNumber", LINE);
        PasswordActivity screen = typePassword(intent, "abcd", "abcd");
        assertTrue(screen.findViewById(R.id.password_btn_regist).isEnabled());
        screen.findViewById(R.id.password_btn_regist).performClick();
        settle();
        // Both credentials are stored only after the server accepts them.
        assertEquals("1596", prefs().getString("pattern", null));
        assertEquals("abcd", prefs().getString("password", null));
        assertEquals(".ResultActivity", next(screen));

        ResultActivity result = open(ResultActivity.class);
        // The result screen waits before moving on, so three simulated seconds are allowed to pass
        // before the next screen is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(".MailActivity", next(result));
    }

    @Test
    public void passwordAndConfirmMustBeEqualAndFourLong() {
        Intent intent = new Intent(app, PasswordActivity.class).putExtra("pattern", "1596");
        // A confirmation that differs by one character, or a password of three characters, keeps
        // register disabled.
        assertFalse(typePassword(intent, "abcd", "abce").findViewById(R.id.password_btn_regist).isEnabled());
        assertFalse(typePassword(intent, "abc", "abc").findViewById(R.id.password_btn_regist).isEnabled());
    }

    @Test
    public void resetReRegistersWithThePreviousCredentials() throws Exception {
        registered(LINE, "1596", "abcd");
        PatternActivity pattern = open(PatternActivity.class, new Intent(app, PatternActivity.class).putExtra("reset", true));
        // In reset mode the mail-sending label is hidden.
        assertEquals(View.GONE, pattern.findViewById(R.id.pattern_label_send_mail).getVisibility());
        trace(pattern, 3, 5, 7, 8);
        pattern.findViewById(R.id.password_btn_regist).performClick();
        Intent next = shadowOf(pattern).getNextStartedActivity();
        // The reset extra is carried on to the password screen.
        assertTrue(next.getBooleanExtra("reset", false));

        PasswordActivity screen = typePassword(next, "wxyz", "wxyz");
        screen.findViewById(R.id.password_btn_regist).performClick();
        settle();
        // A reset registration returns to the main screen instead of the result screen.
        assertEquals(".MainActivity", next(screen));
        assertEquals("3578", prefs().getString("pattern", null));
        // The server now accepts the new pattern and password, answering status 0.
        assertTrue(post("/api/mail_gets", "json={\"user_id\":\"" + LINE + "\",\"key_pattern\":\"3578\",\"key_password\":\"wxyz\"}")
                .contains("\"status\":\"0\""));
    }

    @Test
    public void aRefusedRegistrationLeadsBackToThePattern() throws Exception {
        registered(LINE, "1596", "abcd");
        // A stored password that differs from the registered one makes the previous credentials
        // wrong for the server.
        prefs().edit().putString("password", "lost").commit();
        Intent intent = new Intent(app, PasswordActivity.class).putExtra("pattern", "3578").putExtra("reset", true);
        PasswordActivity screen = typePassword(intent, "wxyz", "wxyz");
        screen.findViewById(R.id.password_btn_regist).performClick();
        settle();
        assertEquals("以前のパターンまたはパスワードが正しくありません。", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Acknowledging the refusal reopens the pattern screen with reset kept, so the user can
        // try again.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(PatternActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("reset", false));
    }
}
