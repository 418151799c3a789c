/*
 * Shows one flow's data as swipeable pages with a tab indicator, titled by the workFlowName intent
 * extra. The flowId, workFlowName, workId and flowNotifyId extras are given to
 * WorkFlowDataFragmentAdapter, which supplies the pages. The selected tab index is stored through
 * ConfigHelper on every page change. When the intent's autoStart is true the stored index is
 * restored; otherwise it is reset to 0.
 */
package net.pelvonia.android.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.adapters.WorkFlowDataFragmentAdapter;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;

public class WorkFlowData extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu3_workflow_data);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getIntent().getStringExtra("workFlowName"));
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 创建并设置Adapter
        WorkFlowDataFragmentAdapter adapter = new WorkFlowDataFragmentAdapter(
                getSupportFragmentManager(),getIntent().getStringExtra("flowId"),getIntent().getStringExtra("workFlowName"),getIntent().getStringExtra("workId"),getIntent().getStringExtra("flowNotifyId"));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // 设置Indicator&ViewPager
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // With autoStart false, the stored index is reset before the listener is attached, so a
        // normal open starts on the first tab and saves 0.
        if (getIntent().getBooleanExtra("autoStart", false)) {// 如果为自动跳转，那跳转到上次选中的流程类型
            indicator.setCurrentItem(ConfigHelper.getCurrentSelectedFlowTypeIndex(this));
        } else {
            ConfigHelper.setCurrentSelectedFlowTypeIndex(this, 0);
        }
        // The listener is set on the indicator rather than the pager, because setViewPager makes
        // the indicator the pager's change listener and the indicator forwards page events to this
        // one.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Saves each selected page so a later autoStart open returns to it.
                ConfigHelper.setCurrentSelectedFlowTypeIndex(WorkFlowData.this, arg0);

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes only this activity and consumes the event. Other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
