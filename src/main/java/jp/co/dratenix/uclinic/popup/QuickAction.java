/*
 * Builds a popup menu under an anchor view. Items are collected with addActionItem, and each show
 * call turns them, in the order added, into white text rows in a dark gray vertical list inside a
 * new PopupWindow. dismiss closes the window made by the latest show.
 */
package jp.co.dratenix.uclinic.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * アンカーのビューの下に開く、項目を縦に並べたポップアップメニュー
 */
public class QuickAction {

	/** setAnimStyle の番号ごとのアニメーション。-1 は PopupWindow の既定 */
	private static final int[] ANIM_STYLES = {0, android.R.style.Animation_Dialog, android.R.style.Animation_Toast,
			android.R.style.Animation_Translucent, android.R.style.Animation_InputMethod, -1};

	private final View mAnchor;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	/**
	 * Null until the first show, so dismiss before then does nothing. Each show replaces it
	 * without closing the previous window.
	 */
	private PopupWindow mWindow;
	private int mAnimStyle;

	public QuickAction(View anchor) {
		mAnchor = anchor;
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void show() {
		LinearLayout list = new LinearLayout(mAnchor.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.DKGRAY);
		for (ActionItem item : mItems) {
			TextView row = new TextView(mAnchor.getContext());
			row.setText(item.getTitle());
			row.setTextColor(Color.WHITE);
			row.setTextSize(18);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(24, 24, 48, 24);
			row.setCompoundDrawablePadding(16);
			row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			// Clicking a row runs only the item's listener. The window stays open unless that
			// listener calls dismiss.
			row.setOnClickListener(item.getOnClickListener());
			list.addView(row);
		}
		mWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		// mAnimStyle must lie in 0 to 5; its default of 0 picks the first entry, and any other
		// value throws ArrayIndexOutOfBoundsException.
		mWindow.setAnimationStyle(ANIM_STYLES[mAnimStyle]);
		mWindow.showAsDropDown(mAnchor);
	}

	public void dismiss() {
		if (mWindow != null) {
			mWindow.dismiss();
		}
	}
}
