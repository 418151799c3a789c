/*
 * Shows a history list in which each row holds a month-attendance label and an audit-count badge.
 * The badge is hidden when the count is "0". Otherwise its style depends on the numeric caseType
 * in the same map. Rows are recycled, with their two TextViews cached in a ViewHolder tag.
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

public class DialogHistoryListAdpter extends BaseAdapter {
	
	 private Context context;
	 private List<Map<String, Object>> data;
	 private LayoutInflater layoutInflater;
	 
	 public DialogHistoryListAdpter(Context context,List<Map<String, Object>> data){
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
		ViewHolder holder = null;
		// Only a new row is inflated and given a holder; a recycled row already carries its holder
		// as its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.app_dialog_history_list_item, null);
			holder.tv_monthAttendance=((TextView)convertView.findViewById(R.id.tv_monthAttendance));
			holder.tv_auditCount=((TextView)convertView.findViewById(R.id.tv_auditCount));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// auditCount must be a non-null String, because equals is called on it below. caseType
		// must parse as an int, or Integer.parseInt throws NumberFormatException.
		String auditCount=(String) map.get("tv_auditCount");
		int caseType=Integer.parseInt(map.get("caseType").toString());
		holder.tv_monthAttendance.setText((String) map.get("tv_monthAttendance"));
		holder.tv_auditCount.setText(auditCount);
		// A count of exactly "0" hides the badge. Any other string, including "00", shows it.
		if(!auditCount.equals("0")){
			// caseType from 1 to 3 selects the waiting-audit style. For example, 2 gives
			// round_wait_audit, while 0 or 4 gives round_audit with white text.
			if(caseType>0 && caseType<=3){
				holder.tv_auditCount.setBackgroundDrawable(convertView.getResources()
						.getDrawable(R.drawable.round_wait_audit));
				holder.tv_auditCount.setTextColor(convertView.getResources().
						getColor(R.color.a_oa_main_badgeview_color_c));
			}else{
				holder.tv_auditCount.setBackgroundDrawable(convertView.getResources()
						.getDrawable(R.drawable.round_audit));
				holder.tv_auditCount.setTextColor(convertView.getResources().
						getColor(R.color.a_oa_white));
			}
			// The horizontal padding is applied after the background is set, on every bind, so
			// each styled badge has the same side spacing no matter which row it was recycled
			// from.
			int padding =(int) convertView.getResources().getDimension(R.dimen.padding_medium);
			holder.tv_auditCount.setPadding(padding, 0, padding, 0);
			holder.tv_auditCount.setVisibility(View.VISIBLE);
		} else {
			holder.tv_auditCount.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	static class ViewHolder{
		public TextView tv_monthAttendance;
		public TextView tv_auditCount;
	}

}
