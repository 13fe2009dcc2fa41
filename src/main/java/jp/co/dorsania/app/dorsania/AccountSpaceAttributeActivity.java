/*
 * Fetches the user's space attributes from a server, lists them, and lets the user open account
 * screens for a chosen entry. Each onResume or reload tap shows a horizontal progress dialog and
 * starts a ListTask, which posts the line number, pattern and password from the "networkdoor"
 * preferences, collects the parsed entries on the UI thread and, on success, copies them into the
 * spaceAttributes list that backs the adapter. Tapping a row opens a two-item dialog leading to
 * AccountActivity or AccountBaseActivity with that entry's id. The action bar and the menu dialog
 * navigate elsewhere, and the menu can run a QrTask that fetches a QR password and opens it with a
 * view intent.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorsania.app.dorsania.base.Connection;
import jp.co.dorsania.app.dorsania.base.DataBinder;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSpaceAttributeActivity 
	extends Activity 
	implements 
	View.OnClickListener,
	AdapterView.OnItemClickListener {

	/**
	 * Created on the UI thread; ListTask uses it to dismiss the progress dialog one second after a
	 * successful load.
	 */
	private Handler handler = new Handler();	
	/**
	 * Current progress dialog, replaced by showAccessDialog whenever it is absent or not showing,
	 * and dismissed from ListTask.onPostExecute through the activity reference.
	 */
	private ProgressDialog progress = null;

	/**
	 * Shared by reference with the adapter, so ListTask clears and refills it in place and then
	 * calls notifyDataSetChanged instead of assigning a new list; onItemClick indexes this same
	 * list by row position.
	 */
	private List<SpaceAttribute> spaceAttributes = new ArrayList<SpaceAttribute>();	
	private SpaceAttributeAdapter adapter = null;
	
	/**
	 * Reset to 0 whenever a new dialog is built and set to 100 only on a successful load; no step
	 * in between changes it.
	 */
	private int progressNumber = 0;

	/**
	 * One element of the server's "space_attributes" array; either field is null when the JSON
	 * value is missing or null, because both are read through getJSONString.
	 */
	private static class SpaceAttribute implements Serializable {
		private static final long serialVersionUID = 1L;
		public String spaceAttributeId = null;
		public String spaceAttributeName = null;
	}
	/**
	 * Hides the logo in favour of the title text and shows the active image on the reservation
	 * button, which in onClick reopens this same activity. The list shows list_empty whenever the
	 * adapter is empty, including before the first load finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space_attribute_account);

		findViewById(R.id.title_logo).setVisibility(View.INVISIBLE);
		findViewById(R.id.title_text).setVisibility(View.VISIBLE);		
		((TextView) findViewById(R.id.title_text)).setText("\u4e88\u7d04");
		
		findViewById(R.id.actionbar_btn_back).setVisibility(View.INVISIBLE);
		((ImageView) findViewById(R.id.actionbar_btn_reservation)).setImageResource(R.drawable.actionbar_btn_reservation_active);
						
		// The adapter receives spaceAttributes itself, so in-place changes become visible after
		// notifyDataSetChanged.
		adapter = new SpaceAttributeAdapter(this, spaceAttributes);		
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(findViewById(R.id.list_empty));
				
		findViewById(R.id.actionbar_btn_reload).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_main).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_reservation).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_favorite).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_menu).setOnClickListener(this);
	}

	/**
	 * Reloads on every resume, which covers the first start and every return from a screen
	 * launched here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showAccessDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Shows the custom menu dialog instead; returning false keeps the system options menu from
	 * being displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		showMenuDialog();
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The reload button reruns showAccessDialog, while the reservation button starts a new
	 * instance of this activity rather than refreshing this one.
	 */
	public void onClick(View v) {
		switch(v.getId()) {	 	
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
			default:
				break;
		}
	}
	
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The position maps directly onto spaceAttributes because the list is only changed on the
    	// UI thread in ListTask.onPostExecute, immediately followed by notifyDataSetChanged.
    	SpaceAttribute spaceAttribute = spaceAttributes.get(position);
    	if (spaceAttribute != null) {
    		showMapBaseMenuDialog(spaceAttribute);
    	}
    }
	
	/**
	 * Opens PatternActivity with the boolean extra "reset" set to true; reached through menu item
	 * 6.
	 */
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
	
	/**
	 * The id is passed under the key "spaceAttributeId" and may be null when the server sent no
	 * id.
	 */
	private void startAccountActivity(String spaceAttributeId) {
		Intent intent = new Intent(this, AccountActivity.class);
		intent.putExtra("spaceAttributeId", spaceAttributeId);
		startActivity(intent);
	}
	
	/**
	 * Same extra key and the same possible null value as startAccountActivity; only the target
	 * activity differs.
	 */
	private void startAccountBaseActivity(String spaceAttributeId) {
		Intent intent = new Intent(this, AccountBaseActivity.class);
		intent.putExtra("spaceAttributeId", spaceAttributeId);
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
	
	/**
	 * If a dialog is already showing it is kept as it is, but a new ListTask is started on every
	 * call either way.
	 */
	private void showAccessDialog() {
		if (progress == null || progress.isShowing() == false) {
			progressNumber = 0;
			progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMax(100);
			progress.setCancelable(true);
			progress.setTitle(R.string.main_list_dialog_title);
			progress.setMessage(getString(R.string.password_access_dialog_msg));
			// The cancel listener is empty, so cancelling only hides the dialog; the task keeps
			// running and its onPostExecute still updates the list and this dialog.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			progress.show();			
		}			
		// A stored line number takes precedence; the telephony line number is read only when none
		// is saved and can itself be null. Pattern and password are null when never saved and are
		// sent as they are.
		SharedPreferences sharedPreferences = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
		String lineNumber = sharedPreferences.getString("lineNumber", null);
		if (lineNumber == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			lineNumber = tm.getLine1Number();
		}
		String pattern = sharedPreferences.getString("pattern", null);		
		String password = sharedPreferences.getString("password", null);
		// The public fields must be set before execute because doInBackground reads them on a
		// worker thread.
		ListTask task = new ListTask();
		task.lineNumber = lineNumber;
		task.pattern = pattern;
		task.password = password;
		task.execute();
	}

	/**
	 * Uses the same line-number lookup as showAccessDialog and formats the result into the message
	 * string; the single button only closes the dialog.
	 */
	private void showLineNumberDialog() {
		SharedPreferences sharedPreferences = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
		String lineNumber = sharedPreferences.getString("lineNumber", null);
		if (lineNumber == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			lineNumber = tm.getLine1Number();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_linenumber_dialog_title);
		builder.setMessage(String.format(getString(R.string.main_linenumber_dialog_msg), lineNumber));				
		builder.setNegativeButton(R.string.main_linenumber_dialog_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});					
		builder.create().show();		
	}

	/**
	 * The item count depends on qr_flag: 9 items with QR at index 7 and close at 8, otherwise 8
	 * items with close at 7. For example, with qr_flag false a tap on index 7 skips the QR branch
	 * and reaches finish.
	 */
	private void showMenuDialog() {
		SharedPreferences sharedPreferences = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
		// Declared final so the click listener can read the value captured when the dialog was
		// built.
		final boolean qr_flag = sharedPreferences.getBoolean("qr_flag", false);
		String[] items = null;
		if (qr_flag) {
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
		if (qr_flag) {			
			items[7] = getString(R.string.main_menu_dialog_item_qr);
			items[8] = getString(R.string.main_menu_dialog_item_close);
		} else {
			items[7] = getString(R.string.main_menu_dialog_item_close);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_menu_dialog_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 carries the reload label but starts MainActivity rather than reloading
				// this list.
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
				} else if (which == 7 && qr_flag == true) {
					showQrCode();
				} else if (which == 7) {
					finish();	
				} else if (which == 8) {
					finish();	
				}
			}
		});					
		builder.create().show();		
	}
	
	/**
	 * The entry is final so the listener can read its id after the dialog has been shown.
	 */
	private void showMapBaseMenuDialog(final SpaceAttribute spaceAttribute) {		
		String[] items = new String[2];
		items[0] = getString(R.string.main_menu_dialog_item_account);
		items[1] = getString(R.string.main_menu_dialog_item_account_base);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_menu_dialog_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startAccountActivity(spaceAttribute.spaceAttributeId);
				} else if (which == 1) {
					startAccountBaseActivity(spaceAttribute.spaceAttributeId);
				}
			}
		});					
		builder.create().show();		
	}

	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_err_dialog_title);
		builder.setMessage(message);				
		// A null listener makes the button just dismiss the dialog.
		builder.setPositiveButton(R.string.main_err_dialog_btn_ok, null);					
		builder.create().show();		
	}
	
	/**
	 * Collects the same credentials as showAccessDialog but runs QrTask, with no progress dialog.
	 */
	private void showQrCode() {		
		SharedPreferences sharedPreferences = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
		String lineNumber = sharedPreferences.getString("lineNumber", null);
		if (lineNumber == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			lineNumber = tm.getLine1Number();
		}
		String pattern = sharedPreferences.getString("pattern", null);		
		String password = sharedPreferences.getString("password", null);
		QrTask task = new QrTask();
		task.lineNumber = lineNumber;
		task.pattern = pattern;
		task.password = password;
		task.execute();				
	}
	
	/**
	 * Returns null on success, with qrPassword set, or an error message otherwise; onPostExecute
	 * branches on that result on the UI thread.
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
				// The body is a single form-style field, "json=" followed by the serialized
				// request object.
				StringEntity entity = new StringEntity("json=" + json.toString());
				String url = getString(R.string.url_api_qr_gets);				
				Connection connection = new Connection(AccountSpaceAttributeActivity.this);
				connection.post(url, entity);
				// A non-200 reply, a status other than "0" or any exception, including a missing
				// key since getString throws JSONException, all end in an error message.
				if (connection.getStatusCode() == HttpStatus.SC_OK) {
					String result = connection.getString();
					json = new JSONObject(result);
					String status = json.getString("status");
					if (status.equals("0") == true) {
						qrPassword = json.getString("qr_password");
						return null;
					} else {
						String message = json.getString("message");
						if (message == null) {
							message = getString(R.string.main_err_dialog_msg_default);
						}
						return message;
					}					
				} else {			
					return getString(R.string.main_err_dialog_msg_default);
				}
			} catch (Exception e) {
				return getString(R.string.main_err_dialog_msg_default);
			}
		}

		@Override
		protected void onPostExecute(String message) {
			if (message == null) {
				// qrPassword is appended directly to the url_qr_display string and opened with
				// ACTION_VIEW, so another app handles the display.
				Uri uri = Uri.parse(getString(R.string.url_qr_display) + qrPassword);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);					
				startActivity(intent);
			} else {
				showErrorDialog(message);
			}
		}
	    
	}	
	
	/**
	 * Entries are gathered in tempPanels and copied into spaceAttributes only when the whole
	 * response parses, so a failure partway through commits none of them; the list is cleared
	 * instead.
	 */
	private class ListTask extends AsyncTask<Void, SpaceAttribute, String> {
		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		
		private ArrayList<SpaceAttribute> tempPanels = null;
		
		@Override
		protected void onPreExecute() {
			// Built on the UI thread before doInBackground starts, so each task run begins with an
			// empty collection.
			tempPanels = new ArrayList<SpaceAttribute>();
		}		
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				JSONObject json = new JSONObject();
				json.put("user_id", lineNumber);
				json.put("key_pattern", pattern);
				json.put("key_password", password);
				StringEntity entity = new StringEntity("json=" + json.toString());
				String url = getString(R.string.url_api_account_lists);				
				Connection connection = new Connection(AccountSpaceAttributeActivity.this);
				connection.post(url, entity);
				if (connection.getStatusCode() == HttpStatus.SC_OK) {
					String result = connection.getString();
					json = new JSONObject(result);
					String status = json.getString("status");
					if (status.equals("0") == true) {
						// Each object is published as soon as it is parsed, and onProgressUpdate
						// appends it on the UI thread; an array of 3 objects gives 3
						// publishProgress calls and 3 entries on success. A non-object element
						// throws and falls to the default message.
						JSONArray array = json.getJSONArray("space_attributes");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							SpaceAttribute spaceAttribute = new SpaceAttribute();
							spaceAttribute.spaceAttributeId = getJSONString(object, "space_attribute_id");
							spaceAttribute.spaceAttributeName = getJSONString(object, "space_attribute_name");
							publishProgress(spaceAttribute);
						}
						return null;
					} else {
						String message = json.getString("message");
						if (message == null) {
							message = getString(R.string.main_err_dialog_msg_default);
						}
						return message;
					}					
				} else {			
					return getString(R.string.main_err_dialog_msg_default);
				}
			} catch (Exception e) {
				return getString(R.string.main_err_dialog_msg_default);
			}
		}

		@Override
		protected void onProgressUpdate(SpaceAttribute... progress) {
			// Each publishProgress call passes one entry; an empty call or a null entry adds
			// nothing.
			if (progress.length > 0) {				
				SpaceAttribute panelData = progress[0];
				if (panelData != null) {
					tempPanels.add(panelData);
				}
			}
		}
				
		@Override
		protected void onPostExecute(String message) {
			if (message == null) {
				// The bar jumps to 100 and the new list is shown at once, while the dialog stays
				// up for one more second through the handler before it is dismissed.
				progressNumber = 100;
				AccountSpaceAttributeActivity.this.progress.setProgress(progressNumber);					
				spaceAttributes.clear();
				spaceAttributes.addAll(tempPanels);
				adapter.notifyDataSetChanged();	 	        
				handler.postDelayed(new Runnable() {
					public void run() {			        		
						AccountSpaceAttributeActivity.this.progress.dismiss();
					}
				}, 1000);
			} else {
				// On failure the dialog closes at once and the list is emptied, so the empty view
				// appears behind the error dialog.
				AccountSpaceAttributeActivity.this.progress.dismiss();
				spaceAttributes.clear();
				adapter.notifyDataSetChanged();
				showErrorDialog(message);
			}
		}
	    
	}
	
	/**
	 * Keeps its own reference to the list given to super and reads rows from it; row views come
	 * from the DataBinder singleton using list_account_item.
	 */
	private static class SpaceAttributeAdapter extends ArrayAdapter<SpaceAttribute> {
		
		private Context context = null;
		private int layoutId = 0;
		private List<SpaceAttribute> items = null;
		
		DataBinder binder = DataBinder.getInstance();
		
		public SpaceAttributeAdapter(Context context, List<SpaceAttribute> items){
			super(context, R.layout.list_account_item, items);
			this.context = context;
			this.layoutId = R.layout.list_account_item;
			this.items = items;
		}
		
		/**
		 * A recycled convertView skips inflation, but bindView runs on every call, so the name
		 * text is always reset for the new position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
					convertView = newView(context, position, parent);
				}
				bindView(convertView, context, position);
			return convertView;
		}
		
		private View newView(Context context, int position, ViewGroup parent){
			View view = binder.getView(context, parent, layoutId);
			return view;
		}
		
		private void bindView(View view, Context context, int position){
			// Reads the shared list by position, so the row matches the entry onItemClick looks up
			// for the same position.
			SpaceAttribute item = items.get(position);
			binder.setTextView(view, R.id.list_item_name, item.spaceAttributeName);
		}		
		
	}	
	
	// Returns null for missing or JSON-null values instead of the string "null"
	private String getJSONString(JSONObject json, String key) throws JSONException {
		if (json.isNull(key) == true) {
			return null;
		} else {
			return json.getString(key);
		}
	}
	
}
