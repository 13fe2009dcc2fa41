/*
 * Exercises MainActivity against the local server: the notice dialog shown on opening and the
 * flags it stores, a refused sign-in, and the nearby-door list built after a location fix. It also
 * covers the list's empty and retry states and the menus that lead to other screens. Both location
 * permissions are granted before each test, and most tests acknowledge the notice first because
 * that starts the location fix. Each fix goes through the shadow LocationManager and is followed
 * by settle(), so the door request it triggers has been answered before anything is asserted.
 */
package jp.co.dorsania.app.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends StandInTest {

    @Before
    public void allowLocation() {
        // Granting both permissions up front means asking for a fix brings no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Opens the main screen and acknowledges the notice dialog, which starts the location fix. */
    private MainActivity openAcknowledged() {
        MainActivity main = open(MainActivity.class);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Hands the location to the listeners registered with the shadow manager, then settle()
        // runs the door request that follows.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void noticesAreShownAndSetTheFlags() throws Exception {
        registered(LINE, "1596", "secret");
        MainActivity main = open(MainActivity.class);
        // The served notice for LINE's group opens the screen; the visible reservation button and
        // the stored qr_flag both follow from LINE's account.
        assertTrue(message(dialog()).contains("正面玄関を閉鎖します"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_btn_reservation).getVisibility());
        assertTrue(prefs().getBoolean("qr_flag", false));
    }

    @Test
    public void anAcknowledgedNoticeIsNotShownAgain() throws Exception {
        registered(LINE, "1596", "secret");
        MainActivity main = openAcknowledged();
        // Reloading the main tab must not show the acknowledged notice again, so across all
        // dialogs shown in this test it appears once.
        main.findViewById(R.id.actionbar_btn_main).performClick();
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && message((AlertDialog) d).contains("正面玄関を閉鎖します")).count());

        // When the stored json preference holds a different notice, the next opening shows the
        // served one again.
        prefs().edit().putString("json", "{\"notification\":[{\"message\":\"古いお知らせ\"}]}").commit();
        open(MainActivity.class);
        assertTrue(message(dialog()).contains("正面玄関を閉鎖します"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        registered(LINE, "1596", "secret");
        // A stored password that differs from the registered one is refused, and the dialog shows
        // the server's message text unchanged.
        prefs().edit().putString("password", "wrong").commit();
        open(MainActivity.class);
        assertEquals("認証に失敗しました。パターンとパスワードを確認してください。", message(dialog()));
    }

    @Test
    public void nearbyDoorsAreListedAndOneOpensOnTap() throws Exception {
        registered(LINE, "1596", "secret");
        MainActivity main = openAcknowledged();
        // These coordinates lie near LINE's two doors.
        fix(35.6812, 139.7671);
        ListView list = main.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("本社ビル", text(row, R.id.list_item_service));
        assertEquals("正面玄関", text(row, R.id.list_item_name));
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.list_item_img)).getDrawable()).getBitmap());
        // Passing the first row back as convertView checks that a recycled row loses the first
        // door's image, because the second door has none.
        row = list.getAdapter().getView(1, row, list);
        assertEquals("通用口", text(row, R.id.list_item_name));
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.list_item_img)).getDrawable()).getBitmap());

        // A tap asks for confirmation naming the door, and accepting it sends the open request,
        // whose result message follows.
        shadowOf(list).performItemClick(0);
        AlertDialog confirm = dialog();
        assertEquals("正面玄関", message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.main_confirm_dialog_msg), message(dialog()));
    }

    @Test
    public void noDoorsAtAllGivesItsOwnEmptyMessage() throws Exception {
        registered(PLAIN_LINE, "1596", "secret");
        MainActivity main = openAcknowledged();
        fix(35.6812, 139.7671);
        // PLAIN_LINE's group has no doors at all, which has its own empty message, distinct from
        // the nearby-empty one.
        assertEquals(0, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(main.getString(R.string.list_empty_msg1_1), text(main.getWindow().getDecorView(), R.id.list_empty_msg1));
    }

    @Test
    public void noDoorsNearbyIsFetchedThreeTimes() throws Exception {
        registered(LINE, "1596", "secret");
        MainActivity main = openAcknowledged();
        // The progress dialog is the latest dialog right after the notice is acknowledged.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Far from every door, each empty fix raises the progress: 33 after the first, 66 after
        // the second and 100 after the third, and then the nearby-empty message is shown.
        fix(34.0, 135.0);
        assertEquals(33, progress.getProgress());
        fix(34.0, 135.0);
        assertEquals(66, progress.getProgress());
        fix(34.0, 135.0);
        assertEquals(100, progress.getProgress());
        assertEquals(main.getString(R.string.list_empty_msg2_1), text(main.getWindow().getDecorView(), R.id.list_empty_msg1));
    }

    @Test
    public void menuRowsFollowTheFlagsAndStartTheirScreens() throws Exception {
        registered(PLAIN_LINE, "1596", "secret");
        MainActivity main = openAcknowledged();
        main.findViewById(R.id.actionbar_btn_menu).performClick();
        // PLAIN_LINE has neither reservations nor QR, so both rows are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.menu_favorite).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_qr).getVisibility());
        main.findViewById(R.id.menu_mail).performClick();
        assertEquals(".MailActivity", next(main));

        menuKey(main);
        // A plain account's menu-key dialog lists four rows; row 3 resets the device.
        assertEquals(Arrays.asList("再読み込み", "回線番号", "メールアドレス登録", "端末リセット"),
                Arrays.asList(shadowOf(dialog()).getItems()).stream().map(String::valueOf).toList());
        shadowOf(dialog()).clickOnItem(3);
        Intent reset = shadowOf(main).getNextStartedActivity();
        assertEquals(PatternActivity.class.getName(), reset.getComponent().getClassName());
        // The reset starts the pattern screen with the reset extra set, not the normal
        // registration.
        assertTrue(reset.getBooleanExtra("reset", false));
    }

    @Test
    public void reservationMenuRowsOpenTheReservationScreens() throws Exception {
        registered(LINE, "1596", "secret");
        MainActivity main = openAcknowledged();
        menuKey(main);
        // With reservations, the menu has eight rows, so index 3 now opens the reservation list
        // instead of resetting.
        assertEquals(8, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(3);
        assertEquals(".ReservationListActivity", next(main));
        main.findViewById(R.id.actionbar_btn_favorite).performClick();
        assertEquals(".FavoriteActivity", next(main));
    }

    @Test
    public void lineNumberDialogShowsTheStoredNumber() throws Exception {
        registered(LINE, "1596", "secret");
        MainActivity main = openAcknowledged();
        main.findViewById(R.id.menu_linenumber).performClick();
        assertTrue(message(dialog()).contains(LINE));
    }

    @Test
    public void qrCodeOpensTheServersDisplayPage() throws Exception {
        registered(LINE, "1596", "secret");
        MainActivity main = openAcknowledged();
        main.findViewById(R.id.menu_qr).performClick();
        settle();
        // The QR row first asks the server, then opens a view intent for the display page.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getDataString();
        assertTrue(url.startsWith(main.getString(R.string.url_qr_display)));
        // The host prefix is stripped so the base helper can post the path; the page must contain
        // the last path segment of the URL.
        assertTrue(post(url.substring("http://127.0.0.1:8080".length()), "").contains(url.substring(url.lastIndexOf('/') + 1)));
    }
}
