/*
 * Logs a user in with mail and password and, on success, stores the account in preferences and
 * opens the barcode screen. onClick checks that both fields are filled, then login shows a spinner
 * and starts a worker thread. The thread's run sends the fields and the saved push token to
 * DBA.login and posts an empty message. The handler reads "ret": "OK" goes to loginSuccess, and a
 * null result, another value or malformed JSON each show their own error dialog, but only while
 * the activity is still alive. loginSuccess is static and takes any Activity plus a response
 * "data" object.
 */
package jp.co.dratenix.uclinic.activity;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.TextView;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.ActivityBase;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActivityBase implements View.OnClickListener,Runnable {
	
	private Button mLoginBtn;
	private Thread mThread;
	/**
	 * Set by Back or Search on the spinner; run reads it once before the request, and true skips
	 * the call and clears the flag.
	 */
	private boolean mCancelFlg = false;
	private JSONObject mJsonRet = null;
	private ProgressDialog mWaitDialog = null;
	/**
	 * Push token that MainActivity stores under "regid", sent along with the credentials.
	 */
	private String mRegid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		TextView tvTitle = (TextView)findViewById(R.id.title);
		tvTitle.setText(R.string.login);
		mLoginBtn = (Button)findViewById(R.id.titleBtnLogin);
		mLoginBtn.setOnClickListener(this);
		mRegid = PreferencesAccess.readStr(this, "regid");	// 登録済みであれば取得
	}

	public void onClick(View v) {
		if (v == mLoginBtn) {
			TextView tvMail = (TextView)findViewById(R.id.editTextMail);
			TextView tvPwd = (TextView)findViewById(R.id.editTextPwd);
			String strMail = tvMail.getText().toString();
			String strPwd = tvPwd.getText().toString();
	    	
	    	// Only an exactly empty string is rejected, so a field holding only spaces still goes
	    	// to the server.
	    	if ("".equals(strMail) || "".equals(strPwd)) {
	    		AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    		ad.setTitle(R.string.error);
	    		ad.setMessage(R.string.err_empty);
	    		ad.show();
	    	} else {
	    		login();
	    	}
		}
	}
	
	private void login() {
    	Resources r = getResources();
    	
		mWaitDialog = new ProgressDialog(LoginActivity.this);
		mWaitDialog.setMessage(r.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        	if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
	        		mCancelFlg = true;
	        		return false;
	        	}
	        	return false;
	    	}
		});
		mWaitDialog.show();
		// Cleared after show and just before the thread starts, so each attempt begins
		// uncancelled.
		mCancelFlg = false;
		mThread = new Thread(this);
		mThread.start();
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The null check covers a spinner that onDestroy has already dismissed and cleared.
			if(mWaitDialog != null){
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(LoginActivity.this);
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
            ad.setCancelable(true);
		    String ret = "";
			Resources r = getResources();
			try {
				if (mJsonRet == null) {
					ad.setTitle(r.getString(R.string.error));
					ad.setMessage(r.getString(R.string.err_connect));
					// 画面が閉じた後は出さない
					if (!isFinishing() && !isDestroyed()) {
						ad.create().show();
					}
					return;
				}
				ret = mJsonRet.getString("ret");
				if ("OK".equals(ret)) {
					// Missing keys in "data" throw JSONException and show the info-fetch error
					// instead of logging in.
					loginSuccess(LoginActivity.this, mJsonRet.getJSONObject("data"));
				} else {
					ad.setTitle(r.getString(R.string.err_login_title));
					ad.setMessage(r.getString(R.string.err_login));
				    if (!isFinishing() && !isDestroyed()) {
				    	ad.create().show();
				    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ad.setTitle(r.getString(R.string.err_getinfo_title));
				ad.setMessage(r.getString(R.string.err_getinfo));
				if (!isFinishing() && !isDestroyed()) {
					ad.create().show();
				}
			}
		};
	};

	public void run() {
		try {
			if(!mCancelFlg){
				Thread.sleep(10);
				DBA dba = new DBA();
				// The fields are read again at send time, so the values sent are those present
				// when the thread runs.
				TextView tvMail = (TextView)findViewById(R.id.editTextMail);
				TextView tvPwd = (TextView)findViewById(R.id.editTextPwd);
				mJsonRet = dba.login(tvMail.getText().toString(), tvPwd.getText().toString(), mRegid);
			}
			else mCancelFlg = false;
		} catch (InterruptedException e) {
		}
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}

	/** ログイン(新規登録)成功時の返答を保存し、バーコード画面を開く */
	static void loginSuccess(Activity activity, JSONObject retData) throws JSONException {
		// All four keys are required; user_id arrives as a string and is parsed with
		// Integer.valueOf, so "42" is stored as the int 42.
		String userId = retData.getString("user_id");
		String mail = retData.getString("mail");
		String pwd = retData.getString("pwd");
		int badgeNum = retData.getInt("badge_num");

		Intent intent;
		PreferencesAccess.writeInt(activity, "userid", Integer.valueOf(userId));
		PreferencesAccess.writeInt(activity, "select_userid", Integer.valueOf(userId));
		// Status 1 is what MainActivity's login button checks to skip this screen and go straight
		// to the barcode screen.
		PreferencesAccess.writeInt(activity, "status", 1);
		PreferencesAccess.writeStr(activity, "mail", mail);
		PreferencesAccess.writeStr(activity, "pass", pwd);
		// Clearing these drops any name and medical number left from a previous account.
		PreferencesAccess.writeStr(activity, "username", "");
		PreferencesAccess.writeStr(activity, "medicalno", "");
		PreferencesAccess.writeInt(activity, "badge", badgeNum);

		// defaultclinicを保存
		String strClinicName = activity.getResources().getString(R.string.app_name);
		// Clinic id 1 and the app name become the default clinic until another is chosen.
		PreferencesAccess.writeInt(activity, "clinicid", 1);
		PreferencesAccess.writeStr(activity, "clinicname", strClinicName);
		intent = new Intent(activity, BarcodeActivity.class);

		activity.startActivity(intent);
		// Finishing removes the login screen, so Back from the barcode screen does not return
		// here.
		activity.finish();
	}

}
