/*
 * Gives ListActivity screens the same title, badge and tab helpers as ActivityBase by forwarding
 * to its static methods and tab arrays, because this class extends ListActivity rather than
 * ActivityBase.
 */
package jp.co.dratenix.uclinic.common;

import android.app.ListActivity;
import android.view.View;

/**
 * 一覧画面の基底クラス。処理は ActivityBase と共通。
 */
public class ListActivityBase extends ListActivity {

	public void setTitleId(int resId) {
		ActivityBase.setTitleId(this, resId);
	}

	public void setBadge(int badge) {
		ActivityBase.setBadge(this, badge);
	}

	public void clickTopTab(View v, Class<?> current) {
		ActivityBase.clickTab(this, v, current, ActivityBase.TOP_TAB_IDS, ActivityBase.TOP_TAB_CLASSES);
	}

	public void clickBottomTab(View v, Class<?> current) {
		ActivityBase.clickTab(this, v, current, ActivityBase.BOTTOM_TAB_IDS, ActivityBase.BOTTOM_TAB_CLASSES);
	}
}
