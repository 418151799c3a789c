/*
 * Binds a list of leave-request maps to list rows. getView inflates a row layout once and keeps
 * its TextViews in a Unit holder set as the view tag. On every bind it refills the texts from the
 * map at that position, then picks the status badge and which approval lines show from
 * tv_applyState. Each branch sets the visibility of every toggled view, because a recycled row may
 * carry the previous row's settings. The caller's list is held directly, so later edits to it show
 * up on the next getCount and getView.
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

public class AttendanceLeaveListAdpter extends BaseAdapter {

    private Context context;
    /**
     * Each map is one row. tv_applyState, tv_approvalGroupName and tv_approvalName must be
     * non-null, since getView calls toString on them.
     */
    private List<Map<String, Object>> data;
    private LayoutInflater layoutInflater;

    public AttendanceLeaveListAdpter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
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
        // Position serves as the id, so an item's id changes if rows are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Unit unit = null;
        Map<String, Object> map = data.get(position);
        // Only a new row is inflated and searched for its TextViews; a recycled view returns its
        // holder from the tag.
        if (convertView == null) {
            unit = new Unit();
            // 获取控件对象
            convertView = layoutInflater.inflate(R.layout.app_attendance_leave_list_item, null);
            unit.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
            unit.tv_sumDay = (TextView) convertView.findViewById(R.id.tv_sumDay);
            unit.tv_leaveType = (TextView) convertView.findViewById(R.id.tv_leaveType);
            unit.tv_userGroup = (TextView) convertView.findViewById(R.id.tv_userGroup);
            unit.tv_reasons = (TextView) convertView.findViewById(R.id.tv_reasons);
            unit.tv_applyState = (TextView) convertView.findViewById(R.id.tv_applyState);
            unit.tv_leaveTime = (TextView) convertView.findViewById(R.id.tv_leaveTime);
            unit.tv_approvalGroupName = (TextView) convertView.findViewById(R.id.tv_approvalGroupName);
            unit.tv_approvalName = (TextView) convertView.findViewById(R.id.tv_approvalName);
            unit.tv_boottom = (TextView) convertView.findViewById(R.id.tv_boottom);
            
            unit.tv_approvalNamePass = (TextView) convertView.findViewById(R.id.tv_approvalNamePass);
            unit.tv_boottomPass = (TextView) convertView.findViewById(R.id.tv_boottomPass);
            unit.tv_approvalNameNoPass = (TextView) convertView.findViewById(R.id.tv_approvalNameNoPass);
            unit.tv_boottomNoPass = (TextView) convertView.findViewById(R.id.tv_boottomNoPass);
            unit.tv_boottomlast = (TextView) convertView.findViewById(R.id.tv_boottomlast);
            convertView.setTag(unit);
        } else {
            unit = (Unit) convertView.getTag();
        }
        // A missing key here throws NullPointerException. The fields cast to String below may be
        // null, but they throw ClassCastException if the value is another type.
        String state = map.get("tv_applyState").toString();
        String approvalGroupName = map.get("tv_approvalGroupName").toString();
        String approvalName = map.get("tv_approvalName").toString();


        unit.tv_userName.setText((String) map.get("tv_userName"));//申请人
        unit.tv_sumDay.setText((String) map.get("tv_sumDay"));// 生效时长
        unit.tv_leaveType.setText((String) map.get("tv_leaveType"));//类型
        unit.tv_userGroup.setText((String) map.get("tv_userGroup"));//申请部门
        unit.tv_reasons.setText((String) map.get("tv_reasons"));//请假原因
        unit.tv_leaveTime.setText((String) map.get("tv_leaveTime"));//请假时间
        // Key and view names cross here. The tv_approvalGroupName view gets the approved-by text
        // built from tv_approvalName, and the tv_approvalName view gets the selected-approvers
        // text. A null value appears as "null".
        unit.tv_approvalGroupName.setText("已审批人："+approvalName);//已审批人
        
        unit.tv_approvalNamePass.setText("已通过审批："+(String)map.get("tv_approvalNamePass"));//审批人
        // The rejected-approver text is read from key tv_approvalNamNoPass.
        unit.tv_approvalNameNoPass.setText("已驳回审批："+(String)map.get("tv_approvalNamNoPass"));//审批人
        unit.tv_approvalName.setText("所选审批人："+approvalGroupName);//审批人

        // Rejected: hides the approved-by line and tv_boottomlast, and shows the
        // selected-approvers, passed and rejected lines.
        if (state.equals("审批不通过")) {
            unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
            unit.tv_applyState.setText("驳回");
            unit.tv_approvalGroupName.setVisibility(View.GONE);
            unit.tv_boottom.setVisibility(View.VISIBLE);
            unit.tv_approvalNameNoPass.setVisibility(View.VISIBLE);
            unit.tv_boottomNoPass.setVisibility(View.VISIBLE);
            unit.tv_approvalNamePass.setVisibility(View.VISIBLE);
            unit.tv_boottomPass.setVisibility(View.VISIBLE);
            unit.tv_approvalName.setVisibility(View.VISIBLE);
            unit.tv_boottomlast.setVisibility(View.GONE);
        } else if (state.equals("审批中")) {
            unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
            unit.tv_applyState.setText("待审");
            unit.tv_approvalGroupName.setVisibility(View.VISIBLE);
            unit.tv_boottom.setVisibility(View.VISIBLE);
            unit.tv_approvalName.setVisibility(View.VISIBLE);

            unit.tv_approvalNameNoPass.setVisibility(View.GONE);
            unit.tv_boottomNoPass.setVisibility(View.GONE);
            unit.tv_approvalNamePass.setVisibility(View.GONE);
            unit.tv_boottomPass.setVisibility(View.GONE);
            unit.tv_boottomlast.setVisibility(View.VISIBLE);
        } else {
            unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
            unit.tv_applyState.setText("通过");

            unit.tv_approvalName.setVisibility(View.GONE);
            unit.tv_approvalGroupName.setVisibility(View.VISIBLE);
            unit.tv_boottom.setVisibility(View.GONE);

            unit.tv_approvalNameNoPass.setVisibility(View.GONE);
            unit.tv_boottomNoPass.setVisibility(View.GONE);
            unit.tv_approvalNamePass.setVisibility(View.GONE);
            unit.tv_boottomPass.setVisibility(View.GONE);
            // drop the leading "已" so the label reads "审批人："
            unit.tv_approvalGroupName.setText(unit.tv_approvalGroupName.getText().toString().substring(1));
            unit.tv_boottomlast.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * View holder stored in the row's tag. Its fields are assigned once at inflate time and reused
     * on every later bind of that view.
     */
    static class Unit {
        public TextView tv_userName;//申请人
        public TextView tv_sumDay;//请假天数
        public TextView tv_leaveType;//请假类型
        public TextView tv_userGroup;//申请部门
        public TextView tv_reasons;//请假原因
        public TextView tv_applyState;//状态
        public TextView tv_leaveTime;//请假时间
        public TextView tv_approvalGroupName;//已审批人
        public TextView tv_approvalName;//所选审批人
        
        public TextView tv_approvalNamePass;//通过审批人
        public TextView tv_approvalNameNoPass;//驳回审批人
        public TextView tv_boottom;
        public TextView tv_boottomlast;
        public TextView tv_boottomPass;
        public TextView tv_boottomNoPass;

    }
}
