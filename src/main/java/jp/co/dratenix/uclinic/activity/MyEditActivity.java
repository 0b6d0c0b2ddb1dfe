/*
 * Lets the user change the stored e-mail address and, optionally, the password. onCreate loads the
 * user ID, current mail and current password from preferences. onClick reads the four input fields
 * and validates them with check(). If they pass, it shows a spinner and starts a worker thread.
 * run() sends the user ID, new mail and new password to the server and keeps the JSON reply in
 * mJsonRet; the handler then shows a connection error, an update failure, or success. On success
 * the new values are written back to preferences and RESULT_FIRST_USER is set; the screen finishes
 * when OK is pressed.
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
import android.widget.Button;
import android.widget.EditText;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.ActivityBase;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * マイページ情報編集画面用アクティビティクラス
 */
public class MyEditActivity extends ActivityBase implements View.OnClickListener, Runnable {
// -------------------------------------------------
// フィールド
// -------------------------------------------------
	private Thread	mThread = null;		// 動作中スレッド
	
	/**
	 * Dismissed and set to null by the handler, or by onDestroy if the screen closes first.
	 */
	private ProgressDialog   mWaitDialog = null;	// プログレスダイアログ
	
	/**
	 * Set by Back or Search on the spinner; run() reads it once, before the request.
	 */
	private boolean		mCancelFlg = false;		// キャンセルフラグ
	
	/**
	 * Server reply shared from the worker to the handler; null is shown as a connection error.
	 */
	private JSONObject	mJsonRet = null;	// 結果JSON

	/** 古いメールアドレス */
	private String	mMail = "";
	
	/** 古いパスワード */
	private String	mPwd = "";
	
	/** 新しいメールアドレス */
	private String	mNewMail = "";
	
	/** 新しいパスワード */
	private String	mNewPwd = "";
	
