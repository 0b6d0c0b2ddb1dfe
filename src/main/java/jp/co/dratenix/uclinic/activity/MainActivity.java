/*
 * Start screen that shows the app version, creates the push notification channel, fetches the push
 * token in the background and leads to login or registration. On each resume until an announcement
 * has been shown, it shows a spinner and runs a worker thread. The thread's run does one of two
 * requests, chosen by mPostType: an announcement check with the app version for 0, or the clinic
 * list for 1, which checkClinic sets. It stores the result in mJsonRet and posts to the handler,
 * which reads the response according to the same mPostType. mPostType, mJsonRet and mCancelFlg are
 * shared between the UI thread and the worker, so mPostType must be set before the thread starts.
 */
package jp.co.dratenix.uclinic.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.ActivityBase;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.common.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase implements View.OnClickListener, Runnable {

	private Button mRegistBtn;	// 登録
	private Button mLoginBtn;
	private Thread mThread;
	/**
	 * Set to this in onCreate; run uses it on the worker thread to look up the installed version
	 * name.
	 */
	private Context context;
	private JSONObject mJsonRet = null;
	private boolean mCancelFlg = false;
	/**
	 * 0 means announcement check, 1 means clinic list; read by both run and the handler, so one
	 * value governs a request and its reply.
	 */
	private int mPostType = 0;
	private ProgressDialog mWaitDialog = null;
	/**
	 * Becomes true only after a "MSG" announcement is shown; until then every onResume fetches
	 * again.
	 */
	private boolean mIsDisplayed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		setTitle("");

		mRegistBtn = (Button)findViewById(R.id.titleBtnRegist);
		mRegistBtn.setOnClickListener(this);
		mLoginBtn = (Button)findViewById(R.id.titleBtnLogin);
		mLoginBtn.setOnClickListener(this);
		((TextView)findViewById(R.id.version)).setText("version:" + Util.getVersionName(this));

		// Creates the channel before any push notification can be posted to it.
		initChannel();
		this.context = this;

		registerInBackground();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate and whenever the user returns, e.g. Back from
		// LoginActivity starts another announcement check unless one was already shown.
		if(!mIsDisplayed){
			Resources r = getResources();

			mWaitDialog = new ProgressDialog(this);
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
			mCancelFlg = false;
			mThread = new Thread(this);
			// Set before start(), so the new thread is sure to see 0.
			mPostType = 0;
			mThread.start();
		}
	}

	/**
	 * Same spinner and cancel setup as the announcement check, but with mPostType 1 the reply is
	 * read as the clinic list.
	 */
	public void checkClinic() {

		Resources r = getResources();

		mWaitDialog = new ProgressDialog(this);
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
		mCancelFlg = false;
		mThread = new Thread(this);
		mPostType = 1;
		mThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void onClick(View v) {
		Intent intent;
		if (v == mLoginBtn) {
			// Status 1, written by LoginActivity.loginSuccess, skips the login form; the clinic
			// name is reset to the app name first.
			if (PreferencesAccess.readInt(this, "status") == 1) {
				String strClinicName = getResources().getString(R.string.app_name);
				PreferencesAccess.writeStr(this, "clinicname", strClinicName);
				System.out.println("login 済み");
				intent = new Intent(MainActivity.this, BarcodeActivity.class);
			} else {
				intent = new Intent(MainActivity.this, LoginActivity.class);
			}
			startActivity(intent);
		}
		else if (v == mRegistBtn) {
			//ここはログイン済み無視
			intent = new Intent(MainActivity.this, RegistActivity.class);
			startActivity(intent);
		}
	}

	private void registerInBackground() {

		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try{
					// The token is only requested when a Firebase app has been initialised; it is
					// saved under "regid" for LoginActivity to send.
					if (!FirebaseApp.getApps(MainActivity.this).isEmpty()) {

						String regid = FirebaseInstanceId.getInstance().getToken();

						System.out.println("init Token");

						PreferencesAccess.writeStr(MainActivity.this, "regid", regid);
					}else{
						System.out.println("token none!");
					}

				}catch(Exception ex){
					ex.printStackTrace();
					// Errors are only printed, because onPostExecute ignores the returned message.
					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}

			@Override
			protected void onPostExecute(String msg){
			}
		}.execute(null, null, null);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 画面が閉じた後(終了・回転)は何もしない。待機ダイアログは onDestroy で閉じる
			if (isFinishing() || isDestroyed()) {
				return;
			}
			// Checked because onDestroy may already have dismissed and cleared the spinner.
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ad.setCancelable(true);
			Resources r = getResources();
			try {
				if (mJsonRet == null) {
					ad.setTitle(r.getString(R.string.error));
					ad.setMessage(r.getString(R.string.err_connect));
					ad.create().show();
					return;
				}
				// "NG" is shown as a connection error; any other value goes on to the per-type
				// handling.
				if ("NG".equals(mJsonRet.getString("ret"))) {
					ad.setTitle(r.getString(R.string.error));
					ad.setMessage(r.getString(R.string.err_connect));
					ad.create().show();
					return;
				}


				System.out.println("postType:" + mPostType);


				if(mPostType == 0){
					// Only "MSG" shows the server's title and text; any other value, such as "OK",
					// closes the spinner silently and leaves mIsDisplayed false.
					if ("MSG".equals(mJsonRet.getString("ret"))) {
						mIsDisplayed = true;
						JSONObject retData = mJsonRet.getJSONObject("data");
						String title = retData.getString("title");
						String message = retData.getString("msg");
						ad.setTitle(title);
						ad.setMessage(message);
						ad.create().show();
					}
				}else if(mPostType == 1){

					int clinicNum = 0;
					JSONArray clinicDataList = mJsonRet.getJSONArray("clinicList");
					clinicNum = clinicDataList.length();

					// クリニックが1つである場合バーコード画面へ遷移
					Intent intent;
					// Exactly one clinic saves clinic id 1 and opens the barcode screen; zero or
					// several, e.g. 3, open SelectClinicActivity.
					if (1 == clinicNum) {
						// defaultclinicを保存
						PreferencesAccess.writeInt(MainActivity.this, "clinicid", 1);
						intent = new Intent(MainActivity.this, BarcodeActivity.class);
					} else {
						intent = new Intent(MainActivity.this, SelectClinicActivity.class);
					}
					startActivity(intent);
					// Finishing removes the start screen, so Back from the next screen does not
					// return here.
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ad.setTitle(r.getString(R.string.err_getinfo_title));
				ad.setMessage(r.getString(R.string.err_getinfo));
				ad.create().show();
			}
		};
	};

	public void run() {
		try {
			if (!mCancelFlg) {
				Thread.sleep(10);

				DBA dba = new DBA();

				if(mPostType == 0){
					try {
						// Sends the installed version name; a lookup or request failure sets
						// mJsonRet to null, which the handler shows as a connection error.
						mJsonRet = dba.getAnnounce(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
					} catch (Exception e) {
						e.printStackTrace();
						mJsonRet = null;
					}
				}else if(mPostType == 1){
					mJsonRet = dba.getAllClinic();
				}
			} else {
				// On cancel no request is made; the flag is cleared, and the handler reports on
				// whatever mJsonRet already held.
				mCancelFlg = false;
			}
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


	public void initChannel(){
		// Notification channels exist only from Android 8.0 (API 26), so older devices skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String cId = "default";
			String name = "プッシュ通知";  // 設定画面などに表示されるチャンネル名
			int important = NotificationManager.IMPORTANCE_DEFAULT;    // 重要度

			NotificationManager mng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel serviceChannel = new NotificationChannel(cId, name, important);
			serviceChannel.enableLights(true);
			serviceChannel.setLightColor(Color.WHITE);  // 通知のLEDがある端末の通知LEDの色設定
			serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			// チャンネルを登録
			mng.createNotificationChannel(serviceChannel);
		}
	}
}
