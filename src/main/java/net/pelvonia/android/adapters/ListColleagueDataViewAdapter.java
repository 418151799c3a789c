/*
 * Turns a list of ColleagueListItem records into four kinds of list rows, picked by each item's
 * display mode: public or team message entries, collapsible group headers, colleague entries, and
 * one add-user entry with a request-count badge. getView inflates a layout and stores a holder in
 * the view's tag for a new row, reads that tag back for a recycled row, then binds data and click
 * listeners. Most row clicks write the chosen contact into the static CurrentChatToUser before
 * starting ChatMainActivity. updateItemHead and updateItemFriendRequestNum redraw a visible row in
 * place through its tag. Some clicks cast the context to Activity or AppMainFrame, so it has to be
 * that activity.
 */
package net.pelvonia.android.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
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
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.FriendRequestView;
import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;

public class ListColleagueDataViewAdapter extends BaseAdapter {
    private static final String TAG = "ListColleagueDataViewAdapter";
    //列表项显示类型
    private static final int LISTCELL_TYPE_PUBLIC_MESSAGE = 0;
    /**
     * These values cover 0 to 3, matching getViewTypeCount's 4; getItemViewType returns an item's
     * display mode unchecked, so every item must carry one of these values.
     */
    private static final int LISTCELL_TYPE_GROUP_NAME = 1;
    private static final int LISTCELL_TYPE_COLLEAGUE = 2;
    private static final int LISTCELL_TYPE_ADD_USER = 3;
    private LayoutInflater mInflater;
    private Context ctx;
    /**
     * The caller's list is kept by reference, so the adapter sees later changes to it without a
     * copy.
     */
    private List<ColleagueListItem> coll;

    public ListColleagueDataViewAdapter(Context c, List<ColleagueListItem> coll) {
        super();
        this.ctx = c;
        this.coll = coll;
        mInflater = LayoutInflater.from(c);
    }

    public int getCount() {
        return coll.size();
    }

    public ColleagueListItem getItem(int position) {
        return coll.get(position);
    }

    /**
     * Linear scan that skips items with no user id and returns the first match; a null or unknown
     * id returns null.
     */
    public ColleagueListItem getItemByUserId(String userId) {
        for (ColleagueListItem colleagueListItem : coll) {
            if (colleagueListItem.getUserId() == null) {
                continue;
            }
            if (colleagueListItem.getUserId().equals(userId)) {
                return colleagueListItem;
            }
        }

        return null;
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is reordered.
        return position;
    }

