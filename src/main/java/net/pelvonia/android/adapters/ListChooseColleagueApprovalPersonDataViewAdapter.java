/*
 * Shows colleagues as group-header rows and selectable person rows so the user can pick an
 * approval person. Each item's display mode picks the row kind: mode 1 binds a group name; mode 2
 * binds head picture, name and post, plus a click that passes the item to the context as a
 * ChooseApprovalPerson, which the context must be. Recycling relies on getItemViewType returning
 * that same mode, so a recycled view carries the matching holder type in its tag. updateItemHead
 * redraws a head picture once its local file is available.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.List;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.overseas.ChooseApprovalPerson;
import net.pelvonia.android.utilities.ToolHelper;

/**
 * 通讯录列表适配类-用于选择上级领导适配
 * 
 */
public class ListChooseColleagueApprovalPersonDataViewAdapter extends
		BaseAdapter {
	private static final String TAG = "ListChooseColleagueApprovalPersonDataViewAdapter";
	private Context ctx;
	private LayoutInflater mInflater;
	private List<ColleagueListItem> coll;
	private int useType = 0;

	// 用途枚举
	public interface IUseType {

		/**
		 * Constant values for the use type passed to the constructor.
		 */
		public static int IUT_TEAM = 0; // 团队用途
		public static int IUT_PLAN = 1; // 计划用途
		public static int IUT_O = 2; // 外勤用途
	}

	public ListChooseColleagueApprovalPersonDataViewAdapter(Context ctx,
			List<ColleagueListItem> coll, int UseType) {
		this.ctx = ctx;
		this.coll = coll;
		mInflater = LayoutInflater.from(ctx);
		useType = UseType;
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public ColleagueListItem getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Skips items without a user id and returns the first whose id equals userId, or null when
	 * none matches.
	 */
	public ColleagueListItem getItemByUserId(String userId) {
		for (ColleagueListItem item : coll) {
			if (item.getUserId() == null)
				continue;
			if (item.getUserId().equals(userId))
				return item;
		}

		return null;
	}

	/**
	 * Redraws the head only if the row still shows this entity's name, because a recycled view may
	 * now belong to another item; decoding errors are printed and ignored.
	 */
	public void updateItemHead(View v, ColleagueListItem entity) {
		try {
			final ViewHolder holder = (ViewHolder) v.getTag();
			if (holder != null && holder.name.getText().equals(entity.getName())) {
				holder.pic.setImageBitmap(null);
				holder.pic.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper
						.zoomImg(BitmapFactory.decodeFile((entity.getLocaHeadFile())), 75, 75),
						10));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// 显示类型取值为0~2
	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType can return; display modes 0 to 2 give three
		// types.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// The display mode doubles as the view type, which keeps header rows and person rows in
		// separate recycling pools.
		return coll.get(position).getDisplayMode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ColleagueListItem entity = coll.get(position);
		int itemViewType = entity.getDisplayMode();
		ViewHolder viewHolder = null;
		ViewHolderGroupName viewHolderGroupName = null;
		if (convertView == null) {
			// Records where the item is displayed; the recycled branch repeats this so the
			// position stays current.
			entity.setListViewPosition(position); // 设置listView显示位置
			if (itemViewType == 1) {
				// 组名
				viewHolderGroupName = new ViewHolderGroupName();
				convertView = mInflater.inflate(
						R.layout.colleague_info_list_item_group, parent, false);
				viewHolderGroupName.groupName = (TextView) convertView
						.findViewById(R.id.tv_groupName);
				convertView.setTag(viewHolderGroupName);
			} else if (itemViewType == 2) {
				// 列表[一种情况]
				viewHolder = new ViewHolder();
				convertView = mInflater
						.inflate(
								R.layout.colleague_info_list_item_choose_approval_person,
								parent, false);
				viewHolder.rl_ColleagueItem = (RelativeLayout) convertView
						.findViewById(R.id.rl_ColleagueItem);
				viewHolder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.post = (TextView) convertView
						.findViewById(R.id.tv_userpost);
				convertView.setTag(viewHolder);
			}

		} else {
			entity.setListViewPosition(position); // 设置listView显示位置
			if (itemViewType == 1) {
				// 组名
				viewHolderGroupName = (ViewHolderGroupName) convertView.getTag();
			} else if (itemViewType == 2) {
				// 列表[一种情况]
				viewHolder = (ViewHolder) convertView.getTag();
			}
		}

		// 属性赋值-绑定数据
		if (itemViewType == 1) {
			// 组名
			viewHolderGroupName.groupName.setText((entity.getGroupName()));
		} else if (itemViewType == 2) {

			// The head file path must be non-null; when the file does not exist, the default head
			// is shown instead.
			File f = new File(entity.getLocaHeadFile());

			if (!f.exists()) {
				viewHolder.pic.setImageResource(0);
				viewHolder.pic.setImageResource(R.drawable.defaulthead);
			} else {
				try {
					viewHolder.pic.setImageBitmap(null);
					// Scaled to 75x75 and rounded with radius 10, as in the chat list; any
					// exception falls back to the default head.
					viewHolder.pic
							.setImageBitmap(ToolHelper.toRoundCorner(
									ToolHelper.zoomImg(BitmapFactory
											.decodeFile((entity.getLocaHeadFile())),
											75, 75), 10));
				} catch (Exception ex) {
					ex.printStackTrace();
					viewHolder.pic.setImageResource(0);
					viewHolder.pic.setImageResource(R.drawable.defaulthead);
				}
			}

			viewHolder.name.setText(entity.getName());
			viewHolder.post.setText(entity.getPost());
		}

		if (itemViewType == 2) {
			// The listener is set on each bind so it captures the entity now in this row; the
			// context is cast to ChooseApprovalPerson when clicked.
			viewHolder.rl_ColleagueItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ChooseApprovalPerson) ctx).chooseColleague(entity);
				}
			});
		}

		return convertView;
	}

	/**
	 * Holder for header rows, stored in the tag of views inflated for mode 1.
	 */
	static class ViewHolderGroupName {
		TextView groupName;
	}

	/**
	 * Holder for person rows, stored in the tag of views inflated for mode 2.
	 */
	static class ViewHolder {
		RelativeLayout rl_ColleagueItem;
		ImageView pic;
		TextView name;
		TextView post;
	}
}
