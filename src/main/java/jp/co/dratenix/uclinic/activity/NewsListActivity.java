/*
 * Fetches the selected clinic's news from the server, lists it, and adjusts the badge counts kept
 * in preferences. onCreate reads the user and clinic IDs from preferences, wires the five bottom
 * tabs, and calls initData(), which shows a spinner and starts a worker thread. run() stores the
 * JSON reply in mJsonRet and posts an empty message. The handler then shows a connection or fetch
 * error, or builds the NewsData list, sets the adapter and updates the badge preferences. Tapping
 * a row opens NewsDetailActivity with that item's fields and finishes this screen.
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
import jp.co.dratenix.uclinic.data.NewsData;
import jp.co.dratenix.uclinic.list.NewsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ情報一覧画面を表すアクティビティクラス
 */
public class NewsListActivity extends ListActivityBase implements View.OnClickListener, Runnable {
// -------------------------------------------------
// フィールド
// -------------------------------------------------

	/** JSONデータ */
	private JSONObject mJsonRet = null;	// JSONデータ
	
	/** ニュースデータリスト */
	List<NewsData> mNewsList  = null;
	
	/**
	 * Worker started by initData(); onDestroy drops the reference only after the thread has ended.
	 */
	private Thread		mThread = null;		// 動作中スレッド
	
	/**
	 * Dismissed and set to null by the handler, or by onDestroy if the screen closes first.
	 */
	private ProgressDialog   mWaitDialog = null;	// プログレスダイアログ

	/** データアダプタ */
	NewsAdapter adapter = null;
	
	/** ユーザID */
	int mUserid = 0;
	
