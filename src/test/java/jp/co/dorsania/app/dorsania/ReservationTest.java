/*
 * Walks the reservation screens against the local server: space attributes, maps, bases, favorites
 * and the reservation list. It also covers the WebView pages for base selection, reservation and
 * detail, plus the shared action bar and menu. Lists are read by asking each adapter for fresh row
 * views, and taps go through the shadow ListView so each screen's own listener picks the next
 * activity and its extras. WebViews load nothing under Robolectric, so a custom shadow records the
 * URL and body a screen posts. The test then replays that body to the server to see the page those
 * credentials get.
 */
package jp.co.dorsania.app.dorsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs the recording shadow for every WebView in these tests.
 */
@Config(shadows = ReservationTest.PostedWebView.class)
public class ReservationTest extends StandInTest {

    /** Keeps what the app POSTs from a WebView, which Robolectric does not load. */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        String url;
        String data;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Each post replaces the previous one, so only the last request of a screen is kept.
            this.url = url;
            this.data = new String(postData, StandardCharsets.UTF_8);
        }
    }

    @Before
    public void signIn() throws Exception {
        // Every test starts signed in as LINE; a later registered() call re-registers with these
        // as the previous credentials.
        registered(LINE, "1596", "abcd");
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    private static TextView row(Activity activity, int position, int id) {
        ListView list = list(activity);
        // A null convertView builds a fresh row, so nothing carries over from rows read before.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static String rowText(Activity activity, int position, int id) {
        return row(activity, position, id).getText().toString();
    }

    /** The page the stand-in answers to the POST the screen's WebView was given. */
    private static String page(Activity activity, String url) throws Exception {
        PostedWebView web = Shadow.extract(activity.findViewById(R.id.webView1));
        // The host prefix is cut off to leave the path for the base helper; the body is sent
        // exactly as the screen encoded it.
        assertEquals(url, web.url);
        return post(web.url.substring("http://127.0.0.1:8080".length()), web.data);
    }

    @Test
    public void spaceAttributesAskMapOrBase() {
        AccountSpaceAttributeActivity screen = open(AccountSpaceAttributeActivity.class);
        assertEquals(2, list(screen).getCount());
        assertEquals("会議室", rowText(screen, 0, R.id.list_item_name));
        // A tap offers a choice: row 0 goes to the maps and row 1 to the bases, each carrying the
        // attribute id.
        shadowOf(list(screen)).performItemClick(0);
        shadowOf(dialog()).clickOnItem(0);
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), maps.getComponent().getClassName());
        assertEquals("sa1", maps.getStringExtra("spaceAttributeId"));
        shadowOf(list(screen)).performItemClick(1);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(".AccountBaseActivity", next(screen));
    }

    @Test
    public void mapsOpenTheBaseSelection() {
        AccountActivity screen = open(AccountActivity.class, new Intent(app, AccountActivity.class).putExtra("spaceAttributeId", "sa1"));
        assertEquals(1, list(screen).getCount());
        assertEquals("本社エリア", rowText(screen, 0, R.id.list_item_name));
        shadowOf(list(screen)).performItemClick(0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReservationBaseSelectActivity.class.getName(), next.getComponent().getClassName());
        // A map row passes both its map id and its group id on to the base selection.
        assertEquals("m1", next.getStringExtra("mapId"));
        assertEquals("g1", next.getStringExtra("groupId"));
    }

    @Test
    public void basesOpenTheReservationPageAndAFailedReloadEmptiesTheList() {
        AccountBaseActivity screen = open(AccountBaseActivity.class, new Intent(app, AccountBaseActivity.class).putExtra("spaceAttributeId", "sa1"));
        assertEquals(2, list(screen).getCount());
        assertEquals("本社別館", rowText(screen, 1, R.id.list_item_name));
        shadowOf(list(screen)).performItemClick(1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReservationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("b2", next.getStringExtra("baseId"));

        // Once the password changes, the server refuses the reload, the list is emptied and the
        // empty view is shown.
        prefs().edit().putString("password", "changed").commit();
        screen.findViewById(R.id.actionbar_btn_reload).performClick();
        settle();
        assertEquals(0, list(screen).getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void baseSelectionPostsFormEncodedCredentialsToTheBasePage() throws Exception {
        // The plus sign, space and ampersand must be form-encoded; sent raw, a plus would decode
        // as a space and an ampersand would split the field, so the server would not recognise the
        // account.
        registered(LINE, "1596", "kit+sune 5&");
        Intent intent = new Intent(app, ReservationBaseSelectActivity.class)
                .putExtra("groupId", "g1").putExtra("mapId", "m1").putExtra("spaceAttributeId", "sa1");
        ReservationBaseSelectActivity screen = open(ReservationBaseSelectActivity.class, intent);
        String page = page(screen, "http://127.0.0.1:8080/view/base_tops/g1/m1/sa1");
        // The page must show this account's space and not one that belongs elsewhere.
        assertTrue(page.contains("会議室B"));
        assertFalse(page.contains("フリースペース"));
    }

    @Test
    public void reservationPagePostsFormEncodedCredentials() throws Exception {
        registered(LINE, "1596", "a&b+c d");
        Intent intent = new Intent(app, ReservationActivity.class).putExtra("baseId", "b1").putExtra("spaceAttributeId", "sa1");
        ReservationActivity screen = open(ReservationActivity.class, intent);
        String page = page(screen, "http://127.0.0.1:8080/view/reservation_regists/b1/0/sa1");
        assertTrue(page.contains("定例会議"));
        assertFalse(page.contains("フリースペース"));
    }

    @Test
    public void favoritesOpenTheirSpace() {
        FavoriteActivity screen = open(FavoriteActivity.class);
        assertEquals(2, list(screen).getCount());
        assertEquals("ドアサニア本社", rowText(screen, 0, R.id.list_item_title));
        // A favorite shows its title and a name built as base, colon, space.
        assertEquals("本社ビル:会議室A", rowText(screen, 0, R.id.list_item_name));
        shadowOf(list(screen)).performItemClick(0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReservationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("spaceId"));
    }

    @Test
    public void reservationsAreFormattedAndEndedOnesGreyed() {
        ReservationListActivity screen = open(ReservationListActivity.class);
        assertEquals(2, list(screen).getCount());
        // The first reservation has ended: its row joins date, start and end time and fee, and its
        // name is greyed.
        assertEquals("2026/01/15 10:00 ― 11:30 料金:1500円", rowText(screen, 0, R.id.list_item_time_start));
        assertEquals(Color.parseColor("#667a8e"), row(screen, 0, R.id.list_item_name).getCurrentTextColor());
        // The second reservation lies ahead, has no fee in its text and keeps white text.
        assertEquals("2099/03/10 13:00 ― 15:00", rowText(screen, 1, R.id.list_item_time_start));
        assertEquals(Color.WHITE, row(screen, 1, R.id.list_item_name).getCurrentTextColor());
        shadowOf(list(screen)).performItemClick(1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReservationDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("r2", next.getStringExtra("reservationId"));
    }

    @Test
    public void reservationDetailOpensItsMapLinkOutside() throws Exception {
        registered(LINE, "1596", "kit+sune 5&");
        Intent intent = new Intent(app, ReservationDetailActivity.class).putExtra("reservationId", "r1");
        ReservationDetailActivity screen = open(ReservationDetailActivity.class, intent);
        String page = page(screen, "http://127.0.0.1:8080/view/reservation_configs/r1");
        // Cuts the map link out of the served page's anchor.
        String link = page.substring(page.indexOf("https://www.google.co.jp"), page.indexOf("\">地図"));
        WebView web = screen.findViewById(R.id.webView1);
        // Handing the link to the page's WebViewClient opens it in an outside view intent rather
        // than in the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.google.co.jp/maps?q=35.681236,139.767125", view.getDataString());
    }

    @Test
    public void menuDialogOffersQrOnlyWithTheFlag() {
        ReservationListActivity screen = open(ReservationListActivity.class);
        screen.findViewById(R.id.actionbar_btn_menu).performClick();
        // Without qr_flag the menu has eight rows; row 4 shows the line number.
        assertEquals(8, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(4);
        assertTrue(message(dialog()).contains(LINE));

        prefs().edit().putBoolean("qr_flag", true).commit();
        screen.findViewById(R.id.actionbar_btn_menu).performClick();
        // With qr_flag one more row appears, so row 7 opens the QR page and row 8 closes the
        // screen.
        assertEquals(9, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(7);
        settle();
        assertEquals(Intent.ACTION_VIEW, next(screen));
        screen.findViewById(R.id.actionbar_btn_menu).performClick();
        shadowOf(dialog()).clickOnItem(8);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void actionBarButtonsLeadToTheirScreens() {
        FavoriteActivity favorite = open(FavoriteActivity.class);
        favorite.findViewById(R.id.actionbar_btn_main).performClick();
        assertEquals(".MainActivity", next(favorite));
        favorite.findViewById(R.id.actionbar_btn_reservation).performClick();
        // Each action bar button starts its own screen, including the one for the screen already
        // open, and back finishes it.
        assertEquals(".AccountSpaceAttributeActivity", next(favorite));
        favorite.findViewById(R.id.actionbar_btn_favorite).performClick();
        assertEquals(".FavoriteActivity", next(favorite));
        favorite.findViewById(R.id.actionbar_btn_back).performClick();
        assertTrue(favorite.isFinishing());

        AccountActivity maps = open(AccountActivity.class);
        maps.findViewById(R.id.actionbar_btn_menu).performClick();
        // On the maps screen the menu button opens the main menu dialog and leaves the screen
        // open.
        assertEquals(maps.getString(R.string.main_menu_dialog_title), shadowOf(dialog()).getTitle());
        assertFalse(maps.isFinishing());
    }
}
