/*
 * Dialog-style activity that shows the current version, the latest version from "newVerName" and
 * the optional release notes from "newVerInfo". The first button returns RESULT_OK. The second
 * button, or a tap outside the buttons, returns RESULT_CANCELED, and only the second button also
 * sets needShowNewVersionDialog on AppMainFrame.instance.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ToolHelper;

public class NewVersionDialog extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_version_dialog);
        
        String newVerName=getIntent().getStringExtra("newVerName");
        String newVerInfo=getIntent().getStringExtra("newVerInfo");
        TextView tvNewVerInfo=(TextView)findViewById(R.id.tv_newverinfo);
        TextView tvNewVerDetail=(TextView)findViewById(R.id.tv_newverDetail);
        tvNewVerInfo.setText("当前版本："+ToolHelper.getAppVersionName(this)+"\n最新版本："+newVerName+"\n\n是否立即进行更新？");
        // Empty notes hide the detail view. Notes containing the two-character text backslash-n
        // are shown as plain text with those pairs turned into line breaks, e.g. "Fix A\nFix B"
        // becomes two lines; otherwise they are rendered as HTML after a <br /> heading.
        if(!newVerInfo.equals("")){
        	if(newVerInfo.contains("\\n")){
        		tvNewVerDetail.setText("更新内容:\n"+newVerInfo.replace("\\n", "\n"));
        	}else{
        		tvNewVerDetail.setText(Html.fromHtml("更新内容:<br />"+newVerInfo));
        	}
        }else{
        	tvNewVerDetail.setVisibility(View.GONE);
        }
        
        Button btnExit0=(Button)findViewById(R.id.exitBtn0);
        btnExit0.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);  
				finish();
			}
        });
        
        Button btnExit1=(Button)findViewById(R.id.exitBtn1);
        btnExit1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only this button sets the flag; the touch-outside cancel below leaves it
				// unchanged.
				AppMainFrame.instance.needShowNewVersionDialog=true;
				setResult(RESULT_CANCELED);  
				finish();
			}
        });
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch not handled by the buttons closes the dialog the same way as the second button,
		// except for the flag.
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}
}
