/*
 * Draws each menu row. ArrayAdapter inflates or reuses the row and puts the item's toString into
 * the name view, and getView then replaces that with the item's title.
 */
package jp.co.dratenix.uclinic.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.data.MenuData;

/**
 * その他メニューの行(タイトル)
 */
public class MenuAdapter extends ArrayAdapter<MenuData> {

	public MenuAdapter(Context context, int resource, List<MenuData> list) {
		// The row layout given as resource must hold a TextView with id name.
		super(context, resource, R.id.name, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.name)).setText(getItem(position).getTitle());
		return view;
	}
}
