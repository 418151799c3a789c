/*
 * Binds a list of CheckEntity approval records to list rows, reusing inflated rows through a
 * ViewHolder stored in each view's tag. Every row shows the employee name, and rows with a decided
 * status also show the comment and add time.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

public class ScheduleCheckAdapter extends ArrayAdapter<CheckEntity>
{

	/**
	 * Layout resource passed to the super constructor and inflated for each new row.
	 */
	private int resourceID;

	public ScheduleCheckAdapter(Context context, int textViewResourceId,
			List<CheckEntity> objects)
	{
		super(context, textViewResourceId, objects);
		resourceID = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CheckEntity check = getItem(position); //获取当前项的实例
		View view;
		ViewHolder viewHolder;
		if (convertView == null)
		{
			view = LayoutInflater.from(getContext()).inflate(resourceID, null);
			//避免每次调用getView()时都要重新加载布局，提升ListView的运行效率
			viewHolder = new ViewHolder();
			//避免每次都要重新调用findViewById()来实例化控件
			viewHolder.nameText = (TextView) view
					.findViewById(R.id.tv_name);
			viewHolder.checkStatusText = (TextView) view
					.findViewById(R.id.tv_checkstatus);
			viewHolder.checkInfoText = (TextView) view
					.findViewById(R.id.tv_check_info);
			viewHolder.typeText = (TextView) view
					.findViewById(R.id.tv_catName);
			viewHolder.timeText = (TextView) view
					.findViewById(R.id.tv_lastTime);
			viewHolder.infoLayout = (LinearLayout) view.findViewById(R.id.ll_info);
			view.setTag(viewHolder);
			//将ViewHolder储存在View中
		} else
		{
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
			//重新获取ViewHolder
		}
		// Because rows are recycled, each field that can differ is set on every call; a null name
		// shows the placeholder text.
		if (check.employeeName != null)
		{
			viewHolder.nameText.setText(check.employeeName);
		} else
		{
			viewHolder.nameText.setText("无名氏");
		}
		// -1 hides the comment and time block; 1 and 0 show it with green or red status text. Any
		// other value shows the block and leaves the status text and color as they were.
		if (check.checkStatus == -1)
		{
			viewHolder.infoLayout.setVisibility(View.GONE);
			viewHolder.checkStatusText.setText("未审批");
			viewHolder.checkStatusText.setTextColor(Color.BLUE);
		} else
		{
			viewHolder.infoLayout.setVisibility(View.VISIBLE);
			if (check.checkStatus == 1)
			{
				viewHolder.checkStatusText.setText("接受日程");
				viewHolder.checkStatusText.setTextColor(Color.GREEN);
			} else if (check.checkStatus == 0)
			{
				viewHolder.checkStatusText.setText("拒绝日程");
				viewHolder.checkStatusText.setTextColor(Color.RED);
			}
			// A null comment and an empty one both show the none marker.
			if (check.checkInfo != null && !check.checkInfo.isEmpty())
			{
				viewHolder.checkInfoText.setText("审批意见：" + check.checkInfo);
			} else
			{
				viewHolder.checkInfoText.setText("审批意见：无");
			}

			// The type text is cleared for every decided entry.
			viewHolder.typeText.setText("");
			if (check.addTime != null)
				viewHolder.timeText.setText(check.addTime);
			else
				viewHolder.timeText.setText("");
		}
		return view;
	}

	class ViewHolder
	{
		LinearLayout infoLayout;
		TextView nameText;
		TextView checkStatusText;
		TextView checkInfoText;
		TextView typeText;
		TextView timeText;
	}
}
