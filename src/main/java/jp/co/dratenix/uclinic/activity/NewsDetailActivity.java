/*
 * Shows one news item whose title, date, comment and optional link arrive as intent extras from
 * NewsListActivity. The link button is hidden when no URL is passed; otherwise it opens the URL
 * with ACTION_VIEW. The five bottom tabs and the link button share onClick. Back starts a fresh
 * NewsListActivity and finishes this screen, because the list finished itself when it opened this
 * one.
 */
package jp.co.dratenix.uclinic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.common.ActivityBase;
import jp.co.dratenix.uclinic.common.PreferencesAccess;

/**
 * お知らせ情報詳細画面を表すアクティビティクラス
 */
public class NewsDetailActivity extends ActivityBase implements View.OnClickListener {
// -------------------------------------------------
// フィールド
// -------------------------------------------------
	/** リンク先URL */
	private String	mLinkUrl = null;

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
		setContentView(R.layout.activity_news_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		// アクションバーのタイトルセット
    	TextView title = (TextView)findViewById(R.id.title);
    	// The title bar shows the clinic name stored in preferences, not the news title.
    	title.setText(PreferencesAccess.readStr(NewsDetailActivity.this, "clinicname"));

    	// 受け取ったデータを見てデータをセット
		Intent intent = getIntent();
		
		// タイトル
		TextView	newsTitle = (TextView)findViewById(R.id.news_title);
		newsTitle.setText(intent.getStringExtra("title"));
		// 日付
		TextView	newsDate = (TextView)findViewById(R.id.news_date);
		newsDate.setText(intent.getStringExtra("news_date"));
		// コメント
		TextView	comment = (TextView)findViewById(R.id.comment);
		comment.setText(intent.getStringExtra("comment"));
		
		// リンクボタンの設定
		Button	linkBtn = (Button)findViewById(R.id.webBtn);
		
		// リンク先URLをメンバ変数に格納
		mLinkUrl = intent.getStringExtra("link_url");
		// A null or empty URL makes the button INVISIBLE, which keeps its layout space. No
		// listener is attached in that case, so it can never open an empty link.
		if(null == mLinkUrl || "".equals(mLinkUrl)) {
			// ボタンを非表示にする
			linkBtn.setVisibility(View.INVISIBLE);
		} else {
			// リンクボタンの文字列を登録内容に
			String linkTitle = intent.getStringExtra("link_title");
			// Without a link title, the button keeps the text from its layout.
			if(null != linkTitle && !"".equals(linkTitle)) {
				linkBtn.setText(linkTitle);
			}
			linkBtn.setOnClickListener(this);
		}
		
	    // IDに記載されたボタンを取得
	    ImageButton first = (ImageButton) findViewById(R.id.bottom_btn1);
	    // All five tabs report to this activity's onClick.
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

	}
	
	/**
	 * メニュータブまたはリンクボタンがクリックされた場合の処理
	 */
	@Override
	public void onClick(View v) {
		// Every click, including the link button, goes through clickBottomTab first; the link is
		// handled after it.
		clickBottomTab(v, NewsDetailActivity.this.getClass());
		if(R.id.webBtn == v.getId()) {
			// リンクボタン用処理
			Uri uri = Uri.parse(mLinkUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	/**
	 * 戻るボタンの動作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is taken over; every other key gets the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// The list is started again here because NewsListActivity finished itself when it opened
		// this screen.
		Intent	intent = new Intent(this, NewsListActivity.class);
		startActivity(intent);
		finish();
		return false;
	}
}
