/*
 * Builds the pop-up menu for the user-details screen with three actions: take a picture, choose
 * one from the gallery, or change the password. The constructor inflates the layout, sizes the
 * window from the screen width, and wires a touch listener that closes the menu when a tap lands
 * above the menu body. Each item calls a method on the hosting activity, which must be a
 * UserDetails, and then dismisses the popup.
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

import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.utilities.ToolHelper;

public class ChangeHeadTopRightMenu extends PopupWindow {
	public ChangeHeadTopRightMenu(Activity c){
		super(c);
		final Activity context = c;
		LayoutInflater inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(R.layout.popmenu_change_head, null);

		this.setContentView(mMenuView);
		// 动态获取窗口大小
		this.setWidth(ToolHelper.getFormWidth(context)/2 + 50);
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
				// Touches are measured against the top edge of ll_menu1_popmenu. A release above
				// that edge counts as outside the menu and closes it. Returning true consumes
				// every touch on the root view, including ones that do not dismiss.
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if ((y < height)) {
						dismiss();
					}
				}
				return true;
			}
		});

		/** 拍照 **/
		LinearLayout btnTakePicture = (LinearLayout) mMenuView
				.findViewById(R.id.btnTakePicture);
		btnTakePicture.setOnTouchListener(ToolHelper.TouchDark);
		btnTakePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((UserDetails) context).takePicture();
				dismiss();
			}
		});

		/** 图库中选择 **/
		LinearLayout btnChoosePicture = (LinearLayout) mMenuView
				.findViewById(R.id.btnChoosePicture);
		btnChoosePicture.setOnTouchListener(ToolHelper.TouchDark);
		btnChoosePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((UserDetails) context).choosePicture();
				dismiss();
			}
		});

		/** 修改密码 **/
		LinearLayout btnChangePwd = (LinearLayout) mMenuView.findViewById(R.id.btnChangePwd);
		btnChangePwd.setOnTouchListener(ToolHelper.TouchDark);
		btnChangePwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((UserDetails) context).changePwd();
			    dismiss();
			}
		});
	}
}