	/** ユーザID */
	private int		mUserid = 0;		// ユーザID
// -------------------------------------------------
// メソッド
// -------------------------------------------------
	/**
	 * 生成された場合に呼び出されるメソッド
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as the window feature cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_myedit);

		// アクションバータイトルセット
    	setTitleId(R.string.myedit);
    	
		((Button)findViewById(R.id.editBtn)).setOnClickListener(this);

		// データを取得
		mUserid = PreferencesAccess.readInt(MyEditActivity.this, "userid");
		// Kept to detect an unchanged address in check().
		mMail = PreferencesAccess.readStr(MyEditActivity.this, "mail");
		
    	// 入力フォームにデータを設定
        EditText	mail = (EditText)findViewById(R.id.editMail);
        // Only the mail is prefilled; the password fields start empty.
        mail.setText(mMail);
        
		// Used by check() to verify the current password the user types.
		mPwd = PreferencesAccess.readStr(MyEditActivity.this, "pass");
	}
	
	/**
	 * ボタンがクリックされた場合に呼び出されるメソッド
	 */
	@Override
	public void onClick(View v) {
		// 入力されたデータを取得
        EditText	mail = (EditText)findViewById(R.id.editMail);
        // Inputs are read on the UI thread into fields, so the worker only reads fields and never
        // touches views.
        mNewMail = mail.getText().toString();
        EditText	nowPwd = (EditText)findViewById(R.id.editNowPwd);
        String		newNowPwd = nowPwd.getText().toString();
        EditText	newPwd = (EditText)findViewById(R.id.editNewPwd);
        mNewPwd = newPwd.getText().toString();
        EditText	renewPwd = (EditText)findViewById(R.id.editRenewPwd);
        String		newRenewPwd = renewPwd.getText().toString();
        
		// check() shows its own error dialog on failure, so nothing else is done here.
		if(check(mNewMail, newNowPwd, mNewPwd, newRenewPwd)) {
			Resources res = getResources();
			mWaitDialog = new ProgressDialog(MyEditActivity.this);
			mWaitDialog.setMessage(res.getString(R.string.msg_wait));
			mWaitDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The flag is only set and the key is not consumed, so the dialog still
					// handles Back normally.
					if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
						mCancelFlg = true;
					}
					return false;
				}
			});
			mWaitDialog.show();
			// Reset before the thread starts so an earlier cancel does not skip this request.
			mCancelFlg = false;
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**
	 * 入力項目チェック
	 */
	private boolean check(String mail, String nowPwd, String newPwd, String renewPwd) {
		// An empty string means no error. The rules are tried in order and the first failing one
		// sets the message.
		String	error = "";

		// An empty mail is rejected first, whatever the password fields hold.
		if("".equals(mail)) {	// メールアドレス空チェック
			error = getResources().getString(R.string.err_no_mail);
		} else if("".equals(nowPwd) && "".equals(newPwd) && "".equals(renewPwd)) {	// パスワード空チェック
			if(mail.equals(mMail)) {
				// 変更がない
				error = getResources().getString(R.string.warn_no_edit);
			}
		} else if("".equals(nowPwd)) {
			// Once any password field is filled, all three are required.
			error = getResources().getString(R.string.err_no_now_pass);
		} else if("".equals(newPwd)) {
			error = getResources().getString(R.string.err_no_new_pass);
		} else if("".equals(renewPwd)) {
			error = getResources().getString(R.string.err_no_renew_pass);
		} else if(!nowPwd.equals(mPwd)) {	// 既存パスワードチェック
			// The typed current password must equal the one read from preferences.
			error = getResources().getString(R.string.err_now_pass);
		} else if(!newPwd.equals(renewPwd)) {	// パスワードチェック
			error = getResources().getString(R.string.err_not_same_pass);
		} else if(4 > newPwd.length()) {	// パスワード4文字未満チェック
			// The new password needs at least 4 characters: "abc" is rejected and "abcd" is
			// accepted.
			error = getResources().getString(R.string.err_short_pass);
		}
		
		// All rules share a single OK dialog built here.
		if(!"".equals(error)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setCancelable(true);
			builder.setMessage(error);
			builder.create().show();
			return false;
		}
		return true;
	}
	
	/**
	 * 別スレッドで実行されるメソッド
	 */
	@Override
	public void run() {
		
		try {
			// A cancel noticed here skips the request and leaves mJsonRet as it was; the handler
			// is still notified.
			if (!mCancelFlg) {
				Thread.sleep(10);
				
				// クリニックと接続してJSON取得
				DBA db = new DBA();
				
		        // チェック済みの入力データ(画面スレッドで取得済み)を送る
				mJsonRet = db.updateMyData(mUserid, mNewMail, mNewPwd);
			} else {
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
			// 中断時はそのまま結果を通知する
		}
		
		// Posted after both the request and cancel paths.
		handler.sendEmptyMessage(0);
	}

	/**
	 * ハンドラー
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			String ret = null;
			
	    	// 結果ダイアログを作成
	        AlertDialog.Builder confirm = new AlertDialog.Builder(MyEditActivity.this);
	        // Back cannot dismiss the result dialog; on success only its OK button finishes the
	        // screen.
	        confirm.setCancelable(false);

			try {
				// ret stays null if the reply has no ret key, because getString throws. A null ret
				// is treated as a failed update below.
				if(null != mJsonRet) {
					ret = mJsonRet.getString("ret");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

	        Resources res = getResources();
	        
			if(null == mJsonRet) {
				confirm.setTitle(res.getString(R.string.error));
				confirm.setMessage(res.getString(R.string.err_connect));
		    	// ダイアログを表示(画面が閉じた後は出さない)
		        if (!isFinishing() && !isDestroyed()) {
		        	confirm.create().show();
		        }
			} else if(null ==ret || !"OK".equals(ret)){
				confirm.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// 更新できない
				confirm.setTitle(res.getString(R.string.err_login_title));
				confirm.setMessage(res.getString(R.string.err_login));
		    	// ダイアログを表示(画面が閉じた後は出さない)
		        if (!isFinishing() && !isDestroyed()) {
		        	confirm.create().show();
		        }
			} else {
				// プリファレンスにも格納
				PreferencesAccess.writeStr(MyEditActivity.this, "mail", mNewMail);
				// The mail is always saved. The password is saved only when a new one was entered,
				// so a mail-only change keeps the stored password.
				if (!"".equals(mNewPwd)) {
					PreferencesAccess.writeStr(MyEditActivity.this, "pass", mNewPwd);
				}
		
				// The result is set now, and the activity finishes only when OK is pressed in the
				// dialog below.
				setResult(RESULT_FIRST_USER);
		        
		    	confirm.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			finish();
		    		}
		    	});
		    	confirm.setMessage(res.getString(R.string.update_success));
		    	// ダイアログを表示(画面が閉じた後は出さない)
		        if (!isFinishing() && !isDestroyed()) {
		        	confirm.create().show();
		        }
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mThread != null) {
			// A running worker is not stopped; only a finished thread's reference is cleared.
			if(!mThread.isAlive()) {
				mThread = null;
			}
		}
		if (mJsonRet != null) {
			mJsonRet = null;
		}
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
