/*
 * Builds the pop-up menu for the contacts list with collapse-all, expand-all and, when a
 * configuration flag is set, a find-friend entry. The constructor inflates the layout, sizes it to
 * half the screen width plus 50, and installs a touch listener that dismisses the window when a
 * release lands above the menu body. The collapse and expand items call collapseAndOpen on the
 * hosting activity, which must be an AppMainFrame. The find-friend item starts FriendRequestView
 * instead.
 */
package net.pelvonia.android.menus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.FriendRequestView;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;

public class ContactsTopRightMenu extends PopupWindow {
	public ContactsTopRightMenu(Activity c) {
		super(c);
		final Activity context = c;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		final View mMenuView = inflater.inflate(R.layout.popmenu_menu2,
				null);

		this.setContentView(mMenuView);
		// 动态获取窗口大小
		this.setWidth(ToolHelper.getFormWidth(context) / 2 + 50);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// 设置动画效果
		this.setAnimationStyle(R.style.AnimTopMenu);
		// 设置弹出提示框外部透明无背景
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));

		// 设置触摸对话框意外的地方取消对话框
		mMenuView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = mMenuView.findViewById(R.id.ll_menu1_popmenu)
						.getTop();
				// A release whose y within the root view is above the top of ll_menu1_popmenu
				// closes the menu. True is returned for every event, so the root view consumes
				// them all.
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if ((y < height)) {
						dismiss();
					}
				}
				return true;
			}
		});

		/** 折叠列表 **/
		LinearLayout btnCollapseAll = (LinearLayout) mMenuView
				.findViewById(R.id.btnCollapseAll);
		btnCollapseAll.setOnTouchListener(ToolHelper.TouchDark);
		btnCollapseAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppMainFrame)context).collapseAndOpen(true);
				dismiss();
			}
		});

		/** 展开列表 **/
		LinearLayout btnOpenAll = (LinearLayout) mMenuView
				.findViewById(R.id.btnOpenAll);
		btnOpenAll.setOnTouchListener(ToolHelper.TouchDark);
		btnOpenAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppMainFrame)context).collapseAndOpen(false);
				dismiss();
			}
		});
		
		/** 查找朋友 **/
		boolean isUfeOa = ConfigHelper.getIsYnUFEOA(context);
		// Only when ConfigHelper reports this flag is the find-friend entry made visible and given
		// a listener. Otherwise it keeps the visibility set in the layout.
		if (isUfeOa) {
			LinearLayout findFriendLayout = (LinearLayout) mMenuView
					.findViewById(R.id.btnFindFriend);
			findFriendLayout.setOnTouchListener(ToolHelper.TouchDark);
			findFriendLayout.setVisibility(View.VISIBLE);
			findFriendLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This uses an explicit intent from the host activity, so no cast is needed
					// and any Activity works for this entry.
					Intent searchIntent = new Intent(context,FriendRequestView.class);
					context.startActivity(searchIntent);
					dismiss();
				}
			});
		}

	}
}
