/*
 * Shows the reservations for the stored credentials as a list fetched from a web API, and hosts
 * the action bar and menu that lead to the other screens. Each time the activity resumes,
 * showAccessDialog opens a progress dialog, reads the credentials and starts a ListTask. That task
 * posts the credentials as JSON, turns every returned reservation into a Map and buffers them, and
 * only on success replaces the maps list that MapAdapter draws. Tapping a row opens the detail
 * screen with that row's ids. The menu's QR entry runs QrTask, which fetches a password and opens
 * a URL built from it. The progress dialog, maps and adapter are fields shared by the activity and
 * its tasks, and the tasks touch them only in their UI-thread callbacks.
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
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorsania.app.dorsania.base.Connection;
import jp.co.dorsania.app.dorsania.base.DataBinder;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    // handler
    private Handler handler = new Handler();

    // dialog
    private ProgressDialog progress = null;

    // adapter
    private List<Map> maps = new ArrayList<Map>();
    /**
     * Wraps the same maps list object, so ListTask refreshes the rows by changing maps in place
     * and calling notifyDataSetChanged rather than assigning a new list.
     */
    private MapAdapter adapter = null;

    // progress number
    private int progressNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_list);

        // タイトルバーを設定
        findViewById(R.id.title_logo).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_text).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.title_text)).setText("予約確認");

        // create adapter and attach to list view
        adapter = new MapAdapter(this, maps);
        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Whenever maps is empty, the list is hidden and list_empty is shown instead. That covers
        // the time before the first load finishes and a load that returns no reservations.
        list.setEmptyView(findViewById(R.id.list_empty));

        // attach events
        findViewById(R.id.actionbar_btn_back).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_reload).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_main).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_reservation).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_favorite).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_menu).setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        // Loading here rather than in onCreate fetches the list again every time the screen
        // returns to the front, for example after coming back from the detail screen.
        super.onResume();

        // 予約一覧を表示
        showAccessDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // メニューダイアログを表示
        showMenuDialog();

        // Returning false keeps the system options menu from opening, so the menu key only brings
        // up the custom list dialog.
        return(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        // Each action bar button wired in onCreate has a case here, and any other id reaches
        // default and does nothing.
        switch(v.getId()) {

            case R.id.actionbar_btn_back:

                finish();
                break;

            case R.id.actionbar_btn_reload:

                // 予約一覧を更新表示
                showAccessDialog();
                break;

            case R.id.actionbar_btn_main:

                // メイン画面を表示
                startMainActivity();
                break;

            // The reservation button opens the account space attribute screen, the same target as
            // item 1 of the menu dialog.
            case R.id.actionbar_btn_reservation:

                // アカウント拠点属性画面を表示
                startAccountSpaceAttributeActivity();
            	break;

            case R.id.actionbar_btn_favorite:

                // お気に入り画面を表示
                startFavoriteActivity();
                break;

            case R.id.actionbar_btn_menu:

                // メニュー画面を表示
                showMenuDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // map逆引き
        Map map = maps.get(position);
        // position indexes maps directly because the list has no header rows and the adapter draws
        // maps in order.
        if(map != null) {

            // 予約詳細画面を表示
            showOpenBaseList(map);
        }
    }

    /**
     * 認証リセット画面を画面に設定する
     */
    private void startResetActivity() {

        // Opens PatternActivity with the boolean extra reset set to true.
        Intent intent = new Intent(this, PatternActivity.class);

        // リセット指定する
        intent.putExtra("reset", true);

        startActivity(intent);
    }

    /**
     * 拠点一覧画面を画面に設定する
     */
    private void startMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * メール送信画面を画面に設定する
     */
    private void startMailActivity() {

        Intent intent = new Intent(this, MailActivity.class);
        startActivity(intent);
    }

    /**
     * アカウント拠点属性画面を画面に設定する
     */
    private void startAccountSpaceAttributeActivity() {

        Intent intent = new Intent(this, AccountSpaceAttributeActivity.class);
        startActivity(intent);
    }

    /**
     * アカウント情報画面を画面に設定する
     */
    private void startAccountActivity() {

        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

    /**
     * アカウント拠点情報画面を画面に設定する
     */
    private void startAccountBaseActivity() {

        Intent intent = new Intent(this, AccountBaseActivity.class);
        startActivity(intent);
    }

    /**
     * 予約確認画面を画面に設定する
     */
    private void startReservationListActivity() {

        // Starts a new instance of this same activity on top of the current one, and that instance
        // loads its own list in onResume.
        Intent intent = new Intent(this, ReservationListActivity.class);
        startActivity(intent);
    }

    /**
     * お気に入り画面を画面に設定する
     */
    private void startFavoriteActivity() {

        Intent intent = new Intent(this, FavoriteActivity.class);
        startActivity(intent);
    }

    /**
     * 予約一覧を表示する
     */
    private void showAccessDialog() {

        // ダイアログ表示する
        if(progress == null || progress.isShowing() == false) {

            // 進捗数を初期化
            progressNumber = 0;

            // プログレスを設定
            progress = new ProgressDialog(this);
            // A horizontal bar with a maximum of 100. ListTask reports no partial progress, so the
            // bar stays at 0 until a successful load sets it to 100.
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMax(100);

            // キャンセル設定
            progress.setCancelable(true);

            // メッセージを設定
            progress.setTitle(R.string.main_list_dialog_title);
            progress.setMessage(getString(R.string.password_access_dialog_msg));

            // イベント設定
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });

            // This block is skipped while a dialog is already showing, so that dialog is kept, but
            // a new ListTask is still started below.
            progress.show();
        }

        // SharePreferenceを参照
        SharedPreferences pref = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);

        // 認証情報を参照
        String lineNumber = pref.getString("lineNumber", null);
        // A stored lineNumber takes priority. Only when none is saved does the device's own number
        // from TelephonyManager become the user id, and that call can itself return null.
        if(lineNumber == null) {

            // 認証情報がない場合電話番号を参照
            TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            lineNumber = mgr.getLine1Number();
        }

        // パターンとパスワード参照
        String pattern = pref.getString("pattern", null);
        String password = pref.getString("password", null);

        // タスク作成
        ListTask task = new ListTask();

        // 認証情報パラメータ
        task.lineNumber = lineNumber;
        // The task reads these fields in doInBackground, so they must be assigned before execute
        // is called.
        task.pattern = pattern;
        task.password = password;

        // 予約一覧バックグランド処理を開始する
        task.execute();
    }

    /**
     * 予約詳細画面を画面に設定する
     */
    private void showOpenBaseList(Map map) {

        Intent intent = new Intent(this, ReservationDetailActivity.class);

        // intentを設定
        intent.putExtra("reservationId", map.reservationId);
        // Both ids are plain strings handed to ReservationDetailActivity, and either may be null
        // because getJSONString returns null for absent keys.
        intent.putExtra("groupId", map.groupId);

        startActivity(intent);
    }

    /**
     * 電話番号表示を行う
     */
    private void showLineNumberDialog() {

        // SharePreferenceを参照
        SharedPreferences pref = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);

        // 認証情報を参照
        String lineNumber = pref.getString("lineNumber", null);
        // Uses the same fallback as showAccessDialog, so the dialog shows the number that is sent
        // to the API as user_id.
        if(lineNumber == null) {

            // 認証情報がない場合電話番号を参照
            TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            lineNumber = mgr.getLine1Number();
        }

        // アラートダイアログ
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_linenumber_dialog_title);
        builder.setMessage(String.format(getString(R.string.main_linenumber_dialog_msg), lineNumber));
        // The only button has an empty listener, so tapping it just closes the dialog.
        builder.setNegativeButton(
                R.string.main_linenumber_dialog_btn_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        builder.create().show();
    }

    /**
     * メニューダイアログを表示する
     */
    private void showMenuDialog() {

        // 設定参照
        SharedPreferences pref = getSharedPreferences("networkdoor", MODE_PRIVATE);

        // QRコードフラグ参照
        final boolean qr_flag = pref.getBoolean("qr_flag", false);

        // QRコードフラグに応じて項目数を決める
        final String[] items;

        // qr_flag判断
        if(qr_flag == true) {

            // With qr_flag set, the list gains a QR entry at index 7 and the close entry moves to
            // index 8, giving nine items instead of eight.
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

        // qr_flag判断
        if(qr_flag == true) {

            items[7] = getString(R.string.main_menu_dialog_item_qr);
            items[8] = getString(R.string.main_menu_dialog_item_close);

        } else {

            items[7] = getString(R.string.main_menu_dialog_item_close);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_menu_dialog_title);
        // which is the index of the tapped entry in items. Index 7 means QR only when qr_flag is
        // true and close otherwise, and index 8 exists only when qr_flag is true. With the flag
        // off, tapping index 7 therefore finishes the activity.
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // indexから処理を分岐
                if(which == 0) {

                    // 拠点一覧を表示
                    startMainActivity();

                } else if (which == 1) {

                    // アカウント拠点属性一覧を表示
                    startAccountSpaceAttributeActivity();

                } else if (which == 2) {

                    // お気に入り画面を表示
                    startFavoriteActivity();

                } else if (which == 3) {

                    // 予約一覧画面を表示
                    startReservationListActivity();

                } else if (which == 4) {

                    // 電話番号表示ダイアログ
                    showLineNumberDialog();

                } else if (which == 5) {

                    // メール送信画面を表示
                    startMailActivity();

                } else if (which == 6) {

                    // リセット画面を表示
                    startResetActivity();

                } else if (which == 7 && qr_flag == true) {

                    // QRコードを表示
                    showQrCode();

                } else if (which == 7) {

                    // 画面を閉じる
                    ReservationListActivity.this.finish();

                } else if (which == 8) {

                    // 画面を閉じる
                    ReservationListActivity.this.finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * エラー表示する
     */
    private void showErrorDialog(String msg) {

        // アラートダイアログ
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.password_err_dialog_title);
        builder.setMessage(msg);
        // A null listener still lets the positive button close the dialog.
        builder.setPositiveButton(
                R.string.main_err_dialog_btn_ok,
                null
        );
        builder.create().show();
    }

    /**
     * QRコードを表示する
     */
    private void showQrCode() {

        // SharePreferenceを参照
        SharedPreferences pref = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);

        // 認証情報を参照
        String lineNumber = pref.getString("lineNumber", null);
        // Uses the same line number fallback as the list load, so both requests identify the user
        // the same way.
        if(lineNumber == null) {

            // 認証情報がない場合電話番号を参照
            TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            lineNumber = mgr.getLine1Number();
        }

        // パターンとパスワード参照
        String pattern = pref.getString("pattern", null);
        String password = pref.getString("password", null);

        // タスク作成
        QrTask task = new QrTask();

        // 認証情報パラメータ
        task.lineNumber = lineNumber;
        task.pattern = pattern;
        // Unlike the list load, no progress dialog is shown while this request runs.
        task.password = password;

        // QRパスワード取得処理を開始する
        task.execute();
    }

    /**
     * QRパスワード取得を行う非同期タスク
     */
    private class QrTask extends AsyncTask<Void, Void, String> {

        // field
        public String lineNumber = null;
        public String pattern = null;
        public String password = null;
        /**
         * Assigned only on a successful response, and onPostExecute reads it only when
         * doInBackground returned null.
         */
        public String qrPassword = null;

        @Override
        protected String doInBackground(Void... params) {

            try {

                // web api
                String url = getString(R.string.url_api_qr_gets);
                StringEntity entity = null;

                // パラメータをJSONへ置き換え
                JSONObject json = new JSONObject();

                // JSONを作成
                json.put("user_id", lineNumber);
                // With org.json, put with a null value removes the key, so an unsaved pattern or
                // password is left out of the request instead of being sent as null.
                json.put("key_pattern", pattern);
                json.put("key_password", password);

                // JSONをwebリクエスト
                String query = "json=" + json.toString();
                entity = new StringEntity(query);

                // リクエスト送信
                Connection conn = new Connection(ReservationListActivity.this);
                conn.post(url, entity);

                // ステータス判定
                int status = conn.getStatusCode();
                // Only an OK status is parsed, and any other status yields the default error
                // message.
                if(status == Connection.OK) {

                    // JSONを取り出す
                    String resultjson = conn.getString();
                    json = new JSONObject(resultjson);
                    // A status value of "0" means success, and any other value makes the
                    // response's message the error text. getString throws when a key is missing,
                    // which lands in the catch below and also gives the default message.
                    String result = json.getString("status");
                    if (result.equals("0")) {

                        // QRパスワードを取得
                        qrPassword = json.getString("qr_password");

                    } else {

                        // エラーメッセージを返す
                        String msg = json.getString("message");
                        if(msg == null) msg = getString(R.string.main_err_dialog_msg_default);
                        return(msg);
                    }

                } else {

                    // Web対応異常
                    return(getString(R.string.main_err_dialog_msg_default));
                }

            } catch(Exception ex) {

                // 例外時はデフォルトのエラーメッセージ
                return(getString(R.string.main_err_dialog_msg_default));
            }

            // null is the success signal for onPostExecute, and any non-null return is an error
            // message to show.
            return(null);
        }

        @Override
        protected void onPostExecute(String result) {

            // エラー判定
            if(result == null) {

                // QRコード表示URLを開く
                Uri uri = Uri.parse(getString(R.string.url_qr_display) + qrPassword);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            } else {

                // エラー表示
                showErrorDialog(result);
            }
        }
    }

    /**
     * バックグランド処理を行う非同期タスク
     */
    private class ListTask extends AsyncTask<Void, Map, String> {

        // field
        public String lineNumber = null;
        public String pattern = null;
        public String password = null;

        /**
         * Rows collected during one load. The shown maps list is replaced only when the whole load
         * succeeds, so a failed reload leaves the previous rows on screen.
         */
        private ArrayList<Map> tempPanels = null;

        /**
         * Runs on the UI thread before doInBackground and gives each task a fresh, empty buffer.
         */
        @Override
        protected void onPreExecute() {

            // 一度読み込み用に保持
            tempPanels = new ArrayList<Map>();
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                // web api
                String url = getString(R.string.url_api_reserve_lists);
                StringEntity entity = null;

                // パラメータをJSONへ置き換え
                JSONObject json = new JSONObject();

                // JSONを作成
                json.put("user_id", lineNumber);
                // As in QrTask, a null credential is dropped from the JSON by put rather than
                // sent.
                json.put("key_pattern", pattern);
                json.put("key_password", password);

                // JSONをwebリクエスト
                String query = "json=" + json.toString();
                entity = new StringEntity(query);

                // 予約一覧取得
                Connection conn = new Connection(ReservationListActivity.this);
                conn.post(url, entity);

                // ステータス判定
                int status = conn.getStatusCode();
                if(status == Connection.OK) {

                    // JSONを取り出す
                    String resultjson = conn.getString();
                    json = new JSONObject(resultjson);
                    String result = json.getString("status");
                    if (result.equals("0")) {

                        // JSON解体
                        JSONArray lists = json.getJSONArray("reservations");
                        // Each reservation becomes one Map handed to publishProgress, so the UI
                        // thread adds it to tempPanels in onProgressUpdate and this worker thread
                        // never touches that list.
                        for(int i=0; i<lists.length(); i++) {

                            JSONObject obj = lists.getJSONObject(i);

                            // getJSONString turns absent or null JSON fields into null fields
                            // here.
                            Map map = new Map();
                            
                            // JSON要素を設定
                            map.reservationId = getJSONString(obj, "reservation_id");
                            map.companyName = getJSONString(obj, "group_name");
                            map.baseName = getJSONString(obj, "base_name");
                            map.spaceName = getJSONString(obj, "space_name");
                            map.tagName = getJSONString(obj, "tag_name");
                            map.startName = getJSONString(obj, "start_time");
                            map.endName = getJSONString(obj, "end_time");
                            map.endFlag = getJSONString(obj, "end_flag");
                            map.reservationPrice = getJSONString(obj, "reservation_price");

                            // ブロック更新
                            publishProgress(map);
                        }

                    } else {

                        // エラーメッセージを返す
                        String msg = json.getString("message");
                        if (msg == null) msg = getString(R.string.main_err_dialog_msg_default);
                        return (msg);
                    }

                } else {

                    // Web対応異常
                    return (getString(R.string.main_err_dialog_msg_default));
                }

            } catch(Exception ex) {

                // 例外時はデフォルトのエラーメッセージ
                return(getString(R.string.main_err_dialog_msg_default));
            }

            return(null);
        }

        @Override
        protected void onProgressUpdate(Map... result) {

            // 分割されたmapが渡ってくるので一件づつ処理して表示
            if(result.length > 0) {

                // publishProgress is always called with exactly one Map, so only result[0] is
                // read.
                Map map = result[0];
                if(map != null) {

                    tempPanels.add(map);
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // 結果判定
            if(result == null) {

                // 進捗を100
                progressNumber = 100;
                progress.setProgress(progressNumber);

                // リストを設定
                maps.clear();
                // clear then addAll on the same list object keeps the adapter's reference valid.
                // An empty reservations array empties the list, which makes the empty view appear.
                maps.addAll(tempPanels);
                adapter.notifyDataSetChanged();

                // 1秒遅らせて終了
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The dialog stays open for one second with the full bar before it closes.
                        progress.dismiss();
                    }

                }, 1000);

            } else {

                // ダイアログ非表示
                progress.dismiss();

                // エラー表示
                showErrorDialog(result);
            }
        }
    }

    /**
     * Returns null when the key is absent or holds JSON null, because isNull is true in both
     * cases. Otherwise it returns getString's value.
     */
    private String getJSONString(JSONObject obj, String key) throws JSONException {

        if(obj.isNull(key) == true) return(null);

        return obj.getString(key);
    }

    /**
     * 予約情報を格納するリストアダプタークラス
     */
    private static class MapAdapter extends ArrayAdapter<Map> {

        private Context context = null;
        private int layoutId = 0;
        /**
         * The same list object as the activity's maps, so a position here is the same position
         * onItemClick receives.
         */
        private List<Map> items = null;

        // view binder
        DataBinder binder = DataBinder.getInstance();

        /**
         * リストアダプターコンストラクタ
         * @param context
         * @param objects
         */
        public MapAdapter(Context context, List<Map> objects) {
            // The layout id is also kept in layoutId because getView is overridden and builds rows
            // through DataBinder rather than through the superclass.
            super(context, R.layout.list_reservation_item, objects);
            this.context = context;
            this.layoutId = R.layout.list_reservation_item;
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;

            // A recycled convertView is reused as is and fully rebound, so bindView must set every
            // value on every row.
            if(convertView == null) {
                view = newView(context, position, parent);
            } else {
                view = convertView;
            }

            // データバインディング
            bindView(view, context, position);

            return view;
        }

        /**
         * アイテムビューを生成する
         * @param context
         * @param position
         * @param parent
         */
        private View newView(Context context, int position, ViewGroup parent) {
            return binder.getView(context, parent, layoutId);
        }

        /**
         * アイテムビューへバインディングを行う
         * @param view
         * @param context
         * @param position
         */
        private void bindView(View view, Context context, int position) {
            Map map = items.get(position);
            // Fields are joined with a colon, and string concatenation turns a null field into the
            // text null.
            binder.setTextView(view, R.id.list_item_title, map.companyName + ":" + map.baseName);
            binder.setTextView(view, R.id.list_item_name, map.spaceName + ":" + map.tagName);

            // 開始・終了時刻を整形
            SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Times arrive as yyyy-MM-dd HH:mm:ss. The start is shown with date, hours and
            // minutes, and the end only with hours and minutes, so an end of 18:30:00 appears as ―
            // 18:30.
            SimpleDateFormat dtf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            SimpleDateFormat dtf3 = new SimpleDateFormat("HH:mm");
            String timeName = null;
            try {

                timeName = dtf2.format(dtf.parse(map.startName)) + " ― " + dtf3.format(dtf.parse(map.endName));

            } catch(Exception ex) {

                // If either time is null or does not match the input pattern, parse throws and the
                // raw strings are shown, joined by the same dash.
                timeName = map.startName + " ― " + map.endName;
            }

            // 単価があれば表示
            if(map.reservationPrice != null && map.reservationPrice.length() > 0) {

                // For example, a price of 1500 adds 料金:1500円 after the times, while a null or
                // empty price adds nothing.
                timeName += " 料金:" + map.reservationPrice + "円";
            }

            // Both branches below set all three colors because rows are recycled. A row whose
            // end_flag is "1" gets the gray colors, and any other value, including null, gets the
            // other set.
            binder.setTextView(view, R.id.list_item_time_start, timeName);

            // end_flag判定
            if("1".equals(map.endFlag) == true) {


                ((TextView)view.findViewById(R.id.list_item_title)).setTextColor(Color.parseColor("#667a8e"));
                ((TextView)view.findViewById(R.id.list_item_name)).setTextColor(Color.parseColor("#667a8e"));
                ((TextView)view.findViewById(R.id.list_item_time_start)).setTextColor(Color.parseColor("#667a8e"));

            } else {

                ((TextView)view.findViewById(R.id.list_item_title)).setTextColor(Color.parseColor("#ffffff"));
                ((TextView)view.findViewById(R.id.list_item_name)).setTextColor(Color.parseColor("#ffffff"));
                ((TextView)view.findViewById(R.id.list_item_time_start)).setTextColor(Color.parseColor("#43d0fd"));
            }
        }
    }

    /**
     * 予約情報
     */
    private static class Map {

        /**
         * Holds one reservation's string values taken from the JSON, and any of them may be null.
         * Within this file, Map names this class.
         */
        public String groupId = null;
        public String companyName = null;
        public String reservationId = null;
        public String baseName = null;
        public String spaceName = null;
        public String tagName = null;
        public String startName = null;
        public String endName = null;
        public String endFlag = null;
        public String reservationPrice = null;
    }
}
