/*
 * Draws the rows of the clinic list. Each row shows the clinic's decoded icon and its name. The
 * mode set by setMode picks the extra: 0 shows the unread badge, 1 an add mark, and any other
 * value a delete mark.
 */
package jp.co.dratenix.uclinic.list;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.data.ClinicData;

/**
 * クリニック一覧の行。アイコン、名前と、モードにより 0:未読バッジ 1:追加マーク 2:削除マーク
 */
public class ClinicAdapter extends ArrayAdapter<ClinicData> {

	/**
	 * getView reads this on every call, so a new mode takes effect as rows are next drawn.
	 */
	private int mMode = 0;

	public ClinicAdapter(Context context, int resource, List<ClinicData> list) {
		super(context, resource, R.id.name, list);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ClinicData data = getItem(position);
		// A null icon clears the image, so a reused row does not keep another clinic's picture.
		byte[] icon = data.getIconImgDataByte();
		((ImageView) view.findViewById(R.id.icon)).setImageBitmap(
				icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length));
		((TextView) view.findViewById(R.id.name)).setText(data.getName());

		TextView badge = (TextView) view.findViewById(R.id.badgeNum);
		badge.setText(String.valueOf(data.getBadge()));
		// Example: in mode 0 a badge of 2 shows "2". A badge of 0, or mode 1 or 2, hides it.
		badge.setVisibility(mMode == 0 && data.getBadge() > 0 ? View.VISIBLE : View.GONE);

		ImageView mark = (ImageView) view.findViewById(R.id.mark);
		mark.setImageResource(mMode == 1 ? R.drawable.add : R.drawable.delete);
		mark.setVisibility(mMode == 0 ? View.GONE : View.VISIBLE);
		return view;
	}
}
