/*
 * Shows the user's registered clinics and, once a tapped row is confirmed, asks the server to
 * remove that clinic for the stored user ID. The list is not fetched here: it comes from the
 * ClinicSerializeData that the caller put under the extra "clinic_list". A row tap stores the
 * clinic ID and opens a Yes/No dialog. Yes starts a worker thread running run(), which records the
 * outcome in mErrorCode and always posts an empty message to the handler on the UI thread. The
 * handler then shows an error dialog, or sets RESULT_FIRST_USER and finishes so the caller can
 * react.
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
import android.widget.TextView;

import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.ListActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.data.ClinicData;
import jp.co.dratenix.uclinic.data.ClinicSerializeData;
import jp.co.dratenix.uclinic.list.ClinicAdapter;
import jp.co.dratenix.uclinic.popup.ActionItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * マイクリニック削除画面を表すアクティビティクラス
 */
public class MyClinicDeleteActivity extends ListActivityBase implements Runnable, DialogInterface.OnClickListener {
// -------------------------------------------------
// フィールド
// -------------------------------------------------

	/** クリニックデータアダプタ */
	ClinicAdapter adapter = null;

	/** クリニックリスト */
	List<ClinicData> mClinicList  = null;	// クリニックリスト
	
	/**
	 * Worker started by deleteData(); the reference is kept only so onDestroy can drop it once the
	 * thread has ended.
	 */
	private Thread		mThread = null;
	/**
	 * Spinner shown while the worker runs; it is set to null after dismissal, so the handler and
	 * onDestroy never dismiss it twice.
	 */
	private ProgressDialog   mWaitDialog = null;
	
	/**
	 * Set by Back or Search on the spinner. run() reads it once, before the request, so it skips
	 * the request only if pressed before the worker reaches that check.
	 */
	private boolean		mCancelFlg = false;	// キャンセルフラグ
	
	/**
	 * 0 means success, NETWORK_ERROR means no reply, and NORMAL_ERROR means a reply whose ret is
	 * not OK, or a JSON or interrupt failure. The worker writes it and the handler reads it.
	 */
	private int			mErrorCode = 0;
	private final int	NETWORK_ERROR=1;
	private final int	NORMAL_ERROR = 2;

	/** ユーザID */
	int mUserid = 0;
	
	/** 削除対象クリニックID */
	int mDeleteClinicid = 0;
	
	/** メニュー押下ボタン */
	ImageButton mMenuBtn = null;
	
	/** 追加メニュー項目 */
	ActionItem mItemAdd = null;
	
	/** 編集メニュー項目 */
	ActionItem mItemEdit = null;
	
	/** 削除メニュー項目 */
	ActionItem mItemDel = null;
	
