/*
 * Builds the pop-up menu for the workflow screen with two entries, add new work and refresh. Each
 * entry calls the matching method on the host activity, which must be a WorkFlowMain, and then
 * dismisses the popup. The window is half the screen width plus 50 wide and wraps its content in
 * height.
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

import net.pelvonia.android.main.WorkFlowMain;
import net.pelvonia.android.utilities.ToolHelper;

public class WorkFlowTopRightMenu extends PopupWindow {
	public WorkFlowTopRightMenu(Activity c){
		super(c);
		final Activity context = c;
		LayoutInflater inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		final View mMenuView = inflater.inflate(R.layout.popmenu_menu3, null);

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
				// Unlike the other menus, this one measures against ll_menu3_popmenu. A release
				// above its top edge closes the popup, and true is returned for every event, so
				// the root view consumes them all.
				int height = mMenuView.findViewById(R.id.ll_menu3_popmenu).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if ((y < height)) {
						dismiss();
					}
				}
				return true;
			}
		});

		/** 添加工作 **/
		LinearLayout btnAddNewWork = (LinearLayout) mMenuView.findViewById(R.id.btnAddNewWork);
		btnAddNewWork.setOnTouchListener(ToolHelper.TouchDark);
		btnAddNewWork.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((WorkFlowMain) context).addNewWork();
				dismiss();
			}
		});
		
		/** 刷新工作 **/
		LinearLayout btnRefreshWorkFlow = (LinearLayout) mMenuView.findViewById(R.id.btnRefreshWorkFlow);
		btnRefreshWorkFlow.setOnTouchListener(ToolHelper.TouchDark);
		btnRefreshWorkFlow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((WorkFlowMain) context).refreshWorkFlowData();
				dismiss();
			}
		});
		
	}
}
