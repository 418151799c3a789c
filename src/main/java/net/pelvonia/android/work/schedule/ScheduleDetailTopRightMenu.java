/*
 * Shows a popup menu for the schedule detail screen, built from the popmenu_schedule layout and
 * sized to half the form width plus 50. Releasing a touch above the ll_menu1_popmenu block
 * dismisses the menu. Each of its two items calls back into the ScheduleInfoActivity that opened
 * it and then closes the menu.
 */
package net.pelvonia.android.work.schedule;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ToolHelper;

public class ScheduleDetailTopRightMenu extends PopupWindow {
	
	public ScheduleDetailTopRightMenu(final Activity context){
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mMenuView = inflater.inflate(R.layout.popmenu_schedule, null);
        this.setContentView(mMenuView);
        // For example, a form width of 1080 gives 590; the height follows the content.
        this.setWidth(ToolHelper.getFormWidth(context)/2+50);
        this.setHeight(LayoutParams.WRAP_CONTENT);
		
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimTopMenu);
        // Colour 0 is fully transparent, so only the inflated layout is drawn.
        ColorDrawable dw = new ColorDrawable(0);
        this.setBackgroundDrawable(dw);
        mMenuView.setOnTouchListener(new View.OnTouchListener() {   
            public boolean onTouch(View v, MotionEvent event) {
                
                // This is the top edge of the menu block within the content view, so a release
                // above it counts as a tap outside the menu; returning true consumes every touch
                // on the content view.
                int height = mMenuView.findViewById(R.id.ll_menu1_popmenu).getTop();
                int y=(int) event.getY();
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y<height){
                    	dismiss();
                    }
                }               
                return true;
            }
        });
		
        LinearLayout btnEdit=(LinearLayout)mMenuView.findViewById(R.id.btnSendPublicMessage);
        btnEdit.setOnTouchListener(ToolHelper.TouchDark);
        // The item with id btnSendPublicMessage starts editing; the activity passed to the
        // constructor must be a ScheduleInfoActivity, or the cast in the click handler fails.
        btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ScheduleInfoActivity)context).editSchedule();
				dismiss();
			}
		});
		
        // The item with id btnVideo deletes the schedule through the same activity, then closes
        // the menu.
        LinearLayout btnDelete=(LinearLayout)mMenuView.findViewById(R.id.btnVideo);
        btnDelete.setOnTouchListener(ToolHelper.TouchDark);
        btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ScheduleInfoActivity)context).deleteSchedule();
				dismiss();
			}
		});
	}

}
