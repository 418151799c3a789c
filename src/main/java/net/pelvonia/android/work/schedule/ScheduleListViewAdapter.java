/*
 * Binds ScheduleModel items to rows of the given layout, reusing inflated rows through a
 * ViewHolder kept in each view's tag. Each row shows a month label only where the year or month
 * differs from the row above. It also shows the day of the month, the title, the time with an
 * optional address, and the kind.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.Calendar;
import java.util.List;

public class ScheduleListViewAdapter extends ArrayAdapter<ScheduleModel>{
	private int resourceID;
	
	public ScheduleListViewAdapter(Context context,int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
	    resourceID=textViewResourceId;
	}
	
	@Override
	public View getView(int position,View convertView, ViewGroup parent){
		ScheduleModel schedule = getItem(position);
		View view;
		ViewHolder viewHolder;
		if(convertView==null){
			view = LayoutInflater.from(getContext()).inflate(resourceID, null);
			viewHolder=new ViewHolder();
			viewHolder.monthText=(TextView)view.findViewById(R.id.tv_month);
			viewHolder.dayText=(TextView)view.findViewById(R.id.tv_day);
			viewHolder.titleText=(TextView)view.findViewById(R.id.tv_title);
			viewHolder.placeText=(TextView)view.findViewById(R.id.tv_place);
			viewHolder.kindText=(TextView)view.findViewById(R.id.tv_kind);
			view.setTag(viewHolder);
		}else{
			view=convertView;
			viewHolder=(ViewHolder)view.getTag();
		}
		
		// Dates are expected as year-month-day followed by 'T' and the time, so splitting on '-'
		// gives the year, the month and a day part that still holds the time.
		String[] sArr=schedule.getScheduleDate().split("-");
		// The first row is compared with the current year: another year shows year and month at
		// text size 13, while the current year shows just the month at size 18.
		if(position==0){
			int year=Calendar.getInstance().get(Calendar.YEAR);
			if(Integer.parseInt(sArr[0])!=year){
				viewHolder.monthText.setText(sArr[0]+"年\n"+sArr[1]+"月");
				viewHolder.monthText.setTextSize(13);
			}else{
				viewHolder.monthText.setText(sArr[1]+"月");
				viewHolder.monthText.setTextSize(18);
			}
		}else{
			ScheduleModel schedule_up=getItem(position-1);
			String[] sArrUp=schedule_up.getScheduleDate().split("-");
			if(!sArr[0].equals(sArrUp[0])){
				viewHolder.monthText.setText(sArr[0]+"年\n"+sArr[1]+"月");
				viewHolder.monthText.setTextSize(13);
			}else{
				if(!sArr[1].equals(sArrUp[1])){
					viewHolder.monthText.setTextSize(18);
					viewHolder.monthText.setText(sArr[1]+"月");
				}else{
					// A row in the same month as the one above shows no label; the text is cleared
					// explicitly because a recycled row may still hold an old label.
					viewHolder.monthText.setText("");
				}
			}	
		}
		
	    // The day is the text before 'T' in the third part, so that part must contain 'T' for
	    // substring to succeed.
	    int i=sArr[2].indexOf('T');
	    viewHolder.dayText.setText(sArr[2].substring(0, i));
		
	    viewHolder.titleText.setText(schedule.getTitile());
		
		String sChatDate=schedule.getScheduleTime(); 
		if(schedule.getAddress()!=null){
			// A non-null address is appended to the time after a comma.
			sChatDate+= ","+schedule.getAddress();
		}
		viewHolder.placeText.setText(sChatDate);
		if(schedule.getKind()!=null)
		{
		viewHolder.kindText.setText(schedule.getKind());
		}
		else
		{
		// A null kind is cleared for the same recycling reason.
		viewHolder.kindText.setText("");
		}
		return view;
	}
	
	class ViewHolder{
		TextView monthText;
		TextView dayText;
		TextView titleText;
		TextView placeText;
		TextView kindText;
	}
}
