/*
 * Popup started for a result that offers one action on a log entry. It shows the user's name and a
 * pin or unpin label, and returns the logId with menuIndex 1 when the row is tapped. A touch that
 * the row does not handle cancels it.
 */
package net.pelvonia.android.work.plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

/**
 * 执行情况弹出菜单
 */
public class WorkPlanLogPopMenu extends Activity {

    /**
     * 在创建时调用
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu3_workplan_log_pop_menu);

        // 获取传来的值用于判断显示信息
        int logId = getIntent().getIntExtra("logId", 0);
        // Only picks the label text; menuIndex is 1 for both pin and unpin, so the caller has to
        // tell them apart itself.
        boolean logIsTop = getIntent().getBooleanExtra("logIsTop", false);
        String userName = getIntent().getStringExtra("userName");

        //显示用户名
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(userName + " 的执行情况");

        // 返回结果
        final Intent res = new Intent();
        res.putExtra("logId", logId);

        //置顶此执行情况
        LinearLayout TopConversation = (LinearLayout) findViewById(R.id.ll_topConversation);
        TextView TxtTopConversation = (TextView) findViewById(R.id.tv_topC);
        TxtTopConversation.setText(logIsTop ? "取消置顶" : "置顶此执行情况");

        TopConversation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                res.putExtra("menuIndex", 1);
                setResult(RESULT_OK, res);
                finish();
            }
        });

    }

    /**
     * 当弹出区域外点击事件发生时，将退出此Activity
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch not consumed by a child view reaches this method, not only touches outside the
        // popup, and it returns RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);// 当取消时传递的值
        finish();
        return true;
    }
}
