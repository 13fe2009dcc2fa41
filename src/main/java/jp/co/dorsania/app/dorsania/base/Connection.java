/*
 * Wraps an Apache HttpClient GET or POST and keeps the last HttpResponse so its body, status and
 * cookies can be read afterwards. A caller optionally adds headers, calls load or post (each
 * builds a fresh client with timeouts from integer resources), then reads the result through the
 * getter methods. Headers accumulate on the instance and are sent with every later request, while
 * each request replaces the stored response. All readers except getStatusCode dereference the
 * response, so they need a prior load or post. FlushedInputStream wraps the body for bitmap
 * decoding so that skips advance the full requested count.
 */
package jp.co.dorsania.app.dorsania.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import jp.co.dorsania.app.dorsania.R;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 通信クラス
 *
 */
public class Connection { // {{{
  /** コンテキスト */
  private Context context = null;
  /** レスポンス */
  private HttpResponse response = null;
  /**ヘッダ **/
  private List<Pair<String,String>> headers = new LinkedList<Pair<String,String>>();

  /*--------------------------------------------------------------------------------------*/
  // constants
  /*--------------------------------------------------------------------------------------*/
  /** ステータスコード：通信成功 */
  public static final int OK = 200;
  /** ステータスコード：更新が無い */
  public static final int NOT_MODIFIED = 304;
  /** ステータスコード：不正なリクエスト */
  public static final int BAD_REQUEST = 400;
  /** ステータスコード：Forbidden */
  public static final int FORBIDDEN = 403;

  /*--------------------------------------------------------------------------------------*/
  // methods
  /*--------------------------------------------------------------------------------------*/
  /**
   * コントラクタ。
   * @param context コンテキスト
   */
  public Connection(Context context) { // {{{
    this.context = context;
  } // }}}

