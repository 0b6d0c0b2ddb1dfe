/*
 * Shared title, badge and tab-switch helpers for the screens. The helpers are static and take the
 * Activity as an argument, so ListActivityBase can call the same code; the instance methods here
 * just pass this. Tab ids and target screens are kept in parallel arrays, where id i opens class
 * i.
 */
package jp.co.dratenix.uclinic.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.activity.BarcodeActivity;
import jp.co.dratenix.uclinic.activity.EtcActivity;
import jp.co.dratenix.uclinic.activity.NewsListActivity;
import jp.co.dratenix.uclinic.activity.ReserveActivity;
import jp.co.dratenix.uclinic.activity.ScheduleActivity;
import jp.co.dratenix.uclinic.activity.ShopListActivity;

/**
 * 各画面の基底クラス。カスタムタイトル、バッジ、上下タブの遷移を受け持つ。
 * ListActivityBase も同じ処理をここの static メソッドで行う。
 */
public class ActivityBase extends Activity {

	/** 上タブ(ポイントタブには遷移先画面がない) */
	static final int[] TOP_TAB_IDS = {R.id.tab_barcode, R.id.tab_schedule};
	/**
	 * Must keep the same length and order as TOP_TAB_IDS.
	 */
	static final Class<?>[] TOP_TAB_CLASSES = {BarcodeActivity.class, ScheduleActivity.class};

	/** 下タブ */
	static final int[] BOTTOM_TAB_IDS = {R.id.bottom_btn1, R.id.bottom_btn2, R.id.bottom_btn3, R.id.bottom_btn4, R.id.bottom_btn5};
	/**
	 * Index i pairs with BOTTOM_TAB_IDS[i]: bottom_btn1 opens BarcodeActivity, and bottom_btn4
	 * opens ReserveActivity.
	 */
	static final Class<?>[] BOTTOM_TAB_CLASSES = {BarcodeActivity.class, ShopListActivity.class,
			NewsListActivity.class, ReserveActivity.class, EtcActivity.class};

	public void setTitleId(int resId) {
		setTitleId(this, resId);
	}

	public void setBadge(int badge) {
		setBadge(this, badge);
	}

	public void clickTopTab(View v, Class<?> current) {
		clickTab(this, v, current, TOP_TAB_IDS, TOP_TAB_CLASSES);
	}

	public void clickBottomTab(View v, Class<?> current) {
		clickTab(this, v, current, BOTTOM_TAB_IDS, BOTTOM_TAB_CLASSES);
	}

	/** カスタムタイトルバーに文字列を表示する */
	static void setTitleId(Activity activity, int resId) {
		// Needs FEATURE_CUSTOM_TITLE requested before setContentView; the titlebar layout supplies
		// the title view that is filled next.
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView) activity.findViewById(R.id.title)).setText(resId);
	}

	/** お知らせタブの未読数。0 なら隠す */
	static void setBadge(Activity activity, int badge) {
		// The current layout must contain R.id.badge.
		TextView badgeText = (TextView) activity.findViewById(R.id.badge);
		badgeText.setText(String.valueOf(badge));
		// A count of 3 shows "3"; 0 or a negative count hides the view, although its text is still
		// set.
		badgeText.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
	}

	/** 押されたタブの画面を開いて今の画面を閉じる。今の画面のタブは何もしない */
	static void clickTab(Activity activity, View v, Class<?> current, int[] ids, Class<?>[] classes) {
		for (int i = 0; i < ids.length; i++) {
			// On ShopListActivity, bottom_btn2 maps to the current class and does nothing, while
			// bottom_btn3 starts NewsListActivity and finishes this screen. Classes are compared
			// by exact identity, and the loop does not stop at the first match.
			if (v.getId() == ids[i] && classes[i] != current) {
				activity.startActivity(new Intent(activity, classes[i]));
				activity.finish();
			}
		}
	}
}
