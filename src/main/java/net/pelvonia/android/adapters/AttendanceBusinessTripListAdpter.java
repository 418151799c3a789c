/*
 * Binds a list of business-trip request maps to list rows. getView inflates a row layout once and
 * keeps its TextViews in a Unit holder stored as the view tag. On every bind it refills the texts
 * from the map at that position, then picks the status badge and which approval lines show from
 * tv_applyState. Each branch sets the visibility of every toggled view, because a recycled row may
 * still carry the previous row's settings. The caller's list is held directly, so later edits to
 * it show up on the next getCount and getView.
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

public class AttendanceBusinessTripListAdpter extends BaseAdapter {

    private Context context;
    /**
     * Each map is one row. tv_applyState, tv_approvalGroupName and tv_approvalName must be
     * non-null, because getView calls toString on them.
     */
    private List<Map<String, Object>> data;
    private LayoutInflater layoutInflater;

    public AttendanceBusinessTripListAdpter(Context context, List<Map<String, Object>> data) {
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
        // Position serves as the id, so an item's id changes when rows are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Unit unit = null;
        Map<String, Object> map = data.get(position);
        // Only a new row is inflated and searched for its TextViews; a recycled view hands back
        // its holder from the tag.
        if (convertView == null) {
            unit = new Unit();
            // 获取控件对象
            convertView = layoutInflater.inflate(R.layout.app_attendance_businesstrip_list_item, null);
            unit.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
            unit.tv_sumDay = (TextView) convertView.findViewById(R.id.tv_sumDay);
            unit.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            unit.tv_userGroup = (TextView) convertView.findViewById(R.id.tv_userGroup);
            unit.tv_reasons = (TextView) convertView.findViewById(R.id.tv_reasons);
            unit.tv_applyState = (TextView) convertView.findViewById(R.id.tv_applyState);
            unit.tv_approvalGroupName = (TextView) convertView.findViewById(R.id.tv_approvalGroupName);
            unit.tv_approvalName = (TextView) convertView.findViewById(R.id.tv_approvalName);
            unit.tv_boottom = (TextView) convertView.findViewById(R.id.tv_boottom);
            unit.tv_BusinessTripTime = (TextView) convertView.findViewById(R.id.tv_BusinessTripTime);
            unit.tv_approvalNamePass = (TextView) convertView.findViewById(R.id.tv_approvalNamePass);
            unit.tv_boottomPass = (TextView) convertView.findViewById(R.id.tv_boottomPass);
            unit.tv_approvalNameNoPass = (TextView) convertView.findViewById(R.id.tv_approvalNameNoPass);
            unit.tv_boottomNoPass = (TextView) convertView.findViewById(R.id.tv_boottomNoPass);
            unit.tv_boottomlast = (TextView) convertView.findViewById(R.id.tv_boottomlast);
            unit.tv_isOver=(TextView) convertView.findViewById(R.id.tv_isOver);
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
        unit.tv_sumDay.setText((String) map.get("tv_sumDay"));// 出差天数
        unit.tv_userGroup.setText((String) map.get("tv_userGroup"));//申请部门
        unit.tv_reasons.setText((String) map.get("tv_reasons"));//出差原因
        unit.tv_address.setText((String) map.get("tv_address"));//出差地点
        // Here the group-name view shows the selected approvers and the name view shows who has
        // already approved.
        unit.tv_approvalGroupName.setText("所选审批人：" + approvalGroupName);//审批人
        unit.tv_approvalName.setText("已审批人：" + approvalName);//已审批人
        unit.tv_BusinessTripTime.setText((String) map.get("tv_BusinessTripTime"));//出差时间

        unit.tv_approvalNamePass.setText("已通过审批：" + (String) map.get("tv_approvalNamePass"));//审批人
        // A null value concatenates as "null". The rejected-approver list is read from key
        // tv_approvalNamNoPass.
        unit.tv_approvalNameNoPass.setText("已驳回审批：" + (String) map.get("tv_approvalNamNoPass"));//审批人

        // Rejected: shows the selected-approvers, passed and rejected lines, and hides the
        // approved-by line and tv_boottomlast.
        if (state.equals("审批不通过")) {
            unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
            unit.tv_applyState.setText("驳回");
            unit.tv_approvalGroupName.setVisibility(View.VISIBLE);
            unit.tv_boottom.setVisibility(View.VISIBLE);

            unit.tv_boottom.setVisibility(View.VISIBLE);
            unit.tv_approvalNameNoPass.setVisibility(View.VISIBLE);
            unit.tv_boottomNoPass.setVisibility(View.VISIBLE);
            unit.tv_approvalNamePass.setVisibility(View.VISIBLE);
            unit.tv_boottomPass.setVisibility(View.VISIBLE);

            unit.tv_approvalName.setVisibility(View.GONE);
            unit.tv_boottomlast.setVisibility(View.GONE);
        } else if (state.equals("审批中")) {
            unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
            unit.tv_applyState.setText("待审");
            unit.tv_approvalGroupName.setVisibility(View.VISIBLE);
            unit.tv_boottom.setVisibility(View.VISIBLE);

            unit.tv_approvalNameNoPass.setVisibility(View.GONE);
            unit.tv_boottomNoPass.setVisibility(View.GONE);
            unit.tv_approvalNamePass.setVisibility(View.GONE);
            unit.tv_boottomPass.setVisibility(View.GONE);

            unit.tv_approvalName.setVisibility(View.VISIBLE);
            unit.tv_boottomlast.setVisibility(View.VISIBLE);

        } else {
            // Only "审批通过" and "已完结" set a badge. Any other state leaves the badge text and color
            // from the view's previous bind.
            if (state.equals("审批通过")) {
                unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
                unit.tv_applyState.setText("通过");
            } else if (state.equals("已完结")) {
                unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_main_badgeview_color_b));
                unit.tv_applyState.setText("完结");
            }

            // Approved, finished or other: hides the selected approvers and the passed and
            // rejected lines, and shows the approved-by line.
            unit.tv_approvalGroupName.setVisibility(View.GONE);
            unit.tv_boottom.setVisibility(View.GONE);

            unit.tv_approvalNameNoPass.setVisibility(View.GONE);
            unit.tv_boottomNoPass.setVisibility(View.GONE);
            unit.tv_approvalNamePass.setVisibility(View.GONE);
            unit.tv_boottomPass.setVisibility(View.GONE);

            unit.tv_approvalName.setVisibility(View.VISIBLE);
            unit.tv_boottomlast.setVisibility(View.VISIBLE);
            // Drops the first character of the label set above in this bind, so "所选审批人：A" becomes
            // "选审批人：A". Because the label is rewritten on every bind, the trim never builds up on
            // a recycled row.
            unit.tv_approvalGroupName.setText(unit.tv_approvalGroupName.getText().toString().substring(1));
        }
        // String.valueOf turns an Integer 0 or a String "0" into "0" and a missing key into
        // "null". So only a zero value shows tv_isOver.
        if (String.valueOf(map.get("ISOVER")).equals("0")) {
            unit.tv_isOver.setVisibility(View.VISIBLE);
        } else {
            unit.tv_isOver.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * View holder kept in the row's tag. Its fields are assigned once at inflate time and reused
     * on every later bind of that view.
     */
    static class Unit {
        public TextView tv_userName;//申请人
        public TextView tv_sumDay;//出差天数
        public TextView tv_userGroup;//申请部门
        public TextView tv_reasons;//出差原因
        public TextView tv_applyState;//状态
        public TextView tv_BusinessTripTime;//出差时间
        public TextView tv_address;//地点
        public TextView tv_approvalGroupName;//审批人
        public TextView tv_approvalName;//已审核人

        public TextView tv_approvalNamePass;//通过审批人
        public TextView tv_approvalNameNoPass;//驳回审批人
        public TextView tv_boottom;
        public TextView tv_boottomlast;
        public TextView tv_boottomPass;
        public TextView tv_boottomNoPass;
        public TextView tv_isOver;//销假或完结

    }
}
