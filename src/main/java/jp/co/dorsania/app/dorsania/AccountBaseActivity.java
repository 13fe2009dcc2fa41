/*
 * Shows the list of bases for the space attribute passed in the launching intent, and lets the
 * user open one to reserve it. On resume or reload, showAccessDialog shows a progress dialog and
 * starts a ListTask with the stored line number, pattern and password. The task posts to the
 * account list API and streams each parsed base to the UI thread, then swaps the collected rows
 * into the shared maps list that MapAdapter renders. The action bar buttons and the menu dialog
 * start other screens, and the menu can also fetch a QR password through QrTask and open it in a
 * viewer.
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
import android.graphics.Bitmap;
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

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorsania.app.dorsania.base.Connection;
import jp.co.dorsania.app.dorsania.base.DataBinder;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountBaseActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Handler				handler					= new Handler();
	private ProgressDialog		progress				= null;
	/**
	 * Backing list shared with adapter by reference, so clearing or refilling it and then calling
	 * notifyDataSetChanged is how the ListView is updated.
	 */
	private List<Map>			maps					= new ArrayList<Map>();
	private MapAdapter			adapter					= null;
	/**
	 * Progress bar value; reset to 0 when a new dialog is created and set to 100 only when a load
	 * succeeds.
	 */
	private int					progressNumber			= 0;
	/**
	 * Taken from the launching intent and forwarded both to the list request and to
	 * ReservationActivity; stays null if the extra is absent.
	 */
	private String				spaceAttributeId		= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_base);
		findViewById(R.id.title_logo).setVisibility(View.INVISIBLE);
		findViewById(R.id.title_text).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.title_text)).setText("拠点名から選択");
		((ImageView)findViewById(R.id.actionbar_btn_reservation)).setImageResource(R.drawable.actionbar_btn_reservation_active);

		Intent intent = getIntent();
		spaceAttributeId = intent.getStringExtra("spaceAttributeId");
		adapter = new MapAdapter(this, maps);
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The empty view appears whenever maps is empty, for example before the first load
		// finishes or after an error clears the list.
		listView.setEmptyView(findViewById(R.id.list_empty));
		findViewById(R.id.actionbar_btn_back).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_reload).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_main).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_reservation).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_favorite).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_menu).setOnClickListener(this);			
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the list is fetched again each time, not only
		// on first creation.
		showAccessDialog();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		showMenuDialog();
		// Returning false keeps the system options menu from being displayed; the custom menu
		// dialog is shown in its place.
		return false;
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
		case R.id.actionbar_btn_reload:
			showAccessDialog();
			break;
		case R.id.actionbar_btn_main:
			startMainActivity();
			break;
		case R.id.actionbar_btn_reservation:
			startAccountSpaceAttributeActivity();
			break;
		case R.id.actionbar_btn_favorite:
			startFavoriteActivity();
			break;
		case R.id.actionbar_btn_menu:
			showMenuDialog();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes maps directly because the adapter wraps that same list.
		Map map = maps.get(position);
		if(map != null) {
			showOpenBaseList(map);
		}
	}

	private void startResetActivity() {
		Intent intent = new Intent(this, PatternActivity.class);
		intent.putExtra("reset", true);
		startActivity(intent);
	}
	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	private void startMailActivity() {
		Intent intent = new Intent(this, MailActivity.class);
		startActivity(intent);
	}
	private void startAccountSpaceAttributeActivity() {
		Intent intent = new Intent(this, AccountSpaceAttributeActivity.class);
		startActivity(intent);
	}
	private void startAccountActivity() {
		Intent intent = new Intent(this, AccountActivity.class);
		startActivity(intent);
	}
	private void startAccountBaseActivity() {
		Intent intent = new Intent(this, AccountBaseActivity.class);
		startActivity(intent);
	}
	private void startReservationListActivity() {
		Intent intent = new Intent(this, ReservationListActivity.class);
		startActivity(intent);
	}
	private void startFavoriteActivity() {
		Intent intent = new Intent(this, FavoriteActivity.class);
		startActivity(intent);
	}
	private void showAccessDialog() {
		// Update Progress Dialog
		if(progress == null || !progress.isShowing()) {
			progressNumber = 0;
			progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMax(100);
			progress.setCancelable(true);
			progress.setTitle(R.string.main_list_dialog_title);
			progress.setMessage(getString(R.string.password_access_dialog_msg));
			// Cancelling only closes the dialog; the running task goes on and its onPostExecute
			// still updates and dismisses this dialog object.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			progress.show();
		}

		// A line number saved in preferences takes priority; the telephony line number is only
		// read when none is stored.
		SharedPreferences prefs = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
		String lineNumber = prefs.getString("lineNumber", null);
		if(lineNumber == null) {
			TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			lineNumber = tel.getLine1Number();
		}
		String pattern = prefs.getString("pattern", null);
		String password = prefs.getString("password", null);
		
		// A fresh task is built per call because an AsyncTask instance can be executed only once.
		ListTask task = new ListTask();
		task.lineNumber = lineNumber;
		task.pattern = pattern;
		task.password = password;
		task.spaceAttributeId = spaceAttributeId;
		task.execute();
	}
	private void showOpenBaseList(Map map) {
		Intent intent = new Intent(this, ReservationActivity.class);
		intent.putExtra("baseId", map.baseId);
		intent.putExtra("spaceAttributeId", spaceAttributeId);
		startActivity(intent);
	}
	private void showLineNumberDialog() {
		SharedPreferences prefs = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
		String lineNumber = prefs.getString("lineNumber", null);
		if(lineNumber == null) {
			TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			lineNumber = tel.getLine1Number();
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.main_linenumber_dialog_title);
		dialog.setMessage(String.format(getString(R.string.main_linenumber_dialog_msg), lineNumber));
		dialog.setNegativeButton(R.string.main_linenumber_dialog_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create().show();
	}
	private void showMenuDialog() {
		SharedPreferences prfs = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
		final boolean qrFlag = prfs.getBoolean("qr_flag", false);
		
		// The array length depends on the QR flag, which shifts what index 7 means in the click
		// handler below.
		final String[] items;
		if(qrFlag) {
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
		if(qrFlag) {
			items[7] = getString(R.string.main_menu_dialog_item_qr);
			items[8] = getString(R.string.main_menu_dialog_item_close);
		} else {
			items[7] = getString(R.string.main_menu_dialog_item_close);
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.main_menu_dialog_title);
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 starts MainActivity; with qrFlag set, index 7 fetches the QR code and 8
				// closes, otherwise index 7 closes this screen.
				if(which == 0) {
					startMainActivity();
				} else if(which == 1) {
					startAccountSpaceAttributeActivity();
				} else if(which == 2) {
					startFavoriteActivity();
				} else if(which == 3) {
					startReservationListActivity();
				} else if(which == 4) {
					showLineNumberDialog();
				} else if(which == 5) {
					startMailActivity();
				} else if(which == 6) {
					startResetActivity();
				} else if(which == 7 && qrFlag) {
					showQrCode();
				} else if(which == 7) {
					finish();
				} else if(which == 8) {
					finish();
				}
			}
		});
		dialog.create().show();
	}
	private void showErrorDialog(String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.password_err_dialog_title);
		dialog.setMessage(msg);
		dialog.setPositiveButton(R.string.main_err_dialog_btn_ok, null);
		dialog.create().show();
	}
	private void showQrCode() {
		SharedPreferences prefs = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
		String lineNumber = prefs.getString("lineNumber", null);
		if(lineNumber == null) {
			TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			lineNumber = tel.getLine1Number();
		}
		String pattern = prefs.getString("pattern", null);
		String password = prefs.getString("password", null);
		
		QrTask task = new QrTask();
		task.lineNumber = lineNumber;
		task.pattern = pattern;
		task.password = password;
		task.execute();
	}
	
	private String getJSONString(JSONObject json, String key) throws JSONException {
		// isNull is true both for an absent key and for a JSON null, so either case yields null
		// instead of an exception.
		if(json.isNull(key)) {
			return null;
		} else {
			return json.getString(key);
		}
	}

	/**
	 * Fetches a QR password in the background; doInBackground returns null on success, leaving
	 * qrPassword set, or an error message to display.
	 */
	private class QrTask extends AsyncTask<Void, Void, String> {
		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		public String qrPassword = null;

		@Override
		protected String doInBackground(Void... params) {
			try {
				JSONObject json = new JSONObject();  
				json.put("user_id", lineNumber);
				json.put("key_pattern", pattern);
				json.put("key_password", password);
				// The request body is the JSON text prefixed with "json=", sent as a single string
				// entity.
				StringEntity input = new StringEntity("json=" + json.toString());
				String url = getString(R.string.url_api_qr_gets);
				Connection con = new Connection(AccountBaseActivity.this);
				con.post(url, input);
				if(con.getStatusCode() == Connection.OK) {
					String s = con.getString();
					JSONObject result = new JSONObject(s);	
					// A "status" of "0" means success; a missing field or malformed reply throws
					// and falls to the catch, which returns the default message.
					if(result.getString("status").equals("0")) {
						qrPassword = result.getString("qr_password");
						return null;
					} else {
						String msg = result.getString("message");
						if(msg == null) {
							msg = getString(R.string.main_err_dialog_msg_default);
						}
						return msg;
					}
				} else {
					return getString(R.string.main_err_dialog_msg_default);
				}
			} catch(Exception e) {
				return getString(R.string.main_err_dialog_msg_default);
			}
		}
		@Override
		protected void onPostExecute(String result) {
			if(result == null) {
				// The viewer URI is the display URL resource with the fetched QR password
				// appended, opened with ACTION_VIEW by whatever app handles it.
				Uri uri = Uri.parse(getString(R.string.url_qr_display) + qrPassword);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				showErrorDialog(result);
			}
		}
	}

	/**
	 * Loads the base list; rows are published one by one and buffered, and the visible list
	 * changes only in onPostExecute.
	 */
	private class ListTask extends AsyncTask<Void, Map, String> {
		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		public String spaceAttributeId = null;
		/**
		 * Buffer filled on the UI thread, so a failed load never leaves a partial list in maps.
		 */
		private ArrayList<Map> tempPanels = null;

		@Override
		protected void onPreExecute() {
			// Created on the UI thread before doInBackground starts, so onProgressUpdate always
			// has a list to add to.
			tempPanels = new ArrayList<Map>();
		}
		@Override
		protected String doInBackground(Void... params) {
			try {
				JSONObject json = new JSONObject();  
				json.put("user_id", lineNumber);
				json.put("key_pattern", pattern);
				json.put("key_password", password);
				json.put("space_attribute_id", spaceAttributeId);
				StringEntity input = new StringEntity("json=" + json.toString());
				String url = getString(R.string.url_api_account_lists);
				Connection con = new Connection(AccountBaseActivity.this);
				con.post(url, input);
				if(con.getStatusCode() == Connection.OK) {
					String s = con.getString();
					JSONObject result = new JSONObject(s);	
					if(result.getString("status").equals("0")) {
						// Each base's image is downloaded synchronously with the same Connection
						// before the row is published; for three bases whose second image throws
						// an IOException, three rows still appear and the second has no image.
						JSONArray arr = result.getJSONArray("bases");
						for(int n=0; n<arr.length(); n++) {
							JSONObject obj = arr.getJSONObject(n);
							Map map = new Map();
							map.baseName = getJSONString(obj, "base_name");
							map.baseId = getJSONString(obj, "base_id");
							String image = getJSONString(obj, "base_image");
							// Only IOException is caught here; any other exception reaches the
							// outer catch and aborts the entire list with the default message.
							try {
								con.load(image);
								if(con.getStatusCode() == Connection.OK) {
									map.baseImage = con.getBitmap();
								}
							} catch(IOException e) {
							}
							// Hands the row to onProgressUpdate on the UI thread, where rows are
							// appended in server order.
							publishProgress(map);
						}
						return null;
					} else {
						String msg = result.getString("message");
						if(msg == null) {
							msg = getString(R.string.main_err_dialog_msg_default);
						}
						return msg;
					}
				} else {
					return getString(R.string.main_err_dialog_msg_default);
				}
			} catch(Exception e) {
				return getString(R.string.main_err_dialog_msg_default);
			}
		}
		@Override
		protected void onProgressUpdate(Map... params) {
			// Guards against an empty or null argument; each publishProgress call in this task
			// passes exactly one row.
			if(params.length > 0) {
				Map map = params[0];
				if(map != null) {
					tempPanels.add(map);
				}
			}
		}
		@Override
		protected void onPostExecute(String result) {
			if(result == null) {
				// On success the bar jumps to 100, the buffered rows replace the old list, and the
				// dialog closes after 1000 ms so the full bar is seen.
				progressNumber = 100;
				progress.setProgress(progressNumber);
				maps.clear();
				maps.addAll(tempPanels);
				adapter.notifyDataSetChanged();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
					}
				}, 1000L);
			} else {
				// On failure the list is cleared so the empty view shows, and the server message
				// or the default text is shown in a dialog.
				progress.dismiss();
				maps.clear();
				adapter.notifyDataSetChanged();
				showErrorDialog(result);
			}
		}
	}
	
	/**
	 * One row of the list: display name and image, plus the base id passed to ReservationActivity.
	 */
	private static class Map implements Serializable {
		private static final long	serialVersionUID	= 1L;
		public String baseName = null;
		public String baseId = null;
		public Bitmap baseImage = null;

		public Map() {
		}
	}
	
	/**
	 * Renders maps rows using the list_account_base_item layout through the shared DataBinder.
	 */
	private static class MapAdapter extends ArrayAdapter<Map> {
		private Context				context				= null;
		private int					layoutId			= 0;
		private List<Map>	items				= null;
		DataBinder binder = DataBinder.getInstance();

		public MapAdapter(Context context, List<Map> items) {
			super(context, R.layout.list_account_base_item, items);
			this.context = context;
			this.layoutId = R.layout.list_account_base_item;
			this.items = items;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled row views are reused and only rebound, so bindView must set every field,
			// including a null image, to avoid showing stale data.
			if(view == null) {
				view = newView(context, position, parent);
			}
			bindView(view, context, position);
			return view;
		}
		private View newView(Context context, int position, ViewGroup parent) {
			View view = binder.getView(context, parent, layoutId);
			return view;
		}
		private void bindView(View view, Context context, int position) {
			// Reads from the same list the activity mutates, so positions match maps after each
			// notifyDataSetChanged.
			Map map = items.get(position);
			binder.setTextView(view, R.id.list_item_name, map.baseName);
			binder.setImageView(view, R.id.list_item_img, map.baseImage);
		}
	}
}