    /**
     * Redraws only when the row still shows this item's name, so a view recycled for another item
     * is left alone. Any failure, such as a tag of another holder type, is caught and only
     * printed. The head is scaled to 75x75 with a corner radius of 10, as in getView.
     */
    public void updateItemHead(View view, ColleagueListItem data) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null && holder.name.getText().equals(data.getName())) {
                holder.pic.setImageBitmap(null);
                Bitmap bp = BitmapFactory.decodeFile(data.getLocaHeadFile());
                bp = ToolHelper.zoomImg(bp, 75, 75);
                bp = ToolHelper.toRoundCorner(bp, 10);

                holder.pic.setImageBitmap(bp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The post field carries the pending request count as text: "0" hides the badge, "150" shows
     * "99+", and "7" shows "7". A non-numeric or null value throws inside the try and is only
     * printed.
     */
    public void updateItemFriendRequestNum(View view, ColleagueListItem data) {
        try {
            ViewHolderAddUser holder = (ViewHolderAddUser) view.getTag();
            if (holder != null) {
                if(!data.getPost().equals("0")){
                    if(Integer.parseInt(data.getPost()) > 99){
                        holder.badge.setText("99+");
                    }else{
                        holder.badge.setText(data.getPost());
                    }
                    if(!holder.badge.isShown()){
                        holder.badge.show();
                    }
                }else{
                    if(holder.badge.isShown()){
                        holder.badge.hide(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The display mode is the view type, so ListView only hands getView a recycled view
        // inflated for the same mode.
        int displayMode = coll.get(position).getDisplayMode();
        return displayMode;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holderColleague = null;
        ViewHolderGroupName holderGroupName = null;
        ViewHolderPublicMessage holderPublicMessage = null;
        ViewHolderAddUser holderAddUser = null;
        final ColleagueListItem data = coll.get(position);
        // Every later branch keys on this value; a mode other than 0 to 3 leaves all holders null
        // and returns the null view.
        int curType = data.getDisplayMode();

        if (convertView == null) {
            // The row index is stored on the item in both branches, so it always matches where the
            // item is drawn now.
            data.setListViewPosition(position);

            if (curType == LISTCELL_TYPE_PUBLIC_MESSAGE) {
                holderPublicMessage = new ViewHolderPublicMessage();
                view = mInflater.inflate(R.layout.colleague_info_list_item_publicmessage, parent, false);

                holderPublicMessage.llCommon = (TextView) view.findViewById(R.id.ll_common);
                holderPublicMessage.rl_PublicMessageItem = (RelativeLayout) view.findViewById(R.id.rl_PublicMessageItem);
                holderPublicMessage.pic = (ImageView) view.findViewById(R.id.iv_head);
                holderPublicMessage.name = (TextView) view.findViewById(R.id.name);
                holderPublicMessage.createuser = (TextView) view.findViewById(R.id.tv_createuser);

                view.setTag(holderPublicMessage);
            } else if (curType == LISTCELL_TYPE_GROUP_NAME) {
                holderGroupName = new ViewHolderGroupName();
                view = mInflater.inflate(R.layout.colleague_info_list_item_group, parent, false);

                holderGroupName.rlDivider = (RelativeLayout) view.findViewById(R.id.rl_divider);
                holderGroupName.showAndHideImage = (ImageView) view.findViewById(R.id.iv_showAndHideContent);
                holderGroupName.groupName = (TextView) view.findViewById(R.id.tv_groupName);
                holderGroupName.hideDivider = (TextView) view.findViewById(R.id.ll_hideDivider);

                view.setTag(holderGroupName);
            } else if (curType == LISTCELL_TYPE_COLLEAGUE) {
                holderColleague = new ViewHolder();
                view = mInflater.inflate(R.layout.colleague_info_list_item_colleague, parent, false);

                holderColleague.llColleague = (TextView) view.findViewById(R.id.ll_colleague);
                holderColleague.rl_ColleagueItem = (RelativeLayout) view.findViewById(R.id.rl_ColleagueItem);
                holderColleague.pic = (ImageView) view.findViewById(R.id.iv_head);
                holderColleague.phone = (ImageView) view.findViewById(R.id.iv_phone);
                holderColleague.sms = (ImageView) view.findViewById(R.id.iv_sms);
                holderColleague.name = (TextView) view.findViewById(R.id.name);
                holderColleague.post = (TextView) view.findViewById(R.id.tv_userpost);

                view.setTag(holderColleague);
            } else if (curType == LISTCELL_TYPE_ADD_USER) {
                holderAddUser = new ViewHolderAddUser();
                view = mInflater.inflate(R.layout.colleague_info_list_item_adduser, parent, false);

                holderAddUser.rl_AddUserItem = (RelativeLayout) view.findViewById(R.id.rl_AddUserItem);
                holderAddUser.pic = (ImageView) view.findViewById(R.id.iv_icon);

                //新朋友徽章
                holderAddUser.badge = new BadgeView(this.ctx, holderAddUser.rl_AddUserItem);
                holderAddUser.badge.setBadgePosition(2);
                holderAddUser.badge.setBadgeBackgroundColor(Color.RED);
                // Text size and horizontal margin are parsed from string resources, so a
                // non-numeric value there throws here. The vertical margin is a fixed 10 dp.
                holderAddUser.badge.setTextSize(Integer.parseInt(this.ctx.getString(R.string.app_menus_func_unread_text_size)));
                holderAddUser.badge.getPaint().setFakeBoldText(true);
                holderAddUser.badge.setBadgeMargin(0, 0);
                holderAddUser.badge.setBadgeMargin(ToolHelper.dp2px(this.ctx, Float.parseFloat(this.ctx.getString(R.string.app_menus_func_unread_text_horizontal_margin))), ToolHelper.dp2px(this.ctx, 10));

                view.setTag(holderAddUser);
            }
        } else {
            data.setListViewPosition(position);

            // The recycled view has the same type as curType, so each cast matches the tag stored
            // when it was inflated.
            if (curType == LISTCELL_TYPE_PUBLIC_MESSAGE) {
                holderPublicMessage = (ViewHolderPublicMessage) convertView.getTag();
            } else if (curType == LISTCELL_TYPE_GROUP_NAME) {
                holderGroupName = (ViewHolderGroupName) convertView.getTag();
            } else if (curType == LISTCELL_TYPE_COLLEAGUE) {
                holderColleague = (ViewHolder) convertView.getTag();
            } else if (curType == LISTCELL_TYPE_ADD_USER) {
                holderAddUser = (ViewHolderAddUser) convertView.getTag();
            }
        }

        //数据绑定
        if (curType == LISTCELL_TYPE_PUBLIC_MESSAGE) {
            holderPublicMessage.createuser.setVisibility(View.GONE);
            // The icon is chosen by comparing the numeric user id with two ids from resources.
            // Equal to the public-message id gives the app icon. Below the team start id gives the
            // recommend icon. For instance, with a start id of 1000, id 1200 falls to the team
            // branch, which also shows the creator. A non-numeric id throws, uncaught.
            if (Integer.parseInt(data.getUserId()) == Integer.parseInt(ctx.getString(R.string.app_public_message_id))) {
                holderPublicMessage.pic.setImageResource(0);
                holderPublicMessage.pic.setImageResource(R.drawable.icon);
            } else if (Integer.parseInt(data.getUserId()) < Integer.parseInt(ctx.getString(R.string.app_team_message_start_id))) {
                holderPublicMessage.pic.setImageResource(0);
                holderPublicMessage.pic.setImageResource(R.drawable.bind_mcontact_reco_friends);
            } else {
                holderPublicMessage.createuser.setVisibility(View.VISIBLE);
                holderPublicMessage.createuser.setText("创建人：" + data.getCreateGroupUser());

                holderPublicMessage.pic.setImageResource(0);
                holderPublicMessage.pic.setImageResource(R.drawable.find_more_friend_near_icon);
            }
            holderPublicMessage.name.setText(data.getName());

            // Visibility is reset to visible before the isShow check because a recycled view may
            // still be hidden from an earlier item.
            holderPublicMessage.llCommon.setVisibility(View.VISIBLE);
            holderPublicMessage.rl_PublicMessageItem.setVisibility(View.VISIBLE);
            if (data.getIsShow() == false) {
                holderPublicMessage.llCommon.setVisibility(View.GONE);
                holderPublicMessage.rl_PublicMessageItem.setVisibility(View.GONE);
            }
        } else if (curType == LISTCELL_TYPE_GROUP_NAME) {
            // Fresh layout params are applied on every bind, pinning the group name to the left
            // and centering it in the row.
            RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);

            holderGroupName.groupName.setLayoutParams(param); //应用布局参数
            holderGroupName.groupName.setText(data.getGroupName());

            // When the flag is on, both branches set a color, so a recycled header cannot keep red
            // from another department. When it is off, the color is never touched.
            if(ConfigHelper.getIsYnUFEOA(ctx)){//当前用户所属部门显示为红色
                if(data.getParentId() != null){
                    if(data.getParentId().equals(CurrentUser.getMapOrgId())){
                        holderGroupName.groupName.setTextColor(Color.RED);
                    }else{
                        holderGroupName.groupName.setTextColor(Color.BLACK);
                    }
                }else{
                    holderGroupName.groupName.setTextColor(Color.BLACK);
                }
            }
            // The up arrow and hidden divider are the default. An item with isShow false gets the
            // down arrow and a visible divider.
            holderGroupName.showAndHideImage.setImageDrawable(this.ctx.getResources().getDrawable(R.drawable.mm_up_submenu));
            holderGroupName.hideDivider.setVisibility(View.GONE);
            if (data.getIsShow() == false) {
                holderGroupName.showAndHideImage.setImageDrawable(this.ctx.getResources().getDrawable(R.drawable.mm_down_submenu));
                holderGroupName.hideDivider.setVisibility(View.VISIBLE);
            }
        } else if (curType == LISTCELL_TYPE_COLLEAGUE) {
            // A missing file, or any failure while decoding or scaling it, falls back to the
            // default head image.
            File file = new File(data.getLocaHeadFile());
            if (!file.exists()) {
                holderColleague.pic.setImageResource(0);
                holderColleague.pic.setImageResource(R.drawable.defaulthead);
            } else {
                try {
                    holderColleague.pic.setImageBitmap(null);
                    Bitmap bp = BitmapFactory.decodeFile(data.getLocaHeadFile());
                    bp = ToolHelper.zoomImg(bp, 75, 75);
                    bp = ToolHelper.toRoundCorner(bp, 10);

                    holderColleague.pic.setImageBitmap(bp);
                } catch (Exception e) {
                    e.printStackTrace();
                    holderColleague.pic.setImageResource(0);
                    holderColleague.pic.setImageResource(R.drawable.defaulthead);
                }
            }

            holderColleague.name.setText(data.getName());
            holderColleague.post.setText(data.getPost());

            // Both buttons are reset first because views are recycled. They show only for a
            // non-empty phone, and the check below hides them on the current user's own row
            // whatever the phone is.
            holderColleague.phone.setVisibility(View.VISIBLE);
            holderColleague.sms.setVisibility(View.VISIBLE);
            holderColleague.phone.setBackgroundResource(0);
            holderColleague.sms.setBackgroundResource(0);
            if (data.getPhone() != null && !data.getPhone().equals("")) {
                holderColleague.phone.setBackgroundResource(R.drawable.callphone);
                holderColleague.sms.setBackgroundResource(R.drawable.sendsms);
            } else {
                holderColleague.phone.setVisibility(View.GONE);
                holderColleague.sms.setVisibility(View.GONE);
            }

            if(data.getUserId().equals(CurrentUser.getUserId())){//屏蔽自己的短信、电话
                holderColleague.phone.setVisibility(View.GONE);
                holderColleague.sms.setVisibility(View.GONE);
            }

            // Same visibility reset as the message row, so a collapsed group hides this row.
            holderColleague.llColleague.setVisibility(View.VISIBLE);
            holderColleague.rl_ColleagueItem.setVisibility(View.VISIBLE);
            if (data.getIsShow() == false) {
                holderColleague.llColleague.setVisibility(View.GONE);
                holderColleague.rl_ColleagueItem.setVisibility(View.GONE);
            }
        } else if (curType == LISTCELL_TYPE_ADD_USER) {
            // Same badge rules as updateItemFriendRequestNum, except that a non-numeric post
            // throws here uncaught.
            holderAddUser.pic.setImageResource(0);
            holderAddUser.pic.setImageResource(R.drawable.addfriend);
            if (!data.getPost().equals("0")) {
                if (Integer.parseInt(data.getPost()) > 99) {
                    holderAddUser.badge.setText("99+");
                } else {
                    holderAddUser.badge.setText(data.getPost());
                }
                if (!holderAddUser.badge.isShown()) {
                    holderAddUser.badge.show();
                }
            } else {
                if (holderAddUser.badge.isShown()) {
                    holderAddUser.badge.hide(true);
                }
            }
        }

        //绑定事件
        if (curType == LISTCELL_TYPE_PUBLIC_MESSAGE) {
            // Listeners are set again on each bind, replacing the previous ones, so a recycled
            // view's click closes over the current item. The chat target goes into
            // CurrentChatToUser before the activity starts, and that conversation's notification
            // is cancelled by its notify id.
            holderPublicMessage.rl_PublicMessageItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    CurrentChatToUser.setUserId(data.getUserId());
                    CurrentChatToUser.setUserRealName(data.getName());

                    CurrentChatToUser.setNotifyId(data.getNotifyId());
                    //清除该会话的通知栏消息
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(data.getNotifyId());

                    Intent intent = new Intent();
                    intent.setClass(ctx, ChatMainActivity.class);
                    ctx.startActivity(intent);
                }
            });
        } else if (curType == LISTCELL_TYPE_GROUP_NAME) {
            holderGroupName.rlDivider.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // The group header item is handed to AppMainFrame.showAndHideGroup, which
                    // decides what to expand or collapse.
                    AppMainFrame appMainFrame = (AppMainFrame) ctx;
                    appMainFrame.showAndHideGroup(data);
                }
            });
        } else if (curType == LISTCELL_TYPE_COLLEAGUE) {
            holderColleague.rl_ColleagueItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // The user's own row opens UserDetails with isAccount set to true. Any other
                    // row becomes the chat target, with a head URL built from server root + head
                    // path resource + user id + extension. The shared search content is cleared
                    // after the chat starts.
                    if (data.getUserId().equals(CurrentUser.getUserId())) {//查看自己
                        Intent intent = new Intent();
                        intent.setClass(ctx, UserDetails.class);
                        //将Boolean变量传入intent
                        intent.putExtra("isAccount", true);
                        ctx.startActivity(intent);
                    } else {
                        //选择联系人
                        CurrentChatToUser.setUserId(data.getUserId());
                        CurrentChatToUser.setUserRealName(data.getName());
                        CurrentChatToUser.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(ctx) + ctx.getString(R.string.user_head_server_root) + data.getUserId() + ctx.getString(R.string.user_head_extension));
                        CurrentChatToUser.setLocalHeadFile(data.getLocaHeadFile());

                        CurrentChatToUser.setNotifyId(data.getNotifyId());
                        //清除该联系人的通知栏消息
                        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(data.getNotifyId());

                        Intent intent = new Intent();
                        intent.setClass(ctx, ChatMainActivity.class);
                        ctx.startActivity(intent);

                        AppMainFrame.instance.cleanSearchContent();
                    }
                }
            });

            //点击后背景变灰色
            holderColleague.phone.setOnTouchListener(ToolHelper.TouchDark);
            // A confirm dialog comes first. "Yes" requests CALL_PHONE at runtime and, once
            // granted, dials the number directly through ACTION_CALL. A denial or "No" does
            // nothing.
            holderColleague.phone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setIcon(R.drawable.question);
                    builder.setTitle("问题");
                    builder.setMessage("是否拨打电话？");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //动态获取危险权限
                            PermissionsUtil.requestPermission((Activity) ctx, new PermissionListener() {
                                @Override
                                public void permissionGranted(@NonNull String[] permissions) {
                                    Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + data.getPhone()));
                                    ctx.startActivity(phoneIntent);
                                }

                                @Override
                                public void permissionDenied(@NonNull String[] permissions) {

                                }
                            }, Manifest.permission.CALL_PHONE);
                        }
                    });

                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });

                    builder.show();
                }
            });

            //点击后背景变灰色
            holderColleague.sms.setOnTouchListener(ToolHelper.TouchDark);
            // After SEND_SMS is granted, a SENDTO intent to the number opens the messaging app
            // with an empty body. A denial does nothing.
            holderColleague.sms.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    //动态获取危险权限
                    PermissionsUtil.requestPermission((Activity) ctx, new PermissionListener() {
                        @Override
                        public void permissionGranted(@NonNull String[] permissions) {
                            Uri smsToUri = Uri.parse("smsto:" + data.getPhone());
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                            smsIntent.putExtra("sms_body", "");
                            ctx.startActivity(smsIntent);
                        }

                        @Override
                        public void permissionDenied(@NonNull String[] permissions) {

                        }
                    }, Manifest.permission.SEND_SMS);
                }
            });
        } else if (curType == LISTCELL_TYPE_ADD_USER) {
            // Opens the friend request screen; the badge count itself is refreshed through
            // updateItemFriendRequestNum.
            holderAddUser.rl_AddUserItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(ctx, FriendRequestView.class);
                    ctx.startActivity(intent);
                }
            });
        }

        return view;
    }

    /**
     * Colleague row views. The name is also what updateItemHead matches against before redrawing.
     */
    static class ViewHolder {
        TextView llColleague;
        RelativeLayout rl_ColleagueItem;
        ImageView pic;
        TextView name;
        ImageView phone;
        ImageView sms;
        TextView post;
    }

    /**
     * Add-user row views. The badge is created once per inflated view and kept here for reuse.
     */
    static class ViewHolderAddUser {
        RelativeLayout rl_AddUserItem;
        ImageView pic;
        BadgeView badge;
    }

    /**
     * Message row views. createuser is shown only for team entries.
     */
    static class ViewHolderPublicMessage {
        TextView llCommon;
        RelativeLayout rl_PublicMessageItem;
        ImageView pic;
        TextView name;
        TextView createuser;
    }

    /**
     * Group header views. rlDivider is the clickable area, and the arrow and hideDivider show the
     * collapsed state.
     */
    static class ViewHolderGroupName {
        RelativeLayout rlDivider;
        ImageView showAndHideImage;
        TextView groupName;
        TextView hideDivider;
    }
}
