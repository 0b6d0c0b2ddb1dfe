/*
 * Loads the selected user's reservations once, when the screen is created, and shows each one as a
 * list row. onCreate shows a spinner and starts run on a worker thread, which calls getReserveList
 * with the clinic and user ids from preferences and then posts one message to handler. On the main
 * thread, handler closes the spinner and either shows an alert for a null or non-OK reply or fills
 * the list with ReserveActivity.slotText rows. The bottom tabs move to other screens through
 * clickBottomTab.
 */
package jp.co.dratenix.uclinic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.ListActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 選択中のユーザーの予約一覧(日付、時刻、店舗)
 */
public class ReserveListActivity extends ListActivityBase implements View.OnClickListener, Runnable {

	int mUserid;
	int mClinicId;

	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_reservelist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.title)).setText(PreferencesAccess.readStr(this, "clinicname"));
		// select_userid decides whose reservations are listed; unset keys read as 0.
		mUserid = PreferencesAccess.readInt(this, "select_userid");
		mClinicId = PreferencesAccess.readInt(this, "clinicid");

		((ImageButton)findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn5)).setOnClickListener(this);

		setBadge(PreferencesAccess.readInt(this, "badge"));

		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(getResources().getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.show();
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		try {
			Thread.sleep(10);
			mJsonRet = new DBA().getReserveList(mClinicId, mUserid);
		} catch (InterruptedException e) {
		}
		// Posted on both the normal and the interrupted path, so the spinner is handled either
		// way.
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 画面が閉じた後(終了・回転)は何もしない。待機ダイアログは onDestroy で閉じる
			if (isFinishing() || isDestroyed()) {
				return;
			}
			// No null check is needed here: the only fetch starts in onCreate after the dialog is
			// set, and if onDestroy has already cleared it, the method returned above.
			mWaitDialog.dismiss();
			mWaitDialog = null;

			AlertDialog.Builder builder = new AlertDialog.Builder(ReserveListActivity.this);
			builder.setPositiveButton("OK", null);
			builder.setCancelable(true);
			Resources rs = getResources();
			try {
				if (mJsonRet == null) {
					builder.setTitle(rs.getString(R.string.error));
					builder.setMessage(rs.getString(R.string.err_connect));
					builder.create().show();
				} else if (!"OK".equals(mJsonRet.getString("ret"))) {
					builder.setTitle(rs.getString(R.string.err_getinfo_title));
					builder.setMessage(rs.getString(R.string.err_getinfo));
					builder.create().show();
				} else {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ReserveListActivity.this, R.layout.shoplist_item, R.id.name);
					// Rows reuse the date, time and shop format of the reservation screen; a row
					// missing one of those keys throws, no adapter is set and the list stays
					// empty.
					JSONArray reserveArray = mJsonRet.getJSONArray("data");
					for (int i = 0; i < reserveArray.length(); i++) {
						adapter.add(ReserveActivity.slotText(reserveArray.getJSONObject(i)));
					}
					setListAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Passing this class makes the tab for this screen do nothing.
		clickBottomTab(v, this.getClass());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
