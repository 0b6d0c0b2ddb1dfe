/*
 * Lists the open reservation slots of the clinic stored in preferences and books the slot the user
 * confirms. startThread shows a spinner and runs run on a worker thread. mRunMode tells run
 * whether to fetch slots (MODE_INIT, through getOpenReserve) or book mSlotId (MODE_ADD, through
 * addReserve), and handler reads the same mode on the main thread to choose how to show mJsonRet.
 * Tapping a row stores the slot id and asks for confirmation; the positive button starts MODE_ADD,
 * and a successful booking starts a new MODE_INIT load so the list is refreshed.
 */
package jp.co.dratenix.uclinic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.ListActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予約画面。空いている予約枠を一覧し、確認の上で選んだ枠を予約する。
 */
public class ReserveActivity extends ListActivityBase implements View.OnClickListener, DialogInterface.OnClickListener, Runnable {

	/**
	 * User and clinic ids come from preferences and read as 0 when unset.
	 */
	int mUserid;
	int mClinicId;
	/** 一覧の予約枠 */
	JSONArray mSlotArray;
	/** 予約する枠のID。MODE_ADD でスレッドが読む */
	int mSlotId;
	/**
	 * Set by startThread before the thread starts and read by both run and handler; it keeps the
	 * last started mode until the next start.
	 */
	int mRunMode = 0;
	final int MODE_INIT = 1;
	final int MODE_ADD = 2;

	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_reserve);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.title)).setText(PreferencesAccess.readStr(this, "clinicname"));
		mUserid = PreferencesAccess.readInt(this, "select_userid");
		mClinicId = PreferencesAccess.readInt(this, "clinicid");

		((ImageButton)findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn5)).setOnClickListener(this);

		setBadge(PreferencesAccess.readInt(this, "badge"));
		// The slot list is fetched as soon as the screen opens.
		startThread(MODE_INIT);
	}

	/**
	 * The mode must be set before the thread starts because run reads it; each call replaces
	 * mWaitDialog and mThread with new ones.
	 */
	private void startThread(int mode) {
		mRunMode = mode;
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
			DBA dba = new DBA();
			// Only the two known modes call the server; any other value leaves mJsonRet as it was.
			if (mRunMode == MODE_INIT) {
				mJsonRet = dba.getOpenReserve(mClinicId);
			} else if (mRunMode == MODE_ADD) {
				mJsonRet = dba.addReserve(mClinicId, mUserid, mSlotId);
			}
		} catch (InterruptedException e) {
		}
		// Posted on both the normal and the interrupted path, so handler gets control back each
		// time.
		handler.sendEmptyMessage(0);
	}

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

			AlertDialog.Builder builder = new AlertDialog.Builder(ReserveActivity.this);
			builder.setPositiveButton("OK", null);
			builder.setCancelable(true);
			Resources rs = getResources();
			try {
				// Null covers both modes: the server could not be reached or the reply was not
				// JSON.
				if (mJsonRet == null) {
					builder.setTitle(rs.getString(R.string.error));
					builder.setMessage(rs.getString(R.string.err_connect));
					builder.create().show();
				} else if (mRunMode == MODE_ADD) {
					if ("OK".equals(mJsonRet.getString("ret"))) {
						builder.setMessage(rs.getString(R.string.msg_reserve_success));
						// On success the slots reload at once: startThread sets MODE_INIT and
						// shows a new wait dialog, and the success alert below is shown on top of
						// it.
						startThread(MODE_INIT);
					} else {
						// 他の人に予約された枠
						builder.setTitle(rs.getString(R.string.error));
						builder.setMessage(rs.getString(R.string.err_reserve));
					}
					builder.create().show();
				} else if (!"OK".equals(mJsonRet.getString("ret"))) {
					builder.setTitle(rs.getString(R.string.err_getinfo_title));
					builder.setMessage(rs.getString(R.string.err_getinfo));
					builder.create().show();
				} else {
					// Row texts are added in array order, so list position i maps to mSlotArray
					// index i in onListItemClick.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ReserveActivity.this, R.layout.shoplist_item, R.id.name);
					mSlotArray = mJsonRet.getJSONArray("data");
					for (int i = 0; i < mSlotArray.length(); i++) {
						adapter.add(slotText(mSlotArray.getJSONObject(i)));
					}
					setListAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/** 枠の表示文字列(日付 時刻 店舗) */
	static String slotText(JSONObject slot) throws JSONException {
		// Joins three fields with single spaces: a reserve_date of "A", reserve_time of "B" and
		// shop_name of "C" give "A B C". A missing key throws JSONException, which both callers
		// catch, so their list adapter is not set.
		return slot.getString("reserve_date") + " " + slot.getString("reserve_time") + " " + slot.getString("shop_name");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			// The position indexes mSlotArray directly, which matches the adapter order built in
			// handler.
			JSONObject slot = mSlotArray.getJSONObject(position);
			// The id is stored now and read by the worker thread only if the user confirms; a
			// cancelled dialog leaves it to be overwritten by the next tap.
			mSlotId = slot.getInt("slot_id");
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(res.getString(R.string.kakunin));
			// The confirmation shows the same row text followed by msg_reserve.
			builder.setMessage(slotText(slot) + res.getString(R.string.msg_reserve));
			builder.setPositiveButton("はい", this);
			builder.setNeutralButton("いいえ", this);
			builder.setCancelable(true);
			builder.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button books; the neutral button or a cancel closes the dialog without
		// a request.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			startThread(MODE_ADD);
		}
	}

	@Override
	public void onClick(View v) {
		// Passing this class makes the reserve tab do nothing on this screen.
		clickBottomTab(v, this.getClass());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the dialog here keeps it from outliving the activity; handler returns early in
		// that state.
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
