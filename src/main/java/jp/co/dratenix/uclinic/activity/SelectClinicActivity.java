/*
 * Lists every clinic so the user can pick one. onCreate wires the bottom tabs and calls initData,
 * which shows a spinner and starts a worker thread on run(); run fetches all clinics through DBA
 * into mJsonRet and posts to handler. On the main thread handler dismisses the spinner and, only
 * when "ret" is "OK", turns clinicList into ClinicData rows for SelectClinicAdapter. Tapping a row
 * stores its id as the "clinicid" preference and replaces this screen with BarcodeActivity.
 */
package jp.co.dratenix.uclinic.activity;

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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.DBA;
import jp.co.dratenix.uclinic.common.ListActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;
import jp.co.dratenix.uclinic.data.ClinicData;
import jp.co.dratenix.uclinic.list.SelectClinicAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectClinicActivity extends ListActivityBase implements View.OnClickListener, Runnable {
	List<ClinicData> mClinicList;
	SelectClinicAdapter adapter;
	TextView mPointSumText;
	/**
	 * Read from the "userid" preference; run does not pass it to the request.
	 */
	int mUserid;
	int mClinicId;

	/**
	 * Shared between threads: written by run before the message is posted, read by handler after
	 * it arrives.
	 */
	private JSONObject mJsonRet;
    private ProgressDialog mWaitDialog;
    private Thread mThread;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_select_clinic);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
        ((TextView)findViewById(R.id.title)).setText(R.string.app_name);
        mUserid = PreferencesAccess.readInt(this, "userid");
        ((ImageButton)findViewById(R.id.bottom_btn1)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.bottom_btn2)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.bottom_btn3)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.bottom_btn4)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.bottom_btn5)).setOnClickListener(this);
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
        	    // Returning false keeps the dialog's default key handling; no cancel flag is kept
        	    // on this screen.
        	    return false;
        	}
        });
        mWaitDialog.show();
        mThread = new Thread(this);
        mThread.start();

    }

    @Override
    public void run() {

    	// An interrupt during the pause skips the request, leaves mJsonRet null and still reaches
    	// the post below.
    	try {
    		Thread.sleep(10);

    		DBA db = new DBA();

			mJsonRet = db.getAllClinic();

    	} catch (InterruptedException e) {
        }
        // Posted on every path so handler always dismisses the spinner.
        handler.sendEmptyMessage(0);
    }

	/**
	 * Created on the main thread with the activity, so handleMessage can update the list and show
	 * dialogs.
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

	        AlertDialog.Builder builder = new AlertDialog.Builder(SelectClinicActivity.this);
	        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	        builder.setCancelable(true);

			Resources rs = getResources();

            try {

            	if(mJsonRet != null) {
            		// A missing "ret" throws and goes to the catch; any value other than "OK"
            		// shows the info error.
            		if("OK".equals(mJsonRet.getString("ret"))) {

                    	mClinicList = new ArrayList<ClinicData>();
                    	JSONArray clinicArray = mJsonRet.getJSONArray("clinicList");
                    	for(int i = 0; i < clinicArray.length();i++) {
                    		JSONObject clinicObj = clinicArray.getJSONObject(i);

                    		
	                        ClinicData data = new ClinicData();
	                        // clinic_id must be an integer, or getInt throws and no list is bound.
	                        data.setId(clinicObj.getInt("clinic_id"));
	                        data.setName(clinicObj.getString("name"));
	                        mClinicList.add(data);
                    	}

                    	// Built only after every entry parsed, so a partly bad reply binds
                    	// nothing.
                    	adapter = new SelectClinicAdapter(SelectClinicActivity.this, R.layout.list_item, mClinicList);
                    	setListAdapter(adapter);
                    	adapter.notifyDataSetChanged();

                    	
            		}
            		else{
						builder.setTitle(rs.getString(R.string.err_getinfo_title));
						builder.setMessage(rs.getString(R.string.err_getinfo));
						builder.create().show();
            		}
            	} else {
					builder.setTitle(rs.getString(R.string.error));
					builder.setMessage(rs.getString(R.string.err_connect));
					builder.create().show();
				}
            } catch (JSONException e1) {
                // JSON errors are only logged: the spinner is already gone and no list or dialog
                // appears.
                e1.printStackTrace();
            }
        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id) ;
    	// Items come from the bound adapter, which holds only ClinicData built by handler.
    	ClinicData data = (ClinicData) l.getItemAtPosition(position);
    	// ScheduleActivity reads this preference as its clinic id.
    	PreferencesAccess.writeInt(this, "clinicid", data.getId());
		startActivity(new Intent(this, BarcodeActivity.class)); 
		// Finishing drops this screen from the back stack, so back from the barcode screen does
		// not return here.
		finish();
    }


	@Override
	public void onClick(View v) {
		// Each bottom tab except the second starts its screen and finishes this one; the second
		// does nothing.
		if(R.id.bottom_btn1 == v.getId()) {
			startActivity(new Intent(this, BarcodeActivity.class)); 
			finish();
		} else if(R.id.bottom_btn2 == v.getId()) {
			// no action for this tab
		} else if(R.id.bottom_btn3 == v.getId()) {
			startActivity(new Intent(this, NewsListActivity.class)); 
			finish();
		} else if(R.id.bottom_btn4 == v.getId()) {
			startActivity(new Intent(this, ReserveActivity.class)); 
			finish();
		} else if(R.id.bottom_btn5 == v.getId()) {
			startActivity(new Intent(this, EtcActivity.class)); 
			finish();
		}
		
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if(mJsonRet != null){
        	mJsonRet = null;
        }
        // A thread still running keeps its reference; its message is then dropped by handler's
        // finishing check.
        if(mThread != null && !mThread.isAlive()){
        	mThread = null;
        }
        // Closes the spinner when the screen goes away before the reply.
        if(mWaitDialog != null){
        	mWaitDialog.dismiss();
        	mWaitDialog = null;
        }
        if(mClinicList != null){
        	mClinicList.clear();
        	mClinicList = null;
        }
	}


}
