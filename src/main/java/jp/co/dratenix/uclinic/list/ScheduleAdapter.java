/*
 * Draws visit history rows with date, shop name and treatment. ArrayAdapter inflates or reuses the
 * row and first writes toString into the date view, which getView then overwrites with the item's
 * date.
 */
package jp.co.dratenix.uclinic.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.data.ScheduleData;

/**
 * 来院履歴の行(日付、店舗、施術)
 */
public class ScheduleAdapter extends ArrayAdapter<ScheduleData> {

	public ScheduleAdapter(Context context, int resource, List<ScheduleData> list) {
		super(context, resource, R.id.date, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// All three fields are set on every call, so a reused row never shows another visit's
		// values.
		ScheduleData data = getItem(position);
		((TextView) view.findViewById(R.id.date)).setText(data.getDate());
		((TextView) view.findViewById(R.id.shopName)).setText(data.getShopName());
		((TextView) view.findViewById(R.id.treatment)).setText(data.getTreatment());
		return view;
	}
}
