package jp.co.dorsania.app.dorsania.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * バインダークラス。
 * データをバインドする。
 */
public class DataBinder { // {{{
    /*--------------------------------------------------------------------------------------*/
    // instance
    /*--------------------------------------------------------------------------------------*/
    private static DataBinder instance = null;
    /**
     * インスタンス取得
     */
    public static DataBinder getInstance() { // {{{
        // Created on first use and then shared; it holds no state.
        if (instance == null) {
            instance = new DataBinder();
        }
        return instance;
    } // }}}
    /**
     * コントラクタ。
     */
    private DataBinder() { // {{{
    } // }}}

    /*--------------------------------------------------------------------------------------*/
    // methods
    /*--------------------------------------------------------------------------------------*/
    /**
     * レイアウトIDからビューを生成する。
     * @param context コンテキスト 
     * @param parent 親ビュー
     * @param res レイアウトのID
     * @return ビュー
     */
    public View getView(Context context, ViewGroup parent, int res) { // {{{
        // ビューの取得
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing false lets parent supply layout params without adding the view, so the caller
        // must attach it.
        View view = inflater.inflate(res, parent, false);
        return view;
    } // }}}

    /**
     * 文字列を設定する。
     * @param view 画面ビュー
     * @param res TextView要素のID
     * @param value 文字列
     */
    public void setTextView(View view, int res, String value) { // {{{
        TextView textView = (TextView)view.findViewById(res);
        // Null becomes empty text, so a reused view never keeps the previous text.
        if (value == null) value = "";
        // An id missing from view is silently ignored.
        if(textView != null) {
            textView.setText(value);
        }
    } // }}}

    /**
     * ビットマップを設定する。
     * @param view 画面ビュー
     * @param res ImageView要素のID
     * @param value ビットマップ
     */
    public void setImageView(View view, int res, Bitmap value) { // {{{
        ImageView imageView = (ImageView)view.findViewById(res);
        // A null bitmap clears the image, so a reused view never keeps the previous picture.
        if(imageView != null) {
            imageView.setImageBitmap(value);
        }
    } // }}}

} // }}}
