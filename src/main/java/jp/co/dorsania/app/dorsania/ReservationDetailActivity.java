/*
 * Shows a reservation's detail page in a WebView and gives it the same action bar and menu dialog
 * as the other screens. The page is loaded by POSTing the stored credentials (lineNumber, pattern,
 * password from the private "networkdoor" preferences) to a URL built from the reservationId
 * extra. Links to one fixed host prefix are sent to an external viewer, and every other link loads
 * in place. The menu dialog opens from the menu button or the options-menu callback and branches
 * to other activities, to a line-number dialog or to the QR flow. In the QR flow, QrTask fetches a
 * QR password off the main thread and then either opens a viewer URL or shows an error dialog.
 */
package jp.co.dorsania.app.dorsania;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import jp.co.dorsania.app.dorsania.base.Connection;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick switch handles every action-bar button
 * registered in onCreate.
 */
public class ReservationDetailActivity
	extends Activity implements OnClickListener {

	/**
	 * Kept as a field because the anonymous WebViewClient created in onCreate calls stopLoading on
	 * it.
	 */
	private WebView myWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// スーパークラスの呼び出し
		super.onCreate(savedInstanceState);

		// レイアウトファイルの適用
		setContentView(R.layout.activity_reservation_detail);

		// アクションバーの設定
		((ImageView)findViewById(R.id.actionbar_btn_reservation))
			.setImageResource(R.drawable.actionbar_btn_reservation_active);
		// The reload button is hidden, and onClick has no case for its id, so the listener
		// registered on it later has no effect.
		findViewById(R.id.actionbar_btn_reload).setVisibility(View.INVISIBLE);

		// パラメータ
		Intent intent = getIntent();
		// If the caller omitted this extra it is null, and the resource formatting below then
		// inserts the text "null" into the URL.
		String reservationId = intent.getStringExtra("reservationId");

		// Userデータ取得
		SharedPreferences userPrefs =
				getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
		// Each value is null when nothing has been stored under its key yet.
		String lineNumber = userPrefs.getString("lineNumber", null); 
		String pattern = userPrefs.getString("pattern", null);
		String password = userPrefs.getString("password", null);

		myWebView = (WebView)findViewById(R.id.webView1);
		myWebView.setWebViewClient(new WebViewClient() {

			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs on this host go to an external viewer only; returning false lets the WebView
				// itself load every other URL.
				if (url.startsWith("https://www.google.co.jp")) {
					// Stops the current load before handing the URL to another app with
					// ACTION_VIEW. Returning true then keeps the WebView from loading it as well.
					myWebView.stopLoading();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}
				return false;
			}
		});
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setBuiltInZoomControls(true);

        // reservationId is the single format argument of the URL resource.
        String url = this.getString(
        		R.string.url_view_reservation_configs, reservationId);

        // Each credential goes through ReservationActivity.formEncode before it fills its
        // key=value slot in the POST body.
        String postData = String.format(
        		"key_pattern=%s&key_password=%s&user_id=%s",
                ReservationActivity.formEncode(pattern), ReservationActivity.formEncode(password),
                ReservationActivity.formEncode(lineNumber));

        // The form-encoded body is pure ASCII, so getBytes() gives the same bytes in any charset.
        myWebView.postUrl(url, postData.getBytes());

        // アクションバーの設定
        // ボタンクリック時の設定
        findViewById(R.id.actionbar_btn_back).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_reload).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_main).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_reservation).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_favorite).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_menu).setOnClickListener(this);
	}

	@Override
	protected void onResume(){

		// スーパークラスの呼び出し
		super.onResume();
	}

	@Override
	protected void onPause() {

		// スーパークラスの呼び出し
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// アクションバーのメニューボタン操作
		showMenuDialog();
		// Returning false keeps the system options menu hidden, so only the custom dialog is
		// shown.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// スーパークラスの呼び出し
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Each action-bar id maps to one navigation step; other ids, including reload, are ignored.
	 */
	@Override
	public void onClick(View view) {

		// クリックイベントの処理
		switch (view.getId()) {
		case R.id.actionbar_btn_back:
			// 前画面に戻る
			finish();
			break;
		case R.id.actionbar_btn_favorite:
			// お気に入りアクティビティの起動
			startFavoriteActivity();
			break;
		case R.id.actionbar_btn_main:
			// メインアクティビティの起動
			startMainActivity();
			break;
		case R.id.actionbar_btn_menu:
			// メニュー表示
			showMenuDialog();
			break;
		case R.id.actionbar_btn_reservation:
			// アカウント画面スペース属性アクティビティの起動
			startAccountSpaceAttributeActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts PatternActivity with the boolean extra "reset" set to true, and PatternActivity acts
	 * on that extra.
	 */
	private void startResetActivity(){

		Intent nextActivity = new Intent(
				ReservationDetailActivity.this, PatternActivity.class);
		nextActivity.putExtra("reset", true);
		startActivity(nextActivity);
	}


	private void startMainActivity(){
		// メインアクティビティの起動
		startActivity(new Intent(ReservationDetailActivity.this, MainActivity.class));
	}

	private void startMailActivity(){
		// メール通知アクティビティの起動
		startActivity(new Intent(
				ReservationDetailActivity.this, MailActivity.class));
	}

	private void startAccountSpaceAttributeActivity(){
		// アカウント画面スペース属性アクティビティの起動
		startActivity(new Intent(ReservationDetailActivity.this,
				AccountSpaceAttributeActivity.class));
	}

	private void startAccountActivity(){
		// アカウントアクティビティの起動
		startActivity(new Intent(ReservationDetailActivity.this,
				AccountActivity.class));
	}

	private void startAccountBaseActivity(){
		// アカウント施設一覧アクティビティの起動
		startActivity(new Intent(ReservationDetailActivity.this,
				AccountBaseActivity.class));
	}

	private void startReservationListActivity(){
		// 予約一覧アクティビティの起動
		startActivity(new Intent(ReservationDetailActivity.this,
				ReservationListActivity.class));
	}

	private void startFavoriteActivity(){
		// お気に入りアクティビティの起動
		startActivity(new Intent(ReservationDetailActivity.this,
				FavoriteActivity.class));
	}

	/**
	 * A stored line number takes priority. Only when nothing is stored does the dialog ask
	 * TelephonyManager for the device's line number.
	 */
	private void showLineNumberDialog(){

		// ユーザ情報取得
		SharedPreferences userPrefs =
				getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
		String lineNumber = userPrefs.getString("lineNumber", null);
		if (lineNumber == null) {
			// 電話番号を取得
			TelephonyManager tm = (TelephonyManager)
					getSystemService(Context.TELEPHONY_SERVICE);
			lineNumber = tm.getLine1Number();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_linenumber_dialog_title);
		builder.setMessage(String.format(
				this.getString(R.string.main_linenumber_dialog_msg), lineNumber));
		// The listener is empty, so the button only closes the dialog.
		builder.setNegativeButton(R.string.main_linenumber_dialog_btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows messageError under a fixed title. The null listener makes the positive button simply
	 * dismiss the dialog.
	 */
	private void showErrorDialog(String messageError) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_err_dialog_title);
		builder.setMessage(messageError);
		builder.setPositiveButton(R.string.main_err_dialog_btn_ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showMenuDialog(){

		// QRフラグ読み出し
		SharedPreferences userPrefs =
				getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
		// The same local flag sizes the item list and steers the click handler, so the two layouts
		// cannot drift apart.
		boolean qrFlag = userPrefs.getBoolean("qr_flag", false);

		// メニューダイアログ
		String[] items;

		// When qrFlag is true, QR sits at index 7 and "close" moves to 8 (9 items). When it is
		// false, "close" is at 7 (8 items).
		if (qrFlag) {
			items = new String[9];
		} else {
			items = new String[8];
		}
		items[0] = getString(R.string.main_menu_dialog_item_reload);
		items[1] = getString(R.string.main_menu_dialog_item_account_space_attibute);
		items[2] = getString(R.string.main_menu_dialog_item_favorite);
		items[3] = getString(R.string.main_menu_dialog_item_reservation_list);
		items[4] = getString(R.string.main_menu_dialog_item_linenumber);
		items[5] = getString(R.string.main_menu_dialog_item_mail);
		items[6] = getString(R.string.main_menu_dialog_item_reset);
		if (qrFlag) {
			items[7] = getString(R.string.main_menu_dialog_item_qr);
			items[8] = getString(R.string.main_menu_dialog_item_close);
		} else {
			items[7] = getString(R.string.main_menu_dialog_item_close);
		}

		// メニューダイアログを作成して表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_menu_dialog_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Dispatches by position. Positions 0 to 6 are the same in both layouts, position
				// 7 depends on qrFlag, and position 8 exists only when qrFlag is true.
				if (which == 0) {
					startMainActivity();
				} else if (which == 1) {
					startAccountSpaceAttributeActivity();
				} else if (which == 2) {
					startFavoriteActivity();
				} else if (which == 3) {
					startReservationListActivity();
				} else if (which == 4) {
					showLineNumberDialog();
				} else if (which == 5) {
					startMailActivity();
				} else if (which == 6) {
					startResetActivity();
				} else if (which == 7 && qrFlag) {
					showQrCode();
				} else if (which == 7) {
					finish();
				} else if (which == 8) {
					finish();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reads the credentials on the UI thread and passes them to a new QrTask through its fields
	 * before execute(). The line number falls back to the device value as in showLineNumberDialog.
	 */
	private void showQrCode() {

		// 電話番号の取得
		SharedPreferences userPrefs =
				getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
		String lineNumber = userPrefs.getString("lineNumber", null); 
		if (lineNumber == null) {
			TelephonyManager tm = (TelephonyManager)
					getSystemService(Context.TELEPHONY_SERVICE);
			lineNumber = tm.getLine1Number();
		}

		// パターンとパスワードを取得
		String pattern = userPrefs.getString("pattern", null);
		String password = userPrefs.getString("password", null);

		// ＱＲ表示ＡＰＩ実行
		QrTask qrTask = new QrTask();
		qrTask.lineNumber = lineNumber;
		qrTask.pattern = pattern;
		qrTask.password = password;
		qrTask.execute();
	}

	/**
	 * doInBackground returns null on success and writes qrPassword, or returns an error message.
	 * onPostExecute then runs on the UI thread and reads the field only in the success case.
	 */
	private class QrTask extends AsyncTask<Void, Void, String> {

		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		public String qrPassword = null;

		@Override
		protected String doInBackground(Void... params) {

			String messageError = null;

			try {

				// リクエストパラメータの作成
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("user_id", lineNumber);
				jsonObject.put("key_pattern", pattern);
				jsonObject.put("key_password", password);
		        // The POST body is "json=" followed directly by the serialized object.
		        StringEntity entity = new StringEntity("json="+jsonObject.toString());

				String url = ReservationDetailActivity.this.getString(
						R.string.url_api_qr_gets);

				// 通信
				Connection con =
						new Connection(ReservationDetailActivity.this);
				con.post(url, entity);
				// A status other than Connection.OK leads to the default error message without
				// parsing the response.
				if (con.getStatusCode() == Connection.OK) {

					// レスポンス文字列の取得
					String responseStr = con.getString();

					JSONObject rootObject = new JSONObject(responseStr);

					// A status of "0" marks success. A missing key makes getString throw
					// JSONException, which the catch below maps to the default message.
					if (rootObject.getString("status").equals("0")) {
						qrPassword =  rootObject.getString("qr_password");
					} else {
						messageError = rootObject.getString("message");

						// メッセージがnullの場合はデフォルトメッセージ
						if (messageError == null) {
							messageError = ReservationDetailActivity.this.
									getString(R.string.main_err_dialog_msg_default);
						}
					}
				} else {
					messageError = ReservationDetailActivity.this.
							getString(R.string.main_err_dialog_msg_default);
				}
			} catch (Exception e) {
				// Every failure in the request or parsing collapses into the default message, so
				// onPostExecute always receives either null or text to show.
				messageError = ReservationDetailActivity.this.
						getString(R.string.main_err_dialog_msg_default);
			}

			return messageError;
		}

		@Override
		protected void onPostExecute(String messageError) {

			// On success the QR password is appended straight to the display URL resource and
			// opened with ACTION_VIEW in whichever app handles it.
			if (messageError == null) {

				// ＱＲ表示ＵＲＬをブラウザで表示
				Uri uri = Uri.parse(
						ReservationDetailActivity.this.
						getString(R.string.url_qr_display) + qrPassword);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			} else {

				// エラー通知
				showErrorDialog(messageError);
			}
		}

	}
}
