/*
 * Shows the user's favorite spaces in a list loaded from a server, and sends list taps, action-bar
 * buttons and a menu dialog on to other screens. Each resume or reload opens a horizontal progress
 * dialog and starts a ListTask. The task posts the stored credentials, turns each favorite row
 * into a Map on a worker thread and passes it to the UI thread through progress updates. On
 * success the buffered rows replace the shared maps list that MapAdapter reads. The menu can also
 * start a QrTask, which fetches a code and opens a viewer URL; both tasks dismiss the dialog held
 * in the shared progress field.
 */
package jp.co.dorsania.app.dorsania;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorsania.app.dorsania.base.Connection;
import jp.co.dorsania.app.dorsania.base.DataBinder;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the action bar and its own item listener for the
 * list. The maps list is shared between the adapter and the list task, and the progress field is
 * shared by both tasks and the reload path.
 */
public class FavoriteActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/** ハンドラ */
	private Handler handler = new Handler();
	/** プログレスダイアログ */
	private ProgressDialog progress = null;
	/** リストデータ配列 */
	private List<Map> maps = new ArrayList<Map>();
	/** アダプタ */
	private MapAdapter adapter = null;

	/** プログレスダイアログの進捗数 */
	private int progressNumber = 0;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);

		// タイトル設定
		findViewById(R.id.title_logo).setVisibility(View.INVISIBLE);
		// The logo is hidden and the text title is shown in the same header slot, and the favorite
		// button is given its active image to mark the current screen.
		findViewById(R.id.title_text).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.title_text)).setText("お気に入り");
		((ImageView)findViewById(R.id.actionbar_btn_favorite)).setImageResource(R.drawable.actionbar_btn_favorite_active);

		// アダプタ生成
		this.adapter = new MapAdapter(this, this.maps);

		// リスト設定
		ListView list = (ListView)findViewById(R.id.list);
		// The adapter wraps the same maps instance that ListTask later clears and refills, so a
		// notifyDataSetChanged call is enough to show new rows.
		list.setAdapter(this.adapter);
		list.setOnItemClickListener(this);
		// The empty view shows whenever maps has no rows, for example before the first load
		// finishes or when the server returns an empty favorite array.
		list.setEmptyView(findViewById(R.id.list_empty));

		// イベントリスナ設定
		findViewById(R.id.actionbar_btn_back).setOnClickListener(this);
		// All six action-bar buttons share onClick, which dispatches on the view id.
		findViewById(R.id.actionbar_btn_reload).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_main).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_reservation).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_favorite).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_menu).setOnClickListener(this);
	}

	/**
	 * Resume
	 */
	@Override
	protected void onResume() {
		// Loading in onResume rather than onCreate makes the list fetch again each time the screen
		// returns to the foreground, for example after coming back from the reservation calendar.
		super.onResume();

		// ロード
		this.showAccessDialog();
	}

	/**
	 * Pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * オプションメニュー生成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// オプションメニュー表示
		this.showMenuDialog();

		// Returning false keeps the system options menu from being shown, so the menu key only
		// opens the custom list dialog built by showMenuDialog.
		return false;
	}

	/**
	 * コンフィグ変更
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.actionbar_btn_back:
			finish();
			break;

		case R.id.actionbar_btn_reload:
			// ロード
			this.showAccessDialog();
			break;

		case R.id.actionbar_btn_main:
			// パネル一覧
			startMainActivity();
			break;

		case R.id.actionbar_btn_reservation:
			// 空間使用状況
			startAccountSpaceAttributeActivity();
			break;

		// This starts FavoriteActivity again through a plain intent with no flags, even though
		// this screen is already showing.
		case R.id.actionbar_btn_favorite:
			// お気に入り一覧
			startFavoriteActivity();
			break;

		case R.id.actionbar_btn_menu:
			// オプションメニュー
			this.showMenuDialog();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes maps directly, which lines up because the adapter was built on this
		// same list.
		Map item = this.maps.get(position);
		if(item != null) {
			// 予約カレンダーに遷移
			startReservationActivity(item);
		}
	}

	/**
	 * アカウント再取得
	 */
	private void startResetActivity() {
		Intent intent = new Intent(this, PatternActivity.class);
		// A boolean extra "reset" set to true is passed to PatternActivity.
		intent.putExtra("reset", true);
		startActivity(intent);
	}

	/**
	 * パネルリストに戻る
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);

		startActivity(intent);
	}

	/**
	 * お問い合わせ
	 */
	private void startMailActivity() {
		Intent intent = new Intent(this, MailActivity.class);

		startActivity(intent);
	}

	/**
	 * 空間使用状況
	 */
	private void startAccountSpaceAttributeActivity() {
		Intent intent = new Intent(this, AccountSpaceAttributeActivity.class);

		startActivity(intent);
	}

	/**
	 * メニュー
	 */
	private void startAccountActivity() {
		Intent intent = new Intent(this, AccountActivity.class);

		startActivity(intent);
	}

	/**
	 * Accountページ
	 */
	private void startAccountBaseActivity() {
		Intent intent = new Intent(this, AccountBaseActivity.class);

		startActivity(intent);
	}

	/**
	 * 自分の予約
	 */
	private void startReservationListActivity() {
		Intent intent = new Intent(this, ReservationListActivity.class);

		startActivity(intent);
	}

	/**
	 * お気に入り
	 */
	private void startFavoriteActivity() {
		Intent intent = new Intent(this, FavoriteActivity.class);

		startActivity(intent);
	}

	/**
	 * ロードダイアログ表示
	 */
	private void showAccessDialog() {
		// プログレスダイアログが表示中でなければ新たに準備する
		if(this.progress == null || this.progress.isShowing() == false) {
			// プログレスダイアログの準備
			this.progressNumber = 0;
			// A new dialog is built only when none is showing, so a reload pressed during a load
			// reuses the visible dialog but still starts a second ListTask. The progress counter
			// goes back to 0 for the new dialog.
			this.progress = new ProgressDialog(this);
			this.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// With a maximum of 100, the bar only moves from 0 straight to 100 when ListTask
			// succeeds. No step in between is ever set.
			this.progress.setMax(100);
			// Cancelling only closes the dialog through the empty listener; the running ListTask
			// goes on and still updates the list when it finishes.
			this.progress.setCancelable(true);
			this.progress.setTitle(R.string.main_list_dialog_title);
			this.progress.setMessage(getString(R.string.password_access_dialog_msg));
			this.progress.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}
			);
			this.progress.show();
		}

		// SharedPreferences
		SharedPreferences preferences = getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
		// A stored line number takes priority. The TelephonyManager value is read only when the
		// preference is absent.
		String lineNumber = preferences.getString("lineNumber", null);
		if(lineNumber == null) {
			// 電話番号を取得(Android SDK)
			TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			lineNumber = manager.getLine1Number();
		}
		String pattern = preferences.getString("pattern", null);
		String password = preferences.getString("password", null);

		// リストタスク生成
		ListTask task = new ListTask();
		// The credentials are copied into the task before execute, because doInBackground reads
		// them on a worker thread and has no access to the preferences.
		task.lineNumber = lineNumber;
		task.pattern = pattern;
		task.password = password;
		task.execute();
	}

	/**
	 * 予約カレンダーに遷移
	 * @param item
	 */
	private void startReservationActivity(Map item) {
		Intent intent = new Intent(this, ReservationActivity.class);
		// The four ids are passed as String extras and may be null when the server omitted them or
		// sent JSON null.
		intent.putExtra("mapId", item.mapId);
		intent.putExtra("groupId", item.groupId);
		intent.putExtra("baseId", item.baseId);
		intent.putExtra("spaceId", item.spaceId);
		startActivity(intent);
	}

	/**
	 * 電話番号の表示
	 */
	private void showLineNumberDialog() {
		// SharedPreferences
		SharedPreferences preferences = getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
		// Same lookup as in showAccessDialog: the stored preference first, then the SDK line
		// number.
		String lineNumber = preferences.getString("lineNumber", null);
		if(lineNumber == null) {
			// 電話番号を取得(Android SDK)
			TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			lineNumber = manager.getLine1Number();
		}

		// ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_linenumber_dialog_title);
		builder.setMessage(String.format(getString(R.string.main_linenumber_dialog_msg), lineNumber));
		builder.setNegativeButton(R.string.main_linenumber_dialog_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			};
		});

		// ダイアログ表示
		builder.create().show();
	}

	/**
	 * メニュー画面の表示
	 */
	private void showMenuDialog() {
		// SharedPreferences
		final SharedPreferences preferences = getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
		// The qr_flag preference decides whether a QR entry is added. The close entry is always
		// last, so the array holds 9 items with it and 8 without.
		final boolean qr_flag = preferences.getBoolean("qr_flag", false);

		// リスト項目作成
		String[] menu;
		if(qr_flag) {
			menu = new String[9];
		} else {
			menu = new String[8];
		}
		menu[0] = getString(R.string.main_menu_dialog_item_reload);
		menu[1] = getString(R.string.main_menu_dialog_item_account_space_attibute);
		menu[2] = getString(R.string.main_menu_dialog_item_favorite);
		menu[3] = getString(R.string.main_menu_dialog_item_reservation_list);
		menu[4] = getString(R.string.main_menu_dialog_item_linenumber);
		menu[5] = getString(R.string.main_menu_dialog_item_mail);
		menu[6] = getString(R.string.main_menu_dialog_item_reset);
		if(qr_flag) {
			menu[7] = getString(R.string.main_menu_dialog_item_qr);
			menu[8] = getString(R.string.main_menu_dialog_item_close);
		} else {
			menu[7] = getString(R.string.main_menu_dialog_item_close);
		}

		// ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_menu_dialog_title);
		builder.setItems(menu,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index is mapped to an action by position. Without QR, index 7 is
						// close; with QR, index 7 opens the QR code and index 8 is close. Index 0
						// starts MainActivity.
						if(which == 0) {
							// 空間選択
							startMainActivity();
						} else if(which == 1) {
							// 空間使用状況
							startAccountSpaceAttributeActivity();
						} else if(which == 2) {
							// お気に入り一覧
							startFavoriteActivity();
						} else if(which == 3) {
							// 予約一覧
							startReservationListActivity();
						} else if(which == 4) {
							// ユーザID
							showLineNumberDialog();
						} else if(which == 5) {
							// お問い合わせ
							startMailActivity();
						} else if(which == 6) {
							// アカウント再取得
							startResetActivity();
						} else if(which == 7 && qr_flag) {
							// QR解錠
							showQrCode();
						} else if(which == 7) {
							// 閉じる（QR無し）
							finish();
						} else if(which == 8) {
							// 閉じる（QR有り）
							finish();
						}
					}
				}
		);

		// ダイアログ表示
		builder.create().show();
	}

	/**
	 * エラーダイアログ
	 * @param msg
	 */
	private void showErrorDialog(String msg) {
		// ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_err_dialog_title);
		builder.setMessage(msg);
		// A null listener leaves the OK button with only the dialog's own dismiss behaviour.
		builder.setPositiveButton(R.string.main_err_dialog_btn_ok, null);

		// ダイアログ表示
		builder.create().show();
	}

	/**
	 * QRコードの読み込み
	 */
	private void showQrCode() {
		// SharedPreferences
		SharedPreferences preferences = getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
		// The credentials are looked up in the same order as for the list load before they are
		// handed to QrTask.
		String lineNumber = preferences.getString("lineNumber", null);
		if(lineNumber == null) {
			// 電話番号を取得
			TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			lineNumber = manager.getLine1Number();
		}
		String pattern = preferences.getString("pattern", null);
		String password = preferences.getString("password", null);

		// タスク生成
		QrTask task = new QrTask();
		task.lineNumber = lineNumber;
		task.pattern = pattern;
		task.password = password;
		// QrTask dismisses the shared progress dialog when it finishes, but it never shows one
		// itself.
		task.execute();
	}

	/**
	 * マップリストタスク
	 */
	private class ListTask extends AsyncTask<Void, Map, String> {
		/** 電話番号 */
		public String lineNumber = null;
		/** パターン */
		public String pattern = null;
		/** パスワード */
		public String password = null;

		/** パネルの一時保存 */
		private ArrayList<Map> tempPanels = null;

		/**
		 * 準備
		 */
		@Override
		protected void onPreExecute() {
			// A fresh buffer is made on the UI thread before each run, so rows from an earlier
			// load never mix with the new ones.
			this.tempPanels = new ArrayList<Map>();
		}

		/**
		 * バックエンド処理
		 */
		@Override
		protected String doInBackground(Void... params) {
			try {
				// JSON送信データの作成
				JSONObject json = new JSONObject();
				// With Android's org.json, putting a null value removes the key, so a missing line
				// number, pattern or password is left out of the request.
				json.put("user_id", this.lineNumber);
				json.put("key_pattern", this.pattern);
				json.put("key_password", this.password);

				// The body is the literal prefix "json=" followed by the JSON text, as one string
				// entity.
				StringEntity entity = new StringEntity("json=" + json.toString());

				// 送信用URL
				String url = getString(R.string.url_api_favorite_lists);

				// 認証チェック
				Connection con = new Connection(FavoriteActivity.this);
				con.post(url, entity);

				// ステータス取得
				int status = con.getStatusCode();
				// Only HTTP 200 goes on to parsing; any other status returns the default error
				// message.
				if(status == HttpStatus.SC_OK) {
					// 文字列取得
					String data = con.getString();

					// JSON変換
					JSONObject response = new JSONObject(data);
					// A "status" of "0" means success. A missing status key throws a
					// JSONException, which the catch below turns into the default message.
					if(response.getString("status").equals("0") == true) {
						JSONArray favorite = response.getJSONArray("favorite");
						// Each element of the favorite array becomes one Map and is published on
						// its own. An empty array publishes nothing and so ends in an empty list.
						for(int i=0; i<favorite.length(); i++) {
							JSONObject row = favorite.getJSONObject(i);

							// パネルを作成
							Map panel = new Map();
							// getJSONString gives null for absent or JSON-null fields, so a row
							// with missing ids still produces a panel.
							panel.groupId = getJSONString(row, "group_id");
							panel.mapId = getJSONString(row, "map_id");
							panel.baseId = getJSONString(row, "base_id");
							panel.spaceId = getJSONString(row, "space_id");
							panel.groupName = getJSONString(row, "group_name");
							panel.baseName = getJSONString(row, "base_name");
							panel.spaceName = getJSONString(row, "space_name");

							// パネル更新
							publishProgress(panel);
						}
					} else {
						// A non-zero status returns the server's message as the error text. A
						// missing message key throws and ends in the default message.
						String message = response.getString("message");
						return (message == null ? getString(R.string.main_err_dialog_msg_default) : message);
					}
				} else {
					return getString(R.string.main_err_dialog_msg_default);
				}
			} catch(Exception e) {
				// Any exception, whether JSON, encoding or from the connection, is reported only
				// as the default message. A non-null return always means failure.
				return getString(R.string.main_err_dialog_msg_default);
			}

			// A null return signals success to onPostExecute.
			return null;
		}

		/**
		 * 進捗更新
		 */
		@Override
		protected void onProgressUpdate(Map... values) {
			// 受け取ったパネルがあるか
			if(values.length > 0) {
				// Panels are buffered in tempPanels instead of maps, so the visible list is not
				// partly changed while the load runs, and a failed load leaves the earlier rows in
				// place.
				Map panel = values[0];

				// パネルをテンポラリに一時保管
				if(panel != null) {
					this.tempPanels.add(panel);
				}
			}
		}

		/**
		 * 終了処理
		 */
		@Override
		protected void onPostExecute(String error) {
			// 処理結果
			if(error == null) {
				// 100%に設定
				progressNumber = 100;
				// On success the bar is set to full, and the dialog stays visible for 1000 ms
				// before the handler dismisses it. On error it is dismissed at once and the error
				// dialog is shown.
				progress.setProgress(progressNumber);

				// パネル情報を入れ替える
				maps.clear();
				// The whole list is replaced in one step on the UI thread, right before the
				// adapter is notified.
				maps.addAll(tempPanels);

				// アダプタに反映
				adapter.notifyDataSetChanged();

				// ダイアログ閉じる
				handler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								// ダイアログ閉じる
								progress.dismiss();
							}
						},
						1000
				);
			} else {
				// ダイアログ閉じる
				progress.dismiss();

				// エラーダイアログ表示
				showErrorDialog(error);
			}
		}
	}

	/**
	 * QRコードの読み込タスク
	 */
	private class QrTask extends AsyncTask<Void, Void, String> {
		/** 電話番号 */
		public String lineNumber = null;
		/** パターン */
		public String pattern = null;
		/** パスワード */
		public String password = null;
		/** 一時保存 */
		public String qrPassword = null;

		/**
		 * バックエンド処理
		 */
		@Override
		protected String doInBackground(Void... params) {
			try {
				// JSON送信データの作成
				JSONObject json = new JSONObject();
				// The request is built the same way as in ListTask, but it is posted to the QR
				// endpoint.
				json.put("user_id", this.lineNumber);
				json.put("key_pattern", this.pattern);
				json.put("key_password", this.password);
				StringEntity entity = new StringEntity("json=" + json.toString());

				// 送信用URL
				String url = getString(R.string.url_api_qr_gets);

				// 認証チェック
				Connection con = new Connection(FavoriteActivity.this);
				con.post(url, entity);

				// ステータス取得
				int status = con.getStatusCode();
				if(status == HttpStatus.SC_OK) {
					// 文字列取得
					String data = con.getString();

					// JSON変換
					JSONObject response = new JSONObject(data);
					// On success the qr_password value is kept in a field, so that onPostExecute
					// can read it on the UI thread.
					if(response.getString("status").equals("0") == true) {
						// パスワード
						qrPassword = response.getString("qr_password");
					} else {
						// エラー表示
						String message = response.getString("message");
						return (message == null ? getString(R.string.main_err_dialog_msg_default) : message);
					}
				} else {
					return getString(R.string.main_err_dialog_msg_default);
				}
			} catch(Exception e) {
				return getString(R.string.main_err_dialog_msg_default);
			}

			return null;
		}

		/**
		 * 終了処理
		 */
		@Override
		protected void onPostExecute(String result) {
			// ダイアログ閉じる
			progress.dismiss();

			// 処理結果
			if(result == null) {
				// QRコード表示
				Uri uri = Uri.parse(getString(R.string.url_qr_display) + this.qrPassword);
				// The URL is the url_qr_display string with the QR password appended, opened with
				// ACTION_VIEW so any app that handles it can show the code.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				// エラーダイアログ表示
				showErrorDialog(result);
			}
		}
	}

	/**
	 * Mapアダプタ
	 */
	private static class MapAdapter extends ArrayAdapter<Map> {
		/** コンテキスト */
		private Context context = null;
		/** レイアウトID */
		private int layoutId = 0;
		/** アイテム配列 */
		private List<Map> items = null;

		/**
		 * A single DataBinder instance is shared across all adapters to inflate rows and set their
		 * text.
		 */
		DataBinder binder = DataBinder.getInstance();

		/**
		 * コンストラクタ
		 */
		public MapAdapter(Context context, List<Map> items) {
			// Passing items to the superclass makes the ArrayAdapter count and items follow the
			// same list that bindView reads.
			super(context, R.layout.list_favorite_item, items);

			this.context = context;
			this.layoutId = R.layout.list_favorite_item;
			// Keeping the same list reference lets bindView see whatever ListTask last put into
			// maps.
			this.items = items;
		}

		/**
		 * ビュー取得
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled convertView is reused and only newly created when there is none to reuse.
			if(view == null) {
				// ビュー生成
				view = newView(this.context, position, parent);
			}
			// Binding runs for every call, because a recycled view still shows the text of the row
			// it held before.
			bindView(view, this.context, position);

			return view;
		}

		/**
		 * 新規ビューを生成
		 */
		private View newView(Context context, int position, ViewGroup parent) {
			return this.binder.getView(context, parent, this.layoutId);
		}

		/**
		 * ビュー設定
		 */
		private void bindView(View view, Context context, int position) {
			// 表示データ取得
			Map item = this.items.get(position);
			// The detail line joins base and space with a colon, so base "A" with space "B" gives
			// "A:B". Java string concatenation turns a null name into the text "null".
			String detail = item.baseName + ":" + item.spaceName;

			// 表示設定
			this.binder.setTextView(view, R.id.list_item_title, item.groupName);
			this.binder.setTextView(view, R.id.list_item_name, detail);
		}
	}

	/**
	 * マップ情報
	 */
	private static class Map {
		/** グループID */
		public String groupId = null;
		/** マップID */
		public String mapId = null;
		/** 場所ID */
		public String baseId = null;
		/** 空間ID */
		public String spaceId = null;
		/** グループ名 */
		public String groupName = null;
		/** 場所名（場所部分） */
		public String baseName = null;
		/** 空間名（空間部分） */
		public String spaceName = null;
	}

	/**
	 * JSONの文字列取得
	 * @param json オブジェクト
	 * @param key キー
	 * @return null可
	 */
	private String getJSONString(JSONObject json, String key) throws JSONException {
		// isNull is true both for a missing key and for JSON null, so either case gives Java null
		// instead of an exception or the text "null". Other values are turned into strings, so the
		// number 12 gives "12".
		return (json.isNull(key) ? null : json.getString(key));
	}
}
