/*
 * Drives the chat conversation list: each ChatListItem becomes a row with a head picture, pin
 * icon, name, last time, last message and unread-count badge. getView inflates or recycles a row,
 * records the item's list position, fills the row through setValueToViewHolder, and wires click
 * and long-click handlers. A click stores the chosen contact in the static CurrentChatToUser,
 * hides the badge, cancels the item's notification and opens ChatMainActivity. A long click calls
 * showChatPopMenu on the context, so the context must be an AppMainFrame. updateViewItem refreshes
 * one visible row without rebuilding the list.
 */
package net.pelvonia.android.adapters;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.controls.BadgeView;
import net.pelvonia.android.domain.ChatListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;

/**
 * 聊天列表对象
 * 
 */
public class ListChatDataViewAdapter extends BaseAdapter {
	private static final String TAG = "ListChatDataViewAdapter";
	private Context ctx;
	private LayoutInflater mInflater;
	private List<ChatListItem> coll;

	/**
	 * Keeps the caller's list reference and the context, which later serves for resources, system
	 * services, starting activities and the popup menu.
	 */
	public ListChatDataViewAdapter(Context context, List<ChatListItem> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public ChatListItem getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Linear scan for the first item whose user id equals userId; returns null when none matches.
	 */
	public ChatListItem getItemByUserId(String userId) {
		for (ChatListItem item : coll) {
			if (item.getUserId().equals(userId))
				return item;
		}

		return null;
	}

	/**
	 * Same scan keyed by notification id, the value that also decides the row's picture kind in
	 * setValueToViewHolder.
	 */
	public ChatListItem getItemByNotifyId(int notifyId) {
		for (ChatListItem item : coll) {
			if (item.getNotifyId() == notifyId)
				return item;
		}

		return null;
	}

	/**
	 * Rewrites a row already on screen through the holder in its tag; a view without a holder is
	 * left as is.
	 */
	public void updateViewItem(View v, ChatListItem entity) {
		ViewHolder holder = (ViewHolder) v.getTag();
		if (holder != null) {
			setValueToViewHolder(holder, entity);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatListItem entity = coll.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflating against parent without attaching keeps the item layout's own layout
			// params.
			convertView = mInflater.inflate(R.layout.menu1_message_item, parent, false);
			viewHolder = new ViewHolder();
			// 记录该项在ListView中的位置
			entity.setListViewPosition(position);
			viewHolder.rl_chatitem = (RelativeLayout) convertView
					.findViewById(R.id.rl_chatItem);
			viewHolder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
			viewHolder.top = (ImageView) convertView.findViewById(R.id.iv_top);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.time = (TextView) convertView.findViewById(com.evtania.app.R.id.time);
			viewHolder.lastmsg = (TextView) convertView.findViewById(R.id.lastmsg);
			// The badge is anchored to the head picture and built once per inflated row, then
			// reused through the holder.
			viewHolder.badge = new BadgeView(ctx, viewHolder.pic);
			viewHolder.badge.setBadgePosition(2);
			viewHolder.badge.setBadgeBackgroundColor(Color.RED);
			// The badge text size comes from a string resource that must parse as an integer, or
			// parseInt throws.
			viewHolder.badge.setTextSize(Integer.parseInt(ctx
					.getString(R.string.app_user_head_unread_text_size)));
			viewHolder.badge.setBadgeMargin(0, 0);
			convertView.setTag(viewHolder);
		} else {
			// 记录该项在ListView中的位置
			entity.setListViewPosition(position);
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setValueToViewHolder(viewHolder, entity);

		// A final copy is needed for the anonymous listener; both listeners are set again on every
		// bind so they capture the item now shown in this recycled row.
		final ViewHolder finalViewHolder = viewHolder;
		viewHolder.rl_chatitem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CurrentChatToUser.setUserId(entity.getUserId());
				CurrentChatToUser.setUserRealName(entity.getName());
				// The head URL is built by concatenation: server web root, then the head path
				// resource, then the user id, then the extension resource.
				CurrentChatToUser
						.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(ctx)
								+ ctx.getString(R.string.user_head_server_root)
								+ entity.getUserId()
								+ ctx.getString(R.string.user_head_extension));
				CurrentChatToUser.setLocalHeadFile(entity.getLocaHeadFile());
				CurrentChatToUser.setNotifyId(entity.getNotifyId());
				if (finalViewHolder.badge.isShown())
					finalViewHolder.badge.hide(true);
				NotificationManager nm = (NotificationManager) ctx
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the system notification posted under this item's notify id, so it
				// disappears once the chat is opened.
				nm.cancel(entity.getNotifyId());
				Intent intent = new Intent(ctx, ChatMainActivity.class);
				ctx.startActivity(intent);
			}
		});
		// 长点击弹出选项
		viewHolder.rl_chatitem.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				((AppMainFrame) ctx).showChatPopMenu(entity);
				// Returning true consumes the long press, so the normal click does not also fire.
				return true;
			}
		});
		return convertView;
	}

	private void setValueToViewHolder(ViewHolder holder, ChatListItem entity) {
		// 判断是否是公共消息
		int publicMessageId = Integer.parseInt(ctx
				.getString(R.string.app_public_message_id));
		// Notify ids split rows into kinds: ids below the public-message id are personal chats
		// with a local head file; the public id shows the app icon; ids below the team-start id
		// show one group icon, and larger ids show another. For example, with public id 100 and
		// team start 200, id 150 gets bind_mcontact_reco_friends.
		if (entity.getNotifyId() < publicMessageId) {
			File f = new File(entity.getLocaHeadFile());
			if (!f.exists()) {
				// Clearing to 0 first drops whatever image a recycled row was still showing.
				holder.pic.setImageResource(0);
				holder.pic.setImageResource(R.drawable.defaulthead);
			} else {
				try {
					holder.pic.setImageBitmap(null);
					// The decoded file is scaled to 75x75 and rounded with radius 10; any
					// exception during decoding or scaling falls back to the default head.
					holder.pic.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper
							.zoomImg(BitmapFactory.decodeFile(entity
									.getLocaHeadFile()), 75, 75), 10));
				} catch (Exception e) {
					e.printStackTrace();
					holder.pic.setImageResource(0);
					holder.pic.setImageResource(R.drawable.defaulthead);
				}
			}
		} else {
			holder.pic.setImageResource(0); // 先清空以免重复
			if (entity.getNotifyId() == publicMessageId) {
				holder.pic.setImageResource(R.drawable.icon);
			} else {
				if (entity.getNotifyId() < Integer.parseInt(ctx
						.getString(R.string.app_team_message_start_id))) {
					holder.pic.setImageResource(R.drawable.bind_mcontact_reco_friends);
				} else {
					holder.pic.setImageResource(R.drawable.find_more_friend_near_icon);
				}

			}
		}
		// The pin is cleared first so a recycled row from a pinned item does not keep the icon.
		holder.top.setImageResource(0);
		if (entity.getIsTop())
			holder.top.setImageResource(R.drawable.pin);
		holder.name.setText(entity.getName());
		holder.time.setText(entity.getLastTime());
		holder.lastmsg.setText(entity.getLastContent());
		// 设置是否有未读消息
		if (entity.getMsgNum() != 0) {
			// Counts above 99 collapse to "99+"; for example, 150 shows "99+" and 42 shows "42";
			// show and hide are called only when visibility actually changes.
			if (entity.getMsgNum() > 99) {
				holder.badge.setText("99+");
			} else {
				holder.badge.setText(String.valueOf(entity.getMsgNum()));
			}
			if (!holder.badge.isShown())
				holder.badge.show();
		} else {
			if (holder.badge.isShown())
				holder.badge.hide(true);
		}
	}

	/**
	 * Views of one chat row plus its badge, kept in the row's tag.
	 */
	static class ViewHolder {
		RelativeLayout rl_chatitem;
		ImageView pic;
		ImageView top;
		TextView name;
		TextView time;
		TextView lastmsg;
		BadgeView badge;
	}
}
