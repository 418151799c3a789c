/*
 * Builds the pop-up menu for the attendance sign-in screen. It lets the user view their attendance
 * records and, for users whose name starts with "admin", add the current location as a valid
 * sign-in point. Sizing and the dismiss-on-release-above-the-menu rule follow the other top-right
 * menus. Both entries call methods on the host activity, which must be a UserSignInNew, and then
 * dismiss the popup.
 */
package net.pelvonia.android.menus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.UserSignInNew;
import net.pelvonia.android.utilities.ToolHelper;

public class WorkSignInTopRightMenu extends PopupWindow {
	public WorkSignInTopRightMenu(Activity c) {
		super(c);
		final Activity context = c;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		final View mMenuView = inflater.inflate(R.layout.popmenu_work_signin,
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
				// The release y in the root view is compared with this value; anything above the
				// top of ll_menu1_popmenu counts as outside and closes the menu.
				int height = mMenuView.findViewById(R.id.ll_menu1_popmenu)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if ((y < height)) {
						dismiss();
					}
				}
				return true;
			}
		});

		/** 我的考勤记录 **/
		LinearLayout btnMyAttendence = (LinearLayout) mMenuView
				.findViewById(R.id.btnMyAttendence);
		btnMyAttendence.setOnTouchListener(ToolHelper.TouchDark);
		btnMyAttendence.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((UserSignInNew) context).viewMyAttendence();
				dismiss();
			}
		});

		/** 添加当前位置为有效点 **/
		LinearLayout btnAddValidPoint = (LinearLayout) mMenuView
				.findViewById(R.id.btnAddValidPoint);
		// This is the same case-insensitive "admin" prefix test as in the messages menu. Non-admin
		// users get the entry removed with GONE, which also frees its space in the layout, and it
		// never gets a click listener.
		if (CurrentUser.getUserName().toLowerCase().startsWith("admin")) {
			btnAddValidPoint.setOnTouchListener(ToolHelper.TouchDark);
			btnAddValidPoint.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((UserSignInNew) context).addCurrentPoint();
					dismiss();
				}
			});
		} else {
			btnAddValidPoint.setVisibility(View.GONE);
		}
	}
}
