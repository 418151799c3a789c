/*
 * Binds ArticleComment items to rows of the given layout, reusing row views through a ViewHolder
 * kept as each view's tag. Row numbers count down from the static commentCount that the activity
 * sets after each page load. Example: with commentCount 25, position 0 shows #25 and position 3
 * shows #22.
 */
package net.pelvonia.android.work.article;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

public class ArticleCommentsListAdapter extends ArrayAdapter<ArticleComment> {

	/**
	 * Static, so it is shared by every adapter instance. It must be set before rows are drawn, or
	 * the numbering uses a stale or zero value.
	 */
	public static int commentCount;
	private int resourceID;
	@SuppressWarnings("rawtypes")
	private List list;

	@SuppressWarnings("rawtypes")
	public ArticleCommentsListAdapter(Context context, int resId, List objs) {
		super(context, resId, objs);
		resourceID = resId;
		list = objs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		final ArticleComment artComments = getItem(position);
		// A new row is inflated without a parent and its views are looked up once; recycled rows
		// reuse the cached holder.
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(resourceID, null);
			holder = new ViewHolder();
			holder.numText = (TextView) view.findViewById(R.id.tv_number);
			holder.nameText = (TextView) view.findViewById(R.id.tv_name);
			holder.timeText = (TextView) view.findViewById(R.id.tv_time);
			holder.contentText = (TextView) view.findViewById(R.id.tv_content);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		holder.numText.setText("#" + String.valueOf((commentCount) - position));
		holder.nameText.setText(artComments.username);
		holder.timeText.setText(artComments.addTime);
		holder.contentText.setText(artComments.content);
		return view;
	}

	class ViewHolder {
		TextView numText;
		TextView nameText;
		TextView timeText;
		TextView contentText;
	}
}
