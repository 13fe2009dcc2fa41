/*
 * Shows the reservation page for one space in a WebView, posting the stored pattern, password and
 * line number as form fields to a URL built from the baseId, spaceId and spaceAttributeId extras.
 * Action-bar buttons and a menu dialog move to other activities. The menu gets an extra QR item
 * when the "qr_flag" preference is set, and that item runs QrTask. QrTask posts the same stored
 * credentials to an API, receives a QR password and opens the QR display URL with it appended.
 * Several methods read the same "networkdoor" preferences independently, each time they run.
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
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jp.co.dorsania.app.dorsania.base.Connection;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ReservationActivity extends Activity implements View.OnClickListener {

	enum AccessType {
		/**
		 * 登録
		 */
		REGIST,
		/**
		 * お気に入り
		 */
		FAVORITE
	}
	
	HashMap<Integer, String> hash = null;


	/**
	 * 登録ボタン
	 */
	Button btnRegist = null;

	/**
	 * チェックボタン
	 */
	Button btnCheck = null;

	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        
        findViewById(R.id.actionbar_btn_reload).setVisibility(View.INVISIBLE);

        // Looked up but not given a click listener, so it takes no part in onClick.
        btnRegist = (Button)findViewById(R.id.password_btn_regist);

        /*
         * ロゴを隠してタイトル文字を表示
         */
        findViewById(R.id.title_logo).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_text).setVisibility(View.VISIBLE);
        TextView textView = (TextView)findViewById(R.id.title_text);
        textView.setText("スペース予約");
        
        /*
    	 * パラメータ取得
    	 */
    	Intent intent = getIntent();
    	// Intent extras, possibly null; only spaceId gets a default below.
    	String spaceId = intent.getStringExtra("spaceId");
    	String baseId = intent.getStringExtra("baseId");
    	String spaceAttributeId = intent.getStringExtra("spaceAttributeId");
        
        /**
         * パターンを取得
         */
        SharedPreferences pref = getSharedPreferences("networkdoor", MODE_PRIVATE); 
        String pattern = pref.getString("pattern", null); 
        String password = pref.getString("password", null); 
		String lineNumber = pref.getString("lineNumber", null);

		// An absent spaceId becomes "0" in the page URL; a null baseId or spaceAttributeId is
		// formatted into the URL as the text "null".
		if(spaceId == null) {
			spaceId = "0";
		}
        
		WebView webView = (WebView) findViewById(R.id.webView1);
		// A plain WebViewClient keeps link clicks inside this WebView instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
        String url = this.getString(R.string.url_view_reservation_regists, baseId, spaceId, spaceAttributeId);
		// Each value is form-encoded, so a missing preference is sent as the literal "null" by
		// formEncode.
		String data = String.format("key_pattern=%s&key_password=%s&user_id=%s", formEncode(pattern), formEncode(password), formEncode(lineNumber));
		// postUrl sends these bytes as a form POST body; after encoding they are plain ASCII, so
		// the default charset in getBytes() doesn't change them.
		webView.postUrl(url, data.getBytes());

        /* リスナー登録 */
		findViewById(R.id.actionbar_btn_back).setOnClickListener(this);

		((ImageView) findViewById(R.id.actionbar_btn_reservation)).setImageResource(R.drawable.actionbar_btn_reservation_active);
        findViewById(R.id.actionbar_btn_main).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_reservation).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_favorite).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_menu).setOnClickListener(this);
     
    }

	/**
	 * Wraps the value with String.valueOf first, so null becomes the text "null" instead of
	 * throwing; for example "a b&c" becomes "a+b%26c". UTF-8 is a charset every Java platform must
	 * support, so the checked exception is rethrown unchecked instead of being declared.
	 */
	static String formEncode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {
		case R.id.actionbar_btn_back:
			finish();
			break;
		case R.id.actionbar_btn_main:
			startMainActivity();
			break;
		case R.id.actionbar_btn_reservation:
			// The reservation tab opens AccountSpaceAttributeActivity rather than reloading this
			// page.
			startAccountSpaceAttributeActivity();
			break;
			
		case R.id.actionbar_btn_menu:  // メニューボタン
			showMenuDialog();
			break;
		case R.id.actionbar_btn_favorite:  // お気に入りボタン
			startFavoriteActivity();
			break;

		}
	}
	
	private void showLineNumberDialog() {
		
		SharedPreferences pref = getSharedPreferences("networkdoor", MODE_PRIVATE); 
		String lineNumber = pref.getString("lineNumber", null); 
		// Prefers the stored number and uses the SIM's line number only when none is stored.
		if(lineNumber == null) {
			String serviceName = Context.TELEPHONY_SERVICE;
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(serviceName);
			lineNumber = telephonyManager.getLine1Number();
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_linenumber_dialog_title);
        builder.setMessage(String.format(this.getString(R.string.main_linenumber_dialog_msg), lineNumber));
        // The button's listener does nothing, so pressing it only closes the dialog.
        builder.setNegativeButton(R.string.main_linenumber_dialog_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Nothing
			}
		});
        builder.create().show();
	}
	
	/*
	 * リセットページ遷移
	 */
	private void startResetActivity() {
        Intent intent = new Intent(this, PatternActivity.class);
        // Sends only the reset flag and no "lineNumber" extra, so PatternActivity hides its mail
        // option and forwards no number.
        intent.putExtra("reset", true);
        startActivity(intent);
	}
	
	/* トップページ遷移 */
	private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
	}
	
	/* メールページ遷移 */
	private void startMailActivity() {
        Intent intent = new Intent(this, MailActivity.class);
        startActivity(intent);
	}

	/* スペース属性ページ遷移 */
	private void startAccountSpaceAttributeActivity() {
        Intent intent = new Intent(this, AccountSpaceAttributeActivity.class);
        startActivity(intent);
	}

	/* アカウントページ遷移 */
	private void startAccountActivity() {
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
	}
	
	/* アカウント拠点ページ遷移 */
	private void startAccountBaseActivity() {
        Intent intent = new Intent(this, AccountBaseActivity.class);
        startActivity(intent);
	}
	
	/* スペース予約確認ページ遷移 */
	private void startReservationListActivity() {
        Intent intent = new Intent(this, ReservationListActivity.class);
        startActivity(intent);
	}
	
	/* お気に入りページ遷移 */
	private void startFavoriteActivity() {
        Intent intent = new Intent(this, FavoriteActivity.class);
        startActivity(intent);
	}
	
	/*
	 * メニューダイアログ表示
	 */
	private void showMenuDialog() {
		
		/*
		 * QRフラグ取得
		 */
		SharedPreferences pref = getSharedPreferences("networkdoor", MODE_PRIVATE); 
		// final so the anonymous click listener below can read it.
		final boolean qrFlag = pref.getBoolean("qr_flag", false);
		
		String[] items;
		if(qrFlag) {
			// With QR the list has nine entries and close moves to index 8; without it there are
			// eight entries and close is index 7.
			items = new String[9];
		} else {
			items = new String[8];
		}

		items[0] = this.getString(R.string.main_menu_dialog_item_reload);
		items[1] = this.getString(R.string.main_menu_dialog_item_account_space_attibute);
		items[2] = this.getString(R.string.main_menu_dialog_item_favorite);
		items[3] = this.getString(R.string.main_menu_dialog_item_reservation_list);
		items[4] = this.getString(R.string.main_menu_dialog_item_linenumber);
		items[5] = this.getString(R.string.main_menu_dialog_item_mail);
		items[6] = this.getString(R.string.main_menu_dialog_item_reset);
		if(qrFlag) {
			items[7] = this.getString(R.string.main_menu_dialog_item_qr);
			items[8] = this.getString(R.string.main_menu_dialog_item_close);
		} else {
			items[7] = this.getString(R.string.main_menu_dialog_item_close);
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_menu_dialog_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 7 means QR or close depending on qrFlag, which is why those branches test
				// the flag; index 8 exists only when qrFlag is true.
				if(which==0) {
					// ホームへ戻る
					startMainActivity();
					
				} else if(which==1) {
					// スペース登録
					startAccountSpaceAttributeActivity();
					
				} else if(which==2) {
					// お気に入り
					startFavoriteActivity();
					
				} else if(which==3) {
					// スペース予約確認
					startReservationListActivity();
					
				} else if(which==4) {
					// 電話番号確認
					showLineNumberDialog();
					
				} else if(which==5) {
					// メールＩＤ取得
					startMailActivity();
					
				} else if(which==6) {
					// リセット
					startResetActivity();
					
				} else if(which==7 && qrFlag==true) {
					// QR表示
					showQrCode();
					
				} else if(which==7 && qrFlag==false) {
					// 閉じる
					finish();
					
				} else if(which==8) {
					// 閉じる
					finish();
					
				}
			}
		});
        builder.create().show();
	}
	
	/* エラーダイアログ */
	private void showErrorDialog(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_err_dialog_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.main_err_dialog_btn_ok, null);
		builder.create().show();
	}

	/**
	 * Qrコード表示
	 */
	private void showQrCode() {

		/**
		 * 電話番号・パターン・パスワードを取得
		 */
		SharedPreferences pref = getSharedPreferences("networkdoor", MODE_PRIVATE); 
		// Same order as showLineNumberDialog: stored number first, then the SIM's line number.
		String lineNumber = pref.getString("lineNumber", null);
		if(lineNumber == null) {
			String serviceName = Context.TELEPHONY_SERVICE;
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(serviceName);
			lineNumber = telephonyManager.getLine1Number();
		}
		String pattern = pref.getString("pattern", null);
		String password = pref.getString("password", null);

		// The task's fields must be filled before execute(), because doInBackground reads them on
		// the worker thread.
		QrTask task = new QrTask();
		task.lineNumber = lineNumber;
		task.pattern = pattern;
		task.password = password;
		task.execute();

	}

	/**
	 * QRパスワード取得タスク
	 */
	private class QrTask extends AsyncTask<Void, Void, String> {
		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		
		/**
		 * Written by doInBackground on success and read by onPostExecute, which AsyncTask runs
		 * only after doInBackground has finished.
		 */
		public String qrPassword = null;
		@Override
		protected String doInBackground(Void... params) {

			// Same contract as MailSendTask: null means success and any other result is the
			// message to show.
			try {
				JSONObject json = new JSONObject();
				json.put("user_id", lineNumber);
				json.put("key_pattern", pattern);
				json.put("key_password", password);
	
				StringEntity entity = new StringEntity("json=" + json.toString());
				String url = ReservationActivity.this.getString(R.string.url_api_qr_gets);
				Connection hc = new Connection(ReservationActivity.this);
				hc.post(url, entity);
	
				if (hc.getStatusCode() == HttpStatus.SC_OK) {
					String result = hc.getString();
					JSONObject jsonResult = new JSONObject(result);				
					String status = jsonResult.getString("status");
					// Only status "0" stores qr_password; other statuses return the server's
					// "message".
					if(status.equals("0")) {
						qrPassword = jsonResult.getString("qr_password");
						return null;
					} else {
						String msg = jsonResult.getString("message");
						if(msg==null) {
							msg = ReservationActivity.this.getString(R.string.main_err_dialog_msg_default);
						}
						return msg;
					}
				} else {
					return ReservationActivity.this.getString(R.string.main_err_dialog_msg_default);
				}
			} catch(Exception e) {
				// Network, HTTP and JSON failures, including a missing qr_password key, all end
				// here with the default text.
				return ReservationActivity.this.getString(R.string.main_err_dialog_msg_default);
			}		
		}

		/**
		 * タスク終了
		 */
		@Override
		protected void onPostExecute(String object) {
			if (object == null) {
	            // The QR password is appended to the configured display URL as it is, without
	            // encoding, and the URL is opened with ACTION_VIEW.
	            Uri uri = Uri.parse(ReservationActivity.this.getString(R.string.url_qr_display)+qrPassword);
	            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	            startActivity(intent);
			} else {
				showErrorDialog(object);
			}
		 }
	}
	
}
