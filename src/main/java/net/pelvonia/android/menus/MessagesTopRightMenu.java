/*
 * Builds the pop-up menu for the messages screen: start a new chat, scan a QR code and, for users
 * whose name starts with "admin", configure work days. The window is half the screen width plus
 * 50, and a release above ll_menu1_popmenu closes it, as in the other top-right menus. Every entry
 * calls a method on the host activity, which must be an AppMainFrame, and then dismisses the
 * popup.
 */
package net.pelvonia.android.menus;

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
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.utilities.ToolHelper;

public class MessagesTopRightMenu extends PopupWindow {
	public MessagesTopRightMenu(Activity c) {
		super(c);
		final Activity context = c;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(R.layout.popmenu_menu1,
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
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if ((y < height)) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the root view, including ones that do not
				// dismiss.
				return true;
			}
		});

		/** 新建聊天消息 **/
		LinearLayout btnSendPublicMessage = (LinearLayout) mMenuView
				.findViewById(R.id.btnSendPublicMessage);
		btnSendPublicMessage.setOnTouchListener(ToolHelper.TouchDark);
		btnSendPublicMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppMainFrame) context).chooseCustomPerson();
				dismiss();
			}
		});

		/** 配置休假日 **/
		if (CurrentUser.getUserName().toLowerCase().startsWith("admin")) {
			LinearLayout btnWorkDayConfig = (LinearLayout) mMenuView
					.findViewById(R.id.btnWorkDayConfig);
			btnWorkDayConfig.setVisibility(View.VISIBLE);
			btnWorkDayConfig.setOnTouchListener(ToolHelper.TouchDark);
			btnWorkDayConfig.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((AppMainFrame) context).configWorkDay();
					dismiss();
				}
			});
		}

		/** 扫描二维码 **/
		LinearLayout btnScanOrCode = (LinearLayout) mMenuView
				.findViewById(R.id.btnScanOrCode);
		btnScanOrCode.setOnTouchListener(ToolHelper.TouchDark);
		btnScanOrCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppMainFrame) context).scanQrCode();
				dismiss();
			}
		});
	}
}
