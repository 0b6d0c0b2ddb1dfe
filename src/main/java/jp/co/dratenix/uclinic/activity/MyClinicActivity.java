/*
 * Shows the signed-in user's registered clinics and opens the add, delete, edit and barcode
 * screens. initData shows a wait dialog and starts a worker thread on run(). The worker asks DBA
 * for the user's clinics, turns the reply into ClinicData through makeClinicData (downloading
 * icons on that same thread), and posts an empty message to handler. The handler runs on the main
 * thread, closes the dialog, and either shows an error or binds mClinicList to a ClinicAdapter. A
 * reload happens when onStart sees reload_flg at 1, or when a child screen returns
 * RESULT_FIRST_USER.
 */
package jp.co.dratenix.uclinic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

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
import jp.co.dratenix.uclinic.data.ClinicSerializeData;
import jp.co.dratenix.uclinic.list.ClinicAdapter;
import jp.co.dratenix.uclinic.popup.ActionItem;
import jp.co.dratenix.uclinic.popup.QuickAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My病院一覧画面
 *  */
public class MyClinicActivity extends ListActivityBase implements View.OnClickListener, Runnable {
  /**
   * Compared by identity in onClick to decide whether to open the popup menu.
   */
  ImageButton mMenuBtn;
  
  /**
   * initData reuses it only while a previous load of this screen is still pending, and the
   * handler nulls it after each load.
   */
  private ProgressDialog mWaitDialog;
  // My病院情報取得スレッド
  private Thread mThread;
  /**
   * Set by the back or search key on the wait dialog and read once by run(). It does not stop a
   * fetch that is already running. initData clears it, so it only skips a fetch not yet begun.
   */
  private boolean mCancelFlg = false;
  
  /**
   * Outcome of the last load, written by the worker thread and read by handler: 0 for success,
   * NETWORK_ERROR when DBA returns null, NORMAL_ERROR for a non-OK reply or a parse failure.
   */
  private int mErrorCode = 0;
  private final int NETWORK_ERROR = 1;
  private final int NORMAL_ERROR = 2;
  
  /**
   * Request codes given to startActivityForResult; onActivityResult matches them to pick which
   * success message to show.
   */
  private final int REQUEST_ADD = 1;
  private final int REQUEST_DEL = 2;
  private final int REQUEST_EDIT = 3;
  /**
   * Replaced by the worker on each successful load, bound to the list by handler, and handed to
   * the delete screen.
   */
  List<ClinicData> mClinicList;
  
  ClinicAdapter adapter;
  /**
   * Read once from the preference userid in onCreate and sent with every getMyClinic request.
   */
  int mUserid;
  
  ActionItem mItemAdd;
  
  ActionItem mItemDel;
  
  ActionItem mItemEdit;
  
  ActionItem mItemLogout;
  
  /**
   * Rebuilt on every menu-button tap; each item's listener dismisses it before opening its screen.
   */
  QuickAction mQuickAction;
  
