/*
 * Shows the selected user's account history at the current clinic as a list. onCreate fills the
 * header from preferences and wires the tabs, then initData shows a spinner and starts a worker
 * thread on run(), which fetches the account JSON through DBA into mJsonRet and posts message 0 to
 * handler. handler runs on the main thread, dismisses the spinner, flattens each date's history
 * entries into ScheduleData rows and binds them to ScheduleAdapter. A null reply shows a
 * connection error, and a reply missing expected fields shows an info error.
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.ListActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.data.ScheduleData;
import jp.co.dratenix.uclinic.list.ScheduleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends ListActivityBase implements View.OnClickListener, Runnable {

	/**
	 * Built fresh by handler, one row per account_hist_data entry; cleared and dropped in
	 * onDestroy.
	 */
	List<ScheduleData> mScheduleList;
	ScheduleAdapter adapter;
	TextView mPointSumText;
	/**
	 * Both ids are read from preferences in onCreate and passed to getAccount by the worker
	 * thread.
	 */
	int mUserid;
	int mClinicId;

	/**
	 * Written by the worker thread before it posts to handler, then read on the main thread; stays
	 * null when the request is skipped or interrupted, which handler reports as a connection
	 * error.
	 */
	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	private Thread mThread;
	/**
	 * Set by the wait dialog's key listener on search or back; run checks it only once, before the
	 * request.
	 */
	private boolean mCancelFlg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources rs = getResources();
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_schedule);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
		((TextView)findViewById(R.id.title)).setText(PreferencesAccess.readStr(this,"clinicname"));
		mUserid = PreferencesAccess.readInt(this, "select_userid");
		mClinicId = PreferencesAccess.readInt(this, "clinicid");
		mPointSumText = (TextView)findViewById(R.id.pointSum);
		TextView medicalNoText = (TextView)findViewById(R.id.medicalNo);
		TextView userNameText = (TextView)findViewById(R.id.userName);
		String medicalNo = PreferencesAccess.readStr(this, "medicalno");
		String userName = PreferencesAccess.readStr(this, "username");
		// A null or empty number leaves the label blank rather than showing the bare prefix
		// string.
		if(medicalNo != null && !"".equals(medicalNo)) {
			medicalNoText.setText(rs.getString(R.string.medical_no)+medicalNo); 
		} else {
			medicalNoText.setText(""); 
		}
		if(userName != null && !"".equals(userName)) {
			// The name is followed by a space and the honorific resource string.
			userNameText.setText(userName+" "+rs.getString(R.string.sama)); 
		} else {
			userNameText.setText(""); 
		}
		
		((Button)findViewById(R.id.tab_barcode)).setOnClickListener(this);
		((Button)findViewById(R.id.tab_point)).setOnClickListener(this);
		((Button)findViewById(R.id.tab_schedule)).setOnClickListener(this);

		((ImageButton)findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn5)).setOnClickListener(this);

		setBadge(PreferencesAccess.readInt(this, "badge"));
		initData();
	}

	private void initData() {

		Resources rs = getResources();

		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(rs.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false below leaves the key to the dialog's own handling, so the flag
				// is only a side note for run.
				if (KeyEvent.KEYCODE_SEARCH==keyCode || KeyEvent.KEYCODE_BACK==keyCode)
				{
					mCancelFlg = true;
				}
				return false;
			}
		});
		mWaitDialog.show();
		mThread = new Thread(this);
		mThread.start();

	}


	@Override
	public void run() {

		try {
			// When cancelled, the fetch is skipped and the flag is reset, leaving mJsonRet null.
			if(!mCancelFlg){
				Thread.sleep(10);

				DBA db = new DBA();

				mJsonRet = db.getAccount(mClinicId, mUserid);
			}
			else{
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
		}
		// Posted on every path, including cancel and interrupt, so handler always gets to dismiss
		// the spinner.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The screen is gone (closed or rotated); onDestroy has closed its wait dialog.
			if (isFinishing() || isDestroyed()) {
				return;
			}
			mWaitDialog.dismiss();
			mWaitDialog = null;

	        AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity.this);
	        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	        builder.setCancelable(true);

			Resources rs = getResources();

			try {


				if(mJsonRet != null) {
					// Only checks that "ret" exists; a missing key throws and goes to the catch,
					// and the value itself is ignored.
					mJsonRet.getString("ret");

					mScheduleList = new ArrayList<ScheduleData>();

					JSONArray accountDateArray = mJsonRet.getJSONArray("data");
					// Example: two dates, the first with two entries and the second with one, give
					// three rows; the first two carry the first date.
					for(int j = 0; j < accountDateArray.length();j++) {
						JSONObject accountDateObj = accountDateArray.getJSONObject(j);

						String accountDate = accountDateObj.getString("account_date");

						JSONArray accountHistArray = accountDateObj.getJSONArray("account_hist_data");
						for(int k = 0 ; k < accountHistArray.length();k++){
							JSONObject accountHistObj = accountHistArray.getJSONObject(k);

							ScheduleData data = new ScheduleData();
							data.setAccountId(accountHistObj.getString("account_id"));
							data.setShopName(accountHistObj.getString("shop_name"));
							data.setTreatment(accountHistObj.getString("treatment"));
							data.setDate(accountDate);
							mScheduleList.add(data);
						}
					}


					adapter = new ScheduleAdapter(ScheduleActivity.this, R.layout.schedulelist_item, mScheduleList);
					// A new adapter replaces any earlier one on each reply.
					setListAdapter(adapter);
					adapter.notifyDataSetChanged();

				} else {
					builder.setTitle(rs.getString(R.string.error));
					builder.setMessage(rs.getString(R.string.err_connect));
					builder.create().show();
				}
			} catch (JSONException e1) {
				// A reply without the expected fields, such as an NG without "data", shows the
				// info error.
				e1.printStackTrace();
				builder.setTitle(rs.getString(R.string.err_getinfo_title));
				builder.setMessage(rs.getString(R.string.err_getinfo));
				builder.create().show();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Every click goes to both base-class tab handlers, with this class passed to each.
		clickTopTab(v, this.getClass());
		clickBottomTab(v, this.getClass());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if(mJsonRet != null){
        	mJsonRet = null;
        }
        // A thread still running keeps its reference; its later message is then dropped by
        // handler's finishing check.
        if(mThread != null && !mThread.isAlive()){
        	mThread = null;
        }
        // Dismissing here closes the spinner if the reply never arrived before the screen went
        // away.
        if(mWaitDialog != null){
        	mWaitDialog.dismiss();
        	mWaitDialog = null;
        }
        if(mScheduleList != null){
        	mScheduleList.clear();
        	mScheduleList = null;
        } 
	}

}
