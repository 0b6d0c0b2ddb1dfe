/*
 * Shows a server-supplied list of extra menu entries for the stored clinic and acts on taps.
 * onCreate sets up the custom title bar and five bottom tabs, then initData shows a spinner and
 * starts a worker thread. The thread's run fetches the menu JSON through DBA and posts an empty
 * message to the handler. On the UI thread the handler dismisses the spinner and either shows an
 * error dialog or turns the "data" array into MenuData rows for a MenuAdapter. mJsonRet is written
 * by the worker and read by the handler, and the message send orders the two; onListItemClick then
 * acts on each row's type.
 */
package jp.co.dratenix.uclinic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.ListActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.data.MenuData;
import jp.co.dratenix.uclinic.list.MenuAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EtcActivity extends ListActivityBase implements View.OnClickListener, Runnable {

	private Thread mThread;
	MenuAdapter adapter;

	/**
	 * Rebuilt from scratch on every successful response, so a second load replaces the rows
	 * instead of appending to them.
	 */
	List<MenuData> mMenuList;
	/**
	 * Result of the last fetch; null sends the handler down the connection-error path.
	 */
	private JSONObject mJsonRet;
	int mClinicId;
	int mUserid;
	private ProgressDialog mWaitDialog = null;
	/**
	 * Built on the UI thread as an instance field, so handleMessage runs on the main looper and
	 * may touch views and dialogs.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 画面が閉じた後(終了・回転)は何もしない。待機ダイアログは onDestroy で閉じる
			if (isFinishing() || isDestroyed()) {
				return;
			}
			// Closes the spinner that initData opened before starting the worker.
			mWaitDialog.dismiss();
			mWaitDialog = null;
			AlertDialog.Builder ad = new AlertDialog.Builder(EtcActivity.this);
			// The empty listener still lets the button close the dialog, because AlertDialog
			// buttons dismiss by default.
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			ad.setCancelable(true);
			String ret;
			Resources r = getResources();
			try {
				if (mJsonRet == null) {
					ad.setTitle(r.getString(R.string.error));
					ad.setMessage(r.getString(R.string.err_connect));
					ad.create().show();
					return;
				}
				ret = mJsonRet.getString("ret");
				// Any "ret" other than "OK", e.g. {"ret":"NG"}, shows the info-fetch error; a
				// missing "ret" key throws and reaches the same message through the catch.
				if (!"OK".equals(ret)) {
					ad.setTitle(r.getString(R.string.err_getinfo_title));
					ad.setMessage(r.getString(R.string.err_getinfo));
					ad.create().show();
					return;
				}
				mMenuList = new ArrayList<MenuData>();

				JSONArray menuList = mJsonRet.getJSONArray("data");
				// Every element needs all five keys with matching types; one bad row throws
				// JSONException and aborts the whole loop, so no adapter is set and the catch
				// shows the info-fetch error.
				for (int i = 0; i<menuList.length(); i++) {
					JSONObject menu = menuList.getJSONObject(i);
					MenuData menuData = new MenuData();
					menuData.setClinic_id(menu.getInt("clinic_id"));
					menuData.setIdx(menu.getInt("idx"));
					menuData.setParam(menu.getString("param"));
					menuData.setTitle(menu.getString("title"));
					menuData.setType(menu.getInt("type"));
					mMenuList.add(menuData);
				}

				adapter = new MenuAdapter(EtcActivity.this, R.layout.shoplist_item, mMenuList);

				// Attaching the adapter is what replaces any earlier list on screen.
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				ad.setTitle(r.getString(R.string.err_getinfo_title));
				ad.setMessage(r.getString(R.string.err_getinfo));
				ad.create().show();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, and setFeatureInt after it, or the custom title bar is
		// not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_etclist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView label_title = (TextView)findViewById(R.id.title);
		// The title bar shows the clinic name saved in preferences, e.g. the app name written at
		// login.
		label_title.setText(PreferencesAccess.readStr(this, "clinicname"));
		ImageButton ibtn;
		ibtn = (ImageButton) findViewById(R.id.bottom_btn1);
		ibtn.setOnClickListener(this);
		ibtn = (ImageButton) findViewById(R.id.bottom_btn2);
		ibtn.setOnClickListener(this);
		ibtn = (ImageButton) findViewById(R.id.bottom_btn3);
		ibtn.setOnClickListener(this);
		ibtn = (ImageButton) findViewById(R.id.bottom_btn4);
		ibtn.setOnClickListener(this);
		ibtn = (ImageButton) findViewById(R.id.bottom_btn5);
		ibtn.setOnClickListener(this);

		setBadge(PreferencesAccess.readInt(this, "badge"));

		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void init(){
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		adapter.add("ホームページ");
		adapter.add("院長ブログ");
		adapter.add("スタッフブログ");
		adapter.add("フェイスブック");
		adapter.add("メール・パスワード変更");
		adapter.add("クリニック変更");
		adapter.add("ログアウト");
	}

	@Override
	public void onClick(View v) {
		// Each bottom tab passes the tapped view and this activity's class to the base class's tab
		// handler.
		clickBottomTab(v, this.getClass());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler returns early once the activity is finishing, so the spinner has to be
		// dismissed here instead.
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}

	private void initData() {
		Resources r = getResources();

		// Created and shown before the thread starts, so the handler finds it when the response
		// arrives.
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(r.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Returns false for every key, so Back and Search fall through to the dialog's default
		// handling.
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        	if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
	        		return false;
	        	}
	        	return false;
	    	}
		});
		mWaitDialog.show();
		mThread = new Thread(this);
		mThread.start();
	}

	public void run() {
		try {
			Thread.sleep(10);

			DBA dba = new DBA();
			// Clinic id is read on the worker thread just before the request, so a clinic changed
			// elsewhere takes effect on the next load.
			mClinicId = PreferencesAccess.readInt(this, "clinicid");
			mJsonRet = dba.getEtcMenu(mClinicId);
		} catch (InterruptedException e) {
		}
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onListItemClick(ListView listView, View itemView, int position, long id) {
		super.onListItemClick(listView, itemView, position, id);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		Resources r = getResources();
		MenuData data= (MenuData)listView.getItemAtPosition(position);
		int type = data.getType();

		// Type 1 opens the row's param as a URI with ACTION_VIEW, such as a web address; 2 opens
		// MyEditActivity, 3 opens SelectClinicActivity, 99 asks to log out, and any other type
		// does nothing.
		switch(type){
		case 1:
			Uri uri = Uri.parse(data.getParam());
			Intent in = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(in);
			break;
		case 2:
			startActivity(new Intent(this, MyEditActivity.class));
			break;
		case 3:
			startActivity(new Intent(this, SelectClinicActivity.class));
			break;
		case 99:
			// ログアウト処理
			ad.setTitle(r.getString(R.string.kakunin));
			ad.setMessage(r.getString(R.string.msg_logout));
			ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Status 0 marks the user as logged out; MainActivity's login button treats
					// only status 1 as logged in.
					PreferencesAccess.writeInt(EtcActivity.this, "status", 0);
					Intent intent = new Intent(EtcActivity.this, MainActivity.class);
					startActivity(intent);
					// Finishing here removes this screen, so Back from MainActivity does not
					// return to it.
					finish();
				}
			});
			ad.setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ad.setCancelable(true);
			ad.create().show();
			break;
		}
	}
}
