/*
 * Shows a popup menu titled with the name of the GroupPersonItem passed in as "popMenuEntity" and
 * hands that same item back to the caller with a "menuIndex" of 1 or 2, depending on which row was
 * tapped. Both rows fill one shared result Intent built in onCreate. A touch that reaches the
 * activity itself closes the menu with RESULT_CANCELED and no data.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.domain.GroupPersonItem;

public class GroupDetailPopMenu extends Activity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail_pop_menu);
        
        Intent fromIntent = getIntent();
        GroupPersonItem pmEntity=(GroupPersonItem)fromIntent.getSerializableExtra("popMenuEntity");
        
        //根据传入参数改变界面状态
        TextView tvTitle=(TextView)findViewById(R.id.tv_title);
        // The launching Intent must carry "popMenuEntity"; the title comes from its getName().
        tvTitle.setText(pmEntity.getName());
        
	   	//将命令编号和对应的GroupPersonItem对象通过包返回
        Bundle resBundle=new Bundle();
        resBundle.putSerializable("popMenuEntity", pmEntity);
        // Declared final so both click listeners can add to this one Intent; each puts its own
        // menuIndex just before setResult, so the caller gets the entity plus the chosen index.
        final Intent resIntent=new Intent();  
        resIntent.putExtras(resBundle); 
	   	
        //查看详细资料
        LinearLayout ll_viewDetails=(LinearLayout)findViewById(R.id.ll_viewDetails);
        ll_viewDetails.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Index 1 tells the caller the view-details row was chosen.
				resIntent.putExtra("menuIndex", 1);
		        setResult(RESULT_OK, resIntent);  
		        finish();
			}
        });
            
        //移除本组
        LinearLayout ll_delPerson=(LinearLayout)findViewById(R.id.ll_delPerson);
        ll_delPerson.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Index 2 tells the caller the remove row was chosen.
				resIntent.putExtra("menuIndex", 2);
		        setResult(RESULT_OK, resIntent);  
		        finish();
			}
        });
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not handled by the menu rows end here, so a tap elsewhere cancels without
		// returning the entity or an index.
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}
}
