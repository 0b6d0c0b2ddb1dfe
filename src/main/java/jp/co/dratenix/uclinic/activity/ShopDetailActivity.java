/*
 * Shows one shop's details, taken from a ShopData passed in the launching intent as "shop_data",
 * and offers mail, dial and map actions. initData copies the shop's fields into members, fills the
 * text views and hides the buttons and labels whose data is missing. onClick builds an intent from
 * those members for the tapped button, and back reopens the shop list.
 */
package jp.co.dratenix.uclinic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.ActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.data.ShopData;

/**
 * 店舗詳細
 */
public class ShopDetailActivity extends ActivityBase implements View.OnClickListener{

	TextView mNameText = null;
	TextView mZipText = null;
	TextView mAddressText = null;
	TextView mAddressText2 = null;
	TextView mTelText = null;
	ImageButton mMailBtn = null;
	ImageButton mTelBtn = null;
	ImageButton mMapBtn = null;

    /**
     * Filled once in initData; onClick reads them to build the mailto, tel and geo URIs.
     */
    String mName;
    String mAddress;
    String mAddress2;
    String mLat;
    String mLon;
    String mTel;
    String mMail;
    String mZip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
		((TextView)findViewById(R.id.title)).setText(PreferencesAccess.readStr(this,"clinicname"));

		mNameText = (TextView)findViewById(R.id.shopNameText);
		mZipText = (TextView)findViewById(R.id.zip);
		mAddressText = (TextView)findViewById(R.id.address);
		mAddressText2 = (TextView)findViewById(R.id.address2);
		mTelText = (TextView)findViewById(R.id.tel);

		mMapBtn = (ImageButton)findViewById(R.id.mapBtn); 
		mMapBtn.setOnClickListener(this);
		mTelBtn = (ImageButton)findViewById(R.id.telBtn); 
		mTelBtn.setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn5)).setOnClickListener(this);
		mMailBtn = (ImageButton)findViewById(R.id.mailBtn);
		mMailBtn.setOnClickListener(this);

		setBadge(PreferencesAccess.readInt(this, "badge"));

		initData();

	}


	private void initData() {

		// The launching intent must carry a ShopData under "shop_data"; without it data is null
		// and the first getter throws.
		ShopData data = (ShopData)getIntent().getSerializableExtra("shop_data");

		mName = data.getName();
		mAddress = data.getAddress();
		mAddress2 = data.getAddress2();
		mLat = data.getLat();
		mLon = data.getLon();
		mTel = data.getTel();
		mMail = data.getMail();
		mZip = data.getZip();

		if(mName != null || !"".equals(mName)) {
			mNameText.setText(mName);
		}

		if(mAddress != null || !"".equals(mAddress)) {
			mAddressText.setText(mAddress);
		}

		if(mAddress2 != null || !"".equals(mAddress2)) {
			mAddressText2.setText(mAddress2);
		}

		if(mZip != null && !"".equals(mZip)) {
			// The postal code gets a postal mark prefix; an empty code leaves the view unchanged.
			mZipText.setText("〒"+mZip);
		}

		// INVISIBLE hides the button and its label but keeps their space in the layout.
		if(mMail == null || "".equals(mMail)) {
			mMailBtn.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.mailText)).setVisibility(View.INVISIBLE);
		}

		if(mTel != null && !"".equals(mTel)) {
			mTelText.setText(mTel);
		} else {
			// With no number the text is left as is and the dial button and label are hidden.
			mTelBtn.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.telText)).setVisibility(View.INVISIBLE);
		}

		// A map pin needs both coordinates, so either one missing hides the button.
		if(mLat == null || "".equals(mLat) || mLon == null || "".equals(mLon) ) {
			mMapBtn.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.mapText)).setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onClick(View v) {

		// Every click also goes to the base-class bottom tab handler before the shop buttons are
		// checked.
		clickBottomTab(v, this.getClass());

		if(R.id.mailBtn == v.getId()) {
			Intent intent = new Intent();
	        intent.setAction(android.content.Intent.ACTION_SENDTO);
	        // ACTION_SENDTO with a mailto URI opens a mail app addressed to mMail.
	        intent.setData(Uri.parse("mailto:" + mMail));
	        startActivity(intent);
		} else if(R.id.telBtn == v.getId()) {
			Uri uri = Uri.parse("tel:"+mTel);
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			startActivity(new Intent(Intent.ACTION_DIAL, uri)); 
		} else if(R.id.mapBtn == v.getId()) {
  	        // Example: lat "35.0" and lon "139.0" give "geo:35.0,139.0?q=35.0,139.0&z=16", a pin
  	        // at that point at zoom 16.
  	        String uri = "geo:"+mLat+","+mLon+"?q=" + mLat + "," + mLon + "&z=16";
  	        startActivity(new Intent( android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
		}
		
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
        // Back starts a new ShopListActivity and finishes this screen instead of popping the
        // stack; other keys go to the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, ShopListActivity.class)); 
			finish();
			return false;
        }else{
            return super.onKeyDown( keyCode, event );
        }
    }

}
