/*
 * Fills a reused row for each report with the reporter and department, the start and end times
 * joined by "至", and the reasons.
 */
package net.pelvonia.android.work.record;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

/**
 * 外出报备列表：报备人、外出和归来时间、事由
 */
public class RecordListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Stored by reference, so the adapter reflects later changes to this list after
     * notifyDataSetChanged.
     */
    private List<RecordModel> recordList;

    public RecordListAdapter(Activity activity, List<RecordModel> recordList) {
        this.activity = activity;
        this.recordList = recordList;
    }

    @Override
    public int getCount() {
        return recordList.size();
    }

    @Override
    public Object getItem(int position) {
        return recordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when there is no view to reuse. Every text is reset on each bind,
        // so no old record shows in a recycled row.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.app_record_list_item, null);
        }
        RecordModel record = recordList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(record.userName + "  " + record.userDepName);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(record.startTime + " 至 " + record.endTime);
        ((TextView) convertView.findViewById(R.id.tv_info)).setText(record.reasons);
        return convertView;
    }
}
