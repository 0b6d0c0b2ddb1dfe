/*
 * Draws news rows. ArrayAdapter inflates or reuses the row and fills news_title from toString,
 * then getView sets the date and overwrites the title with the item's own fields.
 */
package jp.co.dratenix.uclinic.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.dratenix.uclinic.R;
import jp.co.dratenix.uclinic.data.NewsData;

/**
 * お知らせ一覧の行(日付、タイトル)
 */
public class NewsAdapter extends ArrayAdapter<NewsData> {

	public NewsAdapter(Context context, int resource, List<NewsData> list) {
		// The layout must contain a TextView with id news_title and a TextView with id news_date.
		super(context, resource, R.id.news_title, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		NewsData data = getItem(position);
		((TextView) view.findViewById(R.id.news_date)).setText(data.getNewsDate());
		((TextView) view.findViewById(R.id.news_title)).setText(data.getTitle());
		return view;
	}
}
