/*
 * Shows the maps a user can reserve from, fetched from a server, and lets a tapped map open the
 * base selection screen. Each resume and each reload button press runs showAccessDialog, which
 * reads the stored credentials and starts a ListTask. That task parses the response on a worker
 * thread and hands each map to the UI thread, then replaces the shared maps list behind MapAdapter
 * only when the whole response succeeds. The progress field is shared between showAccessDialog and
 * the task's completion. A custom menu dialog replaces the options menu, and one of its items can
 * run QrTask to open a QR display URL.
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

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so this one object handles every action bar button and every
 * list row tap.
 */
public class AccountActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener
{
	/**
	 * Created when the activity is constructed on the UI thread, so its delayed runnables run
	 * there; used only to dismiss the progress dialog after a short pause.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays null until the first load; ListTask.onPostExecute dismisses whatever dialog this
	 * points to when it finishes.
	 */
	private ProgressDialog progress = null;

	/**
	 * The same list instance is handed to MapAdapter, so changing it here and calling
	 * notifyDataSetChanged redraws the rows; it must only be changed on the UI thread.
	 */
	private List<Map> maps = new ArrayList<Map>();
	private MapAdapter adapter = null;
	/**
	 * Reset to 0 whenever a new dialog is built and set to 100 on a successful load; no other
	 * value is assigned.
	 */
	private int progressNumber = 0;
	
