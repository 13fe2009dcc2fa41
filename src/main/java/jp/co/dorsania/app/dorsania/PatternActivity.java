/*
 * Lets the user draw an unlock pattern by dragging across a grid of nine buttons, then hands the
 * pattern on to PasswordActivity. onTouchEvent tests each touch event the activity receives
 * against every button and records each newly touched button's digit once, in order, in
 * patternArray. The register button is enabled once four or more digits are recorded, and the
 * reset button clears the grid and the list. The mail label shows a spinner and runs MailSendTask,
 * which posts the line number to an API off the UI thread; its onPostExecute dismisses that
 * spinner and shows a notice or an error dialog. The "reset" and "lineNumber" extras read in
 * onCreate decide which views are hidden and what is forwarded.
 */
package jp.co.dorsania.app.dorsania;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import jp.co.dorsania.app.dorsania.base.Connection;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class PatternActivity extends Activity implements View.OnClickListener {

	/**
	 * プログレスバー
	 */
	private ProgressDialog progress = null;

	/**
	 * 電話番号
	 */
	private String lineNumber = null;

	/**
	 * パターンアレイ
	 */
	ArrayList<String> patternArray = null;

	/**
	 * リセット
	 */
	boolean reset = false;

	/**
	 * 登録ボタン
	 */
	Button btnRegist = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern);

        // Back and reload are hidden, so this screen offers no way out except registering.
        findViewById(R.id.actionbar_btn_back).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar_btn_reload).setVisibility(View.INVISIBLE);
        
        btnRegist = (Button)findViewById(R.id.password_btn_regist);
        // Stays disabled until onTouchEvent has recorded at least four digits.
        btnRegist.setEnabled(false);
        findViewById(R.id.password_btn_regist).setOnClickListener(this);
        findViewById(R.id.password_btn_reset).setOnClickListener(this);

        findViewById(R.id.pattern_label_send_mail).setOnClickListener(this);

        patternArray = new ArrayList<String>();

        /*
         * パラメータ取得
         */
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
        	reset = bundle.getBoolean("reset", false);
        	if(reset){
        		// In reset mode the mail label is hidden, so showAccessDialog can't be reached
        		// from this screen.
        		findViewById(R.id.navibar).setVisibility(View.GONE);
        		findViewById(R.id.pattern_label_send_mail).setVisibility(View.GONE);
        	}
        	lineNumber = bundle.getString("lineNumber");
        }
     
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.password_btn_reset:  // パターンリセット
			findViewById(R.id.pattern_btn1).setBackgroundResource(R.drawable.pattern_btn_enable);
			findViewById(R.id.pattern_btn2).setBackgroundResource(R.drawable.pattern_btn_enable);
			findViewById(R.id.pattern_btn3).setBackgroundResource(R.drawable.pattern_btn_enable);
			findViewById(R.id.pattern_btn4).setBackgroundResource(R.drawable.pattern_btn_enable);
			findViewById(R.id.pattern_btn5).setBackgroundResource(R.drawable.pattern_btn_enable);
			findViewById(R.id.pattern_btn6).setBackgroundResource(R.drawable.pattern_btn_enable);
			findViewById(R.id.pattern_btn7).setBackgroundResource(R.drawable.pattern_btn_enable);
			findViewById(R.id.pattern_btn8).setBackgroundResource(R.drawable.pattern_btn_enable);
			findViewById(R.id.pattern_btn9).setBackgroundResource(R.drawable.pattern_btn_enable);
			// A new empty list replaces the old one, so the next drag starts a fresh pattern and
			// registration is disabled again until four digits are recorded.
			patternArray = new ArrayList<String>();
			btnRegist.setEnabled(false);
			break;
		case R.id.password_btn_regist:  // パターン登録
			// Joins the digits in touch order; touching buttons 1, 5, 9 and 6 gives "1596".
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<patternArray.size(); i++) {
				sb.append(patternArray.get(i));
			}
			String pattern = sb.toString();
			Intent intent = new Intent(this, PasswordActivity.class);
			intent.putExtra("pattern", pattern);
			intent.putExtra("reset", reset);
			if(lineNumber != null) {
				intent.putExtra("lineNumber", lineNumber);
			}
			startActivity(intent);
			// Finishes this screen so pressing back from PasswordActivity doesn't return to a
			// half-drawn grid.
			finish();
			break;
		case R.id.pattern_label_send_mail:
			showAccessDialog();
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All nine buttons are checked on every event, so one drag can pick up several buttons
		// across successive move events.
		View view = null;

		view = findViewById(R.id.pattern_btn1);
		if(checkMoveInside(event, view)) {
			// The contains check keeps a button from being added twice when the drag passes back
			// over it.
			if(!patternArray.contains("1")) {
				view.setBackgroundResource(R.drawable.pattern_btn_pressed);
				patternArray.add("1");
				// Re-evaluated after every new digit, so the button switches on as the fourth
				// distinct button is touched.
				btnRegist.setEnabled(patternArray.size() >= 4);
			}
		}

		view = findViewById(R.id.pattern_btn2);
		if(checkMoveInside(event, view)) {
			if(!patternArray.contains("2")) {
				view.setBackgroundResource(R.drawable.pattern_btn_pressed);
				patternArray.add("2");
				btnRegist.setEnabled(patternArray.size() >= 4);
			}
		}

		view = findViewById(R.id.pattern_btn3);
		if(checkMoveInside(event, view)) {
			if(!patternArray.contains("3")) {
				view.setBackgroundResource(R.drawable.pattern_btn_pressed);
				patternArray.add("3");
				btnRegist.setEnabled(patternArray.size() >= 4);
			}
		}

		view = findViewById(R.id.pattern_btn4);
		if(checkMoveInside(event, view)) {
			if(!patternArray.contains("4")) {
				view.setBackgroundResource(R.drawable.pattern_btn_pressed);
				patternArray.add("4");
				btnRegist.setEnabled(patternArray.size() >= 4);
			}
		}

		view = findViewById(R.id.pattern_btn5);
		if(checkMoveInside(event, view)) {
			if(!patternArray.contains("5")) {
				view.setBackgroundResource(R.drawable.pattern_btn_pressed);
				patternArray.add("5");
				btnRegist.setEnabled(patternArray.size() >= 4);
			}
		}

		view = findViewById(R.id.pattern_btn6);
		if(checkMoveInside(event, view)) {
			if(!patternArray.contains("6")) {
				view.setBackgroundResource(R.drawable.pattern_btn_pressed);
				patternArray.add("6");
				btnRegist.setEnabled(patternArray.size() >= 4);
			}
		}

		view = findViewById(R.id.pattern_btn7);
		if(checkMoveInside(event, view)) {
			if(!patternArray.contains("7")) {
				view.setBackgroundResource(R.drawable.pattern_btn_pressed);
				patternArray.add("7");
				btnRegist.setEnabled(patternArray.size() >= 4);
			}
		}

		view = findViewById(R.id.pattern_btn8);
		if(checkMoveInside(event, view)) {
			if(!patternArray.contains("8")) {
				view.setBackgroundResource(R.drawable.pattern_btn_pressed);
				patternArray.add("8");
				btnRegist.setEnabled(patternArray.size() >= 4);
			}
		}

		view = findViewById(R.id.pattern_btn9);
		if(checkMoveInside(event, view)) {
			if(!patternArray.contains("9")) {
				view.setBackgroundResource(R.drawable.pattern_btn_pressed);
				patternArray.add("9");
				btnRegist.setEnabled(patternArray.size() >= 4);
			}
		}

		// Returns true so the activity keeps getting the rest of the gesture's events.
		return true;
	}

	/**
	 * Compares the event point with the view's rectangle, taken from its position in the window
	 * plus its width and height. The bounds are strict, so for a button at x=100 with width 50 a
	 * touch at x=100 or x=150 is outside and x=101 to 149 is inside.
	 */
	private boolean checkMoveInside(MotionEvent event, View view) {

        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        int x = loc[0];
        int y = loc[1];
        int w = view.getWidth();
        int h = view.getHeight();

        return event.getX() > x && event.getX() < x + w &&
        		event.getY() > y && event.getY() < y + h;
	}
	
	/**
	 * メール送信
	 */
	private void showAccessDialog() {

		/*
		 * プログレスバー表示
		 */
		progress = new ProgressDialog(this);
		// Not cancelable, so the user must wait until MailSendTask's onPostExecute dismisses it.
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.setTitle(R.string.password_access_dialog_title);
		progress.setMessage(this.getString(R.string.password_access_dialog_msg));
		progress.show();

		/*
		 * 携帯電話番号取得
		 */
		String lineNumber = this.lineNumber;
		// The local copy shadows the field; the fallback number from TelephonyManager is used for
		// this request only and isn't stored.
		if(lineNumber == null) {
			String serviceName = Context.TELEPHONY_SERVICE;
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(serviceName);
			lineNumber = telephonyManager.getLine1Number();
		}

		MailSendTask task = new MailSendTask();
		task.lineNumber = lineNumber;
		task.execute();
	}
	
	/* 通知ダイアログ */
	private void showNoticeDialog(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_notice_dialog_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.password_err_dialog_btn_ok, null);
		builder.create().show();
	}
	
	/* エラーダイアログ */
	private void showErrorDialog(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_err_dialog_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.password_err_dialog_btn_ok, null);
		builder.create().show();
	}

	/**
	 * メール送信タスク
	 */
	private class MailSendTask extends AsyncTask<Void, Void, String> {
		/**
		 * Must be set before execute(), because doInBackground reads it on the worker thread.
		 */
		public String lineNumber = null;
		@Override
		protected String doInBackground(Void... params) {

			// Returns null on success, or else the text to show in the error dialog.
			try {
				JSONObject json = new JSONObject();
				json.put("user_id", lineNumber);
	
				// The body is the literal prefix "json=" followed by the JSON text.
				StringEntity entity = new StringEntity("json=" + json.toString());
				String url = PatternActivity.this.getString(R.string.url_api_mail_sends);
				Connection hc = new Connection(PatternActivity.this);
				hc.post(url, entity);
	
				if (hc.getStatusCode() == HttpStatus.SC_OK) {
					String result = hc.getString();
					JSONObject jsonResult = new JSONObject(result);				
					String status = jsonResult.getString("status");
					// A status of "0" counts as success; any other status takes the server's
					// "message".
					if(status.equals("0")) {
						return null;
					} else {
						String msg = jsonResult.getString("message");
						if(msg==null) {
							msg = PatternActivity.this.getString(R.string.password_err_dialog_msg_default);
						}
						return msg;
					}
				} else {
					// Any HTTP status other than 200 gets the default error text.
					return PatternActivity.this.getString(R.string.password_err_dialog_msg_default);
				}
			} catch(Exception e) {
				// Any exception, including a network failure or a missing "status" or "message"
				// key, becomes the default error text, so onPostExecute always gets either null or
				// a message.
				return PatternActivity.this.getString(R.string.password_err_dialog_msg_default);
			}
		 }

		/**
		 * タスク終了
		 */
		@Override
		protected void onPostExecute(String object) {
			
			// Runs on the UI thread, which is why the progress dialog can be dismissed here.
			progress.dismiss();

			if (object == null) {
				showNoticeDialog(PatternActivity.this.getString(R.string.pattern_notice_dialog_msg));
			} else {
				showErrorDialog(object);
			}
		}		
	}
	

}
