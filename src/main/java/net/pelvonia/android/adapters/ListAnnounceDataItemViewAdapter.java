/*
 * Displays announcements as rows with title, publisher and time. The title colour comes from the
 * item's colour flag, and a heart badge marks favourites. getView recycles rows through a
 * ViewHolder tag. The two updateItemRead methods mark an item as read by setting its colour to
 * "BLACK". One changes a shown row directly, and the other changes only the model item with a
 * matching id. The badge size is held in static fields computed by the constructor.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

import net.pelvonia.android.work.announce.AnnounceListItem;
import net.pelvonia.android.work.article.tips_yjtc.CustomDrawable;

public class ListAnnounceDataItemViewAdapter extends
		ArrayAdapter<AnnounceListItem> {

	/**
	 * Static, so these values are shared by every instance, and each new adapter overwrites them
	 * with the size computed from its own context.
	 */
	public static int tv_width = 0;
	public static int tv_height = 0;
	private int textViewSize = 15;
	private int resourceId;
	private List<AnnounceListItem> coll;
	private Context context;

	public ListAnnounceDataItemViewAdapter(Context context, int viewId,
			List<AnnounceListItem> articleItems) {
		super(context, viewId, articleItems);
		this.resourceId = viewId;
		this.coll = articleItems;
		this.context = context;
		// Converts 15 dp to pixels. For example, a density of 2.0 gives 30 px for both width and
		// height.
		tv_width = (int) (textViewSize * context.getResources()
				.getDisplayMetrics().density);
		tv_height = (int) (textViewSize * context.getResources()
				.getDisplayMetrics().density);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnnounceListItem item = getItem(position);

		ViewHolder viewHolder = null;
		View view = null;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(resourceId, null);

			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.tv_title);
			viewHolder.lastTime = (TextView) view.findViewById(R.id.tv_lastTime);
			viewHolder.catName = (TextView) view.findViewById(R.id.tv_catName);
			viewHolder.favoriteTextView = (TextView) view
					.findViewById(R.id.tv_favorite);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.title.setText(item.title);
		viewHolder.catName.setText("发布人："+item.startUser);
		viewHolder.lastTime.setText(item.startTime);
		// Colour names are compared case-insensitively. "red" gives opaque red, "Blue" gives blue,
		// and anything else gives black. A null colour throws NullPointerException.
		if (item.color.toUpperCase().equals("RED")) {
			viewHolder.title.setTextColor(0xFFFF0000);
		} else if (item.color.toUpperCase().equals("BLUE")) {
			viewHolder.title.setTextColor(0xFF0000FF);
		} else {
			viewHolder.title.setTextColor(0xFF000000);
		}

		// Each bind sets the favourite badge's visibility explicitly, so a recycled row never
		// keeps a badge from its previous item. Shown badges get a fresh heart drawable sized to
		// the static dimensions.
		if (item.isAddToFavorites) {
			viewHolder.favoriteTextView.setVisibility(View.VISIBLE);
			// The row position is stored as a String tag on the badge view.
			viewHolder.favoriteTextView.setTag(position+"");
			viewHolder.favoriteTextView.setWidth(tv_width);
			viewHolder.favoriteTextView.setHeight(tv_height);
			viewHolder.favoriteTextView
					.setBackgroundDrawable(new CustomDrawable(context,
							Color.RED, R.drawable.heart_red, new Rect(0, 0,
									tv_width, tv_height)));
		} else {
			viewHolder.favoriteTextView.setVisibility(View.GONE);
		}
		return view;
	}

	class ViewHolder {
		TextView title;
		TextView catName;
		TextView lastTime;
		TextView lastUser;
		TextView favoriteTextView;
	}

	/**
	 * Recolours a row only if its holder exists and its current title equals the item's title, and
	 * then also marks the item black so later binds keep it. Exceptions are printed and swallowed.
	 */
	public void updateItemRead(View convertView,
			AnnounceListItem item) {
		try {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder != null && viewHolder.title.getText().equals(item.title)) {
				item.color = "BLACK";
				viewHolder.title.setTextColor(0xFF000000);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only the first item whose id equals the given id, and leaves views untouched; the
	 * row shows black the next time getView binds it. Items with a null id are skipped.
	 */
	public void updateItemRead(String id) {
		for(AnnounceListItem item : coll) {
			if(item.id != null && item.id.equals(id) ) {
				item.color = "BLACK";
				break;
			}
		}
	}
}
