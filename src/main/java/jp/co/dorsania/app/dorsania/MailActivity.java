/*
 * Lets the user view, register or test-send a mail address that is tied to the pattern, password
 * and line number saved in the shared "networkdoor" preferences. On creation the screen shows the
 * locally stored address and immediately starts a GET request so the server's copy replaces it.
 * Text changes re-run the two validators to enable the register and test buttons. Each button
 * click copies the validated input into the mail field and then calls showAccessDialog. That
 * method opens a non-cancelable spinner and starts one of three AsyncTasks, whose onPostExecute
 * dismisses the spinner and shows a result dialog or stores the address.
 */
package jp.co.dorsania.app.dorsania;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import jp.co.dorsania.app.dorsania.base.Connection;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/*
 * メールアドレス登録・編集画面
 */
public class MailActivity extends Activity
		implements View.OnClickListener, TextWatcher {
	
	/**
	 * Chooses which task showAccessDialog starts: GET when the screen opens, REGIST and CHECK from
	 * the two buttons.
	 */
	enum AccessType {
		CHECK, // テストメール送信
		REGIST, // 追加／編集
		GET // パターン＆パスワードから取得
	}
	// プログレスダイアログ
	private ProgressDialog progress = null;
	
	/**
	 * Address that is handed to the next task; it must be updated before showAccessDialog is
	 * called because the method copies it into the task at that moment.
	 */
	private String mail = null;
	
	EditText inputMail = null; // メールアドレス入力
	Button btnRegist = null; // 追加／編集ボタン
	Button btnCheck = null; // テストメール送信
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail);
		
		// タイトルバー調整
		findViewById(R.id.title_logo).setVisibility(View.INVISIBLE);
		findViewById(R.id.title_text).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title_text)).setText("メールアドレス登録");
		// タイトルバー＞再取得ボタン
		findViewById(R.id.actionbar_btn_reload).setVisibility(View.INVISIBLE);
		
		// メール登録ボタン：表示はするが非活性
		btnRegist = (Button)findViewById(R.id.password_btn_regist);
		// Both buttons start disabled; the setText call below fires afterTextChanged, which then
		// enables them according to the stored address.
		btnRegist.setEnabled(false);
		
		// テストメール送信ボタン：表示はするが非活性
		btnCheck = (Button)findViewById(R.id.password_btn_check);
		btnCheck.setEnabled(false);
		
		// 各種イベント処理登録
		findViewById(R.id.password_btn_regist).setOnClickListener(this); // メール登録
		findViewById(R.id.password_btn_reset).setOnClickListener(this); // クリア
		findViewById(R.id.actionbar_btn_back).setOnClickListener(this); // 戻る
		findViewById(R.id.password_btn_check).setOnClickListener(this); // テスト送信
		
		// メールアドレス
		inputMail = (EditText)findViewById(R.id.password_input);
		inputMail.addTextChangedListener(this);
		
		// SharedPreferencesから設定保存情報を取得
		SharedPreferences prefs =
				getSharedPreferences("networkdoor", MODE_PRIVATE);
		// メール
		mail = prefs.getString("mail", "");
		// Fires afterTextChanged, so setBtnEnabled runs once for the saved value before the GET
		// request starts.
		inputMail.setText(mail);
		
		// サーバから最新のメールアドレス登録データを取得
		showAccessDialog(AccessType.GET);
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
	 * )
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to the main screen through changeActivityToMain instead of reaching
		// super's default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // メイン画面へ遷移
			changeActivityToMain();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_back: // 戻るボタン：メイン画面へ戻る
			changeActivityToMain();
			break;
		case R.id.password_btn_reset: // クリアボタン
			inputMail.setText("");
			// カーソル移動
			inputMail.requestFocus();
			break;
		case R.id.password_btn_regist: // メール登録ボタン
			// validate also accepts an empty field, so registering an empty address is possible;
			// this.mail changes only when the input passes.
			String mail = inputMail.getText().toString();
			if (validate(mail)) {
				this.mail = mail;
				// サーバへメール登録
				showAccessDialog(AccessType.REGIST);
			}
			break;
		case R.id.password_btn_check: // テストメール送信
			// This assigns the local variable declared in the register case, because all cases
			// share the switch block's scope; it is always assigned before it is read here.
			mail = inputMail.getText().toString();
			if (validate(mail)) {
				this.mail = mail;
				// サーバへテストメール登録
				showAccessDialog(AccessType.CHECK);
			}
			break;
		}
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit, including the programmatic setText calls in onCreate, the clear
		// button and MailGetTask, so the button states always follow the field.
		setBtnEnabled(inputMail.getText().toString());
	}
	
	/**
	 * 認証情報を保存
	 * 
	 * @param mail メールアドレス
	 */
	private void saveAuthInfo(String mail) {
		// Persists with commit(), which writes synchronously, and keeps this.mail in step so the
		// next request sends the same address.
		SharedPreferences pref =
				getSharedPreferences("networkdoor", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("mail", mail);
		editor.commit();
		this.mail = mail;
	}
	
	/**
	 * メールアドレスバリデート（空欄も可）
	 * 
	 * @param mail 入力値
	 * @return true:入力値が正しい,false:入力値が正しくない
	 */
	private boolean validate(String mail) {
		return Pattern.compile(
				"^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$").matcher(
				mail).find()
				|| mail.length() == 0;
	}
	
	/**
	 * メールアドレスバリデート
	 * 
	 * @param mail 入力値
	 * @return true:入力値が正しい,false:入力値が正しくない
	 */
	private boolean validateMailCheck(String mail) {
		// メールアドレス必須バリデート
		return Pattern.compile(
				"^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$").matcher(
				mail).find()
				? true
				: false;
	}
	
	/**
	 * 各種ボタン活性／非活性のセット
	 * 
	 * @param mail メールアドレス
	 */
	private void setBtnEnabled(String mail) {
		if (validate(mail)) { // メール登録
			btnRegist.setEnabled(true);
		} else {
			btnRegist.setEnabled(false);
		}
		if (validateMailCheck(mail)) { // テストメール送信
			btnCheck.setEnabled(true);
		} else {
			btnCheck.setEnabled(false);
		}
	}
	
	/**
	 * プログレスダイアログを表示して、WebAPIにアクセスする。
	 */
	private void showAccessDialog(AccessType type) {
		// A fresh spinner replaces the field on every call; because it cannot be cancelled, it
		// closes only in the started task's onPostExecute.
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.setTitle(R.string.mail_access_dialog_title);
		progress.setMessage(getString(R.string.mail_access_dialog_msg));
		progress.show();
		
		// SharedPreferencesから設定保存情報を取得
		SharedPreferences prefs =
				this.getSharedPreferences("networkdoor", MODE_PRIVATE);
		// Credentials saved by PasswordActivity; without them pattern and password default to ""
		// and lineNumber to null, and org.json's put drops a key whose value is null.
		String pattern = prefs.getString("pattern", "");
		String password = prefs.getString("password", "");
		String lineNumber = prefs.getString("lineNumber", null);
		
		// WebAPIにアクセスして認証処理を行う
		if (type == AccessType.REGIST) { // メールアドレス登録
			// Each task receives its own copies of the credentials and address before execute()
			// starts it, so later edits to the field do not change a request in flight.
			MailRegistTask task = new MailRegistTask();
			task.lineNumber = lineNumber;
			task.pattern = pattern;
			task.password = password;
			task.mail = mail;
			task.execute();
		} else if (type == AccessType.CHECK) { // テストメール送信
			MailCheckTask task = new MailCheckTask();
			task.lineNumber = lineNumber;
			task.pattern = pattern;
			task.password = password;
			task.mail = mail;
			task.execute();
		} else if (type == AccessType.GET) { // メールアドレス取得
			MailGetTask task = new MailGetTask();
			task.lineNumber = lineNumber;
			task.pattern = pattern;
			task.password = password;
			// The GET task never sends this value; its doInBackground overwrites it with the
			// address returned by the server.
			task.mail = mail;
			task.execute();
		}
	}
	
	/**
	 * Noticeダイアログを表示する
	 * 
	 * @param msg メッセージ
	 */
	private void showNoticeDialog(String msg) {
		// The OK button only closes this dialog; the user stays on this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mail_notice_dialog_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.password_err_dialog_btn_ok, null);
		builder.create().show();
	}
	
	/**
	 * Moveダイアログを表示する
	 * 
	 * @param msg メッセージ
	 */
	private void showMoveDialog(String msg) {
		// Unlike the notice dialog, pressing OK here leaves for the main screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mail_notice_dialog_title);
		builder.setMessage(msg);
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeActivityToMain();
					}
				};
		builder.setPositiveButton(R.string.password_err_dialog_btn_ok, listener);
		builder.create().show();
	}
	
	/**
	 * エラーダイアログを表示する
	 * 
	 * @param msg メッセージ
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mail_err_dialog_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.mail_err_dialog_btn_ok, null);
		builder.create().show();
	}
	
	/**
	 * メール登録タスク
	 */
	private class MailRegistTask extends AsyncTask<Void, Void, String> {
		
		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		public String mail = "";
		
		@Override
		protected String doInBackground(Void... arg0) {
			try {
				// ===== JSONパラメータ準備 =====
				// ユーザーID
				JSONObject obj = new JSONObject();
				obj.put("user_id", lineNumber);
				obj.put("key_pattern", pattern);
				obj.put("key_password", password);
				obj.put("mail", mail);
				
				// ===== WebAPIリクエスト準備 =====
				String jsonStr = obj.toString();
				String bodyJson = "json=" + jsonStr;
				StringEntity se = new StringEntity(bodyJson);
				String url = getString(R.string.url_api_mail_regists);
				Connection con = new Connection(MailActivity.this);
				con.post(url, se);
				// 正常応答のチェック
				if (con.getStatusCode() == Connection.OK) {
					obj = new JSONObject(con.getString());
					if (obj.getString("status").equals("0")) {
						// 認証成功
						return null;
					} else {
						// 認証失敗
						String msg = obj.getString("message");
						if (msg == null) {
							msg = getString(R.string.mail_err_dialog_msg_default);
						}
						return msg;
					}
				} else {
					return getString(R.string.mail_err_dialog_msg_default);
				}
			} catch (Exception e) {
				return getString(R.string.mail_err_dialog_msg_default);
			}
		}
		
		@Override
		protected void onPostExecute(String msg) {
			// Runs on the UI thread after doInBackground; the spinner is dismissed first so the
			// result dialog is not left behind it.
			progress.dismiss();
			// The address is stored only on success, so a failed registration leaves the saved
			// address unchanged.
			if (msg == null) {
				// 認証情報を保存
				saveAuthInfo(mail);
				// 認証成功
				showMoveDialog(getString(R.string.mail_notice_dialog_msg_regist));
			} else {
				// 認証失敗
				showErrorDialog(msg);
			}
		}
		
	}
	
	/**
	 * テストメール送信タスク
	 */
	private class MailCheckTask extends AsyncTask<Void, Void, String> {
		
		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		public String mail = "";
		
		@Override
		protected String doInBackground(Void... arg0) {
			// Same request and status handling as registration but sent to the check URL; the
			// outcome never changes the stored address.
			try {
				// ===== JSONパラメータ準備 =====
				// ユーザーID
				JSONObject obj = new JSONObject();
				obj.put("user_id", lineNumber);
				obj.put("key_pattern", pattern);
				obj.put("key_password", password);
				obj.put("mail", mail);
				
				// ===== WebAPIリクエスト準備 =====
				String jsonStr = obj.toString();
				String bodyJson = "json=" + jsonStr;
				StringEntity se = new StringEntity(bodyJson);
				String url = getString(R.string.url_api_mail_checks);
				Connection con = new Connection(MailActivity.this);
				con.post(url, se);
				// 正常応答のチェック
				if (con.getStatusCode() == Connection.OK) {
					obj = new JSONObject(con.getString());
					if (obj.getString("status").equals("0")) {
						// 認証成功
						return null;
					} else {
						// 認証失敗
						String msg = obj.getString("message");
						if (msg == null) {
							msg = getString(R.string.mail_err_dialog_msg_default);
						}
						return msg;
					}
				} else {
					return getString(R.string.mail_err_dialog_msg_default);
				}
			} catch (Exception e) {
				return getString(R.string.mail_err_dialog_msg_default);
			}
		}
		
		@Override
		protected void onPostExecute(String msg) {
			progress.dismiss();
			if (msg == null) {
				// テストメール送信：成功
				showNoticeDialog(getString(R.string.mail_notice_dialog_msg_check));
			} else {
				// テストメール送信：失敗
				showErrorDialog(msg);
			}
		}
		
	}
	
	/**
	 * メールアドレス取得タスク
	 */
	private class MailGetTask extends AsyncTask<Void, Void, String> {
		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		public String mail = "";
		
		@Override
		protected String doInBackground(Void... arg0) {
			try {
				// ===== JSONパラメータ準備 =====
				// ユーザーID
				JSONObject obj = new JSONObject();
				// Only the credentials are sent; the server looks up the address from them.
				obj.put("user_id", lineNumber);
				obj.put("key_pattern", pattern);
				obj.put("key_password", password);
				// ===== WebAPIリクエスト準備 =====
				String jsonStr = obj.toString();
				String bodyJson = "json=" + jsonStr;
				StringEntity se = new StringEntity(bodyJson);
				String url = getString(R.string.url_api_mail_gets);
				Connection con = new Connection(MailActivity.this);
				con.post(url, se);
				// 正常応答のチェック
				if (con.getStatusCode() == Connection.OK) {
					obj = new JSONObject(con.getString());
					if (obj.getString("status").equals("0")) {
						// 認証成功⇒メール：mail
						mail = obj.getString("mail");
						return null;
					} else {
						// 認証失敗
						String msg = obj.getString("message");
						if (msg == null) {
							msg = getString(R.string.mail_err_dialog_msg_default);
						}
						return msg;
					}
				} else {
					return getString(R.string.mail_err_dialog_msg_default);
				}
			} catch (Exception e) {
				return getString(R.string.mail_err_dialog_msg_default);
			}
		}
		
		@Override
		protected void onPostExecute(String msg) {
			progress.dismiss();
			if (msg == null) {
				// メール取得：成功
				inputMail.setText(mail);
				saveAuthInfo(mail);
			} else {
				// メール取得：失敗
				showErrorDialog(msg);
			}
		}
		
	}
	
	/**
	 * メイン画面へ遷移
	 */
	private void changeActivityToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
		// new one, and finish removes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
}