	/** ログアウトメニュー項目 */
	ActionItem mItemLogout = null;
// -------------------------------------------------
// メソッド
// -------------------------------------------------
	/**
	 * 生成された場合に呼び出されるメソッド
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; the custom title layout can only
		// be applied to the window after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_myclinic_delete);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		// アクションバーのタイトルセット
    	TextView title = (TextView)findViewById(R.id.title);
    	title.setText(getResources().getString(R.string.del_myclinic));
        
    	// データを取得
    	mUserid = PreferencesAccess.readInt(MyClinicDeleteActivity.this, "userid");

		// 始めから登録されているデータを表示
        Intent intent = getIntent();
        
        // データの取得
        ClinicSerializeData serial = (ClinicSerializeData)intent.getSerializableExtra("clinic_list");
        
        // 初期設定したクリニックデータアダプター
        adapter = new ClinicAdapter(this, R.layout.listview_item, serial.getClinicDataList());
        adapter.setMode(2);
        
        // アダプタのセット
        setListAdapter(adapter);
        
        // 表示
        adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	    // 選択されたアイテムを取得します
	    ClinicData item = (ClinicData)(l.getItemAtPosition(position));

	    // 選択されたクリニックIDを変数に格納
	    mDeleteClinicid = item.getId();
	    
	    // The confirmation text is the clinic name followed by the msg_delete string.
	    String	strDelMsg = item.getName();

	    // 確認ダイアログを作成
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        Resources res = getResources();
        confirm.setTitle(res.getString(R.string.kakunin));
    	confirm.setMessage(strDelMsg + res.getString(R.string.msg_delete));
    	
    	// Both buttons report to this activity's onClick, which acts only on BUTTON_POSITIVE; "No"
    	// and a cancel just close the dialog.
    	confirm.setPositiveButton("はい", this);
    	confirm.setNeutralButton("いいえ", this);
        confirm.setCancelable(true);
        
        //ダイアログを表示
        confirm.create().show();
	}

	/**
	 * 確認ダイアログでクリックされたときの処理
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		//「はい」がクリックされたら処理実行
		if(DialogInterface.BUTTON_POSITIVE == which) {
			// mDeleteClinicid holds the ID from the row tap that opened this dialog.
			deleteData();
		}
	}

	/**
	 * データ削除処理
	 */
	private void deleteData() {
		
		Resources res = getResources();
		mWaitDialog = new ProgressDialog(MyClinicDeleteActivity.this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returns false so the key is not consumed and the dialog's own key handling still
				// runs after the flag is set.
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
				}
				return false;
			}
		});
		mWaitDialog.show();
		// Cleared before the thread starts, so a cancel left over from an earlier request cannot
		// skip this one.
		mCancelFlg = false;
		mThread = new Thread(this);
		mThread.start();
	}
	
	/**
	 * 別スレッドに実行される処理
	 */
	@Override
	public void run() {
		
		try {
			// When cancelled, no request is sent and the flag is reset, but the message below is
			// still posted.
			if (!mCancelFlg) {
				mErrorCode = 0;
				Thread.sleep(10);
				
				// クリニックと接続してJSON取得
				DBA db = new DBA();
				
				// A null reply counts as a network failure; otherwise ret must be exactly "OK".
				// For example, "NG" becomes NORMAL_ERROR, and a missing ret key throws
				// JSONException, which also becomes NORMAL_ERROR.
				JSONObject json = db.delMyClinic(mDeleteClinicid, mUserid);
				
				if(null == json) {
					mErrorCode = NETWORK_ERROR;
				} else {
					// 戻り値を取得
					String	ret = json.getString("ret");
					
					if (!"OK".equals(ret)) {
						mErrorCode = NORMAL_ERROR;
					}
				}
			} else {
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
			mErrorCode = NORMAL_ERROR;
			e.printStackTrace();
		} catch (JSONException e) {
			mErrorCode = NORMAL_ERROR;
			e.printStackTrace();
		}
		// Posted on every path that returns normally, so the handler always gets the chance to
		// close the spinner.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * ハンドラー
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 画面が閉じた後(終了・回転)は何もしない。待機ダイアログは onDestroy で閉じる
			if (isFinishing() || isDestroyed()) {
				return;
			}
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(MyClinicDeleteActivity.this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setCancelable(true);

			Resources res = getResources();
			// Any nonzero code other than NETWORK_ERROR falls into the second branch; only 0
			// closes the screen.
			if (mErrorCode == NETWORK_ERROR) {
				builder.setTitle(res.getString(R.string.error));
				builder.setMessage(res.getString(R.string.err_connect));
				builder.create().show();
			} else if (mErrorCode == NORMAL_ERROR || mErrorCode != 0) {
				builder.setTitle(res.getString(R.string.err_getinfo_title));
				builder.setMessage(res.getString(R.string.err_getinfo));
				builder.create().show();
			} else if(mErrorCode == 0) {
				
				// 結果を返して画面を閉じる
				setResult(RESULT_FIRST_USER);
				// setResult is called before finish so the caller receives RESULT_FIRST_USER.
				finish();
			}
		};
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A thread that is still running is left alone. Its later message reaches the handler,
		// which returns early because the activity is destroyed.
		if (mThread != null) {
			if(!mThread.isAlive()) {
				mThread = null;
			}
		}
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
