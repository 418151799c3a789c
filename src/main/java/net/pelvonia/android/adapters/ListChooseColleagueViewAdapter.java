/*
 * Feeds a ListView of grouped colleagues, drawing three row kinds chosen by each item's display
 * mode: a public or team message row (0), a collapsible group header with a select-all box (1) and
 * a selectable colleague row (2). getView builds or reuses the holder for that mode, fills it from
 * the item, then sets click listeners. The listeners cast the constructor's Context to the host
 * activity picked by useType and pass it the item, so that Context must be the matching activity.
 * Rows whose item has isShow false are set to GONE rather than removed, so counts and positions
 * stay the same when a group collapses.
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
import net.pelvonia.android.main.ChooseSendWorkPerson;
import net.pelvonia.android.main.ColleagueInfoList;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;

public class ListChooseColleagueViewAdapter extends BaseAdapter {
	private static final String TAG = "ListChooseColleagueViewAdapter";
	private Context ctx;
	private LayoutInflater mInflater;
	private List<ColleagueListItem> coll;

	/**
	 * Must be one of the IUseType constants; it picks which host activity gets click callbacks and
	 * whether checkboxes are shown.
	 */
	private int useType;//使用状态（团队消息，计划，发送工作联系人，单一选择联系人）

	public interface IUseType
	{
		int IUT_TEAM = 0;
		int IUT_PLAN = 1;
		int IUT_WORK = 2;
		int IUT_SINGLE = 3;
	}



	/**
	 * The list is kept as given, not copied, so items the caller changes show on the next bind.
	 */
	public ListChooseColleagueViewAdapter(Context context,List<ColleagueListItem> coll,int useType) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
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

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it is not stable if the list is reordered.
		return position;
	}

	/**
	 * getItemViewType returns each item's display mode, so modes must stay within 0 to 2 for
	 * ListView's view recycling to work.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}


	/**
	 * Linear scan returning the first item whose non-null user id equals userId; items with a null
	 * id are skipped, and null is returned when nothing matches or userId is null.
	 */
	public ColleagueListItem getItemByUserId(String userId)
	{
		for (ColleagueListItem item:coll
			 ) {
			if(item.getUserId()!=null && item.getUserId().equals(userId))
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * Redraws the avatar of an already bound row, for example once the head image file exists. The
	 * name check skips a recycled row that now shows someone else. The decoded file is passed to
	 * ToolHelper with a 75 by 75 size and a corner value of 10. Any failure, including a tag
	 * holding another holder type, is printed and ignored.
	 */
	public void updateItemHead(View convertView, final ColleagueListItem entity)
	{
		try
		{
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if(holder!=null && holder.name.getText().equals(entity.getName()))
			{
				holder.pic.setImageBitmap(null);
				holder.pic.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(BitmapFactory.decodeFile(entity.getLocaHeadFile()),75,75),10));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}


	@Override
	public int getItemViewType(int position) {
		final ColleagueListItem entity = coll.get(position);
		return entity.getDisplayMode();
	}


	// 数据的载入过程和显示过程各有处理方法,会消耗一定时间的步骤都分开处理
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the holder that matches displayMode is non-null; the others are set to null on
		// every path so the finals are always assigned.
		final ViewHolder holder;
		final ViewHolderGroupName holderDivider;
		final ViewHolderPublicMessage holderPublic;


		final ColleagueListItem entity = coll.get(position);
		final int displayMode = entity.getDisplayMode();

		//相同的View直接显示，不同的View则新建View
		if (convertView == null) {
			entity.setListViewPosition(position);
			switch (displayMode)
			{
				case 0:
					holderPublic = new ViewHolderPublicMessage();
					convertView = mInflater.inflate(R.layout.colleague_info_list_item_publicmessage, parent, false);

					holderPublic.llCommon = (TextView) convertView.findViewById(R.id.ll_common);
					holderPublic.rl_PublicMessageItem = (RelativeLayout) convertView.findViewById(R.id.rl_PublicMessageItem);
					holderPublic.pic = (ImageView) convertView.findViewById(R.id.iv_head);
					holderPublic.name = (TextView) convertView.findViewById(R.id.name);//群聊的名称作为name中的文本初始化数据
					holderPublic.createuser = (TextView) convertView.findViewById(R.id.tv_createuser);

					convertView.setTag(holderPublic);
					holderDivider = null;
					holder = null;
					break;
				case 1:
					holderDivider = new ViewHolderGroupName();
					convertView = mInflater.inflate(R.layout.colleague_info_list_item_group, parent, false);
					holderDivider.rlDivider = (RelativeLayout) convertView.findViewById(R.id.rl_divider);
					holderDivider.showAndHideImage = (ImageView) convertView.findViewById(R.id.iv_showAndHideContent);
					holderDivider.groupName =(TextView) convertView.findViewById(R.id.tv_groupName);
					holderDivider.hideDivider = (TextView) convertView.findViewById(R.id.ll_hideDivider);
					holderDivider.chooseAll = (CheckBox) convertView.findViewById(R.id.cb_chooseAll);

					convertView.setTag(holderDivider);
					holderPublic = null;
					holder = null;
					break;
				case 2:
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.colleague_info_list_item_choose_colleague, parent, false);
					holder.llColleague = (TextView) convertView.findViewById(R.id.ll_colleague);
					holder.rl_ColleagueItem = (RelativeLayout) convertView.findViewById(R.id.rl_ColleagueItem);
					holder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
					holder.choose = (CheckBox) convertView.findViewById(R.id.cb_choose);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.post = (TextView) convertView.findViewById(R.id.tv_userpost);

					convertView.setTag(holder);
					holderDivider = null;
					holderPublic = null;
					break;
				default:
					holder = null;
					holderDivider = null;
					holderPublic = null;
					break;
			}
		} else {
			// The current position is written to the item on each bind because recycled rows move
			// between items.
			entity.setListViewPosition(position);
			switch (displayMode)
			{
				case 0:
					holderDivider = null;
					holder = null;
					holderPublic = (ViewHolderPublicMessage) convertView.getTag();
					break;
				case 1:
					holderDivider = (ViewHolderGroupName) convertView.getTag();
					holder = null;
					holderPublic = null;
					break;
				case 2:
					holderDivider = null;
					holder = (ViewHolder) convertView.getTag();
					holderPublic = null;
					break;
				default:
					holderDivider = null;
					holder = null;
					holderPublic = null;
					break;
			}
		}

		switch (displayMode)
		{
			case 0:
				// Hidden first so a recycled row that last showed a team group does not keep its
				// creator line.
				holderPublic.createuser.setVisibility(View.GONE);
				// The id and both string resources are compared as integers, so a non-numeric id
				// throws. An id equal to the public-message id takes the first branch even if it
				// is also below the team start id, because that test runs first. Only ids at or
				// above the team start id show the creator.
				if(Integer.parseInt(entity.getUserId())==Integer.parseInt(ctx.getString(R.string.app_public_message_id)))
				{
					holderPublic.pic.setImageResource(0);
					holderPublic.pic.setImageResource(R.drawable.icon);
				}
				else if(Integer.parseInt(entity.getUserId())<Integer.parseInt(ctx.getString(R.string.app_team_message_start_id)))
				{
					holderPublic.pic.setImageResource(0);
					holderPublic.pic.setImageResource(R.drawable.bind_mcontact_reco_friends);
				}
				else
				{
					holderPublic.createuser.setVisibility(View.VISIBLE);
					holderPublic.createuser.setText("创建人："+entity.getCreateGroupUser());
					holderPublic.pic.setImageResource(0);
					holderPublic.pic.setImageResource(R.drawable.find_more_friend_near_icon);
				}
				holderPublic.name.setText(entity.getName());
				// Both views are made visible before the isShow test because a recycled row may
				// still be GONE from a collapsed group.
				holderPublic.llCommon.setVisibility(View.VISIBLE);

				holderPublic.rl_PublicMessageItem.setVisibility(View.VISIBLE);

				if(entity.getIsShow() == false)
				{
					holderPublic.llCommon.setVisibility(View.GONE);
					holderPublic.rl_PublicMessageItem.setVisibility(View.GONE);
				}
				break;
			case 1:
				holderDivider.groupName.setText(entity.getGroupName());
				// The up arrow is the default; a collapsed group switches it to the down arrow and
				// shows the hide divider.
				holderDivider.showAndHideImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.mm_up_submenu));
				holderDivider.hideDivider.setVisibility(View.GONE);
				// Single-choice mode has no select-all box, so the group name is laid out against
				// the left edge and centred instead.
				if(useType!=IUseType.IUT_SINGLE)
				{
					holderDivider.chooseAll.setVisibility(View.VISIBLE);
					holderDivider.chooseAll.setChecked(entity.getIsChecked());
				}
				else
				{
					RelativeLayout.LayoutParams lltestParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					lltestParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lltestParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					holderDivider.groupName.setLayoutParams(lltestParams);
				}
				if(entity.getIsShow() == false)
				{
					holderDivider.showAndHideImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.mm_down_submenu));
					holderDivider.hideDivider.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				//设置头像
				if (!new File(entity.getLocaHeadFile()).exists()) {
					holder.pic.setImageResource(0);
					holder.pic.setImageResource(R.drawable.defaulthead);
				} else {
					try {
						holder.pic.setImageBitmap(null);
						holder.pic.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(BitmapFactory.decodeFile(entity.getLocaHeadFile()),75,75),10));
					} catch (Exception e) {
						e.printStackTrace();
						holder.pic.setImageResource(0);
						holder.pic.setImageResource(R.drawable.defaulthead);
					}
				}

				holder.name.setText(entity.getName());

				holder.post.setText(entity.getPost());

				// In single-choice mode the checkbox is hidden and the row click selects directly.
				if(useType != IUseType.IUT_SINGLE)
				{
					holder.choose.setChecked(entity.getIsChecked());
				}
				else
				{
					holder.choose.setVisibility(View.GONE);
				}

				// Reset to visible before the isShow test, for the same recycling reason as the
				// message row.
				holder.llColleague.setVisibility(View.VISIBLE);
				holder.rl_ColleagueItem.setVisibility(View.VISIBLE);
				if(entity.getIsShow() == false)
				{
					holder.llColleague.setVisibility(View.GONE);
					holder.rl_ColleagueItem.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}




		//设置监听事件
		switch (displayMode)
		{
			case 0:
				// A message row click always goes to ColleagueInfoList, whatever useType is.
				holderPublic.rl_PublicMessageItem.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v) {
						((ColleagueInfoList)ctx).chooseResendColleague(entity);
					}
				});
				break;
			case 1:
				holderDivider.rlDivider.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Header clicks expand or collapse the group in the host; single-choice
						// and team modes share the ColleagueInfoList host.
						switch (useType)
						{
							case IUseType.IUT_PLAN:
								((ChoosePersonOrGroup) ctx).showAndHideGroup(entity);
								break;
							case IUseType.IUT_WORK:
								((ChooseSendWorkPerson) ctx).showAndHideGroup(entity);
								break;
							case IUseType.IUT_SINGLE:
							case IUseType.IUT_TEAM:
								((ColleagueInfoList) ctx).showAndHideGroup(entity);
								break;
							default:
								break;
						}
					}
				});
				holderDivider.chooseAll.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v) {
						// There is no single-choice case here because the select-all box is not
						// made visible in that mode.
						switch (useType)
						{
							case IUseType.IUT_PLAN:
								((ChoosePersonOrGroup) ctx).chooseAllSubColleague(entity);
								break;
							case IUseType.IUT_WORK:
								((ChooseSendWorkPerson) ctx).chooseAllSubColleague(entity);
								break;
							case IUseType.IUT_TEAM:
								((ColleagueInfoList) ctx).chooseAllSubColleague(entity);
								break;
							default:
								break;
						}
					}
				});
				break;
			case 2:
				final ViewHolder finalViewHolder = holder;
				holder.rl_ColleagueItem.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// The checkbox state is written to the item before the host is told, so a
						// later rebind shows the same state. In single-choice mode the hidden box
						// still toggles, but only chooseResendColleague is called.
						finalViewHolder.choose.toggle();
						entity.setIsChecked(finalViewHolder.choose.isChecked());
						switch (useType)
						{
							case IUseType.IUT_PLAN:
								((ChoosePersonOrGroup) ctx).chooseColleague(entity,finalViewHolder.choose.isChecked());
								break;
							case IUseType.IUT_WORK:
								((ChooseSendWorkPerson)ctx).chooseColleague(entity,finalViewHolder.choose.isChecked());
								break;
							case IUseType.IUT_TEAM:
								((ColleagueInfoList)ctx).chooseColleague(entity,finalViewHolder.choose.isChecked());
								break;
							case IUseType.IUT_SINGLE:
								((ColleagueInfoList)ctx).chooseResendColleague(entity);
								break;
							default:
								break;
						}
					}
				});
				break;
			default:
				break;
		}

		return convertView;
	}



	/**
	 * Views of a message row, kept as the tag of rows in display mode 0.
	 */
	static class ViewHolderPublicMessage{
		TextView llCommon;//是个人工作掉还是共有工作掉
		RelativeLayout rl_PublicMessageItem;//是公有工作才有的，为点击事件做准备
		ImageView pic;//个人头像
		TextView name;//个人名字（nick_name）
		TextView createuser;
	}

	/**
	 * Views of a group header row, kept as the tag of rows in display mode 1.
	 */
	static class ViewHolderGroupName{
		RelativeLayout rlDivider;
		ImageView showAndHideImage;
		TextView groupName;
		TextView hideDivider;
		CheckBox chooseAll;
	}

	/**
	 * Views of a colleague row, kept as the tag of rows in display mode 2; updateItemHead also
	 * reads it.
	 */
	static class ViewHolder {
		TextView llColleague;
		RelativeLayout rl_ColleagueItem;
		ImageView pic;//个人头像
		TextView name;//个人名字（nick_name）
		CheckBox choose;
		TextView post;//职位
	}

}
