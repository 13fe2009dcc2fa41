/*
 * Shows a splash screen, starts a chain of runtime permission requests (phone numbers, then fine
 * location, then coarse location) driven by onRequestPermissionsResult, and one second later
 * routes the user onward. The route depends on the "lastLounch" time stored in the "networkdoor"
 * preferences. No stored value leads through a terms dialog and a line-number dialog to
 * PatternActivity. A value older than 60 days goes straight to PatternActivity, and anything else
 * goes to MainActivity. The delayed route is posted on the activity's Handler and cleared in
 * onDestroy.
 */
package jp.co.dorsania.app.dorsania;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

public class SplashActivity extends Activity {
    /**
     * Created on the thread that constructs the activity, so the delayed Runnable runs on the main
     * thread, where it may show dialogs and start activities; keeping it in a field lets onDestroy
     * remove what is still pending.
     */
    private Handler handler = new Handler();

    // 権限をとるコールバック
    static final int REQUEST_CODE_READ_PHONE_NUMBERS=1;
    /**
     * The request codes tie each result back to its step in the permission chain, so they must
     * stay distinct from one another.
     */
    static final int REQUEST_CODE_ACCESS_FINE_LOCATION=2;
    static final int REQUEST_CODE_ACCESS_COARSE_LOCATION=3;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each result triggers the next request: code 1 leads to the fine-location request, code 2
        // to the coarse-location request, and code 3 matches no case, so the chain stops there.
        // grantResults is not read, so the chain moves on whether or not the previous permission
        // was granted.
        switch (requestCode) {
            case REQUEST_CODE_READ_PHONE_NUMBERS:
            case REQUEST_CODE_ACCESS_FINE_LOCATION:
                // Codes 1 and 2 share this case body; this check separates them, and its break
                // keeps code 1 from also issuing the coarse request.
                if (requestCode == REQUEST_CODE_READ_PHONE_NUMBERS) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ACCESS_FINE_LOCATION);
                    break;
                }
                // Only one request can be pending, so coarse is asked for after the fine result.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // 電話番号の権限をとる（許可後に位置情報の権限を順にとる）
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_NUMBERS},REQUEST_CODE_READ_PHONE_NUMBERS);

        // 1秒後に各画面にはパターンログイン画面を切り替える
        handler.postDelayed(new Runnable() {
            public void run() {
                SharedPreferences pref = getSharedPreferences("networkdoor", Context.MODE_PRIVATE);
                // The default -1 means no time has been stored; stored timestamps are positive
                // epoch milliseconds, so only a missing value takes the first-launch branch.
                long lastLaunch = pref.getLong("lastLounch", -1);
                // now - lastLaunch is compared with 60*24*60*60*1000L = 5,184,000,000 ms; the L
                // makes the last multiplication long, since that value exceeds the int range.
                // Example: a launch stored 61 days ago gives 5,270,400,000 ms and goes to
                // PatternActivity, while exactly 60 days is not greater and goes to MainActivity.
                long now = new Date().getTime();
                if (lastLaunch < 0) {
                    // 初回起動と判断した場合（最終起動時刻が保存されていない）
                    // → 利用規約に同意 → 回線番号の確認 → Activity遷移
                    showContractDialog();
                } else if(now - lastLaunch > 60*24*60*60*1000L) {
                    // 最終起動から60日を過ぎている場合
                    //  →　パターンアクティビティに遷移
                    changeActivityToPattern();
                } else {
                    // 上記に当てはまらない場合はメインアクティビティに遷移
                    changeActivityToMain();
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // The delayed screen change must not run once the user has left the splash.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Agreeing moves on to line-number detection, and declining finishes the splash without
     * opening any other screen.
     */
    private void showContractDialog() {
        // 回線番号を獲得する前に利用規約に同意を取る
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.splash_contract_dialog_title);
        builder.setMessage(getString(R.string.splash_contract_dialog_msg));
        builder.setPositiveButton(R.string.splash_contract_dialog_btn_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showLineNumberDialog();
            }
        });
        builder.setNegativeButton(R.string.splash_contract_dialog_btn_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Reads the device line number, then shows a confirmation if it matches "0.0[0-9]*" (a 0, any
     * one character, another 0, then only digits, across the whole string) or a manual-entry
     * dialog otherwise. For example, "0901234567" matches, while "+1234" fails and goes to manual
     * entry. Any exception from the TelephonyManager, such as a SecurityException when the
     * permission is missing, leaves line_number null, which also leads to manual entry.
     */
    private void showLineNumberDialog() {
        // 回線番号を獲得する処理
        String line_number = null;
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            line_number = manager.getLine1Number();
        } catch(Exception e) {
            // 回線番号取得エラーの場合は直接入力への旨のダイアログを起動
        }
        // 端末から取得
        if(line_number != null && line_number.matches("0.0[0-9]*")) {
            // 回線番号で登録画面
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.splash_linenumber_dialog_title);
            builder.setMessage(String.format(getString(R.string.splash_linenumber_dialog_msg), line_number));
            builder.setPositiveButton(R.string.splash_linenumber_dialog_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The confirmed number is not passed on; PatternActivity starts without the
                    // lineNumber extra, unlike the manual-entry path.
                    changeActivityToPattern();
                }
            });
            builder.setNegativeButton(R.string.splash_linenumber_dialog_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        } else {
            // 直接入力画面
            // ダイアログの作成
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the AlertDialog supplies its own container
            // through setView.
            View viewContent = inflater.inflate(R.layout.dialog_create, null);
            final EditText inputLineNumber = (EditText) viewContent.findViewById(R.id.dialog_create_input_name);
            // 取得したラインナンバーを表示
            TextView textView = (TextView) viewContent.findViewById(R.id.dialog_create_label);
            // The label explains why entry is needed: null means no number was read, otherwise the
            // read number is shown because it failed the pattern.
            if(line_number == null) {
                textView.setText(getString(R.string.dialog_create_label_msg_null));
            } else {
                textView.setText(String.format(getString(R.string.dialog_create_label_msg_foreign), line_number));
            }
            // ボタンの設定
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_create_title);
            builder.setView(viewContent);
            builder.setPositiveButton(R.string.dialog_create_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // バリデーションチェックをする。
                    String line_number = inputLineNumber.getText().toString();
                    if(line_number != null && line_number.matches("[0-9]{7,15}")) {
                        changeActivityToPattern(line_number);
                    } else {
                        // The typed text is formatted into the message; the error dialog's OK
                        // reruns showLineNumberDialog, which repeats the device lookup and
                        // inflates a new entry dialog.
                        showErrorDialog(String.format(getString(R.string.dialog_create_label_msg_error),line_number));
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_create_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Its only button leads back to showLineNumberDialog, so the user returns to line-number entry
     * rather than leaving the flow.
     */
    private void showErrorDialog(String message) {
        //エラーがあった時の表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.password_err_dialog_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.main_err_dialog_btn_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showLineNumberDialog();
            }
        });
        builder.create().show();
    }

    /***
     * アクティビティサービスの遷移
     */
    private void changeActivityToMain() {
        // Each transition calls finish() after starting the next screen, so the splash leaves the
        // back stack and Back does not return to it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /***
     * パターン画面に遷移
     */
    private void changeActivityToPattern() {
        Intent intent = new Intent(this, PatternActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Like the no-argument version, but it passes the manually entered, validated number to
     * PatternActivity under the extra key "lineNumber", which the receiver must read by that exact
     * key.
     */
    private void changeActivityToPattern(String lineNumber) {
        Intent intent = new Intent(this, PatternActivity.class);
        intent.putExtra("lineNumber",lineNumber);
        startActivity(intent);
        finish();
    }
}
