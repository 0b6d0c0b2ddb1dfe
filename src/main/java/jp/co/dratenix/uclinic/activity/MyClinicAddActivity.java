/*
 * Lists clinics the user can still add, and registers the one the user confirms. startThread
 * records the mode, shows a wait dialog and runs run() on a new thread. MODE_INIT asks DBA for
 * candidate clinics and parses them; MODE_ADD sends addMyClinic for mAddClinicId. The worker
 * writes mErrorCode and mClinicList, then posts to handler. On the main thread the handler closes
 * the dialog and shows an error or binds the list; after a successful add it returns
 * RESULT_FIRST_USER and closes the screen.
 */
package jp.co.dratenix.uclinic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.ListActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.common.Util;
import jp.co.dratenix.uclinic.data.ClinicData;
import jp.co.dratenix.uclinic.list.ClinicAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My病院追加画面
 *  */
public class MyClinicAddActivity extends ListActivityBase implements Runnable, DialogInterface.OnClickListener {
  /**
   * Recreated on every startThread. The handler nulls it after each answer; a second pending
   * answer finds it null.
   */
  private ProgressDialog mWaitDialog;
  // 病院情報処理スレッド
  private Thread mThread;
  /**
   * Set by the back or search key on the wait dialog and cleared by startThread after show. run
   * reads it once, so it only skips work not yet begun.
   */
  private boolean mCancelFlg = false;
  
  /**
   * 0 for success, NETWORK_ERROR when DBA returns null, NORMAL_ERROR for a non-OK reply or a parse
   * failure; written by the worker and read by the handler.
   */
  private int mErrorCode = 0;
  private final int NETWORK_ERROR = 1;
  private final int NORMAL_ERROR = 2;
  
