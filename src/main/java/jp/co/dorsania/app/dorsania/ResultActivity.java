/*
 * Shows a result screen with the back and reload buttons hidden, then after three seconds opens
 * MailActivity and finishes itself.
 */
package jp.co.dorsania.app.dorsania;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class ResultActivity extends Activity {

	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);

		// アクションバーのボタンを非表示
		findViewById(R.id.actionbar_btn_back).setVisibility(View.INVISIBLE);
		findViewById(R.id.actionbar_btn_reload).setVisibility(View.INVISIBLE);
		
		// 3秒遅らせてアクティビティ遷移
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				changeActivityToMain();
			}
			
		}, 3000);
		
	}
	
	@Override
	protected void onDestroy() {
		// The delayed move to the mail screen must not run once the user has left this screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * メール送信画面へ遷移する
	 */
	private void changeActivityToMain() {
		
		Intent intent = new Intent(this, MailActivity.class);
		// REORDER_TO_FRONT brings an existing MailActivity in the task forward instead of stacking
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		finish();
	}
}
