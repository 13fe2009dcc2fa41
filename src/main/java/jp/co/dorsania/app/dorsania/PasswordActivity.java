/*
 * Sets the password that goes with a pattern passed in by the previous screen, and registers both
 * with the server for the device's line number. Both fields must match and be at least four
 * characters before the register button is enabled. Clicking it validates the value and calls
 * showAccessDialog, which resolves the line number and starts UserRegistTask with the new
 * credentials and the previously saved ones. On success the credentials are written to the
 * "networkdoor" preferences. The screen then moves to the main screen when reset is true, or to
 * the result screen otherwise. On failure an error dialog sends the user back to the pattern
 * screen.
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
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.dorsania.app.dorsania.base.Connection;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/*
 * パスワード設定・編集画面
 */
public class PasswordActivity extends Activity implements
		View.OnClickListener, TextWatcher {

	/**
	 * Resolved in this order: intent extra, saved preference, then the device's line number; it is
	 * sent as user_id and saved on success.
	 */
	private String lineNumber = null;
	
	// プログレスダイアログ
	private ProgressDialog progress = null;
	
	/**
	 * newPattern comes only from the intent extra; newPassword is set from the input after
	 * validate passes.
	 */
	private String newPattern = null;
	private String newPassword = null;
	
	/**
	 * Also forwarded to the pattern screen on failure so that screen keeps the same mode.
	 */
	boolean reset = false; // falseの時はスタートからのパスワード登録

	EditText inputPassword = null;
	EditText confirmPassword = null;
	Button btnRegist = null;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		
		// タイトルバー＞戻るボタン
		findViewById(R.id.actionbar_btn_back).setVisibility(View.INVISIBLE);
		// タイトルバー＞再取得ボタン
		findViewById(R.id.actionbar_btn_reload).setVisibility(View.INVISIBLE);
		
		btnRegist = (Button)findViewById(R.id.password_btn_regist);
		btnRegist.setEnabled(false);
		
		// 各種イベント処理登録
		findViewById(R.id.password_btn_regist).setOnClickListener(this); // 登録
		findViewById(R.id.password_btn_reset).setOnClickListener(this); // クリア
		
		inputPassword = (EditText)findViewById(R.id.password_input);
		confirmPassword = (EditText)findViewById(R.id.password_confirm);
		
		inputPassword.addTextChangedListener(this);
		confirmPassword.addTextChangedListener(this);
		
		// Intentからパラメータを取得
		Bundle params = getIntent().getExtras();
		// Without extras, newPattern stays null and reset stays false.
		if (params != null) {
			newPattern = params.getString("pattern");
			reset = params.getBoolean("reset", false);
			if (reset) {
				// ナビバーを非表示にする
				findViewById(R.id.navibar).setVisibility(View.GONE);
			}
			lineNumber = params.getString("lineNumber");
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_btn_regist:
			String password = this.inputPassword.getText().toString();
			if (validate(password)) {
				this.newPassword = password;
				// サーバへ登録
				showAccessDialog();
			}
			break;
		case R.id.password_btn_reset:
			this.inputPassword.setText("");
			this.confirmPassword.setText("");
			// カーソル移動
			this.inputPassword.requestFocus();
			break;
		}
	}

	/* (非 Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	/* (非 Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/* (非 Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String pass = this.inputPassword.getText().toString();
		String confirm =this.confirmPassword.getText().toString();
		// Example: "1234" and "1234" enable the button; "123" and "123", or "1234" and "1235",
		// leave it disabled.
		btnRegist.setEnabled(pass.equals(confirm) && pass.length()>=4);
	}

	/**
	 * 認証情報を保存
	 * @param pattern パターン
	 * @param password パスワード
	 * @param lineNumber 電話番号
	 */
	private void saveAuthInfo(String pattern, String password, String lineNumber) {
		// These keys are the ones MailActivity reads to authenticate its requests.
		SharedPreferences pref = getSharedPreferences("networkdoor", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("pattern", pattern);
		editor.putString("password", password);
		editor.putString("lineNumber", lineNumber);
		editor.commit();
	}
	
	/**
	 * パスワードのバリデート
	 * @return true:入力値が正しい,false:入力値が正しくない
	 */
	private boolean validate(String pass) {
		// The button state already requires four characters, but the length is checked again here;
		// a short value shows a notice and returns false.
		if (pass.length() < 4) {
			// Noticeダイアログを表示する
			showNoticeDialog("パスワードは4文字以上で設定してください。");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * プログレスダイアログを表示して、WebAPIにアクセスする。
	 */
	private void showAccessDialog() {
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.setTitle(R.string.password_access_dialog_title);
		progress.setMessage(getString(R.string.password_access_dialog_msg));
		progress.show();
		
		// SharedPreferencesから設定保存情報を取得
		SharedPreferences prefs = getSharedPreferences("networkdoor", MODE_PRIVATE);
		// The old credentials are read before anything is saved and sent as prev_key_*; on a first
		// registration they default to "".
		String pattern = prefs.getString("pattern", "");
		String password = prefs.getString("password", "");

		// Fall back to the saved number and then to the device's line number only when no number
		// came from the intent.
		if (this.lineNumber == null) {
			this.lineNumber = prefs.getString("lineNumber", null);
		}
		if (this.lineNumber == null) {
			// 端末の電話番号を取得
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			this.lineNumber = mTelephonyMgr.getLine1Number();
		}
		
		// WebAPIにアクセスして認証処理を行う
		UserRegistTask task = new UserRegistTask();
		task.lineNumber = this.lineNumber;
		task.pattern = this.newPattern;
		task.password = this.newPassword;
		task.lastPattern = pattern;
		task.lastPassword = password;
		task.execute();
	}
	
	/**
	 * Noticeダイアログを表示する
	 * @param msg メッセージ
	 */
	private void showNoticeDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_notice_dialog_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.password_err_dialog_btn_ok, null);
		builder.create().show();
	}

	/**
	 * エラーダイアログを表示する
	 * @param msg メッセージ
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_err_dialog_title);
		builder.setMessage(msg);
		// Pressing OK returns to the pattern screen, so after a failure the pattern and password
		// are entered again.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				changeActivityToPattern();
			}
		};
		builder.setPositiveButton(R.string.password_err_dialog_btn_ok, listener);
		builder.create().show();
	}

	/**
	 * ユーザー登録タスク
	 */
	private class UserRegistTask extends AsyncTask<Void, Void, String> {

		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		public String lastPattern = "";
		public String lastPassword = "";

		@Override
		protected String doInBackground(Void ... arg0) {
			try {
				// ===== JSONパラメータ準備 =====
				// ユーザーID
				JSONObject obj = new JSONObject();
				// org.json's put drops a key whose value is null, so a null line number or pattern
				// is omitted from the body instead of being sent.
				obj.put("user_id", this.lineNumber);
				obj.put("key_pattern", this.pattern);
				obj.put("key_password", this.password);
				obj.put("prev_key_pattern", this.lastPattern);
				obj.put("prev_key_password", this.lastPassword);

				// ===== WebAPIリクエスト準備 =====
				String jsonStr = obj.toString();
				String bodyJson = "json=" + jsonStr;
				StringEntity se = new StringEntity(bodyJson);
				String url = getString(R.string.url_api_user_regists);
				Connection con = new Connection(PasswordActivity.this);
				con.post(url, se);
				// 正常応答のチェック
				if (con.getStatusCode() == Connection.OK) {
				    obj = new JSONObject(con.getString());
				    // Status "0" is success and yields null; other statuses yield the server's
				    // message, and HTTP or parse failures yield the default error text.
				    if (obj.getString("status").equals("0")) {
				    	// 認証成功
				    	return null;
				    } else {
				    	// 認証失敗
				    	String msg = obj.getString("message");
				    	if (msg == null) {
				    		msg = getString(R.string.password_err_dialog_msg_default);
				    	}
				    	return msg;
				    }
				} else {
					return getString(R.string.password_err_dialog_msg_default);
				}
			} catch (Exception e) {
				return getString(R.string.password_err_dialog_msg_default);
			}
		}
		
		@Override
		protected void onPostExecute(String msg) {
			progress.dismiss();
			// Credentials are saved only after the server accepts them; reset then decides between
			// the main screen and the result screen.
			if (msg == null) {
				// 認証情報を保存
				saveAuthInfo(this.pattern, this.password, this.lineNumber);
				// 認証成功
		    	if (reset) {
		    		// メイン画面へ戻る
		    		changeActivityToMain();
		    	} else {
		    		// 結果画面へ
		    		changeActivityToResult();
		    	}
			} else {
				// 認証失敗
				showErrorDialog(msg);
			}
		}

	}
	
	/**
	 * メイン画面へ遷移
	 */
	private void changeActivityToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	/**
	 * パターン設定画面へ遷移
	 */
	private void changeActivityToPattern() {
		Intent intent = new Intent(this, PatternActivity.class);
		// Passes on the line number resolved in this screen along with the reset mode.
		intent.putExtra("lineNumber", this.lineNumber);
		intent.putExtra("reset", reset);
		startActivity(intent);
		finish();
	}

	/**
	 * 結果画面へ遷移
	 */
	private void changeActivityToResult() {
		// Starts the result screen with no extras and removes this screen.
		Intent intent = new Intent(this, ResultActivity.class);
		startActivity(intent);
		finish();
	}
	
}
