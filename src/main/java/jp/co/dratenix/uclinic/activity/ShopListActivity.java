/*
 * Fetches the clinic's shops once when the screen opens and lists them by name; tapping a row
 * opens ShopDetailActivity for that shop. run calls getShopList on a worker thread and then posts
 * one message. On the main thread, handler closes the spinner and either shows an alert or builds
 * mShopList together with a parallel list of names. The position of a tapped row indexes
 * mShopList, so the two lists must stay in the same order.
 */
package jp.co.dratenix.uclinic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.ListActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.data.ShopData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店舗一覧。選んだ店舗の詳細画面を開く。
 */
public class ShopListActivity extends ListActivityBase implements View.OnClickListener, Runnable {

	/**
	 * Parsed shops in reply order, the same order as the displayed names; null until a load
	 * succeeds.
	 */
	List<ShopData> mShopList;
	int mClinicId;

	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shoplist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.title)).setText(PreferencesAccess.readStr(this, "clinicname"));
		// An unset clinicid reads as 0 and is still sent to the server.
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
			mJsonRet = new DBA().getShopList(mClinicId);
		} catch (InterruptedException e) {
		}
		// Posted on both the normal and the interrupted path, so handler runs once.
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 画面が閉じた後(終了・回転)は何もしない。待機ダイアログは onDestroy で閉じる
			if (isFinishing() || isDestroyed()) {
				return;
			}
			// The dialog was set in onCreate, and the destroyed case has already returned, so it
			// is non-null here.
			mWaitDialog.dismiss();
			mWaitDialog = null;

			AlertDialog.Builder builder = new AlertDialog.Builder(ShopListActivity.this);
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
					// Each JSON object becomes one ShopData. All eight keys are read with
					// getString, so a shop missing any of them throws, and no adapter is set for
					// this load.
					mShopList = new ArrayList<ShopData>();
					List<String> names = new ArrayList<String>();
					JSONArray shopArray = mJsonRet.getJSONArray("data");
					for (int i = 0; i < shopArray.length(); i++) {
						JSONObject shopObj = shopArray.getJSONObject(i);
						ShopData data = new ShopData();
						data.setName(shopObj.getString("name"));
						data.setZip(shopObj.getString("zip"));
						data.setAddress(shopObj.getString("address"));
						data.setAddress2(shopObj.getString("address2"));
						data.setTel(shopObj.getString("tel"));
						data.setMail(shopObj.getString("mail"));
						data.setLat(shopObj.getString("lat"));
						data.setLon(shopObj.getString("lon"));
						mShopList.add(data);
						names.add(data.getName());
					}
					// The names list backs the adapter, so row i shows mShopList.get(i).getName().
					setListAdapter(new ArrayAdapter<String>(ShopListActivity.this, R.layout.shoplist_item, R.id.name, names));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, ShopDetailActivity.class);
		// ShopData is Serializable, which lets the whole object travel as the "shop_data" extra.
		intent.putExtra("shop_data", mShopList.get(position));
		startActivity(intent);
		// The list screen closes once the detail screen is opened.
		finish();
	}

	@Override
	public void onClick(View v) {
		// Passing this class makes the shop-list tab do nothing here.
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