	/**
	 * May be null if the launching intent lacked the extra; it is passed unchanged both to the
	 * list request and to the next screen.
	 */
	private String spaceAttributeId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        
        findViewById(R.id.title_logo).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_text).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.title_text)).setText("地図から選択");
        ((ImageView)findViewById(R.id.actionbar_btn_reservation)).setImageResource(R.drawable.actionbar_btn_reservation_active);
        
        this.spaceAttributeId = getIntent().getStringExtra("spaceAttributeId");
        this.adapter = new MapAdapter(this,this.maps);
        ListView listview = (ListView)findViewById(R.id.list);
        listview.setAdapter(this.adapter);
        listview.setOnItemClickListener(this);
        // The empty view is shown whenever maps is empty, for example before the first load ends
        // or after an error clears the list.
        listview.setEmptyView(findViewById(R.id.list_empty));

        findViewById(R.id.actionbar_btn_back).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_reload).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_main).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_reservation).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_favorite).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_menu).setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on first start and on every return to the foreground, so the list is fetched again
        // each time.
        showAccessDialog();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Returning false keeps the system options menu from showing; the menu key opens the
    	// custom dialog instead.
    	showMenuDialog();
        return false;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
    public void onClick(View v)
    {
		// IDs not listed here fall through and do nothing.
		switch(v.getId())
		{
			case R.id.actionbar_btn_back:
				finish();
				break;
				
			case R.id.actionbar_btn_menu:
				showMenuDialog();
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
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes maps directly, which is valid only because the adapter is backed by
        // that same list.
        Map item = this.maps.get(position);
        if(item != null)
        {
	        this.showOpenBaseList(item);
        }
	}

    private void startResetActivity()
    {
    	Intent intent = new Intent(this,PatternActivity.class);
    	intent.putExtra("reset", true);
		startActivity(intent);
    }
    
    private void startMainActivity()
    {
    	Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
    }
    
    private void startMailActivity()
    {
    	Intent intent = new Intent(this,MailActivity.class);
    	startActivity(intent);
    }
    
    private void startAccountSpaceAttributeActivity()
    {
    	Intent intent = new Intent(this,AccountSpaceAttributeActivity.class);
    	startActivity(intent);
    }

    private void startAccountActivity()
    {
    	Intent intent = new Intent(this,AccountActivity.class);
    	startActivity(intent);
    }

    private void startAccountBaseActivity()
    {
    	Intent intent = new Intent(this,AccountBaseActivity.class);
    	startActivity(intent);
    }

    private void startReservationListActivity()
    {
    	Intent intent = new Intent(this,ReservationListActivity.class);
    	startActivity(intent);
    }

    private void startFavoriteActivity()
    {
    	Intent intent = new Intent(this,FavoriteActivity.class);
    	startActivity(intent);
    }

    private void showAccessDialog()
    {
    	// A new dialog is built only when none is showing, so a reload during a load reuses the
    	// visible dialog while still starting a second ListTask.
    	if(this.progress == null || this.progress.isShowing() == false)
    	{
	    	this.progressNumber = 0;
	    	this.progress = new ProgressDialog(this);
	    	this.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	this.progress.setMax(100);
	    	this.progress.setCancelable(true);
	    	this.progress.setTitle(R.string.main_list_dialog_title);
	    	this.progress.setMessage(getString(R.string.password_access_dialog_msg));
	    	
	    	this.progress.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
	    		@Override
	    		public void onCancel(DialogInterface dialog)
	    		{
	    		}
	    	});
	    	this.progress.show();
    	}

    	// The stored line number takes priority; the device's own line number is the fallback and
    	// may itself be null or empty.
    	SharedPreferences prefs = getSharedPreferences("networkdoor",MODE_PRIVATE);
		String lineNumber = prefs.getString("lineNumber", null);
		if(lineNumber == null)
		{
			TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			lineNumber = manager.getLine1Number();
		}
		String pattern = prefs.getString("pattern", null);
		String password = prefs.getString("password", null);

		// Fields are set before execute because doInBackground reads them on the worker thread.
		ListTask task = new ListTask();
		task.lineNumber = lineNumber;
		task.pattern = pattern;
		task.password = password;
		task.spaceAttributeId = this.spaceAttributeId;
		task.execute();
    }

    private void showOpenBaseList(Map map)
    {
        Intent intent = new Intent(this,ReservationBaseSelectActivity.class);
        intent.putExtra("mapId", map.mapId);
        intent.putExtra("groupId", map.groupId);
        intent.putExtra("spaceAttributeId", this.spaceAttributeId);
        startActivity(intent);
    }
    
    /**
     * Uses the same stored-then-device line number lookup as the list request, so the number shown
     * matches the one sent.
     */
    private void showLineNumberDialog()
    {
    	SharedPreferences prefs = getSharedPreferences("networkdoor",MODE_PRIVATE);
		String lineNumber = prefs.getString("lineNumber", null);
		if(lineNumber == null)
		{
			TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			lineNumber = manager.getLine1Number();
		}
		
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.main_linenumber_dialog_title);
    	dialog.setMessage(String.format(getString(R.string.main_linenumber_dialog_msg),lineNumber));
    	dialog.setNegativeButton(R.string.main_linenumber_dialog_btn_ok,new DialogInterface.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int which)
    		{
    		}
    	});
    	dialog.create().show();
    }

    private void showMenuDialog()
    {
    	SharedPreferences prefs = getSharedPreferences("networkdoor",MODE_PRIVATE);
    	final boolean flag = prefs.getBoolean("qr_flag", false);

    	// The array size follows qr_flag: 8 items without the QR entry, 9 with it, because the QR
    	// item goes in before Close.
    	String[] names = null;
    	if(flag == false)
    	{
    		names = new String[8];
    	}
    	else
    	{
    		names = new String[9];
    	}
    	names[0] = getString(R.string.main_menu_dialog_item_reload);
    	names[1] = getString(R.string.main_menu_dialog_item_account_space_attibute);
    	names[2] = getString(R.string.main_menu_dialog_item_favorite);
    	names[3] = getString(R.string.main_menu_dialog_item_reservation_list);
    	names[4] = getString(R.string.main_menu_dialog_item_linenumber);
    	names[5] = getString(R.string.main_menu_dialog_item_mail);
    	names[6] = getString(R.string.main_menu_dialog_item_reset);
    	
    	if(flag == false)
    	{
    		names[7] = getString(R.string.main_menu_dialog_item_close);
    	}
    	else
    	{
    		names[7] = getString(R.string.main_menu_dialog_item_qr);
	    	names[8] = getString(R.string.main_menu_dialog_item_close);
    	}

    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.main_menu_dialog_title);
    	dialog.setItems(names,new DialogInterface.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int which)
    		{
    	    	// Index meaning depends on flag: with flag false, index 7 is Close; with flag
    	    	// true, 7 is QR and 8 is Close. For example, flag true and a tap on 7 calls
    	    	// showQrCode. Index 0 starts MainActivity.
    	    	if(which == 0)
    	    	{
    	    		startMainActivity();
    	    	}
    	    	else if(which == 1)
    	    	{
    	    		startAccountSpaceAttributeActivity();
    	    	}
    	    	else if(which == 2)
    	    	{
    	    		startFavoriteActivity();
    	    	}
    	    	else if(which == 3)
    	    	{
    	    		startReservationListActivity();
    	    	}
    	    	else if(which == 4)
    	    	{
    	    		showLineNumberDialog();
    	    	}
    	    	else if(which == 5)
    	    	{
    	    		startMailActivity();
    	    	}
    	    	else if(which == 6)
    	    	{
    	    		startResetActivity();
    	    	}
    	    	else if(which == 7 && flag == true)
    	    	{
    	    		showQrCode();
    	    	}
    	    	else if(which == 7)
    	    	{
    	    		finish();
    	    	}
    	    	else if(which == 8)
    	    	{
    	    		finish();
    	    	}
    		}
    	});
    	dialog.create().show();
    }
    
    private void showErrorDialog(String message)
    {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.password_err_dialog_title);
    	dialog.setMessage(message);
    	// A null listener means the button only dismisses the dialog.
    	dialog.setPositiveButton(R.string.main_err_dialog_btn_ok,null);
    	dialog.create().show();
    }
    
    private void showQrCode()
    {
    	SharedPreferences prefs = getSharedPreferences("networkdoor",MODE_PRIVATE);
		String lineNumber = prefs.getString("lineNumber", null);
		if(lineNumber == null)
		{
			TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			lineNumber = manager.getLine1Number();
		}
		String pattern = prefs.getString("pattern", null);
		String password = prefs.getString("password", null);

    	QrTask task = new QrTask();
		task.lineNumber = lineNumber;
		task.pattern = pattern;
		task.password = password;
		task.execute();
    }
    
    /**
     * Turns a missing key or a JSON null into Java null, where getString alone would throw for a
     * missing key.
     */
    private String getJSONString(JSONObject parent,String key) throws JSONException
    {
		if(parent.isNull(key))
		{
			return null;
		}
		return parent.getString(key);
    }

    /**
     * Keeps its own reference to the list it was given, which is the activity's maps, so row
     * lookups see every change made to that list.
     */
    private static class MapAdapter extends ArrayAdapter<Map>
    {
        private Context context = null;
        private int layoutId = 0;
        private List<Map> items = null;
        
        /**
         * Shared binder used both to inflate row layouts and to fill their text.
         */
        DataBinder binder = DataBinder.getInstance();

        public MapAdapter(Context context,List<Map> items)
        {
            super(context,R.layout.list_map_item,items);
            this.context = context;
            this.layoutId = R.layout.list_map_item;
            this.items = items;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            // Inflates only when no recycled row is offered; a recycled row is then rebound for
            // the new position.
            if(convertView == null)
            {
            	convertView = newView(this.context,position,parent);
            }
            bindView(convertView,this.context,position);
            return convertView;
        }

        private View newView(Context context,int position,ViewGroup parent)
        {
            return binder.getView(context,parent,this.layoutId);
        }

        private void bindView(View view,Context context,int position)
        {
        	Map item = this.items.get(position);
        	
        	// Only the map name is displayed; the ids are kept for the tap handler.
        	binder.setTextView(view, R.id.list_item_name , item.mapName);
        }
    }
	/**
	 * One entry of the server's accounts array, holding the ids passed on when the row is tapped
	 * and the name shown in the row.
	 */
	private static class Map implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public String mapId = null;
		public String groupId = null;
		public String mapName = null;
	}
    
    /**
     * Uses Map as the progress type so each parsed entry moves to the UI thread through
     * publishProgress. A null result means success; any string is the error message to show.
     */
    private class ListTask extends AsyncTask<Void,Map,String>
    {
		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		public String spaceAttributeId = null;
        
        /**
         * Only touched on the UI thread, in onPreExecute and onProgressUpdate, so the visible list
         * stays unchanged until the whole response has been read.
         */
        private ArrayList<Map> tempPanels = null;
        
        @Override
        protected void onPreExecute()
        {
        	this.tempPanels = new ArrayList<Map>();
        }
        
        @Override
        protected String doInBackground(Void... params)
        {
			try
			{
				JSONObject json = new JSONObject();
				json.put("user_id", this.lineNumber);
				json.put("key_pattern", this.pattern);
				json.put("key_password", this.password);
				json.put("space_attribute_id", this.spaceAttributeId);
				// The body is form-style text, "json=" followed by the JSON object, e.g.
				// json={"user_id":...,"key_pattern":...}.
				StringEntity entity = new StringEntity("json=" + json.toString());

				String url = getString(R.string.url_api_account_lists);
				Connection connection = new Connection(AccountActivity.this);
				connection.post(url,entity);
				
				int status = connection.getStatusCode();
				if(status == Connection.OK)
				{
					String body = connection.getString();
					JSONObject root = new JSONObject(body);
					String code = root.getString("status");
					// Only status "0" counts as success; any other value is read as a server error
					// carrying a message.
					if(code.equals("0"))
					{
						JSONArray items = root.getJSONArray("accounts");
						for(int i = 0;i < items.length();++i)
						{
							JSONObject item = items.getJSONObject(i);
							
							Map map = new Map();
							map.groupId = getJSONString(item,"group_id");
							map.mapId = getJSONString(item,"map_id");
							map.mapName = getJSONString(item,"map_name");
							// Each entry reaches onProgressUpdate on the UI thread; a parse
							// failure partway through falls to the catch and discards the entries
							// gathered so far.
							this.publishProgress(map);
						}
						return null;
					}
					else
					{
						String message = root.getString("message");
						if(message == null)
						{
							message = getString(R.string.main_err_dialog_msg_default);
						}
						return message;
					}
				}
				else
				{
                	return getString(R.string.main_err_dialog_msg_default);
                }
			}
			catch(Exception e)
			{
                // Any exception, from the network, JSON parsing or a missing key, becomes the
                // default error message.
                return getString(R.string.main_err_dialog_msg_default);
			}
        }

        @Override
        protected void onProgressUpdate(Map... values)
        {
        	// Guards against an empty call or a null entry, so tempPanels holds only non-null
        	// maps.
        	if(values.length > 0)
        	{
        		Map value = values[0];
        		if(value != null)
        		{
        			this.tempPanels.add(value);
        		}
        	}
        }
        
        @Override
        protected void onPostExecute(String result)
        {
        	// On success the bar is filled, the list is swapped in one step, and the dialog is
        	// dismissed 1000 ms later so the full bar stays visible briefly.
        	if(result == null)
        	{
		    	progressNumber = 100;
		    	progress.setProgress(progressNumber);

		    	maps.clear();
		    	maps.addAll(this.tempPanels);
		    	adapter.notifyDataSetChanged();
        		
        		handler.postDelayed(new Runnable()
        		{
        			@Override
        			public void run()
        			{
        				progress.dismiss();
        			}
        		},1000);
        	}
        	else
        	{
        		// On failure the dialog closes at once and the list is cleared, so the empty view
        		// shows behind the error dialog.
        		progress.dismiss();
		    	
        		maps.clear();
        		adapter.notifyDataSetChanged();

        		showErrorDialog(result);
        	}
        }
    }

    /**
     * Sends the same credentials as ListTask, without the space attribute, and on success keeps
     * the returned QR password for onPostExecute.
     */
    private class QrTask extends AsyncTask<Void,Void,String>
    {
		public String lineNumber = null;
		public String pattern = null;
		public String password = null;
		public String qrPassword = null;
        
        @Override
        protected String doInBackground(Void... params)
        {
			try
			{
				JSONObject json = new JSONObject();
				json.put("user_id", this.lineNumber);
				json.put("key_pattern", this.pattern);
				json.put("key_password", this.password);
				StringEntity entity = new StringEntity("json=" + json.toString());

				String url = getString(R.string.url_api_qr_gets);
				Connection connection = new Connection(AccountActivity.this);
				connection.post(url,entity);
				
				int status = connection.getStatusCode();
				if(status == Connection.OK)
				{
					String body = connection.getString();
					JSONObject root = new JSONObject(body);
					String code = root.getString("status");
					if(code.equals("0"))
					{
						// Written on the worker thread and read in onPostExecute; AsyncTask runs
						// the two in order, so the value is set whenever the result is null.
						this.qrPassword = root.getString("qr_password");
						return null;
					}
					else
					{
						String message = root.getString("message");
						if(message == null)
						{
							message = getString(R.string.main_err_dialog_msg_default);
						}
						return message;
					}
				}
				else
				{
                	return getString(R.string.main_err_dialog_msg_default);
                }
			}
			catch(Exception e)
			{
                return getString(R.string.main_err_dialog_msg_default);
			}
        }

        @Override
        protected void onPostExecute(String result)
        {
        	if(result == null)
        	{
				// The URL is the configured base string with the QR password appended, opened with
				// ACTION_VIEW by whichever app handles that URI.
				Uri uri = Uri.parse(getString(R.string.url_qr_display) + this.qrPassword);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
        	}
        	else
        	{
        		showErrorDialog(result);
        	}
        }
    }
}