  /**
   * Total of the badge field across all parsed clinics, reset at the start of each parse.
   */
  int mSumBadge = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Android requires requestWindowFeature before setContentView, and the custom title layout is
    // then set with setFeatureInt after it.
    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);   
    setContentView(R.layout.activity_myclinic);
    setTitleId(R.string.myclinic);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_btn);
    
    // ユーザーIDの取り出し
    mUserid = PreferencesAccess.readInt(this, "userid");
    // メニューボタン
    mMenuBtn = (ImageButton)findViewById(R.id.titleMenuBtn);
    // The activity itself handles this tap in onClick.
    mMenuBtn.setOnClickListener(this);
    // メニューアイテム(My病院追加)
    mItemAdd = new ActionItem();
    mItemAdd.setTitle(getResources().getString(R.string.add_myclinic));
    mItemAdd.setIcon(getResources().getDrawable(R.drawable.add));
    mItemAdd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mQuickAction != null) {
          mQuickAction.dismiss();
        }
        Intent intent = new Intent(MyClinicActivity.this, MyClinicAddActivity.class);
        // The add screen reports a successful add with RESULT_FIRST_USER, which onActivityResult
        // turns into a reload and a message.
        startActivityForResult(intent, REQUEST_ADD);
      }
    });
    // メニューアイテム(My病院削除)
    mItemDel = new ActionItem();
    mItemDel.setTitle(getResources().getString(R.string.del_myclinic));
    mItemDel.setIcon(getResources().getDrawable(R.drawable.delete));
    mItemDel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mQuickAction != null) {
          mQuickAction.dismiss();
        }
        Intent intent = new Intent(MyClinicActivity.this, MyClinicDeleteActivity.class);
        // The list shown here goes to the delete screen as the extra clinic_list, wrapped in
        // ClinicSerializeData to travel in the Intent.
        ClinicSerializeData data = new ClinicSerializeData();
        data.setClinicDataList(mClinicList);
        intent.putExtra("clinic_list", data);
        startActivityForResult(intent, REQUEST_DEL);
      }
    });
    // メニューアイテム(My病院認証状態編集)
    mItemEdit = new ActionItem();
    mItemEdit.setTitle(getResources().getString(R.string.edit));
    mItemEdit.setIcon(getResources().getDrawable(R.drawable.edit));
    mItemEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mQuickAction != null) {
          mQuickAction.dismiss();
        }
        Intent intent = new Intent(MyClinicActivity.this, MyEditActivity.class);
        startActivityForResult(intent, REQUEST_EDIT);
      }
    });
    // メニューアイテム(ログアウト)
    mItemLogout = new ActionItem();
    mItemLogout.setTitle(getResources().getString(R.string.logout));
    mItemLogout.setIcon(getResources().getDrawable(R.drawable.delete));
    mItemLogout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Logout first asks for confirmation; only the positive button acts.
        AlertDialog.Builder builder = new AlertDialog.Builder(MyClinicActivity.this);
        builder.setTitle(getResources().getString(R.string.logout));
        builder.setMessage(getResources().getString(R.string.msg_logout));
        builder.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // 状態を未接続にする
            PreferencesAccess.writeInt(MyClinicActivity.this, "status", 0);
            Intent intent = new Intent(MyClinicActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing takes this screen off the back stack, so going back from MainActivity does
            // not return to the clinic list.
            MyClinicActivity.this.finish();
          }
        });
        // A null listener lets the cancel button just close the dialog.
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // ダイアログ表示
        dialog.show();
      }
    });
    // データ初期化
    initData();
  }
  
  /**
   * 画面表示
   *  */
  protected void onStart() {
    super.onStart();
    
    // 再読み込み判定フラグの確認
    int reload_flg = PreferencesAccess.readInt(this, "reload_flg");
    // onStart also runs right after onCreate, while its load still runs; that load is not doubled.
    if (reload_flg == 1 && !mThread.isAlive()) {
      // 再読み込みをする
      initData();
    }
  }
  
  /**
   * Shows the wait dialog, then starts a new worker thread on run(). The dialog is up before the
   * thread starts, so it is already showing when the handler closes it. mThread is replaced each
   * time, and onStart's isAlive check reads the newest one.
   */
  private void initData() {
    Resources res = getResources();
    // プログレスバー制御
    // ダイアログの作成
    if(mWaitDialog == null) {
      mWaitDialog = new ProgressDialog(MyClinicActivity.this);    // プログレスダイアログ作成
    }
    mWaitDialog.setMessage(res.getString(R.string.msg_wait));    // メッセージセット
    mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);    // プログレスダイアログのスタイルを円スタイルに
    mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){    // ダイアログのキー操作をフック
        if(android.view.KeyEvent.KEYCODE_SEARCH == keyCode || android.view.KeyEvent.KEYCODE_BACK == keyCode){    // 検索キーまたは戻るキーが押された場合
          mCancelFlg = true;
        }
        // Returning false leaves the key to the dialog's own handling, so back still cancels the
        // dialog besides setting the flag.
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
   * My病院情報取得処理
   *  */
  public void run() {
    // Runs on the worker thread and leaves results only in fields. The closing sendEmptyMessage
    // hands control back to the main thread. It is reached on success, on a skipped load, and
    // after either caught exception.
    try {
      if (mCancelFlg == false) {
        mErrorCode = 0;
        Thread.sleep(10);
        // DB接続クラス生成
        DBA dba = new DBA();
        // My病院取得操作
        JSONObject object = dba.getMyClinic(mUserid);
        // A null reply counts as a network failure. A reply whose ret is not OK, or that has no
        // ret at all (getString then throws), counts as a normal error.
        if (object == null) {
          mErrorCode = NETWORK_ERROR; 
        }else if (!"OK".equals(object.getString("ret"))) {
          mErrorCode = NORMAL_ERROR;
        }else {
          // My病院リスト作成
          mClinicList = makeClinicData(object);
        }
      }else {
        // Skipped load: the flag is cleared and mErrorCode keeps its value from the previous load,
        // which the handler then acts on.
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
    // "data" is an array of arrays, flattened in order. For example, [[a,b],[c]] gives [a,b,c].
    // Any parse error ends the loop and sets mErrorCode to NORMAL_ERROR.
    List<ClinicData> clinicList = new ArrayList<ClinicData>();
    // Reset so each reload sums from zero; two clinics with badges 2 and 3 give 5.
    mSumBadge = 0;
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
          // getInt and getString throw on a missing key, which ends the whole parse through the
          // outer catch.
          clinic.setId(tmpObject.getInt("clinic_id"));
          clinic.setName(tmpObject.getString("name"));
          clinic.setNameKana(tmpObject.getString("name_kana"));
          clinic.setNameIdx(tmpObject.getInt("name_idx"));
          clinic.setNameIdxKana(tmpObject.getString("name_idx_kana"));
          clinic.setUrl(tmpObject.getString("url"));
          int badge = tmpObject.getInt("badge");
          clinic.setBadge(badge);
          // バッジ数合計
          mSumBadge += badge;
          // 画像情報取得
          String img = tmpObject.getString("img");
          clinic.setImgName(img);
          // Only clinics with an image name get an icon; its URL is the icon_url resource followed
          // by that name. The download runs on the worker thread because makeClinicData is called
          // from run.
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
              // A failed icon download is only logged; the clinic is still added, without icon
              // bytes.
              e.printStackTrace();
            }
          }
          clinicList.add(clinic);        
        }
      }
    } catch (Exception e) {
      // Clinics parsed before the failure stay in the returned list, and badges read so far stay
      // in mSumBadge.
      mErrorCode = NORMAL_ERROR;
      e.printStackTrace();
    }
    // Written once the list is read, so no clinics store 0.
    PreferencesAccess.writeInt(this, "sum_badge", mSumBadge);
    // クリニックリスト戻り値作成
    
    return clinicList;
  }
  
  /**
   * ヘッダーのメニューボタン押下画面起動
   *  */
  @Override
  public void onClick(View btn) {
    // Builds a new popup anchored to the menu button on each tap, with the items in the order add,
    // delete, edit, logout.
    if (btn ==  mMenuBtn)
    {
      mQuickAction = new QuickAction(btn);
      mQuickAction.addActionItem(mItemAdd);
      mQuickAction.addActionItem(mItemDel);
      mQuickAction.addActionItem(mItemEdit);
      mQuickAction.addActionItem(mItemLogout);
      mQuickAction.setAnimStyle(5);
      mQuickAction.show();
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // Saves the tapped clinic's id, name and badge count to preferences before opening the barcode
    // screen.
    ClinicData item = (ClinicData) l.getItemAtPosition(position);
    int clinicId = item.getId();
    // クリニック情報をプリファレンスに保存
    PreferencesAccess.writeInt(this, "clinicid", clinicId);
    PreferencesAccess.writeStr(this, "clinicname", item.getName());
    // バッジ数取得
    PreferencesAccess.writeInt(this, "badge", item.getBadge());
    // バーコード画面表示
    Intent intent = new Intent(this, BarcodeActivity.class);
    startActivity(intent);
  }
  
  // 他画面から戻ってきた後に走る(onResumeの前)
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only RESULT_FIRST_USER triggers a reload; a child closed with the back key returns
    // RESULT_CANCELED and changes nothing. The reload starts before the success message is shown.
    if (resultCode == RESULT_FIRST_USER) {
      initData();
      // MY病院追加後
      if (requestCode == REQUEST_ADD) {
        AlertDialog.Builder addAlert = new AlertDialog.Builder(this);
        addAlert.setMessage(R.string.msg_add_success).setPositiveButton("OK", null).show();
      }
      // MY病院削除後
      else if (requestCode == REQUEST_DEL) {
        AlertDialog.Builder addAlert = new AlertDialog.Builder(this);
        addAlert.setMessage(R.string.msg_del_success).setPositiveButton("OK", null).show();
      }
      // 認証状態編集後
      else if (requestCode == REQUEST_EDIT) {
        AlertDialog.Builder addAlert = new AlertDialog.Builder(this);
        addAlert.setMessage(R.string.msg_edit_success).setPositiveButton("OK", null).show();
      }
    }
  }

  private Handler handler = new Handler() {
    // Created on the main thread, so messages sent from run are handled there, where dialogs and
    // the list may be touched.
    public void handleMessage(Message msg) {
      // The screen is gone (closed or rotated); onDestroy has closed its wait dialog.
      if (isFinishing() || isDestroyed()) {
        return;
      }
      // Guarded because two loads may be pending, and the dialog is nulled after each dismissal.
      if (mWaitDialog != null) {
        mWaitDialog.dismiss();
        mWaitDialog = null;
      }
      
      // 結果表示
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyClinicActivity.this);
      // The empty listener means OK just closes the dialog.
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
        // アダプター作成
        adapter = new ClinicAdapter(MyClinicActivity.this, R.layout.listview_item, mClinicList);
        // On success the list gets a new adapter. reload_flg is reset to 0, so onStart does not
        // load again until something sets it back to 1.
        setListAdapter(adapter);
        // 再読み込みフラグをクリア
        PreferencesAccess.writeInt(MyClinicActivity.this, "reload_flg", 0);
        // リスト再読み込み
        adapter.notifyDataSetChanged();
        // データ0件の場合
        if (mClinicList.size() == 0) {
          // An empty but successful reply shows an info dialog instead of only a blank list.
          alertDialog.setTitle(res.getString(R.string.no_myclinic_title));
          alertDialog.setMessage(res.getString(R.string.no_myclinic));
          AlertDialog dialog = alertDialog.create();
          dialog.show();
        }
      }
    };
  };
  
  /**
   * Drops the thread reference only once the worker has finished, empties and drops the list, and
   * closes the wait dialog if one is still showing.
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
    if (mQuickAction != null) {
      mQuickAction = null;
    }
    if (mWaitDialog != null) {
      mWaitDialog.dismiss();
      mWaitDialog = null;
    }
  }
}
