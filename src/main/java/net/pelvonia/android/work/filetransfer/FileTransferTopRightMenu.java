/*
 * Builds a pop-up menu whose buttons depend on menuType. Type 1 shows save and send, wired to
 * FileTransferAdd. Type 2 shows only the second send button, wired to FileTransferDetail, so the
 * Activity passed in must be of the matching class. Each button runs its action and then dismisses
 * the menu. A touch released above the menu area also dismisses it. The width is half the form
 * width plus 50.
 */
package net.pelvonia.android.work.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ToolHelper;

public class FileTransferTopRightMenu extends PopupWindow {
	public FileTransferTopRightMenu(final Activity context, int menuType) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final View mMenuView = inflater.inflate(R.layout.popmenu_filetransfer,null);

		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(ToolHelper.getFormWidth(context) / 2 + 50);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);

		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimTopMenu);
		// Colour 0 makes the window background fully transparent.
		ColorDrawable dw = new ColorDrawable(0);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			// On ACTION_UP, a touch whose y lies above the top of ll_menu3_popmenu (the empty
			// upper area of the content view) closes the menu; returning true consumes every touch
			// on the content view.
			public boolean onTouch(View v, MotionEvent event) {
				// 设置点击外部取消
				int height = mMenuView.findViewById(R.id.ll_menu3_popmenu)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						FileTransferTopRightMenu.this.dismiss();
					}
				}
				return true;
			}
		});

		// 菜单按钮
		LinearLayout btnSave = (LinearLayout) mMenuView.findViewById(R.id.btnSave);
		LinearLayout btnSend = (LinearLayout) mMenuView.findViewById(R.id.btnSend);
		LinearLayout btnEdit = (LinearLayout) mMenuView.findViewById(R.id.btnEdit);		
		LinearLayout btnSend2 = (LinearLayout) mMenuView.findViewById(R.id.btnSend2);

		// Listeners are set only for menuType 1 and 2; for any other value, no button gets a
		// listener and visibility stays as the layout defines it.
		if (menuType == 1) // 新建
		{
			btnSave.setOnTouchListener(ToolHelper.TouchDark);
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((FileTransferAdd) context).save();
					// The cast requires the hosting Activity to be FileTransferAdd; any other
					// Activity throws ClassCastException on click.
					FileTransferTopRightMenu.this.dismiss();
				}
			});
			
			btnSend.setOnTouchListener(ToolHelper.TouchDark);
			btnSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((FileTransferAdd) context).send();
					FileTransferTopRightMenu.this.dismiss();
				}
			});
			
			btnSave.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
			btnEdit.setVisibility(View.GONE);
			btnSend2.setVisibility(View.GONE);
		}else if (menuType == 2) //已发
		{						
			// Edit gets a listener here but is hidden below, so the second send button is the only
			// one that can be pressed.
			btnEdit.setOnTouchListener(ToolHelper.TouchDark);
			btnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((FileTransferDetail) context).edit();
					FileTransferTopRightMenu.this.dismiss();
				}
			});
									
			btnSend2.setOnTouchListener(ToolHelper.TouchDark);
			btnSend2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((FileTransferDetail) context).send();
					FileTransferTopRightMenu.this.dismiss();
				}
			});
			
			btnSave.setVisibility(View.GONE);
			btnSend.setVisibility(View.GONE);
			btnEdit.setVisibility(View.GONE);
			btnSend2.setVisibility(View.VISIBLE);
		}
		
	}
}
