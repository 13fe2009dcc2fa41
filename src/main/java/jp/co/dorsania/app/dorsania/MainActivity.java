/*
 * Drives the main screen: it fetches notices for the stored account, gets a location fix, and then
 * loads and shows the list of control panels that can be opened from there. On resume, NoticeTask
 * posts the stored credentials, shows any notice entries not seen before, and then calls
 * startGps(registed). The first time through, that path opens the GPS progress dialog, and the
 * one-shot GpsReceiveListener fired from onLocationChanged starts ListTask with the fix. Tapping a
 * list item asks for confirmation and runs RequestTask with the last fix, and QrTask fetches a
 * value and opens it in a browser. The helpers share the "networkdoor" preferences, the progress
 * dialog field, the retry counters and the location fields.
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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.dorsania.app.dorsania.base.Connection;
import jp.co.dorsania.app.dorsania.base.DataBinder;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// メインActivity
//    （アプリの通常起動時の画面）
//
public class MainActivity extends Activity implements LocationListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Last fix written by onLocationChanged and read by the open dialog; both stay 0.0 until a
     * first fix arrives.
     */
    private double latitude;	// 緯度
    private double longitude;	// 経度

    /**
     * Created as a field while the activity is built on the main thread, so runnables posted to it
     * (the delayed list dialog dismiss) run on the UI thread.
     */
    private Handler handler = new Handler();
   
    /**
     * Shared by the list flow (showGpsDialog, ListTask) and the open flow (showRequestDialog);
     * showGpsDialog builds a new dialog only while this one is absent or hidden.
     */
    private ProgressDialog progress = null;				// prog ダイアログ
    /**
     * Spinner shown while NoticeTask runs and dismissed in its onPostExecute.
     */
    private ProgressDialog notificationProgress = null;			// 通知待ち用 prog ダイアログ
    /**
     * Kept so that showAccessDialog() can dismiss a notice still on screen before fetching again,
     * which stops notice dialogs from piling up.
     */
    private AlertDialog notificationAlert = null;			// 通知ダイアログ
    /**
     * Set by showGpsDialog and set back to null when a fix arrives or the GPS dialog is cancelled,
     * so startGps() does nothing outside that window.
     */
    LocationManager locationManager = null;				// GPS 許可状態取得
    /**
     * One-shot callback: onLocationChanged calls it for the first fix and then clears it, so later
     * fixes never start a second list fetch.
     */
    private GpsReceiveListener gpsListener = null;	// GPS 現在地取得リスナー

    /**
     * The same list object is handed to the adapter, so every change here must be followed by
     * adapter.notifyDataSetChanged().
     */
    private List<ControlPanel> panels = new ArrayList<ControlPanel>();	// 鍵リスト
    private ControlPanelAdapter adapter = null;				// 鍵リスト データ結合 adapter

    /**
     * With a limit of 2, an empty list (count not "0") is fetched at most three times before it is
     * accepted and shown.
     */
    private final int maxRetryCount          = 2;			// 一覧再取得回数 (2回)
    private int retryCount                   = 0;			// 一覧再取得回数カウンタ
    /**
     * Value for the horizontal GPS/list dialog on a 0 to 100 scale: 33 and 66 after the first and
     * second retry, 100 when the list is set.
     */
    private int progressNumber               = 0;			// 一覧再取得中のプログレスダイアログ パーセント

    /**
     * Set by the GPS dialog's cancel listener; ListTask checks it so that no retry runs after the
     * user has cancelled.
     */
    private boolean canceled                 = false;		// プログレスダイアログキャンセルフラグ

    /**
     * True after onCreate or the reload/home buttons; startGps(boolean) consumes it, so only one
     * list fetch follows each request.
     */
    private boolean needListTask             = false;		// 一覧取得タスク実行要否（HOME画面など画面遷移時）

    /**
     * Written by NoticeTask from the notice response; controls the action bar buttons, the side
     * menu rows and the index meaning in the menu dialog.
     */
    private boolean reservationFlag          = false;		// 施設予約アカウントフラグ

    /**
     * Tracks whether the side menu is slid open; openMenuView and closeMenuView both use it as a
     * guard.
     */
    boolean isShownMenuView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only wires views and listeners here; the network work starts in onResume, which runs
        // after onCreate.
        super.onCreate(savedInstanceState);

        // レイアウト設定
        setContentView(R.layout.activity_main);
       
        // ヘッダのHOMEボタン画像を設定する
        ImageView homeImageView = (ImageView) findViewById(R.id.actionbar_btn_main);
        homeImageView.setImageResource(R.drawable.actionbar_btn_main_active_2);
       
        // データ結合
        this.adapter = new ControlPanelAdapter(this, this.panels);

        // 一覧 listadapter 紐付け
        ListView list = (ListView) findViewById(R.id.list);
        // List positions map straight onto this.panels, which onItemClick relies on.
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this);

        // 一覧空表示
        list.setEmptyView(findViewById(R.id.list_empty));

        // アクションバーボタンに onClick を設定
        findViewById(R.id.actionbar_btn_back).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_reload).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_menu).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_main).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_reservation).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_favorite).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_menu).setOnClickListener(this);

        // アクションバーボタンの表示状態を設定
        findViewById(R.id.actionbar_btn_reservation).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar_btn_favorite).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar_btn_back).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar_btn_menu).setVisibility(View.VISIBLE);
       
        // メニューリスナー
        findViewById(R.id.menu_reload).setOnClickListener(this);
        findViewById(R.id.menu_account_space_attibute).setOnClickListener(this);
        findViewById(R.id.menu_favorite).setOnClickListener(this);
        findViewById(R.id.menu_reservation_list).setOnClickListener(this);
        findViewById(R.id.menu_linenumber).setOnClickListener(this);
        findViewById(R.id.menu_mail).setOnClickListener(this);
        findViewById(R.id.menu_reset).setOnClickListener(this);
        findViewById(R.id.menu_qr).setOnClickListener(this);
       
        // The side menu starts hidden; openMenuView shows it and closeMenuView hides it again.
        findViewById(R.id.menu_list).setVisibility(View.INVISIBLE);

        // 最終起動日時を更新
        this.updateLastLaunch();
       
        // リストタスク実行フラグを更新
        this.needListTask = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume fetches notices again; the list is only reloaded when needListTask is still
        // set, as it is after onCreate.
        showAccessDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes location updates so that no listener stays registered while the screen is in the
        // background.
        this.stopGps();
    }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the item dialog whenever the system asks for the options menu; returning false
        // means no standard options menu is shown.
        showMenuDialog();
        return false;
    }
       
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
   
    @Override
    public void onClick(View v) {
        // Dispatches all action bar and side menu buttons; menu entries that start another screen
        // also close the side menu without animation.
        switch (v.getId()) {

            case R.id.actionbar_btn_back:
                this.finish();
                break;

            case R.id.actionbar_btn_reload:
                // Both the reload and home buttons rerun the whole chain: notice fetch, then GPS,
                // then list, because needListTask is set first.
                this.needListTask = true;
                showAccessDialog();
                break;
           
            case R.id.actionbar_btn_main:
                this.needListTask = true;
                showAccessDialog();
                break;

            // リロード
            case R.id.menu_reload:
                // Unlike the action bar reload, this skips the notice fetch and goes straight to
                // the GPS dialog and the list fetch.
                this.closeMenuView(true);
               
                reload();
                break;

            // メニュー
            case R.id.actionbar_btn_menu:
                // Toggles the side menu; the open and close methods ignore the call while the
                // button is disabled during a slide.
                if ( isShownMenuView ){
                  this.closeMenuView( true );
                }
                else {
                  this.openMenuView();
                }
                break;

          // マイアカウン画面
            case  R.id.actionbar_btn_reservation:
                startAccountSpaceAttributeActivity();
                break;

          // マイアカウン画面
            case R.id.menu_account_space_attibute:
                startAccountSpaceAttributeActivity();
                // The new screen is started first, then the menu is snapped shut with no animation
                // so it is closed on return.
                this.closeMenuView(false);
                break; 

          // お気に入り画面
            case R.id.actionbar_btn_favorite:
                startFavoriteActivity();
                break;
                
          // お気に入り画面
            case R.id.menu_favorite:
                startFavoriteActivity();
                this.closeMenuView(false);
                break;
              
            // 施設予約一覧画面
            case R.id.menu_reservation_list:
                startReservationListActivity();
                this.closeMenuView(false);
                break;
               
            // 電話番号
            case R.id.menu_linenumber:
                // Shows the number dialog over the screen and leaves the side menu open.
                showLineNumberDialog();
                break;
              
            // メール
            case R.id.menu_mail:
                startMailActivity();
                this.closeMenuView(false);
                break;

            // 端末リセット
            case R.id.menu_reset:
                startResetActivity();
                this.closeMenuView(false);
                break;

            //QRコード
            case R.id.menu_qr:
                showQrCode();
                this.closeMenuView(false);
                break;
               
            default:
                break;
        }
    }
   
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Position indexes this.panels directly because the list has no header rows.
        final ControlPanel panel = this.panels.get(position);
        if (panel != null) {
            this.showOpenDialog(panel);
        }
    }
   
    // 最終起動日時を更新
    private void updateLastLaunch() {
        // All stored account data lives in the private "networkdoor" preferences file; commit
        // writes synchronously.
        SharedPreferences sp = this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("lastLounch", new Date().getTime());
        editor.commit();
    }

    // GPS 受信開始
    private void startGps() {
        // Works only while showGpsDialog has set up a manager; after a fix or a cancel the field
        // is null and this returns at once.
        if (this.locationManager == null) {
            return;
        }
        try {
            // Both GPS and network providers report to this activity with no time or distance
            // limit; whichever fix arrives first wins, since onLocationChanged removes all
            // updates.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
        catch (Exception e) {
            this.showErrorDialog("現在地の取得に失敗しました。\n現在地の取得を許可してください。");
        }
    }

    // GPS 受信開始
    private void startGps(boolean registed) {
        // When notices exist and a list fetch is pending, clears the flag and starts the GPS
        // dialog, which leads to ListTask; otherwise only resumes updates on an existing manager.
        if (registed && this.needListTask) {
            this.needListTask = false;
            // ダイアログ生成
            this.showGpsDialog(new GpsReceiveListener() {
                @Override
                public void onGpsReceive(double latitude, double longitude) {
                    // 受信成功時の処理（権限許可済み）
                    MainActivity.this.showAccessDialog(latitude, longitude);
                }
            });
        }
        else {
            // With no manager set this does nothing, so a notice fetch with no entries ends here
            // without a list request.
            this.startGps();
        }
    }

    // GPS 受信停止
    private void stopGps() {
        // Safe to call repeatedly; removeUpdates with this listener drops both provider
        // registrations.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }      
    }

    // 一覧を取得しなおす
    private void reload() {
        // ダイアログ生成
        this.showGpsDialog(new GpsReceiveListener() {
            // The fix passes to showAccessDialog(double, double), which starts ListTask with those
            // coordinates.
            @Override
            public void onGpsReceive(double latitude, double longitude) {
                // 受信成功時の処理（権限許可済み）
                MainActivity.this.showAccessDialog(latitude, longitude);
            }
        });
    }

    // 端末初期化画面起動
    private void startResetActivity() {
        // The "reset" extra tells the pattern screen to run in reset mode.
        Intent intent = new Intent(this, PatternActivity.class);
        intent.putExtra("reset", true);
        this.startActivity(intent);
    }
   
    // メール画面を起動
    private void startMailActivity() {
        Intent intent = new Intent(this, MailActivity.class);
        this.startActivity(intent);
    }
   
    // マイアカウント画面を起動
    private void startAccountSpaceAttributeActivity() {
        Intent intent = new Intent(this, AccountSpaceAttributeActivity.class);
        this.startActivity(intent);
    }
   
    // マイアカウント画面を起動
    private void startAccountActivity() {
        Intent intent = new Intent(this, AccountActivity.class);
        this.startActivity(intent);
    }
   
    // マイアカウント画面を起動
    private void startAccountBaseActivity() {
        Intent intent = new Intent(this, AccountBaseActivity.class);
        this.startActivity(intent);
    }
   
    // 予約一覧画面を起動
    private void startReservationListActivity() {
        Intent intent = new Intent(this, ReservationListActivity.class);
        this.startActivity(intent);
    }
   
    // お気に入り画面を起動
    private void startFavoriteActivity() {
        Intent intent = new Intent(this, FavoriteActivity.class);
        this.startActivity(intent);
    }

    // 現在地取得ダイアログを表示
    private void showGpsDialog(GpsReceiveListener listener) {
        // ダイアログ生成
        if (this.progress == null || !this.progress.isShowing()) {
            // Counters are reset only when a new dialog is built; ListTask retries call reload()
            // while the dialog is still showing, so retryCount keeps growing across attempts.
            this.progressNumber = 0;
            this.retryCount = 0;
            this.canceled = false;
            // Horizontal style on a 0 to 100 scale so that ListTask can show retry progress in
            // steps of 33.
            this.progress = new ProgressDialog(this);
            this.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progress.setMax(100);
            this.progress.setCancelable(true);
            this.progress.setTitle(R.string.main_list_dialog_title);
            this.progress.setMessage(this.getString(R.string.main_list_dialog_msg));
            // Cancelling stops location updates and drops the manager, so no fix arrives later;
            // the canceled flag also stops any pending ListTask retry.
            this.progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MainActivity.this.stopGps();
                    MainActivity.this.locationManager = null;
                    MainActivity.this.canceled = true;
                }
            });
            this.progress.show();
        }
       
        // The manager is always fetched again here; if the GPS provider is off, the dialog closes
        // and the settings notice appears, but the listener is still stored and updates still
        // start, so a network fix can still complete the flow.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        
          // GPSが利用可能になっているかチェック
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            progress.dismiss();
           
             // GPS使用許可ダイアログ
            showGpsSettingNoticeDialog();
        }
       
        // リスナー保存
        this.gpsListener = listener;
       
        // GPS 受信開始
        this.startGps();
    }

    // アクセス中ダイアログを表示
    private void showAccessDialog(double latitude, double longitude) {
        // ローカルデータ取得
        SharedPreferences sp = this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
        // A stored number takes precedence; if none was saved, the number reported by the
        // telephony service is used.
        String lineNumber = sp.getString("lineNumber", null);	// 電話番号
        if (lineNumber == null) {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            lineNumber = tm.getLine1Number();
        }
        String pattern = sp.getString("pattern", null);				// パターン
        String password = sp.getString("password", null);			// パスワード

        // 一覧取得タスク実行
        ListTask task = new ListTask();
        // Credentials and the fix are copied onto the task before execute, so the background
        // thread reads only these fields.
        task.lineNumber = lineNumber;
        task.pattern = pattern;
        task.password = password;
        task.latitude = latitude;
        task.longitude = longitude;
        task.execute();
    }

    // 通知取得中ダイアログを表示
    private void showAccessDialog() {

      // 既にダイアログが表示されている場合は非表示
      if ( notificationAlert != null && notificationAlert.isShowing() ){
        // Dismissing an open notice first means repeated resumes or reloads never stack notice
        // dialogs.
        notificationAlert.dismiss();
      }
     
        // ローカルデータ取得
        SharedPreferences sp = this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
        String lineNumber = sp.getString("lineNumber", null);			// 電話番号
        if ( lineNumber==null ){
          TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
          lineNumber = tm.getLine1Number();
        }
        
        String pattern = sp.getString("pattern", null);				// パターン
        String password = sp.getString("password", null);			// パスワード
        // The raw notice response saved last time; NoticeTask compares against it to find new
        // entries.
        String preJsonString = sp.getString("json", null);			// 前回の通知から更新があったかを判断するのに使用

        // A new spinner is made only when none is visible; it cannot be cancelled, so it stays
        // until NoticeTask finishes.
        if ( this.notificationProgress == null || !this.notificationProgress.isShowing() ) {
          // ダイアログ生成
          this.notificationProgress = new ProgressDialog(this);
          this.notificationProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          this.notificationProgress.setCancelable(false);
          this.notificationProgress.setTitle(R.string.mail_access_dialog_title);
          this.notificationProgress.setMessage(this.getString(R.string.mail_access_dialog_msg));
          this.notificationProgress.show();
        }
       
        // 通知設定 API 実行
        NoticeTask task = new NoticeTask();
        // NoticeTask gets the previous response as well, to filter out entries that were already
        // shown.
        task.lineNumber = lineNumber;
        task.pattern = pattern;
        task.password = password;
        task.preJsonString = preJsonString;
        task.execute();
    }
   
    // GPS使用許可ダイアログ表示
    private void showGpsSettingNoticeDialog() {
       
        // Shown when the GPS provider is off; OK opens the system location settings and closes
        // this screen, so the flow restarts when the user comes back.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_gps_notice_dialog_title);
        builder.setMessage(R.string.main_gps_notice_dialog_msg);
        builder.setPositiveButton(R.string.main_gps_notice_dialog_btn_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // GPS使用許可画面を起動
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                MainActivity.this.startActivity(intent);
                // Finishing here means a fresh onCreate, which sets needListTask again on return.
                MainActivity.this.finish();
            }
        });
        builder.create().show();
    }

    // 施設OPEN実行ダイアログを表示
    private void showOpenDialog(final ControlPanel panel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The panel's service name is the title and its name is the body.
        builder.setTitle(panel.serviceName);
        builder.setMessage(panel.name);
        builder.setPositiveButton(R.string.main_open_dialog_open, new DialogInterface.OnClickListener() {
            // Uses the activity's last fix at the moment OK is tapped, which is 0.0, 0.0 if no fix
            // has arrived since launch.
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // OPEN実行
               MainActivity.this.showRequestDialog(panel, MainActivity.this.latitude, MainActivity.this.longitude);
            }
        });
        // A null listener just closes the dialog with no request.
        builder.setNegativeButton(R.string.main_open_dialog_cancel, null);
        builder.create().show();
    }

    // OPEN実行中ダイアログを表示
    private void showRequestDialog(ControlPanel panel, double latitude, double longitude) {
        // ダイアログ生成
        this.progress = new ProgressDialog(this);
        // Replaces the shared progress reference with a spinner; RequestTask.onPostExecute
        // dismisses whatever this field holds when the request ends.
        this.progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progress.setCancelable(true);
        this.progress.setTitle(panel.serviceName);
        this.progress.setMessage(this.getString(R.string.main_request_dialog_msg));
        this.progress.show();

        // ローカルデータ取得
        SharedPreferences sp = this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
        String pattern = sp.getString("pattern", null);			// パターン
        String password = sp.getString("password", null);		// パスワード
        String lineNumber = sp.getString("lineNumber", null);	// 電話番号
        if (lineNumber == null) {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            lineNumber = tm.getLine1Number();
        }

        // OPEN実行タスク実行
        RequestTask task = new RequestTask();
        // Panel is passed along so the task can send its id and reuse its name in the result
        // dialog.
        task.lineNumber = lineNumber;
        task.pattern = pattern;
        task.password = password;
        task.latitude = latitude;
        task.longitude = longitude;
        task.panel = panel;
        task.execute();
    }

    // OPEN実行完了ダイアログを表示
    private void showConfirmDialog(ControlPanel panel) {
        // Shown only when the unlock API answered with status "0".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(panel.serviceName);
        builder.setMessage(this.getString(R.string.main_confirm_dialog_msg));
        builder.setNegativeButton(R.string.main_confirm_dialog_ok, null);
        builder.create().show();
    }

    // 電話番号ダイアログを表示
    private void showLineNumberDialog() {
        // ローカルデータ取得
        SharedPreferences sp = this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
        String lineNumber = sp.getString("lineNumber", null);	// 電話番号
        if (lineNumber == null) {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            lineNumber = tm.getLine1Number();
        }
       
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_linenumber_dialog_title);
        // The number fills the format string resource; if both the stored value and the telephony
        // value are null, the format receives null.
        builder.setMessage(String.format(this.getString(R.string.main_linenumber_dialog_msg), lineNumber));
        builder.setNegativeButton(R.string.main_linenumber_dialog_btn_ok, new DialogInterface.OnClickListener() {
          @Override
             public void onClick(DialogInterface dialog, int which) {
                 }
        });
        builder.create().show();
    }

    // メニューダイアログを表示
    private void showMenuDialog() {
       
        SharedPreferences sp = this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
        // Value stored by NoticeTask from the last notice response; false until a response has
        // been saved.
        boolean qrAuthFlag = sp.getBoolean("qr_flag",false);
       
        String[] items = null;
        // Array length follows both flags: 7 or 8 items for reservation accounts, 4 or 5
        // otherwise, with the QR entry always last.
        if(reservationFlag) {
          if(qrAuthFlag){
               items = new String[8];
          }else{
               items = new String[7];
          }
           items[0] =  this.getString(R.string.main_menu_dialog_item_reload);
           items[1] =  this.getString(R.string.main_menu_dialog_item_account_space_attibute);
           items[2] =  this.getString(R.string.main_menu_dialog_item_favorite);
           items[3] =  this.getString(R.string.main_menu_dialog_item_reservation_list);
           items[4] =  this.getString(R.string.main_menu_dialog_item_linenumber);
           items[5] =  this.getString(R.string.main_menu_dialog_item_mail);
           items[6] =  this.getString(R.string.main_menu_dialog_item_reset);
           if(qrAuthFlag){
            items[7] =  this.getString(R.string.main_menu_dialog_item_qr);
           }
        } else {   
          if(qrAuthFlag){
            items = new String[5];
          }else{
            items = new String[4];
          }
          items[0] =  this.getString(R.string.main_menu_dialog_item_reload);
          items[1] =  this.getString(R.string.main_menu_dialog_item_linenumber);
          items[2] =  this.getString(R.string.main_menu_dialog_item_mail);
          items[3] =  this.getString(R.string.main_menu_dialog_item_reset);
          if(qrAuthFlag){
            items[4] =  this.getString(R.string.main_menu_dialog_item_qr);
          }
        }       
       
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_menu_dialog_title);
        // The click index is matched to the item order built above; reservationFlag is read again
        // when the item is tapped.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               
               // Index mapping, for example: without reservation 1 is number, 2 mail, 3 reset, 4
               // QR; with reservation 1 is account, 2 favorite, 3 reservation list, 4 number, 5
               // mail, 6 reset, 7 QR.
               if ( which == 0 ){
                 // リロード
                 MainActivity.this.reload();
               }
               else if ( which == 1 ){
                 // マイアカウント or 電話番号
                 if ( MainActivity.this.reservationFlag ){
                   MainActivity.this.startAccountSpaceAttributeActivity();
                 }
                 else {
                   MainActivity.this.showLineNumberDialog();
                 }
               }
               else if ( which == 2 ){
                 // お気に入り or メール
                 if ( MainActivity.this.reservationFlag ){
                   MainActivity.this.startFavoriteActivity();
                 }
                 else {
                   MainActivity.this.startMailActivity();
                 }
               }
               else if ( which == 3 ){
                 // 予約一覧 or 端末リセット
                 if ( MainActivity.this.reservationFlag ){
                   MainActivity.this.startReservationListActivity();
                 }
                 else {
                   MainActivity.this.startResetActivity();
                 }
               }
               else if ( which == 4 ){
                // 電話番号 or QR
                 if ( MainActivity.this.reservationFlag ){
                   // Index 4 is the number item for reservation accounts but the QR item for
                   // others, matching the two arrays built above.
                   MainActivity.this.showLineNumberDialog();
                 }
                 else {
                   MainActivity.this.showQrCode();
                 }
               }
               else if ( which == 5 ){
                 // メール
                 MainActivity.this.startMailActivity();
               }
               else if ( which == 6 ){
                 // 端末リセット
                 MainActivity.this.startResetActivity();
               }
               else if ( which == 7 ){
                 // QR
                 MainActivity.this.showQrCode();
               }
               
            }
        });
        builder.create().show();
    }

    // 通知ダイアログを表示
    private void showNoticeDialog(String message, final String jsonString, final boolean registed) {
       
        // Not cancellable, so the only way out is OK, which makes sure the response is saved and
        // GPS is started.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.password_err_dialog_title);
        builder.setMessage(message);
       
        //ダイアログ以外をタッチしてもキャンセルしないようにする為
        builder.setCancelable(false);
       
        // Saving the JSON only on OK makes the same entries count as new again if the dialog is
        // dismissed by hiding the screen.
        builder.setPositiveButton(R.string.main_err_dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 取得された JSON を保存
                SharedPreferences sp = MainActivity.this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // This raw string is what the next NoticeTask compares against for the early
                // return and the per-entry check.
                editor.putString("json", jsonString);
                editor.commit();
                
                // GPS 受信開始
                MainActivity.this.startGps(registed);
            }
        });
           
        // Kept so that the next showAccessDialog() can dismiss it if it is still open.
        this.notificationAlert = builder.create();
        this.notificationAlert.show();
    }
   
    // エラーダイアログを表示
    private void showErrorDialog(String message) {
        // OK only closes the dialog; no state is changed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.password_err_dialog_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.main_err_dialog_btn_ok, null);
        builder.create().show();
    }
   
    //QRコード表示
    private void showQrCode() {
        
      // ローカルデータ取得
        SharedPreferences sp = this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
        // Same number lookup as the other requests: stored value first, telephony number second.
        String lineNumber = sp.getString("lineNumber", null);	// 電話番号
        if (lineNumber == null) {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            lineNumber = tm.getLine1Number();
        }
        String pattern = sp.getString("pattern", null);				// パターン
        String password = sp.getString("password", null);			// パスワード

        // QRコードパスワード取得タスク実行
        QrTask task = new QrTask();
        task.lineNumber = lineNumber;
        task.pattern = pattern;
        task.password = password;
        task.execute();
    }
   
    // [LocationListener] 現在地変更時
    @Override
    public void onLocationChanged(Location location) {

        // 緯度経度を保存
        this.latitude = location.getLatitude();
        // Stored on the activity so the open request made later can use this fix.
        this.longitude = location.getLongitude();

        // GPS 受信停止
        MainActivity.this.stopGps();
        // After the first fix from either provider, updates are removed and the manager is
        // cleared, so startGps() will do nothing until showGpsDialog runs again.
        this.locationManager = null;

        // GPS 現在地取得リスナー実行（一度だけ）
        if ( gpsListener!=null ){
          // Cleared right after the call, so a late fix from the other provider cannot start a
          // second ListTask.
          gpsListener.onGpsReceive(this.latitude, this.longitude);
          gpsListener = null;
        }

    }

    // [LocationListener] GPS機能ステータス変更時
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // [LocationListener] プロバイダが使用可能になったとき
    @Override
    public void onProviderEnabled(String provider) {
    }

    // [LocationListener] プロバイダが使用できなくなったとき
    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * JSONObject.isNull is true both for a missing key and for an explicit JSON null, so both give
     * Java null; for example {"control_panel_image_url": null} yields null, not the text "null".
     */
    private String getJSONString(JSONObject jo, String name) throws JSONException {
        if (jo.isNull(name)) {
            return null;
        }
        return jo.getString(name);
    }

    // GPS現在地取得リスナー
    private interface GpsReceiveListener {
        /**
         * Receives the first fix after showGpsDialog; every current use starts ListTask with it.
         */
        void onGpsReceive(double latitude, double longitude);
    }

    // 施設データ
    private static class ControlPanel {
        /**
         * Plain holder filled in ListTask: the id is sent back by RequestTask, the names are shown
         * in the list and dialogs, and the bitmap stays null when the image download fails.
         */
        public String id        = null;
        public String serviceName  = null;
        public String name    = null;
        public String imageUrl    = null;
        public Bitmap image     = null;
    }

    // データ結合
    private static class ControlPanelAdapter extends ArrayAdapter<ControlPanel> {

        /**
         * Kept alongside the superclass so getView can inflate and bind through DataBinder with
         * the same layout.
         */
        private Context context   = null;
        private int layoutId    = 0;
        private List<ControlPanel> items = null;

        DataBinder binder = DataBinder.getInstance();
        /**
         * The list passed in is the activity's panels, so changes there show after
         * notifyDataSetChanged.
         */
        public ControlPanelAdapter(Context context, List<ControlPanel> items) {
            super(context, R.layout.list_item, items);
            this.context = context;
            this.layoutId = R.layout.list_item;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused and then always rebound, because it still shows the data
            // of its earlier row.
            View view = convertView;
            if (view == null) {
                view = this.newView(this.context, position, parent);
            }
            this.bindView(view, this.context, position);
            return view;
        }

        // 新しいビューの生成
        private View newView(Context context, int cursor, ViewGroup parent) {
            // Inflation goes through the shared DataBinder instance with the list_item layout.
            return this.binder.getView(context, parent, this.layoutId);
        }

        // ビューと保持するデータの紐付け
        private void bindView(View view, Context context, int position) {
            // Service name, panel name and bitmap fill the three child views; a null bitmap from a
            // failed download is passed as it is.
            ControlPanel item = this.items.get(position);
            this.binder.setTextView(view, R.id.list_item_service, item.serviceName);
            this.binder.setTextView(view, R.id.list_item_name, item.name);
            this.binder.setImageView(view, R.id.list_item_img, item.image);
        }
    }

    // 一覧取得タスク
    private class ListTask extends AsyncTask<Void, ControlPanel, String> {

        /**
         * Filled by showAccessDialog(double, double) before execute and read in doInBackground.
         */
        public String lineNumber   = null;
        public String pattern    = null;
        public String password   = null;
        public double latitude   = 0;
        public double longitude   = 0;

        /**
         * Built up on the main thread from published panels and copied into panels only when the
         * result is accepted, so a retried empty result never clears a shown list.
         */
        private ArrayList<ControlPanel> tempPanels = null;

        /**
         * Server-reported count as text; stays "1" when the response lacks it, which makes an
         * empty list count as worth retrying.
         */
        private String count = "1";

        @Override
        protected void onPreExecute() {
            // A fresh list per task, so a retry starts with no panels from the earlier attempt.
            this.tempPanels = new ArrayList<ControlPanel>();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Request body keys user_id, key_pattern, key_password plus the fix coordinates;
                // null credentials leave that key out of the object.
                JSONObject jo = new JSONObject();
                jo.put("user_id", this.lineNumber);
                jo.put("key_pattern", this.pattern);
                jo.put("key_password", this.password);
                jo.put("latitude", this.latitude);
                jo.put("longitude", this.longitude);
                // The JSON text is sent as one form-style field named json.
                StringEntity se = new StringEntity("json=" + jo.toString());

                // 一覧取得 API 実行
                String url = MainActivity.this.getString(R.string.url_api_lists);
                Connection con = new Connection(MainActivity.this);
                con.post(url, se);
               
                // Any status other than 200 falls through to the default error message below.
                if (con.getStatusCode() == HttpStatus.SC_OK) {

                  String line = con.getString();
                    JSONObject json = new JSONObject(line);
                   
                    // Status "0" is the only success; any other status returns the server's
                    // message for the error dialog.
                    if (json.getString("status").equals("0")) {
                        ControlPanel temp = null;
                        this.count = "1";
                        // Example: {"status":"0","count":"0","control_panels":[]} sets count to
                        // "0", and onPostExecute then shows an empty list with no retry.
                        if (json.has("count")) {
                            this.count = json.getString("count");
                        }
                        JSONObject jo2 = null;
                        JSONArray ja = json.getJSONArray("control_panels");
                        // Panels are published one by one in array order, each after its image
                        // load is tried.
                        for (int i = 0; i < ja.length(); i++) {
                            jo2 = ja.getJSONObject(i);
                            temp = new ControlPanel();
                            temp.id = MainActivity.this.getJSONString(jo2, "control_panel_id");
                            temp.serviceName = MainActivity.this.getJSONString(jo2, "control_panel_service_name");
                            temp.name = MainActivity.this.getJSONString(jo2, "control_panel_name");
                            temp.imageUrl = MainActivity.this.getJSONString(jo2, "control_panel_image_url");
                           
                            // 取得したURLから画像を取得
                            try {
                                // Reuses the same Connection for each image; an IOException only
                                // leaves the bitmap null, and the panel is still added.
                                con.load(temp.imageUrl);
                                if (con.getStatusCode() == HttpStatus.SC_OK) {
                                    temp.image = con.getBitmap();
                                }
                            }
                            catch (IOException e) {
                                // 画像取得エラーの場合は処理続行
                                e.printStackTrace();
                            }
                            // Hands the panel to onProgressUpdate on the main thread, where it
                            // joins tempPanels.
                            this.publishProgress(temp);
                        }
                        return null;
                    }
                    else {
                        // If the key is missing, getString throws and the catch below returns the
                        // default message.
                        String status = json.getString("message");
                        if (status == null) {
                            status = MainActivity.this.getString(R.string.main_err_dialog_msg_default);
                        }
                        return status;
                    }
                }
                // Reached when the HTTP status is not 200.
                return MainActivity.this.getString(R.string.main_err_dialog_msg_default);
            }
            catch (Exception e) {
                // Any failure, including bad JSON or a missing status or control_panels key,
                // becomes the default error text.
                return MainActivity.this.getString(R.string.main_err_dialog_msg_default);
            }
        }

        @Override
        protected void onProgressUpdate(ControlPanel... panels) {
            // Runs on the main thread; null entries are skipped.
            if (panels.length > 0) {
                ControlPanel temp = panels[0];
                if (temp != null) {
                    this.tempPanels.add(temp);
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                // Accept the result when the server says zero, when panels came back, or when
                // retries are used up; only a non-"0" count with an empty list is retried.
                if ("0".equals(this.count) || tempPanels.size() != 0 || retryCount >= maxRetryCount) {
                    // Fills the bar before closing so the user sees completion.
                    progressNumber = 100;
                    progress.setProgress(progressNumber);

                    // リトライカウンタ初期化
                    retryCount = 0;

                    // パネルを再セット
                    panels.clear();
                    // Swaps contents in place so the adapter, which holds the same list object,
                    // picks up the change.
                    panels.addAll(this.tempPanels);

                    adapter.notifyDataSetChanged();

                    // 一覧空表示テキスト設定
                    TextView empty1 = (TextView) findViewById(R.id.list_empty_msg1);
                    TextView empty2 = (TextView) findViewById(R.id.list_empty_msg2);
                    // The empty view text differs between a reported count of "0" and an empty
                    // list left after the retries.
                    if ("0".equals(this.count)) {
                        empty1.setText(R.string.list_empty_msg1_1);
                        empty2.setText(R.string.list_empty_msg1_2);
                    }
                    else {
                        empty1.setText(R.string.list_empty_msg2_1);
                        empty2.setText(R.string.list_empty_msg2_2);
                    }
                   
                    // ダイアログ遅延クローズ
                    handler.postDelayed(new Runnable() {
                        // Dismisses the dialog one second after the list is set so the full bar
                        // stays visible briefly.
                        @Override
                        public void run() {
                            MainActivity.this.progress.dismiss();
                        }
                    }, 1000L);
                   
                }
                else {
                    // No retry once the GPS dialog has been cancelled; the dialog is already gone
                    // then.
                    if (!MainActivity.this.canceled) {
                        // リトライカウンタカウントアップ
                        retryCount++;

                        // Example: the first empty answer gives retryCount 1 and 33, the second
                        // gives 2 and 66; reload() finds the dialog still showing, so the counters
                        // are kept and a new fix is requested.
                        progressNumber = retryCount * 33;
                        progress.setProgress(progressNumber);

                        // 一覧再取得
                        reload();
                    }
                }
            }
            else {
                // ダイアログクローズ（エラーダイアログを表示する為）
                progress.dismiss();

                // リトライカウンタ初期化
                retryCount = 0;

                // パネルをクリアする
                panels.clear();
                // On an error the list is emptied, and the retry counter is reset for the next
                // attempt.
                adapter.notifyDataSetChanged();

                // エラーダイアログ表示
                showErrorDialog(result);
            }
        }
    }

    // 通知を取得
    private class NoticeTask extends AsyncTask<Void, Void, String> {
        /**
         * Filled by showAccessDialog() before execute.
         */
        public String lineNumber     = null;
        public String pattern     = null;
        public String password   = null;
        public String preJsonString = null;

        /**
         * Text built from new entries; empty means no notice dialog and GPS starts at once.
         */
        private String notification = ""; // 通知
        /**
         * Raw response, handed to the notice dialog so it can be saved when the user taps OK.
         */
        private String jsonString = ""; // JSON 文字列保存のため
        /**
         * True when the response holds at least one entry; it decides whether the list fetch runs
         * at all.
         */
        private boolean registed = false; // 通知が1件以上あるか

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
           try {
                // Same credential keys as the list request, without coordinates.
                JSONObject jo = new JSONObject();
                jo.put("user_id", this.lineNumber);
                jo.put("key_pattern", this.pattern);
                jo.put("key_password", this.password);
                StringEntity se = new StringEntity("json=" + jo.toString());

                // 通知設定 API 実行
                String url = MainActivity.this.getString(R.string.url_api_notice);
                Connection con = new Connection(MainActivity.this);
                con.post(url, se);
                if (con.getStatusCode() == HttpStatus.SC_OK) {
                    // The raw text is kept as it is, because the unchanged check compares it with
                    // the saved string character by character.
                    this.jsonString = con.getString();
                    JSONObject json = new JSONObject(this.jsonString);
                    JSONArray preNotification = null;
                    // The saved previous response must hold a notification array; if it does not,
                    // getJSONArray throws and the whole fetch reports the default error.
                    if (this.preJsonString != null) {
                        JSONObject preJson = new JSONObject(this.preJsonString);
                        preNotification = preJson.getJSONArray("notification");
                    }
                   
                    // Flags are read only for status "0"; other statuses return the server
                    // message.
                    if (json.getString("status").equals("0")) {
                       try{
                       // 施設予約アカウントフラグを取得
                       if(json.getString("reservation_flag").equals("1")){
                          // A missing or unreadable flag counts as false; this value is read on
                          // the main thread in onPostExecute and in the menu code.
                          MainActivity.this.reservationFlag = true;
                       }else{
                          MainActivity.this.reservationFlag = false;
                       }
                       }catch(Exception e){
                          MainActivity.this.reservationFlag = false;
                       }
                       
                       // QR認証フラグを取得
                       boolean qrAuthFlag = false;
                       try{
                          // Same rule as above: only the text "1" turns QR on, and anything
                          // missing or unreadable turns it off.
                          if(json.getString("qr_auth").equals("1")){
                               qrAuthFlag = true;
                          }else{
                               qrAuthFlag = false;
                          }
                       }catch(Exception e){
                          qrAuthFlag = false;
                       }
                      
                       // QR認証フラグを保存
                       SharedPreferences sp = MainActivity.this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
                       SharedPreferences.Editor editor = sp.edit();
                       // Saved at once so the menu dialog and side menu can read it later without
                       // another request.
                       editor.putBoolean("qr_flag", qrAuthFlag);
                       editor.commit();
                   
                       
                       JSONArray ja = json.getJSONArray("notification");
                        // Set before the unchanged check, so a repeated response still leads to a
                        // list fetch if entries exist.
                        if (ja.length() >= 1) {
                            this.registed = true;
                        }

                        // 前回の通知と同じ内容なので以下の処理は行わない
                        if (this.jsonString.equals(this.preJsonString)) {
                            // An identical response skips message building; the flags above have
                            // already been updated.
                            return null;
                        }

                        // 通知メッセージを作成
                        JSONObject jo2 = null;
                        // Each entry is new unless the previous response had an entry with the
                        // same group_id and time.
                        for (int i = 0; i < ja.length(); i++) {
                            // Without a previous response every entry counts as new, so the first
                            // run shows all of them.
                            boolean isNewest = true;

                            jo2 = ja.getJSONObject(i);
                            String group_id = MainActivity.this.getJSONString(jo2, "group_id");
                            String time = MainActivity.this.getJSONString(jo2, "time");
                            String message = MainActivity.this.getJSONString(jo2, "message");
                            if (preNotification != null) {
                                for (int k = 0; k < preNotification.length(); k++) {
                                    JSONObject preJo = preNotification.getJSONObject(k);
                                    String preGroupId = MainActivity.this.getJSONString(preJo, "group_id");
                                    String preTime = MainActivity.this.getJSONString(preJo, "time");
                                    // TextUtils.equals treats two nulls as equal; for example,
                                    // previous {g1,t1} and current {g1,t1},{g2,t2} show only the
                                    // second entry's message.
                                    if (TextUtils.equals(preGroupId, group_id) && TextUtils.equals(preTime, time)) {
                                        isNewest = false;
                                        break;
                                    }
                                }
                            }
                            if (isNewest) {
                                // Messages are joined with a blank line between them and nothing
                                // before the first.
                                if ( !this.notification.equals("") ){
                                  this.notification += "\n\n";
                                }
                                this.notification += message;
                            }
                        }
                    }
                    else {
                        String status = json.getString("message");
                        if (status == null) {
                            status = MainActivity.this.getString(R.string.main_err_dialog_msg_default);
                        }
                        return status;
                    }
                }
                else {
                    return MainActivity.this.getString(R.string.main_err_dialog_msg_default);
                }
            }
            catch (Exception e) {
                return MainActivity.this.getString(R.string.main_err_dialog_msg_default);
            }

            // Reached on success when the response differs from the saved one.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner closes before any dialog or GPS step, on both success and error.
            MainActivity.this.notificationProgress.dismiss();

            if (result == null) {
                if (!this.notification.equals("")) {
                    // With new messages the GPS step waits for OK on the notice dialog; otherwise
                    // it starts right away.
                    MainActivity.this.showNoticeDialog(this.notification, this.jsonString, this.registed);

                }
                else {
                    MainActivity.this.startGps(this.registed);
                }
               
                // 施設予約アカウントの場合アクションバーボタン（予約、お気に入り）を表示
                if(MainActivity.this.reservationFlag){
                  // The action bar buttons follow the flag from this response; on error they keep
                  // their previous state.
                  MainActivity.this.findViewById(R.id.actionbar_btn_reservation).setVisibility(View.VISIBLE);
                  MainActivity.this.findViewById(R.id.actionbar_btn_favorite).setVisibility(View.VISIBLE);
                }else{
                  MainActivity.this.findViewById(R.id.actionbar_btn_reservation).setVisibility(View.INVISIBLE);
                  MainActivity.this.findViewById(R.id.actionbar_btn_favorite).setVisibility(View.INVISIBLE);
                }

            }
            else {
                // エラーダイアログ表示
                MainActivity.this.showErrorDialog(result);
            }
        }
    }

    // OPEN実行タスク
    private class RequestTask extends AsyncTask<Void, Void, String> {

        public String lineNumber   = null;
        public String pattern    = null;
        public String password   = null;
        public double latitude   = 0;
        public double longitude   = 0;

        /**
         * The panel id goes into the request, and its service name titles the result dialog.
         */
        public ControlPanel panel  = null;

        @Override
        protected String doInBackground(Void... params) {
            try {
                
                       JSONObject jo = new JSONObject();
                     
                       jo.put("user_id", this.lineNumber);
                       jo.put("key_pattern", this.pattern);
                       jo.put("key_password", this.password);
                       // Adds the chosen panel id and the last fix to the usual credential keys.
                       jo.put("control_panel_id", this.panel.id);
                       jo.put("latitude", this.latitude);
                       jo.put("longitude", this.longitude);
                    
                       
                       StringEntity se = new StringEntity("json=" + jo.toString());
                     
                       // OPEN実行 API 実行
                       String url = MainActivity.this.getString(R.string.url_api_unlock);
                       Connection con = new Connection(MainActivity.this);
                       con.post(url, se);

                       if (con.getStatusCode() == HttpStatus.SC_OK) {
                           String line = con.getString();
                           JSONObject json = new JSONObject(line);
                          
                           // Status "0" is success; other statuses return the server message.
                           if (json.getString("status").equals("0")) {
                               return null;
                           }
                           else {
                               String status = json.getString("message");
                               if (status == null) {
                                   status = MainActivity.this.getString(R.string.main_err_dialog_msg_default);
                               }
                               return status;
                           }
                       }
                       return MainActivity.this.getString(R.string.main_err_dialog_msg_default);
            }
            catch (Exception e) {
                return MainActivity.this.getString(R.string.main_err_dialog_msg_default);
            }
        }

        @Override
        protected void onPostExecute(String result) {
          // Closes whatever dialog the shared progress field holds, normally the spinner from
          // showRequestDialog.
          MainActivity.this.progress.dismiss();
           
          if (result == null) {
               MainActivity.this.showConfirmDialog(this.panel);
           }
           else {
               MainActivity.this.showErrorDialog(result);
           }
        }
       
    }
   
    // QRコードパスワード取得タスク
    private class QrTask extends AsyncTask<Void, Void, String> {
        public String lineNumber = null;
        public String pattern    = null;
        public String password   = null;
        /**
         * Set only on success and read in onPostExecute to build the address to open.
         */
        public String qrPassword = null;

        @Override
        protected String doInBackground(Void... params) {
            try {
                
                       JSONObject jo = new JSONObject();

                       jo.put("user_id", this.lineNumber);
                       jo.put("key_pattern", this.pattern);
                       jo.put("key_password", this.password);
                    
                       StringEntity se = new StringEntity("json=" + jo.toString());
                     
                       // QRコードパスワード取得 API 実行
                       String url = MainActivity.this.getString(R.string.url_api_qr_gets);
                       Connection con = new Connection(MainActivity.this);
                       con.post(url, se);

                       if (con.getStatusCode() == HttpStatus.SC_OK) {
                           String line = con.getString();
                           JSONObject json = new JSONObject(line);
                          
                           if (json.getString("status").equals("0")) {
                             // A missing qr_password key throws, which turns into the default
                             // error message.
                             this.qrPassword = json.getString("qr_password");
                              return null;
                           }
                           else {
                               String status = json.getString("message");
                               if (status == null) {
                                   status = MainActivity.this.getString(R.string.main_err_dialog_msg_default);
                               }
                               return status;
                           }
                       }
                       return MainActivity.this.getString(R.string.main_err_dialog_msg_default);
            }
            catch (Exception e) {
                return MainActivity.this.getString(R.string.main_err_dialog_msg_default);
            }
        }

        @Override
        protected void onPostExecute(String result) {
           if (result == null) {
              // QRコード表示画面を開く
              Uri uri = Uri.parse(MainActivity.this.getString(R.string.url_qr_display) + qrPassword);
              Intent in = new Intent(Intent.ACTION_VIEW,uri);
              startActivity(in);
           }
           else {
               MainActivity.this.showErrorDialog(result);
           }
        }
       
    }

    // メニューを開く（コンテンツ部分を右にずらす）
    private void openMenuView() {

        // The menu panel's current width is the slide distance; for example, 240 px moves the
        // content 240 px right.
        final int distance = findViewById(R.id.menu_Layout).getWidth();
        // Row visibility is refreshed from reservationFlag and the saved QR flag before the
        // guards, so it runs even when the menu is already open.
        this.setMenuViewVisibility();

        final View contentsListView = findViewById(R.id.content_layout);

        // 左側のメニューを表示する
        findViewById(R.id.menu_list).setVisibility(View.VISIBLE);
      
      final ImageButton btnMenu = (ImageButton) findViewById(R.id.actionbar_btn_menu);
        // 既に表示されている時
        if( isShownMenuView ) {
            // Guards against opening twice or while a slide is still running; the button is
            // disabled for the whole animation.
            return;
        }
        // A disabled button means a slide is in progress, so this call is ignored.
        if( !btnMenu.isEnabled() ) {
            return;
        }

        // メニュー表示中の状態に変更する
      isShownMenuView = true;

        // メニューボタンが押されない状態に変更
        btnMenu.setEnabled(false);

        // アニメーション生成(ListView分)
        TranslateAnimation contentsAnimation = new TranslateAnimation(0, distance, 0, 0);

        // アニメーションリスナー
        contentsAnimation.setAnimationListener(new Animation.AnimationListener() {
            // アニメーション終了時
            @Override
            public void onAnimationEnd(Animation animation) {
                ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) contentsListView.getLayoutParams();
             // TranslateAnimation only moves the drawing, so at the end the margins shift the real
             // layout: left +distance and right -distance, for example 0 to 240 and 0 to -240.
             mlp.setMargins(mlp.leftMargin + distance, mlp.topMargin, mlp.rightMargin - distance, mlp.bottomMargin);
                contentsListView.setLayoutParams(mlp);

                // cleanup
                contentsListView.setAnimation(null);

                // 二重操作によるアニメーションの不備を回避するため無効にしていたボタンを戻す
                btnMenu.setEnabled(true);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });
        // The button is re-enabled in onAnimationEnd after 300 ms, which rejects taps made during
        // the slide.
        contentsAnimation.setDuration(300);

        // アニメーションセット
        contentsListView.startAnimation(contentsAnimation);

    }


    // メニューを閉じる
    private void closeMenuView( boolean animation ) {

        // Same width as in openMenuView, so the margins return to where they were before opening.
        int distance = findViewById(R.id.menu_Layout).getWidth();
        final ImageButton btnMenu = (ImageButton) findViewById(R.id.actionbar_btn_menu);
        final View contentsListView = findViewById(R.id.content_layout);

        // 表示されていない時
        if( !isShownMenuView ) {
            return;
        }
        if( !btnMenu.isEnabled() ) {
            return;
        }

        // メニュー非表示の状態に変更する
        isShownMenuView = false;

        // メニューボタンが押されない状態に変更
        btnMenu.setEnabled(false);

        // 移動先を指定(ListView分)
        ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) contentsListView.getLayoutParams();
        // The layout moves back at once; for example, left 240 to 0 and right -240 to 240 minus
        // 240, which is 0.
        mlp.setMargins(mlp.leftMargin - distance, mlp.topMargin, mlp.rightMargin + distance, mlp.bottomMargin);
        contentsListView.setLayoutParams(mlp);

        // With animation, the content is drawn starting at +distance (its old spot) and slides to
        // the new layout; without it, the menu hides at once.
        if( animation ) {
            // アニメーション生成(ListView分)
            TranslateAnimation contentsAnimation = new TranslateAnimation(distance, 0, 0, 0);

            // アニメーションリスナー
            contentsAnimation.setAnimationListener(new Animation.AnimationListener() {
                // アニメーション終了時
                @Override
                public void onAnimationEnd(Animation animation) {
                    // cleanup
                    contentsListView.setAnimation(null);
      
                    // 二重操作によるアニメーションの不備を回避するため無効にしていたボタンを戻す
                    btnMenu.setEnabled(true);

                    // メニュー表示部分を非表示に
            findViewById(R.id.menu_list).setVisibility(View.INVISIBLE);

                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationStart(Animation animation) {}
            });
            contentsAnimation.setDuration(300);

            // アニメーションセット
            contentsListView.startAnimation(contentsAnimation);

        }
        else {
            // 二重操作によるアニメーションの不備を回避するため無効にしていたボタンを戻す
            btnMenu.setEnabled(true);

            // メニュー表示部分を非表示に
          findViewById(R.id.menu_list).setVisibility(View.INVISIBLE);
      
        }
    }

    /**
     * Reservation rows and their divider lines use GONE rather than INVISIBLE, so they take no
     * space when hidden; the QR row follows the saved QR flag.
     */
    private void setMenuViewVisibility() {
        // 施設予約アカウント
        if(reservationFlag){
            findViewById(R.id.menu_account_space_attibute).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_favorite).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_reservation_list).setVisibility(View.VISIBLE);
           
            findViewById(R.id.menu_account_space_attibute_line).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_favorite_line).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_reservation_list_line).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.menu_account_space_attibute).setVisibility(View.GONE);
            findViewById(R.id.menu_favorite).setVisibility(View.GONE);
            findViewById(R.id.menu_reservation_list).setVisibility(View.GONE);
           
            findViewById(R.id.menu_account_space_attibute_line).setVisibility(View.GONE);
            findViewById(R.id.menu_favorite_line).setVisibility(View.GONE);
            findViewById(R.id.menu_reservation_list_line).setVisibility(View.GONE);
        }
        // QRコード表示.
        SharedPreferences sp = this.getSharedPreferences("networkdoor", Activity.MODE_PRIVATE);
        // Reads the value NoticeTask stored; false when no notice response has been saved yet.
        boolean qrAuthFlag = sp.getBoolean("qr_flag",false);
        if(qrAuthFlag){
            findViewById(R.id.menu_qr).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_qr_line).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.menu_qr).setVisibility(View.GONE);
            findViewById(R.id.menu_qr_line).setVisibility(View.GONE);
        }
    }
   

}