  /**
   * HttpParams取得。
   * @return HttpParams
   */
  private HttpParams getParams() { // {{{
    // Both values come from integer resources and are taken as milliseconds: the first bounds
    // connection setup, the second bounds each wait for data on the socket.
    int timeout = context.getResources().getInteger(R.integer.connection_timeout);
    int socket_timeout = context.getResources().getInteger(R.integer.connection_so_timeout);
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, timeout);
    HttpConnectionParams.setSoTimeout(params, socket_timeout);
    return params;
  } // }}}

  /**
   * リクエストヘッダ
   */
  private void setHeader(HttpUriRequest method) {
    // Headers are sent in insertion order, and a key added twice is sent twice, because addHeader
    // appends rather than replaces.
    for(Pair<String,String> header: headers) {
      method.addHeader(header.first,header.second);
    }
  }
  /**
   * Entries are never removed, so a header added once goes out with every later load or post on
   * this instance.
   */
  public void addHeader(String key, String value) {
    headers.add(new Pair<String, String>(key,value));
  }
  /**
   * HTTP接続。
   * @param url URL
   * @throws ClientProtocolException クライアント例外
   * @throws IOException I/O例外
   */
  public void load(String url) throws URISyntaxException, ClientProtocolException, IOException { // {{{
    // 接続
    HttpParams params = getParams();
    // A new client per call shares no cookie store between requests, so cookies from one response
    // are sent with the next only if the caller adds them through addHeader.
    HttpClient client = new DefaultHttpClient(params);

    HttpGet get = new HttpGet();
    // A malformed url throws URISyntaxException here, before any network activity.
    get.setURI(new URI(url));
    setHeader(get);
    // execute blocks the calling thread until the response arrives or a timeout from getParams
    // expires.
    response = client.execute(get);
  } // }}}

  /**
   * HTTP接続。
   * @param url URL
   * @param entity リクエストエンティティ
   * @throws URISyntaxException URI編集例外
   * @throws ClientProtocolException クライアント例外
   * @throws IOException I/O例外
   */
  public void post(String url, StringEntity entity) throws URISyntaxException, ClientProtocolException, IOException { // {{{
    HttpParams params = getParams();
    HttpClient client = new DefaultHttpClient(params);

    HttpPost post = new HttpPost();
    post.setURI(new URI(url));
    // The fixed Content-Type is added before the custom headers, so a custom Content-Type is sent
    // as a second header instead of replacing this one.
    post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    setHeader(post);
    post.setEntity(entity);
    response = client.execute(post);
  } // }}}

  /**
   * ストリーム取得。
   * @return ストリーム
   * @throws IllegalStateException ストリーム状態例外
   * @throws IOException I/O例外
   */
  public InputStream getInputStream() throws IOException { // {{{
    // Returns null when the response carries no entity.
    InputStream in = null;
    HttpEntity entity = response.getEntity();
    if (entity != null) {
      in = entity.getContent();
    }
    return in;
  } // }}}

  /**
   * 文字列取得。
   * @return 文字列
   * @throws IOException I/O例外
   */
  public String getString() throws IOException { // {{{
    String str = null;
    HttpEntity entity = response.getEntity();
    if (entity != null) {
      // EntityUtils decodes with the charset named in Content-Type, falling back to ISO-8859-1
      // when none is given.
      str = EntityUtils.toString(entity);
    }
    return str;
  } // }}}

  /**
   * ビットマップ取得。
   * @return ビットマップ
   * @throws IOException I/O例外
   */
  public Bitmap getBitmap() throws IOException { // {{{
    HttpEntity entity = response.getEntity();
    InputStream in = entity.getContent();
    // Unlike getInputStream, this does not check for a missing entity; decodeStream returns null
    // when the data cannot be decoded.
    Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(in));
    return bitmap;
  } // }}}

  public Bitmap getBitmapScale(int sampleSize) throws IOException {
    HttpEntity entity = response.getEntity();
    InputStream in = entity.getContent();
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // inSampleSize divides each dimension: 4 turns a 1024x768 image into 256x192, one sixteenth of
    // the pixels, and values below 1 act as 1.
    opts.inSampleSize = sampleSize;
    Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(in), null, opts);
    return bitmap;
  }

  /**
   * セッション取得
   */
  public String getSession() {
    // Scans every element of every Set-Cookie header and keeps the value of the last one named
    // exactly "session", or returns null if there is none; cookies "a=1" and "session=xyz" yield
    // "xyz".
    String session=null;
    Header[] cookieHeaders = response.getHeaders("Set-Cookie");
    for(Header item: cookieHeaders) {
      HeaderElement[] values = item.getElements();
      for(HeaderElement obj: values) {
        String key = obj.getName();
        if(key.equals("session")) session = obj.getValue();
      }
    }
    return session;
  }

  /**
   * ステータスコード取得。
   * @return ステータスコード
   */
  public int getStatusCode() { // {{{
    // レスポンスがまだの場合200を返却する
    int statusCode = OK;
    // Before any request this reports 200, so the status alone cannot tell a request that was
    // never sent from a successful one.
    if(response!=null) {
      statusCode = response.getStatusLine().getStatusCode();
    }
    return statusCode;
  } // }}}

  /**
   * HTTP接続後文字列取得。
   * @param url URL
   * @return 文字列
   * @throws URISyntaxException URI編集例外
   * @throws ClientProtocolException クライアント例外
   * @throws IOException I/O例外
   */
  public String loadToString(String url) throws URISyntaxException, ClientProtocolException, IOException { // {{{
    // A GET followed by reading the body as text; exceptions from either step reach the caller
    // unchanged.
    load(url);
    return getString();
  } // }}}

  /**
   * FlushedInputStream。
   * skipが途中で0を返す場合でも、指定数まで読み飛ばす。
   *
   */
  private static class FlushedInputStream extends FilterInputStream { // {{{
    /**
     * コントラクタ。
     * @param inputStream 入力ストリーム
     */
    public FlushedInputStream(InputStream inputStream) { // {{{
      super(inputStream);
    } // }}}

    /**
     * スキップ。
     * @param n スキップ数
     * @return スキップ数
     * @throws IOException I/O例外
     */
    @Override
    public long skip(long n) throws IOException { // {{{
      // in.skip may return 0 before the end of data, so one byte is then read to tell a stall from
      // EOF. With n=10, a skip of 6, then 0, then a byte read gives 7, and the loop skips the
      // remaining 3; the result is below n only at EOF.
      long totalBytesSkipped = 0L;
      while (totalBytesSkipped < n) {
        long bytesSkipped = in.skip(n - totalBytesSkipped);
        if (bytesSkipped == 0L) {
          int b = read();
          if (b < 0) {
            break;  // we reached EOF
          } else {
            bytesSkipped = 1; // we read one byte
          }
        }
        totalBytesSkipped += bytesSkipped;
      }
      return totalBytesSkipped;
    } // }}}
  } // }}}
} // }}}
