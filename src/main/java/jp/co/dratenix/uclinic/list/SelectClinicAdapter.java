/*
 * Draws clinic choice rows that show only the name. ArrayAdapter inflates or reuses the row and
 * puts toString into the name view, which getView replaces with getName.
 */
package jp.co.dratenix.uclinic.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.data.ClinicData;

/**
 * クリニック選択の行(名前)
 */
public class SelectClinicAdapter extends ArrayAdapter<ClinicData> {

	public SelectClinicAdapter(Context context, int resource, List<ClinicData> list) {
		super(context, resource, R.id.name, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unlike ClinicAdapter, this sets no icon, badge or mark, so the layout needs only the
		// name view.
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.name)).setText(getItem(position).getName());
		return view;
	}
}
