/*
 * Binds a list of string-keyed maps to rows of the late-attendance item layout. Each row shows
 * four text values taken straight from the map. getView inflates a row only when none is recycled
 * and keeps its four TextViews in a Unit stored as the row's tag.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;
import java.util.Map;

public class AttendanceStatisticalListAdpter extends BaseAdapter {
	
	 private Context context;
	 private List<Map<String, Object>> data;
	 private LayoutInflater layoutInflater;
	 
	 /**
	  * Stores the caller's list by reference, so the adapter always reads the current contents of
	  * that list.
	  */
	 public AttendanceStatisticalListAdpter(Context context,List<Map<String, Object>> data){
		 this.context=context;
		 this.data=data;
		 layoutInflater=LayoutInflater.from(context);
	 }
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = data.get(position);
		Unit unit = null;
		// With no recycled row, inflate one and cache its children; otherwise reuse the Unit
		// already stored in the tag.
		if (convertView == null) {
			unit = new Unit();
			convertView = layoutInflater.inflate(R.layout.app_attendance_late_list_item, null);
			unit.tv_number=((TextView)convertView.findViewById(R.id.tv_number));
			unit.tv_smonthday=((TextView)convertView.findViewById(R.id.tv_smonthday));
			unit.tv_sindex=((TextView)convertView.findViewById(R.id.tv_sindex));
			unit.tv_stateinfo=((TextView)convertView.findViewById(R.id.tv_stateinfo));
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}
		// Each value is cast to String, so a non-String value throws ClassCastException; a missing
		// key leaves the text empty.
		unit.tv_number.setText((String) map.get("tv_number"));
		unit.tv_smonthday.setText((String) map.get("tv_smonthday"));
		unit.tv_sindex.setText((String) map.get("tv_sindex"));
		unit.tv_stateinfo.setText((String) map.get("tv_stateinfo"));
		return convertView;
	}
	
	/**
	 * View cache for one row; it is filled once per inflated row and read back through getTag on
	 * reuse.
	 */
	public final class Unit{
        public TextView tv_number;
        public TextView tv_smonthday;
        public TextView tv_sindex;
        public TextView tv_stateinfo;
   }

}