	/** クリニックID */
	int	mClinicId = 0;
	
// -------------------------------------------------
// メソッド
// -------------------------------------------------
	/**
	 * 生成された場合に呼び出されるメソッド
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_newslist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
    	
		// アクションバーのタイトルセット
    	TextView title = (TextView)findViewById(R.id.title);
    	// The title bar shows the clinic name stored in preferences.
    	title.setText(PreferencesAccess.readStr(this, "clinicname"));

		// ユーザIDを取得
		mUserid = PreferencesAccess.readInt(NewsListActivity.this, "userid");

		// クリニックIDを取得
		mClinicId = PreferencesAccess.readInt(NewsListActivity.this, "clinicid");

		// IDに記載されたボタンを取得
	    ImageButton first = (ImageButton) findViewById(R.id.bottom_btn1);
	    ImageButton second = (ImageButton) findViewById(R.id.bottom_btn2);
	    ImageButton third = (ImageButton) findViewById(R.id.bottom_btn3);
	    ImageButton fourth = (ImageButton) findViewById(R.id.bottom_btn4);
	    ImageButton fifth = (ImageButton) findViewById(R.id.bottom_btn5);

	    // クリックリスナをセット
	    first.setOnClickListener(this);
	    second.setOnClickListener(this);
	    third.setOnClickListener(this);
	    fourth.setOnClickListener(this);
	    fifth.setOnClickListener(this);
	    
		// データを取得し、一覧を構築
		initData();
	}

	/**
	 * リストデータを取得し、一覧に表示
	 */
	private void initData() {
		Resources res = getResources();
		mWaitDialog = new ProgressDialog(NewsListActivity.this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		// The listener returns false without doing anything, and there is no cancel flag, so the
		// fetch always runs once started.
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});
		mWaitDialog.show();
		mThread = new Thread(this);
		mThread.start();
	}
	
	/**
	 * 別スレッドに実行される処理
	 */
	@Override
	public void run() {
		try {
			// If the sleep is interrupted, no request is made and mJsonRet stays null, which the
			// handler shows as a connection error.
			Thread.sleep(10);
			DBA db = new DBA();
			// The reply, or null, is passed to the handler only through mJsonRet.
			mJsonRet = db.getNewsAndClearBadge(mClinicId, mUserid);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Posted after both the normal and interrupted paths, so the spinner is always dismissed.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * ハンドラー
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The spinner is dismissed before any result is handled, including the JSON failure
			// path.
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(NewsListActivity.this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(true);
			
			Resources res = getResources();
			try {
				// A null reply is shown as a connection error. A ret other than "OK" is shown as a
				// fetch error. Only "OK" builds the list.
				if(null == mJsonRet) {
					// 通信エラー
					builder.setTitle(res.getString(R.string.error));
					builder.setMessage(res.getString(R.string.err_connect));
					// 画面が閉じた後は出さない
					if (!isFinishing() && !isDestroyed()) {
						builder.create().show();
					}
				} else if(!"OK".equals(mJsonRet.getString("ret"))){
					// 取得エラー
					builder.setTitle(res.getString(R.string.err_getinfo_title));
					builder.setMessage(res.getString(R.string.err_getinfo));
					// 画面が閉じた後は出さない
					if (!isFinishing() && !isDestroyed()) {
						builder.create().show();
					}
					
				} else {
					// 一覧を構築
					mNewsList = new ArrayList<NewsData>();

					// Each element of data must have all six keys read below. A missing key throws
					// JSONException, which abandons the whole list, so no adapter is set.
					JSONArray array = mJsonRet.getJSONArray("data");
					for(int i=0;i<array.length();i++) {
						JSONObject	obj = array.getJSONObject(i);
						NewsData	newsData = new NewsData();
						newsData.setNewsid(obj.getInt("news_id"));
						newsData.setNewsDate(obj.getString("news_date"));
						newsData.setTitle(obj.getString("title"));
						newsData.setLinkTitle(obj.getString("link_title"));
						newsData.setLinkUrl(obj.getString("link_url"));
						newsData.setComment(obj.getString("comment"));
						
						mNewsList.add(newsData);
					}
					
				    // The list is built completely before the adapter is created and set.
				    adapter = new NewsAdapter(NewsListActivity.this, R.layout.newslist_item, mNewsList);
					
					// アダプタのセット
				    setListAdapter(adapter);

				    // 合計件数を取得、選択されたクリニックのバッジ数格納フィールド
				    int	sumBadge = PreferencesAccess.readInt(NewsListActivity.this, "sum_badge");
				    // This clinic's badge is subtracted from the total and then zeroed. For
				    // example, sum_badge 7 and badge 3 are stored as 4 and 0.
				    int selBadge = PreferencesAccess.readInt(NewsListActivity.this, "badge");
				    // 合計件数から選択されたクリニックのバッジ数分を引く
				    sumBadge -= selBadge;
					// バッジをリセット
					PreferencesAccess.writeInt(NewsListActivity.this, "badge", 0);
				    PreferencesAccess.writeInt(NewsListActivity.this, "sum_badge", sumBadge);
				    // クリニックリスト更新するフラグを立てる
				    PreferencesAccess.writeInt(NewsListActivity.this, "reload_flg", 1);
				    
				    // 表示 
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				// JSON errors are only logged. No dialog is shown, and since the spinner is
				// already gone, the screen stays without a list.
				e.printStackTrace();
			}
		};
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

	    // 選択されたアイテムを取得します
	    NewsData item = (NewsData)(l.getItemAtPosition(position));

	    // These extra keys must match the ones NewsDetailActivity reads.
	    Intent intent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
	    intent.putExtra("title", item.getTitle());	// タイトル
	    intent.putExtra("news_date", item.getNewsDate());	// 日付
	    intent.putExtra("comment", item.getComment());	// コメント
	    intent.putExtra("link_title", item.getLinkTitle());	// リンクタイトル
	    intent.putExtra("link_url", item.getLinkUrl());	// URL
	    
	    // Activityの遷移:お知らせ詳細
		startActivity(intent);

		// Finishing here is why Back on the detail screen starts a new list, which fetches the
		// data again.
		finish();
	}

	/**
	 * メニュータブがクリックされた場合の処理
	 */
	@Override
	public void onClick(View v) {
		// Only the bottom tabs use this listener; row taps go to onListItemClick.
		clickBottomTab(v, NewsListActivity.this.getClass());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mJsonRet != null) {
			mJsonRet = null;
		}
		if (mThread != null) {
			if(!mThread.isAlive()) {
				// A running worker is not stopped; only a finished thread's reference is cleared.
				mThread = null;
			}
		}
		if (mNewsList != null) {
			mNewsList.clear();
			mNewsList = null;
		}
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
