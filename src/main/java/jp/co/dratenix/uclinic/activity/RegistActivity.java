/*
 * Checks a new member's mail address and password when the title-bar button is pressed, then sends
 * the registration from a worker thread while a spinner dialog covers the screen. onClick runs
 * check, and only if it passes does regist show the dialog and start run on a new thread. run
 * calls DBA.registUser and then posts one empty message to handler, which closes the dialog and
 * acts on mJsonRet on the main thread. mJsonRet and mCancelFlg are shared between the two threads.
 * A reply whose "ret" is "OK" goes to LoginActivity.loginSuccess with its data object, while a
 * null or other reply becomes an alert.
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
import android.widget.TextView;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.ActivityBase;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新規会員登録画面。登録に成功するとログインと同じ情報を保存してバーコード画面を開く。
 */
public class RegistActivity extends ActivityBase implements View.OnClickListener, Runnable {

	private Button mRegistBtn;
	private Thread mThread;
	/**
	 * Set by the Back or Search key on the wait dialog and read once at the start of run; if run
	 * sees it set, it skips the request and clears the flag.
	 */
	private boolean mCancelFlg = false;
	/**
	 * Reply of the last registration request, written by the worker thread and read by handler;
	 * null means DBA could not connect or could not parse the reply.
	 */
	private JSONObject mJsonRet = null;
	private ProgressDialog mWaitDialog = null;
	/**
	 * Value stored under "regid" in preferences and sent with the registration; an unset key reads
	 * as an empty string.
	 */
	private String mRegid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and setTitleId fills
		// the title bar after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_regist);
		setTitleId(R.string.regist);

		mRegistBtn = (Button)findViewById(R.id.titleBtnRegist);
		mRegistBtn.setOnClickListener(this);
		mRegid = PreferencesAccess.readStr(this, "regid");
	}

	public void onClick(View v) {
		if (v == mRegistBtn) {
			String strMail = ((TextView)findViewById(R.id.editTextMail)).getText().toString();
			String strPwd = ((TextView)findViewById(R.id.editTextPwd)).getText().toString();
			String strRepwd = ((TextView)findViewById(R.id.editTextRepwd)).getText().toString();
			// Only valid input starts a request; otherwise check has already shown an alert.
			if (check(strMail, strPwd, strRepwd)) {
				regist();
			}
		}
	}

	/**
	 * 入力項目チェック(文言はマイページ編集と同じ)
	 */
	private boolean check(String mail, String pwd, String repwd) {
		// The first failing test wins, in this order: empty mail, empty password, empty
		// confirmation, mismatch, then length under 4. For example, pwd and repwd both "abc" pass
		// the match test but fail the length test with err_short_pass, while "abcd" and "abce"
		// report the mismatch without reaching the length test.
		String error = "";
		Resources r = getResources();
		if ("".equals(mail)) {
			error = r.getString(R.string.err_no_mail);
		} else if ("".equals(pwd)) {
			error = r.getString(R.string.err_no_new_pass);
		} else if ("".equals(repwd)) {
			error = r.getString(R.string.err_no_renew_pass);
		} else if (!pwd.equals(repwd)) {
			error = r.getString(R.string.err_not_same_pass);
		} else if (4 > pwd.length()) {
			error = r.getString(R.string.err_short_pass);
		}

		if (!"".equals(error)) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setPositiveButton("OK", null);
			ad.setCancelable(true);
			ad.setMessage(error);
			ad.create().show();
			return false;
		}
		return true;
	}

	private void regist() {
		Resources r = getResources();

		mWaitDialog = new ProgressDialog(RegistActivity.this);
		mWaitDialog.setMessage(r.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves the key to the dialog's own handling, so the flag only
				// tells the worker thread what happened.
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
				}
				return false;
			}
		});
		mWaitDialog.show();
		// The flag is cleared after the dialog is shown and before the thread starts, so a key
		// press left over from an earlier request cannot skip this one.
		mCancelFlg = false;
		mThread = new Thread(this);
		mThread.start();
	}

	/**
	 * Built on the main thread as a field initializer, so handleMessage runs on the main thread
	 * and may touch views and dialogs.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(RegistActivity.this);
			ad.setPositiveButton("OK", null);
			ad.setCancelable(true);
			Resources r = getResources();
			try {
				if (mJsonRet == null) {
					ad.setTitle(r.getString(R.string.error));
					ad.setMessage(r.getString(R.string.err_connect));
					// 画面が閉じた後は出さない
					if (!isFinishing() && !isDestroyed()) {
						ad.create().show();
					}
				} else if ("OK".equals(mJsonRet.getString("ret"))) {
					// The registration succeeded, and the reply's "data" object is passed to
					// LoginActivity.loginSuccess.
					LoginActivity.loginSuccess(RegistActivity.this, mJsonRet.getJSONObject("data"));
				} else {
					// メールアドレスが登録済み
					ad.setTitle(r.getString(R.string.error));
					ad.setMessage(r.getString(R.string.err_regist));
					// 画面が閉じた後は出さない
					if (!isFinishing() && !isDestroyed()) {
						ad.create().show();
					}
				}
			} catch (JSONException e) {
				// A reply without a "ret" string ends here, and the exception is only printed, so
				// no alert appears in that case.
				e.printStackTrace();
			}
		};
	};

	public void run() {
		try {
			// The flag is read only here, so a key pressed after this point no longer stops the
			// request.
			if (!mCancelFlg) {
				Thread.sleep(10);
				DBA dba = new DBA();
				// The fields are read again rather than reusing check's values, so they hold
				// whatever the fields contain when the thread reaches this line.
				String strMail = ((TextView)findViewById(R.id.editTextMail)).getText().toString();
				String strPwd = ((TextView)findViewById(R.id.editTextPwd)).getText().toString();
				mJsonRet = dba.registUser(strMail, strPwd, mRegid);
			} else {
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
		}
		// Posted on both the normal and the interrupted path, so handler runs once for each
		// request.
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed here; handler then finds null and skips its own dismiss.
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
