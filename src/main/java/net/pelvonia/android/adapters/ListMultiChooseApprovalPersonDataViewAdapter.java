/*
 * Lists colleagues for choosing several approvers at once, mixing two row kinds by each item's
 * display mode. Mode 1 is a group-name header, and mode 2 is a selectable person row with avatar,
 * name, post and checkbox. Tapping a person row toggles the checkbox, writes the result back to
 * the item and reports it to the hosting MultiChooseApprovalPerson through chooseColleague.
 * getItemViewType returns the display mode, so a recycled view always comes from an item of the
 * same mode, and the tag cast in getView matches.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.List;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.overseas.MultiChooseApprovalPerson;
import net.pelvonia.android.utilities.ToolHelper;

public class ListMultiChooseApprovalPersonDataViewAdapter extends BaseAdapter {

	private static final String TAG = "ListMultiChooseApprovalPersonDataViewAdapter";

	private List<ColleagueListItem> coll;

	private Context ctx;

	private LayoutInflater mInflater;

	private int useType;

	public ListMultiChooseApprovalPersonDataViewAdapter(Context context,
			List<ColleagueListItem> coll, int useType) {

		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
		this.useType = useType;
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
	 * Items without a user id, such as group headers, are skipped. Otherwise the first match is
	 * returned, or null if there is none.
	 */
	public ColleagueListItem getItemByUserId(String userId) {
		for (ColleagueListItem colleagueListItem : this.coll) {
			if (colleagueListItem.getUserId() == null) {
				continue;
			}
			if (colleagueListItem.getUserId().equals(userId)) {
				return colleagueListItem;
			}
		}
		return null;
	}

	/**
	 * Refreshes only the avatar of a row that is already on screen. The row must still show this
	 * colleague, which is checked by comparing the displayed name. Any exception, including a
	 * failed decode or a tag that is not a ViewHolder, is printed and ignored.
	 */
	public void updateItemHead(View convertView, ColleagueListItem colleagueListItem) {
		try {
			ViewHolder holder = (ViewHolder) convertView.getTag();

			if (holder != null && holder.name.getText().equals(colleagueListItem.getName())) {
				holder.pic.setImageBitmap(null);
				holder.pic.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(
						BitmapFactory.decodeFile(colleagueListItem.getLocaHeadFile()), 75, 75), 10));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public interface IUseType {
		int IUT_TEAM = 0;
		int IUT_PLAN = 1;
		int IUT_O = 2;
	}

	/**
	 * The display mode is returned directly as the view type, so every mode must lie in 0 to 2 to
	 * fit the count of 3 below.
	 */
	@Override
	public int getItemViewType(int position) {
		// 多种布局类型的Type
		return coll.get(position).getDisplayMode();
	}

	@Override
	public int getViewTypeCount() {
		// 设置布局类型数，如果有两种布局，则返回2
		return 3;
	}

	static class ViewHolder {
		RelativeLayout rl_ColleagueItem;
		ImageView pic;
		CheckBox choose;
		TextView name;
		TextView post;
	}

	static class ViewHolderGroupName {
		TextView groupName;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ColleagueListItem entity = coll.get(position);
		final ViewHolder holder;
		ViewHolderGroupName holderGroupName;

		// Decides both which layout is inflated and which holder type is read back from a recycled
		// view's tag.
		int displayMode = entity.getDisplayMode();

		if (convertView == null) {
			// Records the row position on the item, refreshed on each bind because rows are
			// recycled.
			entity.setListViewPosition(position);
			if (displayMode == 1) {
				holderGroupName = new ViewHolderGroupName();
				convertView = mInflater.inflate(R.layout.colleague_info_list_item_group, parent, false);

				holderGroupName.groupName = (TextView) convertView.findViewById(R.id.tv_groupName);

				convertView.setTag(holderGroupName);
				holder = null;
			} else if (displayMode == 2) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.colleague_info_list_item_mchoose_approval_person, parent,
						false);
				holder.rl_ColleagueItem = (RelativeLayout) convertView.findViewById(R.id.rl_ColleagueItem);
				holder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
				holder.choose = (CheckBox) convertView.findViewById(R.id.cb_choose);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.post = (TextView) convertView.findViewById(R.id.tv_userpost);

				convertView.setTag(holder);
				holderGroupName = null;
			} else {
				holder = null;
				holderGroupName = null;
			}
		} else {
			entity.setListViewPosition(position);
			if (displayMode == 1) {
				holderGroupName = (ViewHolderGroupName) convertView.getTag();
				holder = null;
			} else if (displayMode == 2) {
				holder = (ViewHolder) convertView.getTag();
				holderGroupName = null;
			} else {
				holder = null;
				holderGroupName = null;
			}
		}

		if (displayMode == 1) {
			holderGroupName.groupName.setText(entity.getGroupName());
		} else if (displayMode == 2) {
			// A missing file gives the default head. Otherwise the file is decoded, scaled to 75
			// by 75 and rounded with radius 10, and any failure falls back to the default head.
			File f = new File(entity.getLocaHeadFile());
			if (!f.exists()) {
				holder.pic.setImageResource(0);
				holder.pic.setImageResource(R.drawable.defaulthead);
			} else {
				try {
					holder.pic.setImageBitmap(null);
					holder.pic.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(
							BitmapFactory.decodeFile(entity.getLocaHeadFile()), 75, 75), 10));
				} catch (Exception e) {
					e.printStackTrace();
					holder.pic.setImageResource(0);
					holder.pic.setImageResource(R.drawable.defaulthead);
				}
			}

			holder.name.setText(entity.getName());
			holder.post.setText(entity.getPost());
			// The checkbox is restored from the item, so a recycled row never shows the previous
			// item's choice.
			holder.choose.setChecked(entity.getIsChecked());
		}

		switch (displayMode) {
		case 1:

			break;
		case 2:
			// The whole row area handles the tap. After the toggle, the new state is saved to the
			// item and passed on. The context must be a MultiChooseApprovalPerson, or the cast
			// throws.
			holder.rl_ColleagueItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.choose.toggle();
					entity.setIsChecked(holder.choose.isChecked());
					((MultiChooseApprovalPerson) ctx).chooseColleague(entity, holder.choose.isChecked());
				}
			});
			break;
		}
		return convertView;
	}
}
