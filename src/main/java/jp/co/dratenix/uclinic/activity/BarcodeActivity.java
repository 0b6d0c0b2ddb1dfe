/*
 * Shows a patient's barcode card with their next reservation and tab badge count, loading both
 * from the server on a background thread. onCreate wires the tab, bottom and reservation-list
 * buttons, then init picks which user to show and starts run on a new thread behind a spinner
 * dialog. run stores the two JSON replies in fields and posts an empty message. The handler runs
 * on the main thread, dismisses the spinner and either fills the views from the replies or falls
 * back to setErrorLayout, which uses values saved in preferences. Both paths end in makeBarcode,
 * which draws the selected user id as a Code 128 image.
 */
package jp.co.dratenix.uclinic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.ArrayList;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.ActivityBase;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.data.FamilyData;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeActivity extends ActivityBase implements View.OnClickListener,
		Runnable {

	/**
	 * Clinic and signed-in user ids come from preferences in onCreate. mSelectUserId is the user
	 * whose data and barcode are shown: it comes from select_userid, or is mUserId when that is 0.
	 */
	int mClinicId;
	int mUserId;
	int mSelectUserId;

	/**
	 * Replies from getNextReserve and getBadge. The worker thread writes them before sending the
	 * handler message, and handleMessage reads them after the message arrives; they keep the
	 * previous fetch's values until overwritten.
	 */
	private JSONObject mJsonRet = null;
	private JSONObject mJsonRet2 = null;
	private boolean mCancelFlg = false;
	private Thread mThread;
	private ProgressDialog mWaitDialog;

	/**
	 * Source of the family picker. An item's position in the dialog is the index used to read its
	 * user id back.
	 */
	private ArrayList<FamilyData> mFamilyDataList = new ArrayList<FamilyData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClinicId = PreferencesAccess.readInt(this, "clinicid");
		mUserId = PreferencesAccess.readInt(this, "userid");

		// The custom title feature must be requested before setContentView, and setFeatureInt must
		// come after it, for the title bar layout to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_barcode);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(PreferencesAccess.readStr(this, "clinicname"));

		Button tabBarcode = (Button) findViewById(R.id.tab_barcode);
		tabBarcode.setOnClickListener(this);

		Button tabPoint = (Button) findViewById(R.id.tab_point);
		tabPoint.setOnClickListener(this);

		Button tabScheduleBtn = (Button) findViewById(R.id.tab_schedule);
		tabScheduleBtn.setOnClickListener(this);

		ImageButton bottomBtn1 = (ImageButton) findViewById(R.id.bottom_btn1);
		bottomBtn1.setOnClickListener(this);
		ImageButton bottomBtn2 = (ImageButton) findViewById(R.id.bottom_btn2);
		bottomBtn2.setOnClickListener(this);
		ImageButton bottomBtn3 = (ImageButton) findViewById(R.id.bottom_btn3);
		bottomBtn3.setOnClickListener(this);
		ImageButton bottomBtn4 = (ImageButton) findViewById(R.id.bottom_btn4);
		bottomBtn4.setOnClickListener(this);
		ImageButton bottomBtn5 = (ImageButton) findViewById(R.id.bottom_btn5);
		bottomBtn5.setOnClickListener(this);
		
		//予約一覧
		Button reserveListBtn = (Button) findViewById(R.id.reserveListBtn);
		reserveListBtn.setOnClickListener(this);

		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void init() {
		// 0 means no family member was chosen, so the signed-in user is shown.
		mSelectUserId = PreferencesAccess.readInt(this, "select_userid");
		if (mSelectUserId == 0) {
			mSelectUserId = mUserId;
		}

		Resources rec = getResources();
		// A new spinner is made on every call, because the handler dismisses the previous one and
		// sets it to null.
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(rec.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode
						|| KeyEvent.KEYCODE_BACK == keyCode) {
					// Returning false lets the dialog still handle the key. The flag is read only
					// when run() starts, so a fetch already in progress is not stopped; init()
					// clears it before the next fetch.
					mCancelFlg = true;
				}
				return false;
			}
		});
		mWaitDialog.show();
		mCancelFlg = false;
		// Each call starts a fresh thread running run(); mThread keeps only the latest one.
		mThread = new Thread(this);
		mThread.start();
	}

	public void run() {

		try {
			if (!mCancelFlg) {
				Thread.sleep(10);
				DBA dba = new DBA();
				// Both network calls run here, off the main thread. A null reply from either is
				// treated in handleMessage as a connection error.
				mJsonRet = dba.getNextReserve(mClinicId, mSelectUserId);
				mJsonRet2 = dba.getBadge(mClinicId, mSelectUserId);

			} else {
				// The handler message is still sent and finds both results unchanged.
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
		}
		// Sent after the try whether the fetch ran, was skipped or was interrupted, so the spinner
		// is dismissed in each of those cases.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to the main thread's looper and handleMessage may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			// The builder is prepared up front but shown only on the null-reply path. Its OK
			// button just closes it.
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					BarcodeActivity.this);
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.setCancelable(true);

			Resources rec = getResources();

			try {
				// Both replies must exist and both must carry ret OK. A reply with any other ret
				// value falls back to the saved layout with no alert.
				if (mJsonRet != null && mJsonRet2 != null) {
					if ("OK".equals(mJsonRet.getString("ret"))
							&& "OK".equals(mJsonRet2.getString("ret"))) {

						JSONObject data = mJsonRet.getJSONObject("data");

						// The badge arrives as a string, is parsed as a decimal int, is saved, and
						// is then shown on the tab.
						int badge = Integer.valueOf(mJsonRet2.getString("badge"));
						PreferencesAccess.writeInt(BarcodeActivity.this,
								"badge", badge);

						// タブにバッジ表示
				        setBadge(badge);
				        
						String username = data.getString("user_name");
						String medicalno = data.getString("medical_no");
						String reservedate = data.getString("reserve_date");
						String reservetime = data.getString("reserve_time");
						String reserveShopName = data.getString("shop_name");

						TextView reserveDate = (TextView) findViewById(R.id.reserveDate);
						TextView reserveShopNameCtr = (TextView) findViewById(R.id.reserveShopName);
						TextView reserveTime = (TextView) findViewById(R.id.reserveTime);
						TextView userid = (TextView) findViewById(R.id.userid);
						TextView medicalNo = (TextView) findViewById(R.id.medicalNo);
						TextView userName = (TextView) findViewById(R.id.userName);
						Button reserveListBtn = (Button) findViewById(R.id.reserveListBtn);

						String medicalNoStr = "";
						String userNameStr = "";

						if (medicalno != null && !"".equals(medicalno)) {
							PreferencesAccess.writeStr(BarcodeActivity.this,
									"medicalno", medicalno);
							medicalNoStr = medicalno;
							medicalNo.setText(rec.getString(R.string.medical_no)
									+ medicalNoStr);
						} else {
							// An empty number is stored as "", so setErrorLayout later shows the
							// no_setting text instead of a stale number.
							PreferencesAccess.writeStr(BarcodeActivity.this,
									"medicalno", "");
							medicalNo.setText(medicalNoStr);
						}
						if (username != null && !"".equals(username)) {
							userNameStr = username;
							userName.setText(userNameStr + " "
									+ rec.getString(R.string.sama));
							PreferencesAccess.writeStr(BarcodeActivity.this,
									"username", username);
						} else {
							userName.setText(userNameStr);
						}
						if(mSelectUserId == 0){
							mSelectUserId = mUserId;
						}
						// Zero-pads the id to ten digits for display: 1234 becomes 0000001234. The
						// barcode below encodes the unpadded 1234.
						userid.setText(String.format("%1$010d", mSelectUserId));
						// An empty reserve_date means there is no upcoming booking. The date and
						// shop fields are blanked, the no-reservation text goes in the time field
						// and the list button is hidden.
						if (reservedate != null && !"".equals(reservedate)) {
							reserveShopNameCtr.setText(reserveShopName);
							reserveDate.setText(reservedate);
							reserveTime.setText(reservetime);
							reserveListBtn.setVisibility(View.VISIBLE);
						} else {
							reserveShopNameCtr.setText("");
							reserveDate.setText("");
							reserveTime.setText(rec
									.getString(R.string.no_reaserve));
							reserveListBtn.setVisibility(View.INVISIBLE);
						}

						makeBarcode(String.valueOf(mSelectUserId));
					} else {
						setErrorLayout();
					}

				} else {
					setErrorLayout();
					dialog.setTitle(rec.getString(R.string.error));
					dialog.setMessage(rec.getString(R.string.err_connect));
					// No alert once the screen is closed or rotated away.
					if (!isFinishing() && !isDestroyed()) {
						dialog.create().show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public void onClick(View v) {
		// Every click goes to both shared tab handlers first. The branches below handle the
		// buttons specific to this screen.
		clickTopTab(v, getClass());
		clickBottomTab(v, getClass());

		if (v.getId() == R.id.reserveListBtn) {
			Intent intent = new Intent(BarcodeActivity.this,
					ReserveListActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.changeFamilyBtn) {
			// Names are listed in the same order as mFamilyDataList, so the chosen index reads
			// straight into it.
			String[] items = new String[mFamilyDataList.size()];
			for (int i = 0; i < mFamilyDataList.size(); i++) {
				items[i] = mFamilyDataList.get(i).getName();
			}
			AlertDialog.Builder dia = new AlertDialog.Builder(this);
			dia.setTitle("家族変更");
			dia.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int userId = mFamilyDataList.get(which).getUser_id();
					PreferencesAccess.writeInt(BarcodeActivity.this,
							"select_userid", userId);
					// Reloading through init re-reads select_userid, shows a new spinner and
					// fetches that member's data.
					init();
				}
			});
			dia.create().show();
		}
	}

	private void makeBarcode(String value) {
		Code128Writer barcode128 = new Code128Writer();
		try {
			Display dis = getWindowManager().getDefaultDisplay();
			// Requested size is 90% of the display width by 150 px, for example 972 x 150 on a
			// display 1080 px wide.
			int x = (int) (dis.getWidth() * 0.9);
			BitMatrix bitMatrix = barcode128.encode(value,
					BarcodeFormat.CODE_128, x, 150);

			// The bitmap takes the matrix's own size rather than the requested one.
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				int offset = y * width;
				for (int hx = 0; hx < width; hx++) {
					// Pixels are stored row by row: set modules become opaque black and the rest
					// opaque white. The stride passed to setPixels equals width to match this
					// layout.
					pixels[offset + hx] = bitMatrix.get(hx, y) ? 0xFF000000
							: 0xFFFFFFFF;
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			ImageView img = (ImageView) findViewById(R.id.barcodeImg);
			img.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mJsonRet != null) {
			mJsonRet = null;
		}
		// Dismissing here keeps the spinner window from outliving the activity.
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
		if (mThread != null) {
			if (!mThread.isAlive()) {
				mThread = null;
			}
		}
	}

	/**
	 * Used when the fetch fails or a reply is not OK. It hides the reservation block and shows the
	 * medical number and name saved by the last successful load, or the not-set texts if none were
	 * saved.
	 */
	private void setErrorLayout() {

		LinearLayout reserveLayout = (LinearLayout) findViewById(R.id.reserveLayout);
		reserveLayout.setVisibility(View.INVISIBLE);

		Resources rec = getResources();

		String medicalno = PreferencesAccess.readStr(BarcodeActivity.this,	"medicalno");
		String username = PreferencesAccess.readStr(BarcodeActivity.this,"username");

		TextView userid = (TextView) findViewById(R.id.userid);
		TextView medicalNo = (TextView) findViewById(R.id.medicalNo);
		TextView userName = (TextView) findViewById(R.id.userName);

		String medicalNoStr = "";
		String userNameStr = "";

		if (medicalno != null && !"".equals(medicalno)) {
			medicalNoStr = medicalno;
		} else {
			medicalNoStr = rec.getString(R.string.no_setting);
		}
		medicalNo.setText(rec.getString(R.string.medical_no) + medicalNoStr);

		if (username != null && !"".equals(username)) {
			userNameStr = username;
			userName.setText(userNameStr + " "
					+ rec.getString(R.string.sama));
		} else {
			userName.setText(rec.getString(R.string.user_no_setting));
		}
		if (mSelectUserId == 0) {
			mSelectUserId = mUserId;
		}
		userid.setText(String.format("%1$010d", mSelectUserId));

		// The barcode is drawn from the id alone, so it still appears without a server reply.
		makeBarcode(String.valueOf(mSelectUserId));
	}
}
