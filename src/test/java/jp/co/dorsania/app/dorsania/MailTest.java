/*
 * Checks MailActivity against the local server: loading the stored address into the input, the
 * check and register buttons with their result dialogs, and the address stored both in preferences
 * and on the server. It also covers the return to the main screen and which buttons the address
 * text enables.
 */
package jp.co.dorsania.app.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;

public class MailTest extends StandInTest {

    @Test
    public void loadsRegistersAndTestsTheAddressThenGoesBackToMain() throws Exception {
        // LINE's account on the server has an address, which the screen loads into the input when
        // it opens.
        registered(LINE, "1596", "abcd");
        MailActivity mail = open(MailActivity.class);
        EditText input = mail.findViewById(R.id.password_input);
        assertEquals("taro@example.com", input.getText().toString());

        input.setText("hanako@example.jp");
        mail.findViewById(R.id.password_btn_check).performClick();
        // Runs the check request and shows its result dialog.
        settle();
        assertEquals(mail.getString(R.string.mail_notice_dialog_msg_check), message(dialog()));

        mail.findViewById(R.id.password_btn_regist).performClick();
        settle();
        assertEquals(mail.getString(R.string.mail_notice_dialog_msg_regist), message(dialog()));
        assertEquals("hanako@example.jp", prefs().getString("mail", null));
        // Reads the address back from the server with the same credentials, so registration must
        // have reached the server and not only the preferences.
        assertTrue(post("/api/mail_gets", "json={\"user_id\":\"" + LINE + "\",\"key_pattern\":\"1596\",\"key_password\":\"abcd\"}")
                .contains("hanako@example.jp"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(".MainActivity", next(mail));

        // The back key also leads to the main screen.
        mail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(".MainActivity", next(mail));
    }

    @Test
    public void buttonsFollowTheAddressRules() throws Exception {
        registered(PLAIN_LINE, "1596", "abcd");
        MailActivity mail = open(MailActivity.class);
        EditText input = mail.findViewById(R.id.password_input);
        assertEquals("", input.getText().toString());

        // An address with no dot after the at sign disables both buttons.
        input.setText("taro@example");
        assertFalse(mail.findViewById(R.id.password_btn_regist).isEnabled());
        assertFalse(mail.findViewById(R.id.password_btn_check).isEnabled());
        // Empty text enables registering but not checking.
        input.setText("");
        assertTrue(mail.findViewById(R.id.password_btn_regist).isEnabled());
        assertFalse(mail.findViewById(R.id.password_btn_check).isEnabled());
    }
}
