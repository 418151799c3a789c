/*
 * Shows colleagues as friend-request rows, each with an avatar, name, optional post, group name
 * and one action button. The button's label, background and whether it is enabled come from the
 * item's notify id, 0 to 3. For ids other than 3, a tap opens a yes/no dialog, and "yes" passes
 * the item to the hosting FriendRequestView's executeCommand. The adapter reads the list it was
 * given and never copies it, so the list and the rows stay in step only while the caller keeps
 * them that way.
 */
package net.pelvonia.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.List;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.main.FriendRequestView;
import net.pelvonia.android.utilities.ToolHelper;

public class ListFriendViewDataViewAdapter extends BaseAdapter {

	private static final String TAG = "ListFriendViewDataViewAdapter";

	private List<ColleagueListItem> coll;

	private Context ctx;

	private LayoutInflater mInflater;

	public ListFriendViewDataViewAdapter(Context context,
			List<ColleagueListItem> coll) {

		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public ColleagueListItem getItem(int position) {
		return coll.get(position);
	}

	/**
	 * Scans the list in order and returns the first item whose user id equals the argument, or
	 * null when none matches.
	 */
	public ColleagueListItem getItemByUserId(String userId) {
		for (ColleagueListItem colleagueListItem : this.coll) {
			if (colleagueListItem.getUserId().equals(userId)) {
				return colleagueListItem;
			}
		}

		return null;
	}

	/**
	 * Rebinds one row that is already on screen, using the holder stored in its tag. If the view
	 * carries no holder, the call does nothing.
	 */
	public void updateViewItem(View convertView,
			ColleagueListItem colleagueListItem) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder != null) {
			setValueToViewHolder(holder, colleagueListItem);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView name;
		TextView content;
		ImageView pic;
		Button btn;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The item is final so the click listeners below can use it.
		final ColleagueListItem entity = coll.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu2_add_friend_item,
					parent, false);
			holder = new ViewHolder();

			// Stores the row position the item is bound to. Rows are recycled, so this is
			// refreshed on every bind, in both branches.
			entity.setListViewPosition(position);
			holder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.content = (TextView) convertView.findViewById(R.id.tv_msg);
			holder.btn = (Button) convertView.findViewById(R.id.btnOp);
			holder.btn.setOnTouchListener(ToolHelper.TouchDark);
			convertView.setTag(holder);
		} else {
			entity.setListViewPosition(position);
			holder = (ViewHolder) convertView.getTag();
		}

		setValueToViewHolder(holder, entity);

		// Id 3 gets no click listener; setValueToViewHolder disables its button.
		if (entity.getNotifyId() != 3) {
			holder.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the notify id is outside 0 to 2, str stays empty and the dialog shows
					// only the question mark.
					String str = "";
					switch (entity.getNotifyId()) {
					case 0:
						str = "是否确定发送好友申请给 " + entity.getName();
						break;
					case 1:
						str = "是否确定再次发送好友申请给 " + entity.getName();
						break;
					case 2:
						str = "是否确定接受 " + entity.getName() + " 成为您的好友";
						break;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setIcon(R.drawable.question);
					builder.setTitle("问题");
					builder.setMessage(str + "？");
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									((FriendRequestView) ctx)
											.executeCommand(entity);
								}
							});
					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				}
			});
		}

		return convertView;
	}

	private void setValueToViewHolder(ViewHolder holder,
			ColleagueListItem colleagueListItem) {
		// If the local avatar file is missing, the default head image is shown. If it exists, the
		// file is decoded, scaled with zoomImg(…, 75, 75) and rounded with toRoundCorner(…, 10).
		// Any exception on that path, such as a failed decode, falls back to the default image.
		File f = new File(colleagueListItem.getLocaHeadFile());

		if (!f.exists()) {
			holder.pic.setImageResource(0);
			holder.pic.setImageResource(R.drawable.defaulthead);
		} else {
			try {
				holder.pic.setImageBitmap(null);
				holder.pic.setImageBitmap(ToolHelper.toRoundCorner(
						ToolHelper.zoomImg(
								BitmapFactory.decodeFile(colleagueListItem
										.getLocaHeadFile()), 75, 75), 10));

			} catch (Exception e) {
				e.printStackTrace();
				holder.pic.setImageResource(0);
				holder.pic.setImageResource(R.drawable.defaulthead);
			}
		}

		// An empty post shows the name alone; otherwise the post is appended in brackets, as in
		// "Name【Post】".
		if (colleagueListItem.getPost().equals("")) {
			holder.name.setText(colleagueListItem.getName());
		} else {
			holder.name.setText(colleagueListItem.getName() + "【"
					+ colleagueListItem.getPost() + "】");
		}

		holder.content.setText(colleagueListItem.getGroupName());
		// The button is re-enabled on every bind, because a recycled row may have been disabled by
		// an earlier id-3 item.
		holder.btn.setEnabled(true);
		// Ids 0 and 1 give red request buttons, 2 gives an accept button, and 3 gives a disabled
		// "已添加" button. Any other id leaves the label and background as the recycled row had them.
		switch (colleagueListItem.getNotifyId()) {
		case 0:
			holder.btn.setText("添加好友");
			holder.btn.setBackgroundResource(R.drawable.corner_red_background);
			break;
		case 1:
			holder.btn.setText("再次请求");
			holder.btn.setBackgroundResource(R.drawable.corner_red_background);
			break;
		case 2:
			holder.btn.setText("接受");
			holder.btn
					.setBackgroundResource(R.drawable.corner_btnsend_background);
			break;
		case 3:
			holder.btn.setText("已添加");
			holder.btn.setBackgroundResource(R.drawable.corner_background);
			holder.btn.setEnabled(false);
			break;
		}
	}
}