  List<ClinicData> mClinicList;
  ClinicAdapter adapter;
  int mUserid;
  /**
   * Set in onListItemClick before the confirm dialog, and read by run in MODE_ADD.
   */
  int mAddClinicId;
  /**
   * 0 until onCreate starts the first load. startThread sets it to MODE_INIT or MODE_ADD before
   * the thread starts, and both run and the handler branch on it.
   */
  int mRunMode = 0;
  final int MODE_INIT = 1;
  final int MODE_ADD = 2;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.activity_myclinic_add);
    // The feature request precedes setContentView, and the title layout is set after it.
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
    // タイトルテキスト設定
    TextView title = (TextView)findViewById(R.id.title);
    title.setText(getResources().getString(R.string.add_myclinic));
    // ユーザーIDの取り出し
    mUserid = PreferencesAccess.readInt(this, "userid");
    // The first load fetches the candidate clinics.
    startThread(MODE_INIT);
  }
  
  /**
   * A new dialog is created on every call, replacing any earlier reference.
   */
  private void startThread(int mode) {
    mRunMode = mode;
    Resources res = getResources();
    // プログレスバー制御
    // ダイアログの作成
    mWaitDialog = new ProgressDialog(MyClinicAddActivity.this);    // プログレスダイアログ作成
    mWaitDialog.setMessage(res.getString(R.string.msg_wait));    // メッセージセット
    mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);    // プログレスダイアログのスタイルを円スタイルに
    mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){    // ダイアログのキー操作をフック
        if(android.view.KeyEvent.KEYCODE_SEARCH == keyCode || android.view.KeyEvent.KEYCODE_BACK == keyCode){    // 検索キーまたは戻るキーが押された場合
          mCancelFlg = true;
        }
        // Returning false keeps the dialog's default key handling, so back still cancels it.
        return false;
      }
    });
    mWaitDialog.show();// プログレスダイアログ表示 
    mCancelFlg = false;
    // Runnable を使って別スレッドで処理を行う
    mThread = new Thread(this);
    mThread.start();
  }
  
  /**
   * 病院検索・追加処理実行
   *  */
  public void run() {
    // Runs on the worker thread and ends with sendEmptyMessage, reached on success, on a skipped
    // run and after either caught exception.
    try {
      if (mCancelFlg == false) {
        mErrorCode = 0;
        Thread.sleep(10);
        // DB接続クラス生成
        DBA dba = new DBA();
        if (mRunMode == MODE_INIT) {
          // 追加クリニック検索
          JSONObject object = dba.getAddSearchMyClinic(mUserid);
          // A null reply is a network failure; a missing or non-OK ret is a normal error.
          if (object == null) {
            mErrorCode = NETWORK_ERROR; 
          }else if (!"OK".equals(object.getString("ret"))) {
            mErrorCode = NORMAL_ERROR;
          }else {
            // My病院リスト作成
            mClinicList = makeClinicData(object);
          }
        }
        else if (mRunMode == MODE_ADD) {
          // MyClinic追加
          JSONObject object = dba.addMyClinic(mAddClinicId, mUserid);
          if (object == null) {
            mErrorCode = NETWORK_ERROR; 
          }else if (!"OK".equals(object.getString("ret"))) {
            mErrorCode = NORMAL_ERROR;
          }
        }
      }else {
        // Skipped run: mErrorCode keeps its previous value, and the handler acts on it with the
        // current mRunMode.
        mCancelFlg = false;
      }
    } catch (InterruptedException e) {
      mErrorCode = NORMAL_ERROR;
      e.printStackTrace();
    }catch (JSONException e) {
      mErrorCode = NORMAL_ERROR;
      e.printStackTrace();
    }
    // スレッドからの呼び出し
    handler.sendEmptyMessage(0);
  }
  
  /**
   * 病院リスト作成
   *  */
  private List<ClinicData> makeClinicData(JSONObject object) {
    // Flattens the nested data arrays in order, without badges. Any exception ends the parse with
    // NORMAL_ERROR and keeps the clinics read so far.
    List<ClinicData> clinicList = new ArrayList<ClinicData>();
    try {
      ClinicData clinic;
      JSONArray jsonArray = object.getJSONArray("data");
      JSONArray tmpArray;
      JSONObject tmpObject;
      // JSONオブジェクト解析
      for (int i=0 ; i<jsonArray.length() ; i++) {
        tmpArray = jsonArray.getJSONArray(i);
        for (int j=0 ; j<tmpArray.length() ; j++) {
          tmpObject = tmpArray.getJSONObject(j);
          // クリニック情報作成
          clinic = new ClinicData();
          // Here each field is expected as a JSON string and parsed. A number in the reply fails
          // the cast, and a non-numeric string fails valueOf. Either exception ends parsing as a
          // NORMAL_ERROR.
          clinic.setId(Integer.valueOf((String) tmpObject.get("clinic_id")));
          clinic.setName((String)tmpObject.get("name"));
          clinic.setNameKana((String)tmpObject.get("name_kana"));
          clinic.setNameIdx(Integer.valueOf((String)tmpObject.get("name_idx")));
          clinic.setNameIdxKana((String)tmpObject.get("name_idx_kana"));
          clinic.setUrl((String)tmpObject.get("url"));
          // 画像情報取得
          String img = tmpObject.getString("img");
          clinic.setImgName(img);
          // Icons download on the worker thread; a failed download is only logged, and the clinic
          // is added without icon bytes.
          if (img != null && !"".equals(img)) {
            try {
              // 画像URL取得
              String imgurl = this.getResources().getString(R.string.icon_url) + clinic.getImgName();
              // 画像取得
              URL url = new URL(imgurl);
              // サムネイル画像ストリーム取得
              InputStream is = url.openStream();
              try {
                // ストリームをバイト配列に変換
                clinic.setIconImgDataByte(Util.getBytes(is));
              } finally {
                // 画像ストリーム終了
                is.close();
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          clinicList.add(clinic);        
        }
      }
    } catch (Exception e) {
      mErrorCode = NORMAL_ERROR;
      e.printStackTrace();
    }
    // クリニックリスト戻り値作成
    
    return clinicList;
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // Remembers the tapped clinic for MODE_ADD and asks for confirmation with its name.
    ClinicData data = (ClinicData) l.getItemAtPosition(position);
    // クリニックID取得
    mAddClinicId = data.getId();
    // ダイアログ表示
    String clinicName = data.getName();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    Resources res = getResources();
    builder.setTitle(res.getString(R.string.kakunin));
    builder.setMessage(clinicName + res.getString(R.string.msg_add));
    // はい is the positive button and いいえ the neutral one; both go to onClick below.
    builder.setPositiveButton("はい", this);
    builder.setNeutralButton("いいえ", this);
    builder.setCancelable(true);
    AlertDialog dialog = builder.create();
    // ダイアログ表示
    dialog.show();
  }
  
  public void onClick(DialogInterface dialog, int which) {
    // いいえ also reaches here but does nothing, so only a confirmed choice starts the add.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      // MyClinic追加処理実行
      startThread(MODE_ADD);
    }
  }

  private Handler handler = new Handler() {
    // Built on the main thread, so the worker's message is handled there.
    public void handleMessage(Message msg) {
      // The screen is gone (closed or rotated); onDestroy has closed its wait dialog.
      if (isFinishing() || isDestroyed()) {
        return;
      }
      if (mWaitDialog != null) {
        mWaitDialog.dismiss();
        mWaitDialog = null;
      }
      
      // 結果表示
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyClinicAddActivity.this);
      alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      alertDialog.setCancelable(true);
      
      Resources res = getResources();
      if (mErrorCode == NETWORK_ERROR) {
        alertDialog.setTitle(res.getString(R.string.error));
        alertDialog.setMessage(res.getString(R.string.err_connect));
        AlertDialog dialog = alertDialog.create();
        dialog.show();
      }else if (mErrorCode == NORMAL_ERROR) {
        alertDialog.setTitle(res.getString(R.string.err_getinfo_title));
        alertDialog.setMessage(res.getString(R.string.err_getinfo));
        AlertDialog dialog = alertDialog.create();
        dialog.show();
      }else if (mErrorCode == 0) {
        // On a successful search the candidates are bound to the list.
        if (mRunMode == MODE_INIT) {
          // アダプター作成
          adapter = new ClinicAdapter(MyClinicAddActivity.this, R.layout.listview_item, mClinicList);
          adapter.setMode(1);
          setListAdapter(adapter);
          // リスト再読み込み
          adapter.notifyDataSetChanged();
        }else if (mRunMode == MODE_ADD) {
          // RESULT_FIRST_USER makes the list screen reload and show its add-success message. On an
          // error the screen stays open, so another clinic can be tried.
          setResult(RESULT_FIRST_USER);
          MyClinicAddActivity.this.finish();
        }
      }
    };
  };
  
  /**
   * Drops the thread reference only once it has finished, empties the list, and closes any wait
   * dialog still showing.
   */
  protected void onDestroy() {
    super.onDestroy();
    // スレッド破棄
    if (mThread != null && !mThread.isAlive()) {
      mThread = null;
    }
    // リスト破棄
    if (mClinicList != null) {
      mClinicList.clear();
      mClinicList = null;
    }
    if (mWaitDialog != null) {
      mWaitDialog.dismiss();
      mWaitDialog = null;
    }
  }
}
